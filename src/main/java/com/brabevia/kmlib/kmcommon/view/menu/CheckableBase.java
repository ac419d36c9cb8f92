/*
 * Checkable item base whose empty postInitView registers no click listener.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.view.View;

public abstract class CheckableBase extends ItemBase {
    @Override
    protected void postInitView(View convertView) {}
}
