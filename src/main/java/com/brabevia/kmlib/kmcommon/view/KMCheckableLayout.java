package com.brabevia.kmlib.kmcommon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * A list row that a choice-mode ListView can check; the checked state shows as the activated
 * state of its background.
 */
public class KMCheckableLayout extends FrameLayout implements Checkable {
    private boolean checked;

    public KMCheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setActivated(checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
