/*
 * Offers a choice of date and time display styles for the current element, as a radio group whose
 * seven buttons are labelled with samples from KMString's date generators. The second button
 * starts checked. Choosing another button reads its numeric tag into dateattr and sets
 * g_ele.dateFormat to an empty string.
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
import com.brabevia.kmlib.kmcommon.common.KMString;

/**
 * 系统时间
 */

public class Fragment_DateTime extends Fragment {
    private Context mcontext;
    private String mtitle;
    private View theview;

    RadioGroup rgpdate;

    public Fragment_DateTime() {
    }

    public Fragment_DateTime(Context context, final String title) {
        this.mcontext = context;
        this.mtitle = title;
    }

    public int dateattr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.theview = inflater.inflate(R.layout.frame_datetime, null);

        this.rgpdate = (RadioGroup) theview.findViewById(R.id.rgpdate);

        // The start index is fixed at 1, so the range check falls back to the first button only if
        // the group has fewer than two children.
        dateattr = 1;
        if (dateattr < 0 || dateattr >= rgpdate.getChildCount()) {
            dateattr = 0;
        }
        RadioButton radioButton = (RadioButton) this.rgpdate.getChildAt(dateattr);
        this.rgpdate.check(radioButton.getId());

        ((RadioButton) rgpdate.getChildAt(0)).setText(KMString.genDate());
        ((RadioButton) rgpdate.getChildAt(1)).setText(KMString.genMiddleDate());
        ((RadioButton) rgpdate.getChildAt(2)).setText(KMString.genShortDate());
        ((RadioButton) rgpdate.getChildAt(3)).setText(KMString.genTime());
        ((RadioButton) rgpdate.getChildAt(4)).setText(KMString.genShortTime());
        ((RadioButton) rgpdate.getChildAt(5)).setText(KMString.genLongDatetime());
        ((RadioButton) rgpdate.getChildAt(6)).setText(KMString.genDatetime());

        // The listener is registered after the initial check, so that first selection does not run
        // it or touch g_ele. The layout must give every button a tag that parses as an integer.
        rgpdate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int idx = radioGroup.getCheckedRadioButtonId();
                RadioButton rd = (RadioButton) theview.findViewById(idx);
                if (rd != null) {
                    dateattr = Integer.parseInt(rd.getTag().toString());

                    KMEditorGlobal.g_ele.dateFormat = "";
                }
            }
        });

        return theview;
    }
}
