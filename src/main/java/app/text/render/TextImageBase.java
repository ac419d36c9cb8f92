/*
 * Adds text styling to the image base: public style fields, a table of named font sizes in
 * millimetres, lookups between sizes, indices and names, and applyStyle, which copies the style
 * fields onto a TextPaint. BarcodeImage calls applyStyle when it builds its text paint.
 */
package app.text.render;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public abstract class TextImageBase extends CodeImageBase{
	public int bold;
	public int italic;
	public int underline;
	public boolean antiAlias;
	public float fontSize=10.0f;//毫米
	public float textScale=1.0f;
	public int color = Color.BLACK;
	public Typeface typeface=null;
	public int align;
	public int spacing;
	public float lineWidth;

	public TextImageBase(float width, float height, int orientation, int rotation, float dpi){
		super(width, height, orientation, rotation, dpi);
	}
	//字号（毫米）
	static class FontSize{
		public float millimeters;
		public String name;
		
		/**
		 * The size argument in points is not stored; only millimeters and name are kept.
		 */
		public  FontSize(float size, float mms, String name){
			 this.millimeters=mms;
			 this.name=name;
		 }
	}
	
	/**
	 * Ordered by falling millimetres, which the scans in indexForSize and nameForSize depend on;
	 * each value is about 0.35146 mm per point, so 10.5 pt gives 3.690.
	 */
	public static FontSize[] fontSizes={
		new FontSize(128,44.987f,"128磅"),
		new FontSize(100,35.146f,"100磅"),
		new FontSize(84,29.523f,"84磅"),
		new FontSize(72,25.305f,"特大号"),
		new FontSize(63,22.142f,"大特号"),
		new FontSize(54,18.979f,"特号"),
		new FontSize(42,14.761f,"初号"),
		new FontSize(36,12.653f,"小初号"),
		//1英寸磅值为72点
		new FontSize(31.5f,11.071f,"大一号"),
		new FontSize(26,9.139f,"一号"),
		new FontSize(24,8.436f,"小一号"),
		new FontSize(22,7.732f,"二号"),
		new FontSize(18,6.327f,"小二号"),
		new FontSize(16,5.623f,"三号"),
		new FontSize(15,5.272f,"小三号"),
		new FontSize(14,4.920f,"四号"),
		new FontSize(12,4.218f,"小四号"),
		new FontSize(10.5f,3.690f,"五号"),
		//由于中文字号的五号=10.5点,最接近的英文字号为10.5
		new FontSize(9,3.163f,"小五号"),
		new FontSize(8,2.812f,"大六号"),
		new FontSize(7.5f,2.636f,"六号"),
		new FontSize(7,2.460f,"中六号"),
		new FontSize(6.5f,2.285f,"小六号"),
		new FontSize(6,2.109f,"大七号"),
		new FontSize(5.5f,1.933f,"七号"),
		new FontSize(5,1.757f,"八号"),
	};

	/**
	 * 26 names in the same order as the 26 entries of fontSizes.
	 */
	public static String[] fontSizeNames={"128点","100点","84点","特大号","大特号",
		"特号","初号","小初号","大一号","一号","小一号","二号",
		"小二号","三号","小三号","四号","小四号","五号",
		"小五号","大六号","六号","中六号","小六号","大七号",
		"七号","八号",};

	/**
	 * Returns the first index whose size does not exceed the argument; 5.0 mm stops at 4.920
	 * (index 15), and anything below the smallest clamps to 25.
	 */
	public static int indexForSize(float sizeInMillimeter){
		int i=0;
		for(;i<fontSizes.length && fontSizes[i].millimeters>sizeInMillimeter;i++){
		}
		if(i>=fontSizes.length)i=fontSizes.length-1;
		return i;
	}

	/**
	 * Unit 0 converts points to millimetres (12 pt gives 4.2175 mm), unit 1 passes millimetres
	 * through, and any other unit reads the table, so sizeIndex must then be in range.
	 */
	public static float scaleSize(int unit, float oldSize, int sizeIndex){
		float newSize=1;
		switch(unit){
			case 0:
				newSize=oldSize*0.35146f;
				break;
			case 1:
				newSize=oldSize;
				break;
			default:
				newSize=fontSizes[sizeIndex].millimeters;
		}
		return newSize;
	}
	
	/**
	 * Uses the same descending scan as indexForSize but gives an empty name when the size is below
	 * every entry.
	 */
	public static String nameForSize(float sizeInMillimeter){
		for(int i=0;i<fontSizes.length;i++){
			if(fontSizes[i].millimeters<=sizeInMillimeter)return fontSizes[i].name;
		}
		return "";
	}
	
	public static float sizeForIndex(int index){
		// An out-of-range index yields 1 mm.
		if(index<0 || index>=fontSizes.length)return 1.0f;
		return fontSizes[index].millimeters;
	}
	
	public static int sizeCount(){
		return fontSizes.length;
	}
	
	public static String nameForIndex(int index){
		// An out-of-range index yields a fixed label instead of a size name.
		if(index<0 || index>=fontSizes.length)return "非法字号";
		return fontSizes[index].name;
	}
	
	protected void applyStyle(TextPaint paint3){
		// The typeface is set first, so bold-italic is derived from it. Bold alone uses fake bold,
		// italic alone skews by -0.5, and a textScale of 0 leaves the paint's scale unchanged.
		if(typeface!=null)paint3.setTypeface(typeface);
		if(bold != 0 && italic!=0)paint3.setTypeface(Typeface.create(paint3.getTypeface(), Typeface.BOLD_ITALIC));
        else if(bold != 0 ) paint3.setFakeBoldText(true);//会增加文字宽度
        else if(italic!=0)paint3.setTextSkewX(-0.5f);
        paint3.setUnderlineText(underline != 0);
        if (textScale != 0)paint3.setTextScaleX(textScale);
        paint3.setColor(color);
        paint3.setStrokeCap(Paint.Cap.ROUND);
        paint3.setStrokeJoin(Paint.Join.ROUND);//像圆一样
        paint3.setLinearText(true);
	}
}
