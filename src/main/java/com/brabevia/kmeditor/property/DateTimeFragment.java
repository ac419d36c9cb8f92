/*
 * Property page with a radio group of date and time formats. The first seven buttons are labelled
 * with the current date or time in the matching StringUtils format. The initial choice is fixed at
 * index 1, falling back to 0 if the group has fewer children. When the user picks a button, its
 * tag is parsed into selectedIndex and the current element's dateFormat is set to an empty string.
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

import app.util.StringUtils;

/**
 * 日期时间
 */
public class DateTimeFragment extends Fragment {

    public DateTimeFragment() {
    }

    @SuppressLint("ValidFragment")
    public DateTimeFragment(Context context, String titleText) {
    }

    RadioGroup dateGroup;
    private View view;
    public int selectedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frame_datetime, null);
        dateGroup = (RadioGroup) view.findViewById(R.id.rgpdate);
        // The starting index is the constant 1; it is not read from the current element.
        int dformat = 1;
        selectedIndex = dformat;
        if (dformat < 0 || dformat >= dateGroup.getChildCount()) {
            selectedIndex = 0;
        }
        RadioButton rbtn4dftType = (RadioButton) dateGroup.getChildAt(selectedIndex);
        // The listener is attached after this check, so the initial selection changes neither
        // selectedIndex nor dateFormat.
        dateGroup.check(rbtn4dftType.getId());

        ((RadioButton) dateGroup.getChildAt(0)).setText(StringUtils.getChineseDate());
        ((RadioButton) dateGroup.getChildAt(1)).setText(StringUtils.getDate());
        ((RadioButton) dateGroup.getChildAt(2)).setText(StringUtils.getChineseMonthDay());
        ((RadioButton) dateGroup.getChildAt(3)).setText(StringUtils.getChineseTime());
        ((RadioButton) dateGroup.getChildAt(4)).setText(StringUtils.getTimeOfDay());
        ((RadioButton) dateGroup.getChildAt(5)).setText(StringUtils.getChineseDateTime());
        ((RadioButton) dateGroup.getChildAt(6)).setText(StringUtils.getDateTime());
        dateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The button is looked up by id inside this view. Its tag must be a numeric string
                // or parseInt throws; for example, tag "3" gives selectedIndex 3.
                int dftType = group.getCheckedRadioButtonId();
                RadioButton rbtn4dftType = (RadioButton) view.findViewById(dftType);
                // When nothing is checked the id is -1, the lookup returns null and the update is
                // skipped.
                if (rbtn4dftType != null) {
                    selectedIndex = Integer.parseInt(rbtn4dftType.getTag().toString());
                    AppState.currentElement.dateFormat = "";
                }
            }
        });

        return view;
    }
}
