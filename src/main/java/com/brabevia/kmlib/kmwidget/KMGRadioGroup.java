/*
 * Makes a set of RadioButtons mutually exclusive even when they sit under different parents. Each
 * button's click listener is replaced by a shared one that unchecks every button and then checks
 * the clicked one. Buttons are found by id under a parent view or passed in directly.
 */
package com.brabevia.kmlib.kmwidget;

import android.view.View;
import android.view.ViewParent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

public class KMGRadioGroup {
    public KMGRadioGroup(View parent, int... list) {
        for (int i : list) {
            // Ids not found under the parent are skipped.
            RadioButton r = (RadioButton) parent.findViewById(i);
            if (r != null) {
                radios.add(r);
                r.setOnClickListener(onClick);
            }
        }
    }

    public KMGRadioGroup(RadioButton... buttons) {
        for (RadioButton r : buttons) {
            radios.add(r);
            r.setOnClickListener(onClick);
        }
    }

    /**
     * Field initializers run before the constructor body, so radios and onClick exist when the
     * constructors use them.
     */
    List<RadioButton> radios = new ArrayList<>();

    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (RadioButton r : radios) {
                ViewParent parent = r.getParent();
                // An exact class match, so a RadioGroup subclass takes the per-button path.
                // clearCheck clears the whole group, other buttons in it included.
                if (parent.getClass().equals(RadioGroup.class)) {
                    ((RadioGroup) parent).clearCheck();
                } else {
                    r.setChecked(false);
                }
            }
            // Only views that are a RadioButton or a subclass of it are re-checked.
            if (v instanceof RadioButton) {
                RadioButton b = (RadioButton) v;
                b.setChecked(true);
            }
        }
    };
}
