package com.brabevia.kmlib.kmwidget;

import android.view.View;

public interface OnValueChangedListener {  // 自定义View的回调接口
    /**
     * fromedit is true when the change comes from an ImageCheckView click.
     */
    void onValueChanged(View view, Object oldValue, Object newValue, boolean fromedit);
    void onLimitReached(View view);
}
