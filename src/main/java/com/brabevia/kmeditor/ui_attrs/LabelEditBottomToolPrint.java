/*
 * Turns each LinearLayout child of the bottom print bar into a touch button identified by a
 * numeric tag. An item is highlighted on press and restored on release or cancel, and a release
 * dispatches to doClickEelement. Tag 1 opens PropertySelectActivity for the printer type, and tag
 * 2 opens the print preview. Both first require KMEditorGlobal.getLabel() to be non-null and
 * otherwise show a toast. The static lasttag lets only one item be pressed at a time, shared
 * across all instances.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.property.PropertySelectActivity;
import com.brabevia.kmeditor.ui.KMEditorPrintPreviewActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;

public class LabelEditBottomToolPrint extends SubFrameViews {
    // tag of the item currently pressed, -1 when none
    static int lasttag = -1;
    LabelEditActivity _context;

    public LabelEditBottomToolPrint(LabelEditActivity context, LinearLayout l) {
        super(context, l, R.layout.labeledit_bottomtoolprint);

        int menuv_count = l.getChildCount();
        if (menuv_count == 0) return;

        for (int i = 0; i < menuv_count; i++) {
            View v = l.getChildAt(i);
            // Only direct LinearLayout children get the touch listener; other child views are left
            // as they are.
            if (v instanceof LinearLayout) {
                ((LinearLayout) v).setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent me) {
                        // The tag must be an integer string. A null or empty tag consumes the
                        // event and does nothing, and a non-numeric tag makes parseInt throw
                        // NumberFormatException.
                        Object tag = view.getTag();
                        if (tag == null) return true;
                        String str = tag.toString();
                        if (str.length() == 0) return true;
                        int ttag = Integer.parseInt(str);

                        // While one item is held, touches on another are swallowed. For example,
                        // with lasttag 2, a touch on item 1 returns true without changing its
                        // color.
                        if (ttag != lasttag && lasttag != -1) return true;
                        // Down marks the item pressed and darkens it, up restores the color and
                        // fires the action, and cancel restores the color without firing.
                        // Returning true keeps the later events of the gesture coming to this
                        // view.
                        if (me.getAction() == MotionEvent.ACTION_DOWN) {
                            lasttag = ttag;
                            view.setBackgroundColor(0xFF3C3F4C);
                        } else if (me.getAction() == MotionEvent.ACTION_UP) {
                            lasttag = -1;
                            view.setBackgroundColor(0xFF252E42);
                            doClickEelement(ttag);
                        } else if (me.getAction() == MotionEvent.ACTION_CANCEL) {
                            lasttag = -1;
                            view.setBackgroundColor(0xFF252E42);
                        }
                        return true;
                    }
                });
            }
        }
    }

    static boolean isTouching;

    /**
     * Dispatches by tag value; any tag other than 1 or 2 does nothing.
     */
    void doClickEelement(int ttag) {
        if (ttag == 1) {
            if (KMEditorGlobal.getLabel() == null) {
                Toast.makeText(kmhelperGlobal.getInstance().theActivity,
                        R.string.did_not_select_templete,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent();
            // The extras name the property being edited and carry the current printer type as its
            // starting value.
            intent.putExtra("action", "printertype");

            intent.putExtra("value", KMEditorGlobal.getLabel().printerInfo.PrinterType);
            intent.setClass(kmhelperGlobal.getInstance().theActivity, PropertySelectActivity.class);
            // The activity is started for a result with request code 202, so the result returns to
            // theActivity's onActivityResult.
            kmhelperGlobal.getInstance().theActivity.startActivityForResult(intent, 202);

        } else if (ttag == 2) {
            // Preview needs a current label; without one the same toast is shown and nothing
            // starts.
            if (KMEditorGlobal.getLabel() == null) {
                Toast.makeText(kmhelperGlobal.getInstance().theActivity,
                        R.string.did_not_select_templete,
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                intent.setClass(kmhelperGlobal.getInstance().theActivity, KMEditorPrintPreviewActivity.class);
                kmhelperGlobal.getInstance().theActivity.startActivity(intent);
            }
        }
    }

}
