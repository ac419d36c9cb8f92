/*
 * Holds the state shared by generated images: pixel sizes converted from millimetres at a
 * reference DPI, the content string, the bitmap a subclass renders, and processedBitmap, which is
 * derived from it. Subclasses fill bitmap and then call applyTransform.
 */
package app.text.render;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.screen.ScreenUtil;
import app.util.BitmapUtils;

public abstract class CodeImageBase{

	protected int orientation;
	protected int rotation;
	protected float width;
	protected float height;
	
	public Bitmap bitmap;
	public Bitmap processedBitmap;
	protected String content;
	
	public CodeImageBase(float width, float height, int orientation, int rotation, float dpi){
		this.orientation=orientation;
		this.rotation=rotation;

		// The reference DPI is set before these conversions, and before subclass constructors
		// convert their own millimetre values.
		ScreenUtil.setReferenceDpi(dpi);
		this.width=ScreenUtil.mmToPxRef(width);
		this.height=ScreenUtil.mmToPxRef(height);
	}	
	 
	/**
	 * Does nothing when bitmap is null. Otherwise it rotates by orientation, flips only for a
	 * nonzero rotation flag, and stores the result in processedBitmap.
	 */
	public void applyTransform(){
		if(bitmap==null)return;
		processedBitmap=BitmapUtils.rotate(bitmap, orientation);
		if(rotation!=0)processedBitmap=BitmapUtils.flipByFlags(processedBitmap, rotation);
	}
	
	public void setContent(String content, int maxcount, boolean multiLine){
		this.content=content;
        if(TextUtils.isEmpty(content))content="";
		// maxcount of 0 or less means no limit; "abcdef" with maxcount 4 becomes "abcd".
		if(maxcount>0 && content.length()>maxcount)content=content.substring(0,maxcount);
		if(multiLine){
			content=content.replaceAll("\r", "");
			// After carriage returns are removed, trailing newlines and spaces are stripped, so "a
			// b \n \n" becomes "a b".
			while(content.endsWith("\n")||content.endsWith(" ")){
				content=content.substring(0,content.length()-1);
			}
		}
		this.content=content;
	}
	
}
