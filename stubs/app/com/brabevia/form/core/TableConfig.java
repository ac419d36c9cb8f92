// Stand-in for the SmartTable table library (not served by the registry; the app carries it under com.brabevia.form): paddings, the grid format and the paint a table draws with.
package com.brabevia.form.core;

import android.graphics.Paint;

import com.brabevia.form.data.format.grid.BaseGridFormat;

public class TableConfig {
    private int verticalPadding = 10;
    private int textLeftOffset = 0;
    private BaseGridFormat tableGridFormat = new BaseGridFormat();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float zoom = 1;

    public TableConfig setVerticalPadding(int verticalPadding) {
        this.verticalPadding = verticalPadding;
        return this;
    }

    public TableConfig setTextLeftOffset(int textLeftOffset) {
        this.textLeftOffset = textLeftOffset;
        return this;
    }

    public TableConfig setTableGridFormat(BaseGridFormat tableGridFormat) {
        this.tableGridFormat = tableGridFormat;
        return this;
    }

    public int getVerticalPadding() {
        return verticalPadding;
    }

    public int getTextLeftOffset() {
        return textLeftOffset;
    }

    public BaseGridFormat getTableGridFormat() {
        return tableGridFormat;
    }

    public Paint getPaint() {
        return paint;
    }

    public float getZoom() {
        return zoom;
    }
}
