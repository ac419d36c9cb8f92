/*
 * Shows drawableon when checked and drawableoff otherwise, and acts as a two-state check box that
 * flips on each click. The initial state and both drawables come from XML attributes in init. A
 * click toggles through setChecked and then reports to the OnValueChangedListener, while
 * setChecked called from code only changes the state and the image.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.brabevia.kmlib.R;

public class ImageCheckView extends AppCompatImageView {
    // 是否选中状态
    private boolean m_checked = false;
    private OnValueChangedListener m_onChanged = null;
    private Drawable m_drawableon, m_drawableoff;

    public ImageCheckView(Context context) {
        super(context);
        // No attribute set is passed, so no XML values are read for this view.
        init(null);
    }

    public ImageCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ImageCheckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ImageCheckView);
        m_checked = typedArray.getBoolean(R.styleable.ImageCheckView_checked, false);
        m_drawableon = typedArray.getDrawable(R.styleable.ImageCheckView_drawableon);
        m_drawableoff = typedArray.getDrawable(R.styleable.ImageCheckView_drawableoff);
        typedArray.recycle();
        // The initial state goes to the image drawable, the same one setChecked changes.
        super.setImageDrawable(m_checked ? m_drawableon : m_drawableoff);
        // A view holds one click listener, so a later setOnClickListener call replaces this
        // toggle.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a click notifies the listener, with the old and new value and fromedit
                // true (the user changed it).
                boolean old = m_checked;
                setChecked(!m_checked);
                if (m_onChanged != null) {
                    m_onChanged.onValueChanged(ImageCheckView.this, old, m_checked, true);
                }
            }
        });
    }

    /**
     * Never notifies the listener, and it reapplies the drawable even when the value is unchanged.
     */
    public void setChecked(boolean checked) {
        m_checked = checked;
        super.setImageDrawable(m_checked ? m_drawableon : m_drawableoff);
        invalidate();
    }

    public boolean getChecked() {
        return m_checked;
    }

    /**
     * Same flag as getChecked.
     */
    public boolean isChecked() {
        return m_checked;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        // Only one listener is kept; a new call replaces it.
        m_onChanged = listener;
    }
}
