/*
 * Lets the user pick the element's user-info attribute from a radio group. On creation it reads
 * AppState.currentElement.userInfoAttr, resets it to 0 if it is not a valid child position, and
 * checks that child. Each selection change parses the checked button's tag as an integer and
 * writes it back. The saved value is used as a child position while the written value comes from a
 * tag, so the tags must match the positions.
 */
package com.brabevia.kmeditor.property;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;

/**
 * 用户信息选择页
 */
public class UserInfoFragment extends Fragment {

    public int selectedIndex;
    RadioGroup radioGroup;
    private View rootView;

    /**
     * Both arguments are ignored, so this behaves like the no-argument constructor.
     */
    @SuppressLint("ValidFragment")
    public UserInfoFragment(Context context, String text) {
    }

    public UserInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so it is not attached to the container.
        rootView = inflater.inflate(R.layout.frame_userinfo, null);
        radioGroup = rootView.findViewById(R.id.rgpuser);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            //选中事件监听,参数指radioGroup和id
            @Override
            public void onCheckedChanged(RadioGroup group, int buttonId) {
                //获取选中的RadioButton的id
                int checkedId = group.getCheckedRadioButtonId();
                //通过RadioButton的id，获取RadioButton对象
                RadioButton radioButton = rootView.findViewById(checkedId);
                //按钮的tag即为用户序号
                selectedIndex = Integer.parseInt(radioButton.getTag().toString());
                AppState.currentElement.userInfoAttr = selectedIndex;
            }
        });
        selectedIndex = AppState.currentElement.userInfoAttr;
        // Example: a saved value of 5 with 3 buttons is out of range, so the first button is
        // chosen.
        if (selectedIndex < 0 || selectedIndex >= radioGroup.getChildCount()) {
            selectedIndex = 0;
        }
        RadioButton radioButton = (RadioButton) radioGroup.getChildAt(selectedIndex);
        // The listener is already set, so when this changes the selection it fires and writes that
        // button's tag back to userInfoAttr.
        radioGroup.check(radioButton.getId());//选中保存的项
        return rootView;
    }
}
