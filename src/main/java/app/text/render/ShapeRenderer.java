/*
 * Draws one outlined, filled or pattern-filled shape into a new ARGB bitmap of the element's size.
 * The constructor converts corner radius and stroke width from millimetres to pixels through
 * ScreenUtil.mmToPxRef; the dash pattern stays in millimetres until render converts it. render
 * first sets up one Paint from fillMode, then draws the outline picked by shapeType, inset by half
 * the stroke width so the stroke stays inside the bitmap. The triangle, star and hexagon helpers
 * trace a Path inside the box they are given. Before returning the bitmap field, render calls the
 * inherited applyTransform.
 */
package app.text.render;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;

import app.text.render.path.PathBuilder;
import app.screen.ScreenUtil;

public class ShapeRenderer extends CodeImageBase {
    //图形类型：
    // 0=矩形;
    // 1=圆角矩形,RoundRect;
    // 2=椭圆,Ellipse;
    // 3=圆Circle;
    // 4=三角形;
    // 5=五角星star;
    // 6=六边形
    // 99=Path
    int shapeType;
    /**
     * Read only when shapeType is 99; PathBuilder builds it against the bitmap's integer width and
     * height, and a null value leaves the bitmap blank.
     */
    public String pathData;
    //圆角半径
    float cornerRadius;
    //填充方式：0=空心,1=实心,2=图片
    int fillMode;
    //填充图像
    Bitmap fillImage;
    //线条粗细
    float strokeWidth;
    //线型虚线,0=实线，1=虚线
    int dashMode;
    //虚线间隔数组
    String dashPattern;

    /**
     * Only cornerRadius and strokeWidth are converted here; dashPattern keeps its comma-separated
     * millimetre values until render.
     */
    public ShapeRenderer(float width, float height,
                        int angle,int orientation, float scale, int shapeType, float cornerRadius, int fillMode, Bitmap fillImage, float strokeWidth, int dashMode, String dashPattern) {
        super(width, height, angle,orientation, scale);
        this.shapeType = shapeType;
        this.cornerRadius = ScreenUtil.mmToPxRef( cornerRadius);
        this.fillMode = fillMode;
        this.fillImage = fillImage;
        this.strokeWidth = ScreenUtil.mmToPxRef( strokeWidth);
        this.dashMode = dashMode;
        this.dashPattern = dashPattern;
    }
    //绘制五角星
    private void drawStar(Canvas canvas, float left, float top, float width, float height, Paint paint) {
        Path path = new Path();
        float halfW = width / 2f;
        float halfH = height / 2f;
        float centerX = left + halfW;
        float centerY = top + halfH;
        // 270° puts the first point at the top, because sin(270°) is -1 and canvas y grows
        // downward.
        double angle = 270; // 起始角度（向上）
        // Six points for five edges: the angle runs 270, 414, 558, 702, 846, 990, and 990 is 270
        // plus 720, so the last point lands back on the first.
        for (int i = 0; i <= 5; i++) {
            // Vertical radius; the x step uses halfW, so the star sits on an ellipse that fills
            // the box.
            float r = halfH;
            float y = centerY + r * (float) Math.sin(Math.toRadians(angle));
            float x = centerX + halfW * (float) Math.cos(Math.toRadians(angle));
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
            angle += 144; // 每次跳 144°
        }
        canvas.drawPath(path, paint);
    }
    //绘制六边形
    private void drawHexagon(Canvas canvas, float left, float top, float width, float height, Paint paint) {
        Path path = new Path();
        float halfW = width / 2f;
        float halfH = height / 2f;
        float centerX = left + halfW;
        float centerY = top + halfH;
        // Seven points at 0°, 60° … 360°, the last one repeating the first to close the outline;
        // the vertices lie on the box's left and right middles, so the top and bottom edges are
        // flat.
        for (int i = 0; i <= 6; i++) {
            double angle = Math.toRadians(60 * i);
            float x = centerX + halfW * (float) Math.cos(angle);
            float y = centerY + halfH * (float) Math.sin(angle);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        canvas.drawPath(path, paint);
    }
    //绘制三角形
    private void drawTriangle(Canvas canvas, float left, float top, float width, float height, Paint paint) {
        Path path = new Path();
        // The -1 on the bottom and right keeps those edges on the last pixel inside the box; the
        // last lineTo returns to the start to close the outline.
        float bottom = top + height - 1;
        path.moveTo(left, bottom);
        path.lineTo(left + width - 1, bottom);
        path.lineTo(left + width / 2f, top);
        path.lineTo(left, bottom);
        canvas.drawPath(path, paint);
    }
    public Bitmap render() {
        bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // Anti-aliasing is off, so edges are hard pixels.
        paint.setAntiAlias(false);
        paint.setColor(android.graphics.Color.BLACK);

        // 填充模式
        switch (fillMode) {
            case 0: // 空心
                // A pattern such as "2,1" becomes a 2 mm dash and a 1 mm gap, both in pixels; if
                // parsing or building the effect throws, the line stays solid.
                if (dashMode != 0 && !TextUtils.isEmpty(dashPattern)) {
                    try {
                        String[] parts = dashPattern.split(",");
                        float[] intervals = new float[parts.length];
                        for (int i = 0; i < parts.length; i++) {
                            intervals[i] = ScreenUtil.mmToPxRef(Float.parseFloat(parts[i]));
                        }
                        paint.setPathEffect(new DashPathEffect(intervals, 0f)); ;
                    } catch (Exception ignore) {}
                }
                paint.setStyle(Paint.Style.STROKE);
                break;
            case 1: // 实心
                // Without a fill image this is a plain black fill; with one, the image tiles
                // horizontally and mirrors vertically.
                paint.setStyle(Paint.Style.FILL);
                if (fillImage != null) {
                    BitmapShader shader = new BitmapShader(fillImage, Shader.TileMode.REPEAT, Shader.TileMode.MIRROR);
                    paint.setShader(shader);
                }
                break;
            // No style is set here, so Paint's default FILL applies; without an image the shape is
            // solid black.
            case 2: // 图案填充
                if (fillImage != null) {
                    BitmapShader shader = new BitmapShader(fillImage, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    paint.setShader(shader);
                }
                break;
            default:
                // 其他填充方式用渐变色
                int[] colors = {Color.RED, Color.GREEN, Color.BLACK, Color.BLUE};
                float[] positions = {0f, 0.3f, 0.4f, 1f};
                // The gradient runs along the fixed 0,0 to 100,100 pixel diagonal and repeats
                // beyond it, whatever the bitmap size.
                LinearGradient gradient = new LinearGradient(0f, 0f, 100f, 100f, colors, positions, Shader.TileMode.REPEAT);
                paint.setShader(gradient);
                break;
        }
        // Half the stroke, rounded up, because a stroke is centred on the outline; e.g.
        // strokeWidth 3 px gives 2 px.
        int borderW = (int) (Math.ceil(strokeWidth / 2.0f));
        paint.setStrokeWidth(strokeWidth);
        switch (shapeType) {
            // Also catches type 0 and any unknown type, so they draw a rectangle.
            default: // 矩形
                canvas.drawRect(new RectF(borderW, borderW, width - borderW - 1, height - borderW - 1), paint);
                break;
            case 1: // 圆角矩形
                canvas.drawRoundRect(new RectF(borderW, borderW, width - borderW - 1, height - borderW - 1), cornerRadius, cornerRadius, paint);
                break;
            case 2: // 椭圆
                canvas.drawOval(new RectF(borderW, borderW, width - borderW - 1, height - borderW - 1), paint);
                break;
            case 3: // 圆
                // E.g. a 100×60 bitmap with borderW 2 gives radius 28 centred at 50,30.
                float radius = Math.min(width, height) / 2-borderW;
                canvas.drawCircle(width / 2, height / 2, radius, paint);
                break;
            case 4: // 三角形
                // Types 4 to 6 get the box inset by borderW on every side.
                drawTriangle(canvas, borderW,borderW, width-2*borderW, height-2*borderW, paint);
                break;
            case 5: // 五角星
                drawStar(canvas, borderW,borderW, width-2*borderW, height-2*borderW, paint);
                break;
            case 6: // 六边形
                drawHexagon(canvas, borderW,borderW, width-2*borderW, height-2*borderW, paint);
                break;
            case 99:
                if (pathData != null) {
                    // The custom path gets no borderW inset.
                    Path p = new PathBuilder().buildPath(pathData, (int) width, (int) height);
                    canvas.drawPath(p, paint);
                }
                break;
        }
        applyTransform();
        return bitmap;
    }
}
