// Stand-in for the SmartTable table library (not served by the registry; the app carries it under com.brabevia.form): a view that draws a form table (title row, then the cells with
// their borders) and reports a tapped cell to the table data's listener.
package com.brabevia.form.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brabevia.form.data.CellInfo;
import com.brabevia.form.data.column.Column;
import com.brabevia.form.data.form.IForm;
import com.brabevia.form.data.format.selected.BaseSelectFormat;
import com.brabevia.form.data.table.FormTableData;
import com.brabevia.form.data.table.TableData;

public class SmartTable<T extends IForm> extends View {
    private final TableConfig config = new TableConfig();
    private BaseSelectFormat selectFormat;
    private FormTableData<T> tableData;
    private int selected = -1;
    private final Rect rect = new Rect();

    public SmartTable(Context context) {
        this(context, null);
    }

    public SmartTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        config.getPaint().setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public TableConfig getConfig() {
        return config;
    }

    public void setSelectFormat(BaseSelectFormat selectFormat) {
        this.selectFormat = selectFormat;
    }

    public void setTableData(TableData<T> tableData) {
        this.tableData = (FormTableData<T>) tableData;
        selected = -1;
        requestLayout();
        invalidate();
    }

    private int rowHeight() {
        Paint.FontMetricsInt fm = config.getPaint().getFontMetricsInt();
        return fm.bottom - fm.top + 2 * config.getVerticalPadding();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = tableData == null ? 0 : tableData.getRowCount() + 1;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(rows * rowHeight(), heightMeasureSpec));
    }

    /** Cell index i, or -1 for the title row, placed into rect. */
    private void place(int i) {
        int colWidth = getWidth() / tableData.getLineSize(), rh = rowHeight();
        if (i < 0) {
            rect.set(0, 0, colWidth * tableData.getLineSize(), rh);
            return;
        }
        CellInfo<T> cell = tableData.getCells().get(i);
        int[] span = tableData.getSpan(i);
        rect.set(cell.col * colWidth, (cell.row + 1) * rh, (cell.col + span[0]) * colWidth, (cell.row + 1 + span[1]) * rh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (tableData == null || getWidth() == 0) return;
        Paint paint = config.getPaint();
        place(-1);
        drawText(canvas, paint, rect, tableData.getTableName(), Paint.Align.CENTER);
        for (int i = 0; i < tableData.getCells().size(); i++) {
            CellInfo<T> cell = tableData.getCells().get(i);
            place(i);
            if (i == selected && selectFormat != null) selectFormat.draw(canvas, rect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            if (config.getTableGridFormat().showHorizontalLine(cell.row, cell.col, cell)) {
                canvas.drawLine(rect.left, rect.top, rect.right, rect.top, paint);
                canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
            }
            if (config.getTableGridFormat().showVerticalLine(cell.row, cell.col, cell)) {
                canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, paint);
                canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, paint);
            }
            cell.value = tableData.format(cell.data);
            drawText(canvas, paint, rect, cell.value, cell.data == null || cell.data.getAlign() == null ? Paint.Align.CENTER : cell.data.getAlign());
        }
    }

    private void drawText(Canvas canvas, Paint paint, Rect r, String text, Paint.Align align) {
        if (text == null || text.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(align);
        float x = align == Paint.Align.LEFT ? r.left + config.getTextLeftOffset() : align == Paint.Align.RIGHT ? r.right - config.getTextLeftOffset() : r.centerX();
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(text, x, r.centerY() - (fm.ascent + fm.descent) / 2, paint);
    }

    /**
     * The stub only selects a cell when a finger lifts and cannot scroll, fling or zoom.
     * SmartTable itself pans and zooms the table in response to gestures.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tableData == null) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (int i = 0; i < tableData.getCells().size(); i++) {
                place(i);
                if (rect.contains((int) event.getX(), (int) event.getY())) {
                    selected = i;
                    CellInfo<T> cell = tableData.getCells().get(i);
                    if (tableData.getOnItemClickListener() != null) {
                        tableData.getOnItemClickListener().onClick(new Column<T>(String.valueOf(cell.col)), cell.value, cell.data, cell.col, cell.row);
                    }
                    invalidate();
                    break;
                }
            }
        }
        return true;
    }
}
