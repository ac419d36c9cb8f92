/*
 * Property page for choosing a device-info attribute from a radio group. It keeps
 * AppState.currentElement.deviceInfoAttr equal to the numeric tag of the checked button. When the
 * view is created, the stored attribute selects the matching child, and out-of-range values fall
 * back to the first button.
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
 * 设备信息
 */
public class DeviceInfoFragment extends Fragment {

    public DeviceInfoFragment() {
    }

    @SuppressLint("ValidFragment")
    public DeviceInfoFragment(Context context, String titleText) {
    }

    RadioGroup deviceGroup;
    private View view;
    public int  selectedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frame_devinfo, null);
        deviceGroup = (RadioGroup) view.findViewById(R.id.rgpdevice);
        // The listener is set before the initial check, so that check can fire it and write the
        // index back to AppState.currentElement.deviceInfoAttr.
        deviceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int dftType = group.getCheckedRadioButtonId();
                RadioButton rbtn4dftType = (RadioButton) view.findViewById(dftType);
                // There is no null check, so a button must be checked and every button needs a
                // numeric tag; for example, tag "2" stores 2.
                selectedIndex = Integer.parseInt(rbtn4dftType.getTag().toString());
                AppState.currentElement.deviceInfoAttr = selectedIndex;
            }
        });
        int  dformat = AppState.currentElement.deviceInfoAttr;
        selectedIndex = dformat;
        // The stored value is written from a tag but read here as a child position, so the two
        // match only when each tag equals its position. For example, 5 in a group of three
        // children selects child 0.
        if (dformat < 0 || dformat >= deviceGroup.getChildCount()) {
            selectedIndex = 0;
        }
        RadioButton rbtn4dftType = (RadioButton) deviceGroup.getChildAt(selectedIndex);
        deviceGroup.check(rbtn4dftType.getId());
        return view;
    }

}
