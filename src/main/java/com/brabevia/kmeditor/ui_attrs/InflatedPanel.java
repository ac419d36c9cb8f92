/*
 * Base for panels whose views are inflated from a layout resource and then replace whatever the
 * container held.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.ui.LabelEditActivity;

/**
 * XML 布局面板基类。
 * 从 layout 资源加载根 ViewGroup 并挂载到容器中。
 */
public class InflatedPanel {
    protected LabelEditActivity activity;
    protected ViewGroup panelView;

    public InflatedPanel(LabelEditActivity editor, LinearLayout container, int layoutId) {
        activity = editor;
        LayoutInflater inflater = LayoutInflater.from(editor);
        // Inflating with a null parent means the root's layout_ attributes from the XML are not
        // applied.
        panelView = (ViewGroup) inflater.inflate(layoutId, null);
        // Clearing first makes each new panel replace the previous one instead of stacking below
        // it.
        container.removeAllViews();
        container.addView(panelView);
    }
}
