/*
 * A bare View with no drawing or touch handling of its own, created only from code.
 */
package com.brabevia.kmeditor.app;

import android.content.Context;
import android.view.View;

/**
 * 悬浮窗视图（由WindowManager添加）
 */
public class FloatView extends View {
    public FloatView(Context context) {
        super(context);
    }
}
