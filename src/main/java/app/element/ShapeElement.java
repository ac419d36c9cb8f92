/*
 * Shape element on a label: it keeps shape type, corner radius, line and fill settings in
 * XML-mapped fields and turns them into bitmaps through ShapeRenderer. New instances come from the
 * constructors or from createShape, which sizes a shape from stored preferences and asks the label
 * for a free position. buildBitmap has to run before sourceBitmap and renderedBitmap hold this
 * shape's output. nudge turns a delta into calls to extendLength and extendBreadth and then
 * enforces a minimum size of 2.
 */
package app.element;

import android.graphics.Bitmap;
import android.graphics.PointF;

import app.text.render.ShapeRenderer;
import app.util.PrefsHelper;
import app.zennovan.XmlFieldAlias;

public class ShapeElement extends PrintElement {
    /**
     * Each annotation ties the field to a named XML attribute with a default string and a type
     * tag; roundRadius also carries a second name, rectRound.
     */
    @XmlFieldAlias(name = "shapeType", def = "0",type="Integer")
    public int shapeType = 0;
    //圆角
    @XmlFieldAlias(name = "roundRadius", name2 = "rectRound", def = "0",type="Float")
    public float roundRadius;
    @XmlFieldAlias(name="lineStyle")
    public String lineStyle;
    @XmlFieldAlias(name="lineStrokeWidth",def = "1.0",type="Float")
    public float lineStrokeWidth= 1.00f;
    @XmlFieldAlias(name="lineFormat",def = "0",type="Integer")
    public int lineFormat = 0;
    @XmlFieldAlias(name="fillStyle",def = "0",type="Integer")
    public int fillStyle = 0;
    @XmlFieldAlias(name="imageFill",type="IMAGE")
    public Bitmap imageFill = null;


    /**
     * Minimal constructor with empty content, placed at 0,0 with a 1 by 1 size and scale 1;
     * roundRadius is set to 0 here, while the stroke width keeps its field default of 1.
     */
    public ShapeElement(Label label){
        super(label, PrintElement.ElementType2.SHAPE,
                "",0,0,1,1,1f);
        roundRadius = 0f;
    }

    /**
     * Unlike the minimal constructor, this one takes the stroke width and corner radius from the
     * caller and assigns them after the superclass constructor has run.
     */
    public ShapeElement(Label label,float left,float top,float breadth,float height,float strokeWidth,float roundRadius,float scale){
        super(label, PrintElement.ElementType2.SHAPE,
                "",left,top,breadth,height,scale);
        this.roundRadius = roundRadius;
        this.lineStrokeWidth = strokeWidth;
    }

    /**
     * 按偏好设置的尺寸新建图形
     */
    public static PrintElement createShape(Label label,int position) {
        // Defaults apply when no preference is stored: a 30 by 20 size, radius 1 and stroke width
        // 1. The local named width holds the stroke width and is passed as strokeWidth, not as the
        // shape's breadth.
        PrefsHelper pe = PrefsHelper.getInstance();
        float breadth = pe.getFloat("ELEMENTSHAPE_WIDTH",30f);
        float height = pe.getFloat("ELEMENTSHAPE_HEIGHT",20f);
        float radius = pe.getFloat("ELEMENTSHAPE_ROUND",1f);
        float width = pe.getFloat("ELEMENTSHAPE_STROKEWIDTH",1f);

        // The label gets the intended size and the placement position, and the returned point
        // becomes the new element's left and top; the label's current scale is passed through.
        PointF p = label.findFreePosition(breadth,height,position);
        return new ShapeElement(label,p.x,p.y,breadth,height,width,radius,label.scale);
    }

    @Override
    public void buildBitmap(){
        // The styling fields, the current rotation, the mirror flag and the page DPI from
        // elementContext all feed the renderer, so a change to any of them shows only after a
        // fresh buildBitmap.
        ShapeRenderer si = new ShapeRenderer(breadth,height,rotation,mirror,elementContext.pageDpi,shapeType,roundRadius,fillStyle,imageFill,lineStrokeWidth,lineFormat,lineStyle);
        // The renderer gets the same fixed path string on every build, whatever shapeType or the
        // other fields hold.
        si.pathData = "M318,251C325,288,328,315,328,331C328,347,326,357,321,359C316,361,310,345,301,309C293,273,287,247,284,231C281,216,275,203,268,192C261,181,259,174,261,172C264,169,278,171,302,177C306,190,311,215,318,251zM406,325L429,325C432,280,434,230,434,175L403,175C406,217,407,267,406,325zM340,248C424,234,473,227,485,227C498,227,504,230,504,237C504,244,481,251,434,257C387,263,361,266,357,264C354,263,348,257,340,248zM526,149C530,146,534,145,539,145C544,145,557,151,579,163C601,176,612,185,612,189C612,194,608,198,599,201C590,204,575,230,553,278C531,327,518,351,515,351C511,351,507,349,504,345C501,341,502,332,507,318C513,304,521,279,531,243C541,207,544,187,539,182C534,177,523,175,504,175C485,175,409,181,277,194L277,175C309,174,338,172,362,169C386,167,419,164,459,160C500,156,522,152,526,149zM321,351C384,343,425,338,444,337C464,335,488,334,516,332L516,313C466,313,424,316,391,320C359,325,335,328,321,330zM575,436C570,440,565,455,560,480C556,505,548,534,538,567C528,599,516,620,502,630C488,639,479,644,475,644C471,644,469,638,469,627C469,617,461,605,445,592C430,580,422,572,423,569C424,566,434,567,452,572C471,578,482,580,485,579C488,579,492,574,497,565C502,557,508,534,516,496C524,459,526,438,524,433C522,428,513,425,498,424C483,422,443,428,376,440C310,453,275,459,271,459C267,459,261,456,252,449C244,443,239,439,239,436C239,434,247,433,261,432C276,431,293,429,312,427C331,425,353,422,380,418C406,414,434,410,463,406C492,402,508,398,512,393C516,388,520,387,525,387C530,388,541,394,558,404C575,414,584,421,584,425C584,429,581,433,575,436zM250,614C211,631,192,637,191,632C190,627,199,621,216,612C233,604,254,590,279,571C304,552,326,531,343,507C361,483,375,454,386,420C396,387,399,367,395,360C391,354,391,350,395,347C399,345,407,347,420,354C432,361,438,367,438,372C438,377,431,399,417,439C403,479,381,514,352,544C322,575,288,598,250,614z";
        si.render();
        // sourceBitmap takes the renderer's plain bitmap and renderedBitmap its processed one;
        // both are replaced on every build.
        this.sourceBitmap = si.bitmap;
        this.renderedBitmap = si.processedBitmap;
    }
    @Override
    public void nudge(float dx, float dy){
        // The incoming deltas are converted with toDesignUnits first, so the extend calls work in
        // the same units as breadth and height.
        dx = toDesignUnits(dx);
        dy = toDesignUnits(dy);
        extendLength(dx);
        extendBreadth(dy);
        // Both dimensions are raised to at least 2 after extending, so a large negative delta
        // cannot collapse the shape; for example, a breadth that ends at 0.5 becomes 2.
        if (breadth < 2){
            breadth = 2;
        }
        if (height < 2){
            height = 2;
        }

    }
}
