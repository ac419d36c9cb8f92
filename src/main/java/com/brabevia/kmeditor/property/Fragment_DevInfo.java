/*
 * Lets the user choose which device-information attribute the current element shows, as a radio
 * group bound to g_ele.deviceinfoAttr. When a button is checked, its numeric tag is the value
 * stored.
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

public class Fragment_DevInfo extends Fragment {
    private Context context;
    private String title;
    private View theview;

    RadioGroup rgpdev;

    public Fragment_DevInfo() {
    }

    public Fragment_DevInfo(Context context, final String title) {
        this.context = context;
        this.title = title;
    }

    public int deviceattr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.theview = inflater.inflate(R.layout.frame_devinfo, null);

        this.rgpdev = (RadioGroup) theview.findViewById(R.id.rgpdevice);

        // The listener is registered before the initial check, so checking the restored button can
        // run it and write the clamped index back to g_ele.
        this.rgpdev.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int idx = radioGroup.getCheckedRadioButtonId();
                RadioButton rd = (RadioButton) theview.findViewById(idx);
                deviceattr = Integer.parseInt(rd.getTag().toString());
                KMEditorGlobal.g_ele.deviceinfoAttr = deviceattr;
            }
        });

        // A stored value out of range falls back to the first button; with three buttons, a stored
        // 5 checks child 0. This selects by child position while the listener stores the tag, so
        // the layout must keep the two equal.
        deviceattr = KMEditorGlobal.g_ele.deviceinfoAttr;
        if (deviceattr < 0 || deviceattr >= rgpdev.getChildCount()) {
            deviceattr = 0;
        }
        RadioButton radioButton = (RadioButton) this.rgpdev.getChildAt(deviceattr);
        this.rgpdev.check(radioButton.getId());

        return theview;
    }
}
