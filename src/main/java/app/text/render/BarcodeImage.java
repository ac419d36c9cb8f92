/*
 * Renders a one-dimensional barcode into a bitmap, optionally with its content printed above or
 * below the bars. render maps the integer format code to a zxing format and encodes the content:
 * EAN-13 goes through Ean13Generator, and other formats go through MultiFormatWriter, then get
 * cropped, given a margin and stretched column by column. drawText then places that code bitmap
 * and the text on the final bitmap, and the base class rotates and flips it. textGap and barGap
 * are held in pixels, and render may raise textGap. margin is read when encoding, so it must be
 * set before render is called.
 */
package app.text.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import app.graphics.Ean13Generator;
import app.screen.ScreenUtil;
import app.util.Logger;

import java.util.Hashtable;

public class BarcodeImage extends TextImageBase
{
	/**
	 * Display names, kept in the same order and length as typeCodes; nameForCode pairs them by
	 * index.
	 */
	private static String[] typeNames={"自动","CodaBar","Code 39","Code_93","Code128","EAN8","EAN13","ITF","UPC_A","UPC_E"};
	/**
	 * toFormat also maps 12 and 13, but they are not listed here, so nameForCode gives the
	 * fallback name for them.
	 */
	private static int[] typeCodes={0,1,2,3,4,6,7,8,14,15};

	private Bitmap codeBitmap;
	private int format;
	private int textPosition;
	private int textGap;
	private int barGap;
	private int invert;
	public int margin=0;
	
	public BarcodeImage(float width, float height, int orientation, int flipedType, float dpi,
			String text, int format, int textPosition, float textGap, float barGap, int invert){
		super(width, height, orientation, flipedType, dpi);
		this.content=text;
		this.format=format;
		this.textPosition=textPosition;
		this.textGap=ScreenUtil.mmToPxRef(textGap);
		this.barGap=ScreenUtil.mmToPxRef(barGap);
		this.invert=invert;
	}

	/**
	 * Codes that no case matches, including 0 and 4 from typeCodes, keep the CODE_128 default.
	 */
	public static BarcodeFormat toFormat(int type){
		BarcodeFormat format=BarcodeFormat.CODE_128;
		switch(type){
		case 1:
			format=BarcodeFormat.CODABAR;break;
		case 2:
			format=BarcodeFormat.CODE_39;break;
		case 3:
			format=BarcodeFormat.CODE_93;break;
		case 6:
			format=BarcodeFormat.EAN_8;break;
		case 7:
			format=BarcodeFormat.EAN_13;break;
		case 8:
			format=BarcodeFormat.ITF;break;
		case 12:
			format=BarcodeFormat.RSS_14;break;
		case 13:
			format=BarcodeFormat.RSS_EXPANDED;break;
		case 14:
			format=BarcodeFormat.UPC_A;break;
		case 15:
			format=BarcodeFormat.UPC_E;break;
		}
		return format;
	}
	
	public static String nameForCode(int code){
		// Linear search; the first matching code's name is returned.
		for(int i=0, size=typeCodes.length;i<size;i++)if(typeCodes[i]==code)return typeNames[i];
		return "未知";
	}
	
	public static String[] getTypeNames(){
		return typeNames;
	}
	
	public static int[] getTypeCodes(){
		return typeCodes;
	}

	private Bitmap encodeBitmap(BarcodeFormat format, String text, int width, int height, int gap, int textHeight){
		// Both encoder paths work on at least 100 by 50 pixels, whatever size was requested.
		if(width<100)width=100;
		if(height<50)height=50;
		if(format==BarcodeFormat.EAN_13){
			Ean13Generator ean13=new Ean13Generator();
			String code=text;
			String br="";
			// Text split on a semicolon or newline uses its first part as the second setData
			// argument and its second part as the code, so "ab;123" gives code "123" and br "ab".
			// Parts after the second are ignored.
			String[] parts=text.split("[;\n]");
			if(parts.length>1){code=parts[1];br=parts[0];}
			// A gap of 0 is replaced by 3.
			ean13.setData( code, br, (gap==0)?3:gap, textHeight);
			return ean13.createBitmap(width, height);
		}
		try{
			Hashtable hints=new Hashtable();
			hints.put (EncodeHintType.CHARACTER_SET, "utf-8");
			MultiFormatWriter w = new MultiFormatWriter();
			// Any exception here, such as content the format cannot encode, is logged and falls
			// through to the placeholder image below.
			BitMatrix mtx = w.encode(text, format, width, height, hints);
			// margin counts matrix modules, not pixels, because it is applied before the matrix is
			// stretched.
			mtx=addMargin(mtx, margin);
			return toBitmap(mtx, width, height);
		}catch(Exception ex){
			Logger.logPlain("报错："+ex.getMessage());
		}
		
		// Placeholder: a transparent bitmap of the clamped size with the message centred
		// horizontally at baseline y=30.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		Paint paint=createTextPaint();
		String hint="无法生成";
		canvas.drawText(hint,(width-paint.measureText(hint))/2.0f, 30, paint);
		return bitmap;
	}

	private Paint createTextPaint(){
		TextPaint paint=new TextPaint();
		applyStyle(paint);
		// Anti-aliasing is turned off after applyStyle, so it stays off whatever antiAlias holds.
		paint.setAntiAlias(false);
		paint.setTextSize(ScreenUtil.mmToPxRef(fontSize));
		return paint;
	 }

	// Each matrix column from the middle row is stretched horizontally to fill the target width
	private Bitmap toBitmap(BitMatrix matrix, int width, int height){
		int[] pixelArray;
		int matWidth,matHeight;
		matWidth = matrix.getWidth();
		matHeight = matrix.getHeight();
		pixelArray = new int[width * height];
		
		// Pixels per module. For example, 95 modules in 300 px gives am≈3.158, so column 0 fills x
		// 0..2 and column 1 fills x 3..5.
		float am=(float)width/matWidth;

		// Colour of spaces: invert 0 gives -1 (opaque white), invert 1 gives 0 (transparent), and
		// any other value is used directly as an ARGB colour.
		int full=invert;
		if(invert==0)full=-1;
		if(invert==1)full=0;
	
		for (int x = 0; x < matWidth; x++) {
			// Only the middle row is sampled, because the columns of a one-dimensional code do not
			// change from row to row; set modules become opaque black.
			int color = matrix.get(x, matHeight/2) ? -16777216 : full;
			int start=(int)(x*am), end=(int)((x+1)*am);
			// Only the first matHeight rows (at most height) are written; rows below stay 0.
			for (int y = 0; y < matHeight && y < height; y++){
				for(int j=start;j<end;j++){
					pixelArray[y*width+j] = color;
				}
			}
		}
	
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixelArray, 0, width, 0, 0, width, height);
		return bitmap;
	}
	
	// Crops the matrix to its enclosing rectangle and surrounds it with a margin of m modules
	private BitMatrix addMargin(BitMatrix mx, int m){
		// getEnclosingRectangle gives left, top, width and height of the set bits, or null when
		// none are set; in that case the matrix is returned unchanged.
		int m2=m*2;
		int rect[]=mx.getEnclosingRectangle();
		if(rect==null)return mx;
		
		int w=rect[2]+m2;
		int h=rect[3]+m2;
		BitMatrix mx2=new BitMatrix(w,h);
		mx2.clear();
		// Each target cell (i, j) reads source cell (i-m+left, j-m+top). For example, with m=2 and
		// left=10, target column 2 reads source column 10.
		for(int i=m;i<w-m;i++){
			for(int j=m;j<h-m;j++){
				if(mx.get(i-m+rect[0], j-m+rect[1])) mx2.set(i, j);
			} 
		}
		return mx2;
	}
	
	public Bitmap render(){
		BarcodeFormat format= toFormat(this.format);
		// Empty or null content is replaced in the field by a sample digit string, so the bars and
		// the printed text both use it.
		if(TextUtils.isEmpty(content))content="1234567890";
		int fontSize=ScreenUtil.mmToPxRef(this.fontSize);
		// textGap is forced above the font's pixel size, so 40 px text with textGap 30 gives 41;
		// the same value is the gap passed to the EAN-13 generator.
		if(textGap<=fontSize)textGap=fontSize+1;
		codeBitmap=encodeBitmap(format,
			content, (int)width, (int)height, textGap, fontSize);

		// The canvas widens to fit the code, for example when the requested width was below the
		// 100 px minimum of encodeBitmap.
		if(codeBitmap!=null && width<codeBitmap.getWidth())width=codeBitmap.getWidth();
		bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_4444);
		if(codeBitmap!=null)drawText(textGap, barGap);
		super.applyTransform();
		return bitmap;
	}
	
	public void drawText(int textGap, int barGap){
		Paint paint=createTextPaint();
		 
		Paint.FontMetrics fm = paint.getFontMetrics();
		float fontHeight = fm.bottom - fm.top;
		float deltaTop=paint.ascent();
		float textWidth = paint.measureText(content);
		// The text band is at least as tall as the font's full top-to-bottom height.
		if(textGap<fontHeight)textGap=(int)fontHeight;
		Canvas canvas = new Canvas(bitmap);
		RectF codeRect;
		// The baseline centres the font height in the band; ascent is negative, so subtracting it
		// moves down. With textGap 50, fontHeight 40 and ascent -30, top = 5 + 30 = 35.
		float top = (textGap-fontHeight)/2-deltaTop;
		float left=(width-textWidth)/2;
		float codeLeft, codeRight;
		int codeWidth=codeBitmap.getWidth();
		int codeHeight=codeBitmap.getHeight();
		// The code is centred horizontally and its left edge is truncated to a whole pixel.
		codeLeft=(width-codeWidth)/2f;
		codeLeft=(int)codeLeft;
		codeRight=codeLeft+codeWidth;
		switch(textPosition){
		default:
		case 0://no text
			// Position 0 and any unknown value stretch the whole code bitmap over the full height,
			// with no text.
			codeRect=new RectF(codeLeft,0,codeRight,height);
			canvas.drawBitmap(codeBitmap, new Rect(0,0,codeWidth,codeHeight), codeRect, null);
			break;
		case 1://top
			// Source and destination both start barGap+textGap down, so when the code bitmap is as
			// tall as the canvas, the remaining rows map 1:1 under the text band.
			float cbtop=barGap+textGap;
			codeRect=new RectF(codeLeft,cbtop,codeRight,height);
			canvas.drawBitmap(codeBitmap, new Rect(0,barGap+textGap,codeWidth,codeHeight), codeRect, null);
			canvas.drawText(content, left, top,paint);
			break;
		case 2://bottom
			// For example, height 200, textGap 41 and barGap 5 give codeTop 154; source rows below
			// 154 are dropped, and the text band starts at 159.
			int codeTop=(int)(height-textGap-barGap);
			codeRect=new RectF(codeLeft,0,codeRight,codeTop);
			canvas.drawBitmap(codeBitmap, new Rect(0,0,codeWidth,codeTop), codeRect, null);
			canvas.drawText(content, left, codeTop+barGap+(textGap-fontHeight)/2-deltaTop,paint);
			break;
		}
	}
	
}
