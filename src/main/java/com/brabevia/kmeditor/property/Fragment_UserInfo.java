/*
 * Lets the user choose which user-information attribute the current element shows, as a radio
 * group bound to g_ele.userinfoAttr. Checking a button stores its numeric tag there.
 */
package com.brabevia.kmeditor.property;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;

public class Fragment_UserInfo extends Fragment {
    private Context context;
    private String title;
    private View theview;

    RadioGroup rgpuser;

    public Fragment_UserInfo() {
    }

    public Fragment_UserInfo(Context context, final String title) {
        this.context = context;
        this.title = title;
    }

    public int userattr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.theview = inflater.inflate(R.layout.frame_userinfo, null);

        this.rgpuser = (RadioGroup) theview.findViewById(R.id.rgpuser);

        // The listener is set up before the initial check below, so that check can invoke it and
        // save the clamped index into g_ele.userinfoAttr.
        this.rgpuser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int idx = radioGroup.getCheckedRadioButtonId();
                RadioButton rd = (RadioButton) theview.findViewById(idx);
                userattr = Integer.parseInt(rd.getTag().toString());
                KMEditorGlobal.g_ele.userinfoAttr = userattr;
            }
        });

        // A stored value outside 0 to childCount minus 1 selects the first button; for example, -1
        // becomes 0. The index is a child position, so the button order must match the tag values
        // that the listener stores.
        userattr = KMEditorGlobal.g_ele.userinfoAttr;
        if (userattr < 0 || userattr >= rgpuser.getChildCount()) {
            userattr = 0;
        }
        RadioButton radioButton = (RadioButton) this.rgpuser.getChildAt(userattr);
        this.rgpuser.check(radioButton.getId());

        return theview;
    }
}
