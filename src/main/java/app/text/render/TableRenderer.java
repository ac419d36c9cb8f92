/*
 * Draws a table into a bitmap: an outer border, then every cell's content and its inner grid
 * lines. render walks every column index and, within it, asks model.getSpanAt for each row index,
 * passing each span to drawCell and skipping the positions a span covers. drawCell gets the merged
 * cell's position and size in millimetres from CellSpan, converts them to pixels, resizes and
 * rebuilds the element that sheet finds for the span, draws its rendered bitmap inside the cell,
 * and draws the cell's bottom and right grid lines. model, sheet, rowHeights, columnWidths,
 * rowCount and columnCount must be set before render, and render sets cellMargin before drawCell
 * reads it.
 */
package app.text.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import app.element.CellSpan;
import app.element.Label;
import app.element.PrintElement;
import app.element.Table;
import app.element.TextElement;
import app.util.MessageLog;
import app.util.Stopwatch;
import app.screen.ScreenUtil;

import java.util.List;

//表格元素
public class TableRenderer extends TextImageBase {
    /**
     * Supplies the CellSpan at each row and column; null means that position draws nothing.
     */
    public   Table model;
    /**
     * Looks up each cell's content element by the span's elementId.
     */
    public   Label sheet;
    /**
     * In millimetres; render reads indexes 0 to rowCount-1.
     */
    public List<Float> rowHeights;// 存储每行的高度
    /**
     * In millimetres; render reads indexes 0 to columnCount-1.
     */
    public List<Float> columnWidths;// 存储每列的宽度
    public int columnCount = 3; // 列数
    public int rowCount = 3; // 行数
    //网格线宽度
    private  float gridWidth=0.5f;
    /**
     * Millimetre widths go to the CellSpan position sums; the pixel copies below are used for
     * drawing.
     */
    private float borderWidth=0.5f;
    private float borderWidthPx;
    private float gridWidthPx;
    /**
     * Gap in pixels between the cell edge and its content, split evenly on each side; it is set at
     * the start of render.
     */
    private float cellMargin;
    public TableRenderer(float width, float height,int angle, int orientation,  float scale,float gridWidth,float borderWidth) {
        super(width, height,angle,orientation, scale);
        this.borderWidth =borderWidth;
        this.gridWidth=gridWidth;
        this.borderWidthPx=ScreenUtil.mmToPxRef( borderWidth);
        this.gridWidthPx=ScreenUtil.mmToPxRef( gridWidth);
    }
    //绘制单个单元格内容
    private float drawCell(Canvas canvas, CellSpan span, int row, int col, Paint paint) {
        //获取单元格合并后宽高
        PointF size = span.getPosition(row, col, rowHeights, columnWidths, gridWidth);

		//计算绝对坐标（单位是MM）
     
        float posX = span.sumColumnWidths(rowHeights, columnWidths, borderWidth, gridWidth);
        // Both come from the span's sums over the size lists plus border and grid widths, still in
        // millimetres.
        float posY = span.sumRowHeights(rowHeights, columnWidths, borderWidth, gridWidth);
        
        //转为PX
        float posXpx = ScreenUtil.mmToPxRef(posX);
        float posYpx = ScreenUtil.mmToPxRef(posY);
        
        float sizeXpx = ScreenUtil.mmToPxRef(size.x);//合并格的宽度
        float sizeYpx = ScreenUtil.mmToPxRef(size.y);//合并格的高度
        
        //文本的内容边界最小不应该小于10px
        if (sizeXpx < 10) sizeXpx = 10;
        // The clamped size is also used for the content box, the grid lines and the returned
        // width.
        if (sizeYpx < 10) sizeYpx = 10;

        //渲染单元格内元素
        if (!TextUtils.isEmpty(span.elementId)) {
            // Grid lines below are drawn even when the span has no element id or the lookup finds
            // nothing.
            PrintElement element = sheet.findBottomElement(span.elementId);
            if (element != null) {
                // The shared element is moved to the origin and resized to the cell minus
                // cellMargin, in millimetres, at scale 1, and then rebuilt so renderedBitmap
                // matches the cell.
                element.left =  0;
                element.top =  0;
                element.breadth= ScreenUtil.pxToMm(sizeXpx-cellMargin);
                element.height= ScreenUtil.pxToMm(sizeYpx-cellMargin);
                element.scale=1;
                element.buildBitmap();
                // The cast assumes every TEXT element is a TextElement.
                if(element.type== PrintElement.ElementType2.TEXT) {
                    MessageLog.logPlain("画单元("+row+","+col+"),坐标("+posX+","+posY+")," +
                            "尺寸(" + sizeXpx + "," + sizeYpx + ")-->" + span.colSpan + "," + span.rowSpan + "-->" + element.type + ":" + element.displayText + "-->" + element.sourceBitmap.getWidth() + "," + element.sourceBitmap.getHeight() + "-->" + ((TextElement) element).fontSize);
                }
                float offX = cellMargin / 2;
                float offY = cellMargin / 2;
                // A 2D barcode keeps its own size and is centred: a 100 px cell, 6 px margin and
                // 80 px bitmap give midX 7, so it is drawn 3+7 px from the cell edge.
                if(element.type== PrintElement.ElementType2.BARCODE2D){
                    int x1 = element.renderedBitmap.getWidth();
                    int y1 = element.renderedBitmap.getHeight();
                    int midX = (int) (sizeXpx - cellMargin - x1)/2;
                    int midY = (int) (sizeYpx - cellMargin - y1)/2;
                    canvas.drawBitmap(element.renderedBitmap, (int)(posXpx+offX+midX), (int)(posYpx+offY+midY) , null);
                }else {
                    // Source and destination are both the content-box size, so the top-left part
                    // of the bitmap is copied without scaling.
                    Rect src = new Rect(0, 0, (int)(sizeXpx - cellMargin), (int)(sizeYpx - cellMargin));
                    Rect dst = new Rect((int) (posXpx + offX), (int) (posYpx + offY), (int) (posXpx + sizeXpx - offX), (int) (posYpx + sizeYpx - offY));
                    canvas.drawBitmap(element.renderedBitmap, src, dst, null);
                }
            }
        }

		//未到最后一行/列时画单元格的下边线和右边线
        int midGrid=(int) Math.ceil((gridWidthPx / 2.0f));
        if (gridWidthPx > 0) {
            // The line under the cell needs col + span.rowSpan below columnCount; it runs midGrid
            // further right when row + span.colSpan is below rowCount, so it meets the vertical
            // line.
            if (span.rowSpan + col < columnCount) {
                float rooX = posXpx+sizeXpx;
                if(span.colSpan + row < rowCount){
                    rooX = posXpx+sizeXpx+midGrid;//下线向右延长
                }
                float rooY = posYpx+sizeYpx+midGrid;
                canvas.drawLine(posXpx, rooY, rooX, rooY, paint);//画下线
            } 
            // The inner test repeats this one, so the right-hand line always runs gridWidthPx
            // below the cell's bottom edge.
            if (span.colSpan + row <rowCount) {
                float rooX = posXpx +sizeXpx+midGrid;
                float rooY = posYpx +sizeYpx ;
                if(span.colSpan + row < rowCount){
                    rooY = posYpx+sizeYpx+gridWidthPx;//纵线下多线一点
                }
                 canvas.drawLine(rooX, posYpx, rooX, rooY, paint);
            }
        }
       // The clamped pixel width, which render adds to its running x.
       return sizeXpx; // 返回单元格宽度
    }
    public Bitmap render() {
        MessageLog.logPlain("画表:(" + width + "," + height + "," + orientation + "," + borderWidthPx + ")" + Stopwatch.markTime());
        // Must be set before the loop because drawCell reads it.
        cellMargin=ScreenUtil.mmToPxRef(0.5f);
        bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        //画边框
        if(borderWidthPx>0) {
            paint.setStrokeWidth(borderWidthPx);
            float y=borderWidthPx / 2;
            float x=borderWidthPx / 2;
            RectF rect = new RectF(x, y, width- x, height- y);
            canvas.drawRect(rect, paint);
        }
        //网格宽度
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(gridWidthPx);
        float x = 0, y = borderWidthPx;
        for (int col = 0; col < columnCount; col++) {
            x = borderWidthPx;
            float colWidth = ScreenUtil.mmToPxRef( columnWidths.get(col));
            // row advances by span.colSpan to skip positions covered by a merged span, so colSpan
            // must be at least 1; a null span advances by one.
            for (int row = 0; row < rowCount; ) {
                float rowHeight = ScreenUtil.mmToPxRef( rowHeights.get(row));
                CellSpan span = model.getSpanAt(row, col);
                if (span != null) {
                    float cellWidth = drawCell(canvas, span, row, col, paint);
                    x += cellWidth; // 累加合并单元格宽度
                    row += span.colSpan; // 跳过合并的单元格
                } else {
                    x += rowHeight + gridWidthPx; // 更新x坐标
                    row++;
                }
            }
            y += colWidth + gridWidthPx; // 更新y坐标
        }
        MessageLog.logPlain("画表元素[" + x + "," + y + "]完成：" + Stopwatch.elapsedSinceMark());
        // The border, cells and lines are all drawn before the inherited transform runs.
        applyTransform();
        return bitmap;
    }
    
}
