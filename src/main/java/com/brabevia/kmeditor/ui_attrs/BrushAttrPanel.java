/*
 * Attribute page for a free-draw element that adds no format views of its own. Tapping the content
 * opens the brush drawing screen in update mode, passing the element and its image through static
 * AppState fields. Any function tap rebuilds the element bitmap and redraws the editor.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmeditor.brushdraw.BrushesActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmapi.KMConfig;

import app.element.FreeDrawElement;
import app.element.PrintElement;

public class BrushAttrPanel extends ElementAttrPage {

    @SuppressLint("ClickableViewAccessibility")
    public BrushAttrPanel(LabelEditActivity activity, LinearLayout contentView, PrintElement element) {
        super(activity, contentView, R.layout.labeledit_attrlinehead, element);
    }

    @Override
    protected void initExtraAttrs() {
    }

    @Override
    public boolean applyViewValues() {
        if (saveLockState()) return false;
        return super.applyViewValues();
    }

    @Override
    public void refreshAttrs() {
        super.refreshAttrs();
    }

    @Override
    protected void onFuncTouched(int id) {
        // When an element is selected, every function id triggers the same rebuild and redraw.
        if (activity.editorView.label.getSelected() == null) return;
        element.buildBitmap();
        activity.editorView.invalidate();
    }

    @Override
    protected void onContentClick() {
        Intent intent = new Intent();
        intent.putExtra("mode", "update");
        // The image and element are handed over through static AppState fields rather than intent
        // extras. The edit returns under VV_EDITREEDRAW.
        AppState.imageData = ((FreeDrawElement) element).image;
        AppState.currentElement = element;
        intent.setClass(activity, BrushesActivity.class);
        activity.startActivityForResult(intent, KMConfig.VV_EDITREEDRAW);
    }
}
