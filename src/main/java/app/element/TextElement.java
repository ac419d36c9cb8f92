/*
 * A text element of a label: it holds layout and style settings bound to XML through their
 * annotations, builds preview bitmaps with TextImageRenderer, emits TSPL commands for printing,
 * and adapts its box while drawn or dragged. Static factories create constant, date-time and
 * text-box elements sized from preferences, placed at a given point or a free spot the label
 * finds, and run evaluate once before returning.
 */
package app.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import app.printer.tspl.TsplCommands;
import app.text.render.TextImageBase;
import app.text.render.TextImageRenderer;
import app.util.PrefsHelper;
import app.zennovan.XmlFieldAlias;
import app.screen.ScreenUtil;

public class TextElement extends FontElement {

	@XmlFieldAlias(name = "vertical", type = "Boolean", def = "false")
    public boolean vertical;
	@XmlFieldAlias(name = "chkAdjust", type = "Boolean", def = "false")
    public boolean adjustEnabled;
	@XmlFieldAlias(name = "chkManual", type = "Boolean", def = "false")
    public boolean manualEnabled;
	@XmlFieldAlias(name = "autoWidth", type = "Boolean", def = "false")
    public boolean autoWidth;
	@XmlFieldAlias(name = "sectionSpace", type = "Float", def = "0")
    public float sectionSpace;
	@XmlFieldAlias(name = "sectionIndentWord", type = "Integer", def = "0")
    public int sectionIndentWord;
	@XmlFieldAlias(name = "sectionIndent", type = "Float", def = "0")
    public float sectionIndent;
	@XmlFieldAlias(name = "vertAlignMode", type = "Integer", def = "0")
    public int vertAlignMode;

	@XmlFieldAlias(name = "maxContentSize", type = "Integer", def = "0")
    public int maxContentSize;
	@XmlFieldAlias(name = "maxLineNum", type = "Integer", def = "0")
    public int maxLineNum;
	@XmlFieldAlias(name = "textMode", type = "Integer", def = "1")
    public int textMode = 1;
	@XmlFieldAlias(name = "autoHeight", type = "Boolean", def = "true")
    public boolean autoHeight = true;
	/**
	 * Font size the renderer left after the last buildBitmap; not bound to XML.
	 */
	public float renderedFontSize = 0;
	@XmlFieldAlias(name = "lineSpaceMode", type = "Integer", def = "0")
    public int lineSpaceMode;
	@XmlFieldAlias(name = "lineSpace", type = "Float", def = "0")
    public float lineSpace;

	public TextElement(Label owner) {
		super(owner, PrintElement.ElementType2.TEXT, "", 0, 0, 1, 1, 1);
	}
	public TextElement(Label owner, String text, float posX, float posY, float width, float height, float fontSize, float cellSpace, float status) {
		super(owner, PrintElement.ElementType2.TEXT, text, posX, posY, width, height, status);
		this.lineSpaceMode = 0;
		this.lineSpace = cellSpace;
		this.cellSpace = fontSize;
	}

	/**
	 * Width defaults to 30 here and to 20 in the other factories; doc.scale goes in as the status
	 * argument, and useDot and useSize are left untouched.
	 */
	public static PrintElement createConstant(Label doc, String text, int pos) {
		PrefsHelper preferences = PrefsHelper.getInstance();
		float width = preferences.getFloat("_ET_WIDTH", 30);
		float height = preferences.getFloat("_ET_HEIGHT", 5);
		PointF xy = doc.findFreePosition(width, height, pos);
		TextElement e = new TextElement(doc, text, xy.x, xy.y, width, height, 0, 1, doc.scale);
		e.autoWidth = false;
		e.autoHeight = true;
		e.dataType = TextSourceType.CONSTANT;
		e.evaluate(null, 0);
		return e;
	}

	public static TextElement createConstantAt(Label doc, String text, float x, float y) {
		PrefsHelper preferences = PrefsHelper.getInstance();
		float width = preferences.getFloat("_ET_WIDTH", 20);
		float height = preferences.getFloat("_ET_HEIGHT", 5);
		TextElement e = new TextElement(doc, text, x, y, width, height, 0, 1, doc.scale);
        e.autoWidth = false;
        e.autoHeight = true;
        e.dataType = TextSourceType.CONSTANT;
        e.evaluate(null, 0);
        // Here useDot and useSize are set after evaluate has already run.
        e.useDot = preferences.getBoolean("_E_DOT", false) ? 1 : 0;
		e.useSize = 2;
		return e;
    }

	public static PrintElement createDateTime(Label doc, String pattern, int pos) {
		PrefsHelper preferences = PrefsHelper.getInstance();
		float width = preferences.getFloat("_ET_WIDTH", 20);
		float height = preferences.getFloat("_ET_HEIGHT", 5);
		PointF xy = doc.findFreePosition(width, height, pos);
		TextElement e = new TextElement(doc, pattern, xy.x, xy.y, width, height, 0, 1, doc.scale);
		// The text starts as the pattern itself and the date offset as an empty string; with
		// autoWidth on, draw takes the width from the rendered bitmap.
		e.dataType = TextSourceType.DATETIME;
		e.dateFormat = pattern;
		e.dateOffset = "";
		e.autoWidth = true;
		e.useDot = preferences.getBoolean("_E_DOT", false) ? 1 : 0;
		e.useSize = 2;
		e.textMode = 0;
		e.evaluate(null, 0);
		return e;
	}

	public static PrintElement createTextBox(Label doc, String text, int pos) {
		PrefsHelper preferences = PrefsHelper.getInstance();
		float width = preferences.getFloat("_ET_WIDTH", 20);
		float height = preferences.getFloat("_ET_HEIGHT", 5);
		PointF xy = doc.findFreePosition(width, height, pos);
		TextElement e = new TextElement(doc, text, xy.x, xy.y, width, height, 0, 1, doc.scale);
		e.initSerial();
		e.textMode = 0;
        e.autoWidth = true;
        e.adjustEnabled = false;
        e.useDot = preferences.getBoolean("_E_DOT", false) ? 1 : 0;
		e.useSize = 2;
		e.evaluate(null, 0);
		return e;
	}

	/**
	 * Clamps into [1.757, 25.305], e.g. 30 becomes 25.305 and 1 becomes 1.757, then sets useSize
	 * to 1, which scaleSize receives with fontSize when rendering and printing.
	 */
	public void setFontSize(float keyPressed) {
		if (keyPressed < 1.757f) {
			keyPressed = 1.757f;
		}
		if (keyPressed > 25.305f) {
			keyPressed = 25.305f;
		}
		this.fontSize = keyPressed;
		this.useSize = 1;
	}

	@Override
	public void buildBitmap() {
		super.buildBitmap();
		String text = displayTextOrContent();
		// Bitmaps from the previous build are recycled before the renderer replaces them.
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			sourceBitmap.recycle();
		}
		if (renderedBitmap != null && !renderedBitmap.isRecycled()) {
			renderedBitmap.recycle();
		}
		// The renderer gets the element's box, rotation, mirroring and page DPI; the other fields
		// are copied onto it one by one, several under other names, e.g. sectionSpace as
		// lineSpacing and autoHeight as fixedHeight.
		TextImageRenderer render1 = new TextImageRenderer(breadth, height, rotation, mirror, elementContext.pageDpi);
		render1.setContent(text, maxContentSize, true);
		render1.bitmapFont = this.useDot;
		render1.typeface = resolveTypeface();
		render1.bold = fontBold;
		render1.italic = fontItalic;
		render1.underline = fontUnderline;
		render1.antiAlias = fontHollow;
		render1.fontSize = TextImageBase.scaleSize(useSize, fontSize, fontIndex);
		render1.align = horzAlignMode;
		render1.lineWidth = this.cellSpace;
		render1.textScale = this.cellScale;
		render1.layoutMode = textMode;
		render1.vertical = (this.vertical);
		render1.alignMode = (vertAlignMode);
		render1.lineSpacing = (sectionSpace);
		render1.indentValue = (lineSpace);
		render1.indentMode = (lineSpaceMode);
		render1.paddingLines = (sectionIndentWord);
		render1.paddingSize = (sectionIndent);
		render1.autoFit = this.adjustEnabled;
		render1.maxLines = (maxLineNum);
		render1.fixedHeight = autoHeight;
		render1.fixedWidth = autoWidth;
		render1.render();
		// Read back after render() instead of taken from the request, so it holds whatever size
		// the renderer ended with.
		renderedFontSize = render1.fontSize;
		this.sourceBitmap = render1.bitmap;
		this.renderedBitmap = render1.processedBitmap;
	}

	@Override
	public void onAttribute(TsplCommands commands, String val) {
		// Positions are converted with mmToPxRef; dpi24 rounds the scaled font height up to whole
		// multiples of 24, e.g. 50 gives (50 + 23) / 24 = 3.
		int left1 = ScreenUtil.mmToPxRef(left);
		int top1 = ScreenUtil.mmToPxRef(top);
		float dot = TextImageBase.scaleSize(useSize, fontSize, fontIndex);
		int dpi24 = (ScreenUtil.mmToPxRef(dot) + 23) / 24;
		String w;
		// Rotation selects the TSPL orientation; in case 3 the y origin also moves down by the
		// converted breadth.
		switch (normalizeRotation(rotation)) {
			case 0:
				w = TsplCommands.orientation0;
				break;
			case 1:
				w = TsplCommands.orientation270;
				break;
			case 2:
				w = TsplCommands.orientation180;
				break;
			case 3:
				w = TsplCommands.orientation90;
				top1 += ScreenUtil.mmToPxRef(breadth);
				break;
			default:
				w = TsplCommands.orientation0;
				break;
		}
		try {
			// Larger fonts get a dpi24 magnification around printText, set back to 1 afterwards so
			// later commands print at normal scale; any exception is swallowed.
			if (dpi24 > 1) {
				commands.setMagnification(String.valueOf(dpi24), String.valueOf(dpi24));// 超过24点的字体先设置放大倍数
			}
			commands.printText(w, "24", "0", String.valueOf(left1), String.valueOf(top1), displayTextOrContent());
			if (dpi24 > 1) {
				commands.setMagnification("1", "1");
			}
		} catch (Exception ignore) {
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (sourceBitmap != null) {
			// After the base draw, auto-sized dimensions are taken from the source bitmap through
			// pxToMm, so the element box follows the rendered text.
			if (autoWidth) {
				breadth = ScreenUtil.pxToMm(sourceBitmap.getWidth());
			}
			if (autoHeight) {
				height = ScreenUtil.pxToMm(sourceBitmap.getHeight());
			}
		}
	}

	@Override
	public void nudge(float deltaX, float deltaY) {
		// deltaX grows the length and deltaY the breadth after toDesignUnits; breadth and height
		// are then kept at 10 or more.
		extendLength(toDesignUnits(deltaX));
		extendBreadth(toDesignUnits(deltaY));
		// 元素缩放的最小值
		if (breadth < 10) {
			breadth = 10;
		}
		if (height < 10) {
			height = 10;
		}
	}
}
