/*
 * Draws a one-pixel opaque yellow oval outline on a transparent bitmap of the configured size,
 * then applies the shared rotation and flip.
 */
package app.text.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class OvalImage extends CodeImageBase{

	
	public OvalImage(float width, float height, int orientation, int rotation, float dpi){
		super(width, height, orientation, rotation, dpi);
	}
	
	public Bitmap renderOval(){
		bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint p=new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1);
		p.setAntiAlias(false);
		p.setColor(0xffffff00);
		// The bounds are inset from the edges so the aliased stroke stays inside the bitmap.
		canvas.drawOval(new RectF(1,1,width-2,height-2), p);

		super.applyTransform();
		return bitmap;
	}

}
