/*
 * Draws a plain geometric shape element, its kind chosen by shapeType, into a bitmap and places it
 * on the label canvas. buildBitmap passes the size, rotation, page DPI and style fields to a
 * DrawsShape renderer and keeps both the unrotated result and a copy rotated by Rotation. draw
 * rebuilds these bitmaps lazily, only when a resize is pending or nothing is cached, then paints
 * the rotated bitmap unscaled at the element's position in print pixels. incSize changes the size
 * from view-pixel drag deltas with a 2 mm floor, and newShape builds a shape from configured
 * defaults at a free spot.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.draws.DrawsShape;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

public class ElementShape extends ElementBase {


    @LabelAnnotation(name = "shapeType", type = "Integer", def = "0")
    public int shapeType = 0;

    @LabelAnnotation(name = "lineStrokeWidth", type = "Float", def = "1.0")
    public float lineStrokeWidth = 1;
    @LabelAnnotation(name = "fillStyle", type = "Integer", def = "0")
    public int fillStyle = 0;
    @LabelAnnotation(name = "imageFill", type = "IMAGE")
    public Bitmap imageFill = null;
    @LabelAnnotation(name = "rectRound", type = "Float", def = "0")
    public float rectRound = 0;
    private String zGraph = "M318,251C325,288,328,315,328,331C328,347,326,357,321,359C316,361,310,345,301,309C293,273,287,247,284,231C281,216,275,203,268,192C261,181,259,174,261,172C264,169,278,171,302,177C306,190,311,215,318,251zM406,325L429,325C432,280,434,230,434,175L403,175C406,217,407,267,406,325zM340,248C424,234,473,227,485,227C498,227,504,230,504,237C504,244,481,251,434,257C387,263,361,266,357,264C354,263,348,257,340,248zM526,149C530,146,534,145,539,145C544,145,557,151,579,163C601,176,612,185,612,189C612,194,608,198,599,201C590,204,575,230,553,278C531,327,518,351,515,351C511,351,507,349,504,345C501,341,502,332,507,318C513,304,521,279,531,243C541,207,544,187,539,182C534,177,523,175,504,175C485,175,409,181,277,194L277,175C309,174,338,172,362,169C386,167,419,164,459,160C500,156,522,152,526,149zM321,351C384,343,425,338,444,337C464,335,488,334,516,332L516,313C466,313,424,316,391,320C359,325,335,328,321,330zM575,436C570,440,565,455,560,480C556,505,548,534,538,567C528,599,516,620,502,630C488,639,479,644,475,644C471,644,469,638,469,627C469,617,461,605,445,592C430,580,422,572,423,569C424,566,434,567,452,572C471,578,482,580,485,579C488,579,492,574,497,565C502,557,508,534,516,496C524,459,526,438,524,433C522,428,513,425,498,424C483,422,443,428,376,440C310,453,275,459,271,459C267,459,261,456,252,449C244,443,239,439,239,436C239,434,247,433,261,432C276,431,293,429,312,427C331,425,353,422,380,418C406,414,434,410,463,406C492,402,508,398,512,393C516,388,520,387,525,387C530,388,541,394,558,404C575,414,584,421,584,425C584,429,581,433,575,436zM250,614C211,631,192,637,191,632C190,627,199,621,216,612C233,604,254,590,279,571C304,552,326,531,343,507C361,483,375,454,386,420C396,387,399,367,395,360C391,354,391,350,395,347C399,345,407,347,420,354C432,361,438,367,438,372C438,377,431,399,417,439C403,479,381,514,352,544C322,575,288,598,250,614z";


    /**
     * Starts as a 1 by 1 mm shape at the origin with scale 1 and square corners.
     */
    public ElementShape(ModelLabel owner) {
        super(owner, ELEMENTTYPE.SHAPE, "", 0, 0, 1, 1, 1);
        rectRound = 0;
    }

    public ElementShape(ModelLabel owner, float left, float top, float width, float height, float lineStrokeWidth, float rectRound, float scale) {
        super(owner, ELEMENTTYPE.SHAPE, "", left, top, width, height, scale);
        this.rectRound = rectRound;
        this.lineStrokeWidth = lineStrokeWidth;
    }

    @Override
    public void buildBitmap() {
        // Every style field is read at build time, so changing shapeType, fillStyle, imageFill,
        // rectRound or lineStrokeWidth shows only after the next rebuild.
        DrawsShape ds = new DrawsShape(ElementWidth, ElementHeight, Rotation, m_owner.PageDpi, shapeType,  fillStyle, imageFill, rectRound, lineStrokeWidth);
        this.normalBmp = ds.build();
        this.rotatedBmp = KMBitmap.bmpRotate(this.normalBmp, this.Rotation);
    }

    @Override
    public void draw(Canvas canvas) {

        // A pending resize or an empty cache forces a rebuild; otherwise the bitmap from the last
        // build is reused.
        if (this.isresize > 0 || this.rotatedBmp == null) {

            buildBitmap();
        }
        int bw = this.rotatedBmp.getWidth();
        int bh = this.rotatedBmp.getHeight();

        int l = UnitConvert.mm2PrintPX(ElementLeft);
        int t = UnitConvert.mm2PrintPX(ElementTop);

        // Source and destination share one size, so no scaling happens; only the top-left corner
        // moves, from mm to print pixels.
        canvas.drawBitmap(this.rotatedBmp, new Rect(0, 0, bw, bh), new RectF(l, t, l + bw, t + bh), null);

        // The parent draw runs last, so anything it paints sits above the shape.
        super.draw(canvas);

    }

    @Override
    public void incSize(float x, float y) {
        // Both deltas are turned from view pixels into mm before being applied.
        float newwidth = ViewPx2MM(x);
        float newheight = ViewPx2MM(y);
        incWidth(newwidth);
        incHeight(newheight);
        // A size that falls below 2 mm, say 0.5 mm, is raised to 2 mm, so the shape can never
        // collapse to nothing.
        if (ElementWidth < 2) {
            ElementWidth = 2;

        }
        if (ElementHeight < 2) {
            ElementHeight = 2;
        }
    }


    public static ElementBase newShape(ModelLabel owner, int hAlign) {
        KMini kmini = KMini.getInstance();
        float width = kmini.getFloat("ELEMENTSHAPE_WIDTH", 30.0F);
        float height = kmini.getFloat("ELEMENTSHAPE_HEIGHT", 20.0F);
        // Missing config keys give a 30 by 20 mm shape with corner rounding 1 and stroke width 1.
        float rnd = kmini.getFloat("ELEMENTSHAPE_ROUND", 1);
        float lsw = kmini.getFloat("ELEMENTSHAPE_STROKEWIDTH", 1);

        PointF pointf = owner.findAvailablePlace(width, height, hAlign);

        // The constructor takes stroke width before rounding, so lsw must come before rnd here.
        ElementShape eb = new ElementShape(owner, pointf.x, pointf.y, width, height, lsw, rnd, owner.scale);

        return eb;

    }

}
