package app.text.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import app.util.ToastUtil;

import java.util.Hashtable;

public class QrCodeImage extends CodeImageBase{

	private static String[] charsetNames={"自动","UTF-8","GBK","ISO-8859-1"};
	private static int[] charsetCodes={0,1,2,3};
	
	private int codeType;
	private int qrVersion;
	private int errorLevel;
	private int margin;
	private int cropEnabled;
	private int charsetIndex;
	private int invert;
 	private Bitmap logo;
	
	public QrCodeImage(float width, float height, int orientation, int flipedType, float dpi,
		String text, int codeType, int charsetIndex, int qrVersion, int errorLevel,
		int margin, int cropping, int threshold, Bitmap logo){
		super(width, height, orientation, flipedType, dpi);
		this.codeType=codeType;
		this.content=text;
		this.charsetIndex = charsetIndex;
		this.qrVersion=qrVersion;
		this.errorLevel=errorLevel;
		this.margin = margin;
		this.cropEnabled=cropping;
		this.invert=threshold;
		this.logo=logo;
	}

	/**
	 * Scans row-major, so top is the first row holding a dark module and left is that module's
	 * column in that row.
	 */
	private Bitmap toBitmapCropped(e.g.b.o.v.b matrix, int codeWidth, int codeHeight, int margin){
		int matWidth,matHeight;
		matWidth = matrix.k ();
		matHeight = matrix.h ();
		int[] pixelArray = new int[matWidth* matHeight];

		int full=invert;
		if(invert==0)full=-1;
		if(invert==1)full=0;
	
		boolean nameFound=false;
		int left=0, top=0;
		for (int y = 0; y < matHeight; y++) {
			for (int x = 0; x < matWidth; x++){
				if(matrix.e(x, y)){
					if(!nameFound){nameFound=true; top=y; left=x;}
					pixelArray[y*matWidth+x] = 0xff000000;
				}
				else pixelArray[y*matWidth+x]=full;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(matWidth, matHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixelArray, 0, matWidth, 0, 0, matWidth, matHeight);
		
		// Cut away the blank border found before the first dark module and scale into the target size
		Bitmap crpBitmap=bitmap;
		// Crops only when cropping is enabled and the matrix is smaller than the target or has a
		// left border. The source rect trims the same amount from right and bottom as from left
		// and top.
		if(cropEnabled!=0 && (matWidth < codeWidth || matHeight < codeHeight || left>0)){
			crpBitmap = Bitmap.createBitmap(codeWidth, codeHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(crpBitmap);
			canvas.drawBitmap(bitmap, new Rect(left, top, matWidth-left, matHeight-top),
				 new Rect(margin, margin, codeWidth-margin, codeHeight-margin) , null);
			// The uncropped bitmap is recycled only after it has been drawn into crpBitmap.
			bitmap.recycle();
		}
		return crpBitmap;
	}

	private Bitmap encodeQrCode(String text,int width, int height, e.g.b.o.a barcodeFormat,
		String charset, int margin, int cropping, int version, e.g.b.o.b0.c.f_2 errorLevel){
		// Any other format returns null, as do empty text and encoder errors. In that case render
		// leaves a blank bitmap.
		if(barcodeFormat!=e.g.b.o.a.QR_CODE && barcodeFormat!=e.g.b.o.a.DATA_MATRIX
			&& barcodeFormat != e.g.b.o.a.PDF_417 && barcodeFormat != e.g.b.o.a.MICRO_QR_CODE)return null;
		 
		try {
			if (text==null||"".equals(text)||text.length() < 1) {
				return null;
			}
			Hashtable hints=new Hashtable();
			e.g.b.o.v.b bitMatrix;
			switch(barcodeFormat){
			case PDF_417:
				e.g.b.o.a0.d_2 w= new e.g.b.o.a0.d_2();
				bitMatrix = w.a (text, barcodeFormat, width, height, hints);
				break;
			case DATA_MATRIX:
				e.g.b.o.w.b w2= new e.g.b.o.w.b();
				bitMatrix = w2.a (text, barcodeFormat, width, height, hints);
				break;
			case MICRO_QR_CODE:
				// The MICRO_QR_CODE version is fixed at 3 whatever qrVersion holds.
				hints.put(e.g.b.o.g_2.MICROQRCODE_VERSION, 3);
				e.g.b.o.y.b w3 = new e.g.b.o.y.b();
				bitMatrix = w3.a (text, barcodeFormat, width, height, hints);
				break;
			case QR_CODE:
			default:
				// Error level, charset and margin hints apply only to QR_CODE. A version of 0 or
				// less leaves the version hint unset.
				hints.put(e.g.b.o.g_2.ERROR_CORRECTION, errorLevel);
				hints.put(e.g.b.o.g_2.CHARACTER_SET, charset);
				hints.put(e.g.b.o.g_2.MARGIN,margin);
				if(version >0)hints.put(e.g.b.o.g_2.QR_VERSION, version);
				e.g.b.o.b0.b w1 = new e.g.b.o.b0.b();
				bitMatrix = w1.a (text, barcodeFormat, width, height, hints);
				break;
			}
			return toBitmapCropped(bitMatrix, width, height, margin);
		} catch (Exception ex) {
			ToastUtil.showText("数据有误：" + ex.getMessage());
		}
		return null;
  }

	
	public static String[] getCharsetNames(){
		return charsetNames;
	}
	
	public static int[] getCharsetCodes(){
		return charsetCodes;
	}
	
	public Bitmap render(){
		e.g.b.o.a barcodeFormat = codeType==1? e.g.b.o.a.DATA_MATRIX
			: codeType==2? e.g.b.o.a.PDF_417 : codeType==3? e.g.b.o.a.MICRO_QR_CODE : e.g.b.o.a.QR_CODE;
		// Index 2 is gbk, 3 is iso-8859-1, and every other index, including 0, is utf-8.
		String charset=charsetIndex==2? "gbk"
			: charsetIndex == 3?"iso-8859-1" : "utf-8";
		e.g.b.o.b0.c.f_2 error_correction_level=
			(errorLevel==0)?e.g.b.o.b0.c.f_2.L
			: (errorLevel==1)?e.g.b.o.b0.c.f_2.M
			: (errorLevel==2)?e.g.b.o.b0.c.f_2.Q : e.g.b.o.b0.c.f_2.H;
		
		Bitmap code=encodeQrCode(
				content, (int)width, (int)height, barcodeFormat, charset,
				margin, cropEnabled, qrVersion, error_correction_level);
		if(code!=null){
			int codeWidth=code.getWidth(), codeHeight=code.getWidth();
			// The logo is drawn only for codeType 0.
			if(codeType==0 && logo !=null){
				Bitmap bitmap1=logo;
				Rect src=new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
				Rect dest;
				// logo area in the center grows with the error correction index
				switch(errorLevel){
				// With codeWidth 200, level 1 covers 84..116, level 2 74..126, level 3 70..130,
				// and the default 92..108. The default case covers level 0 and any value outside 1
				// to 3.
				case 1:
					dest=new Rect((int)(codeWidth*0.42),(int)(codeWidth*0.42),
						(int)(codeWidth*0.58),(int)(codeWidth*0.58));
					break;
				case 2:
					dest=new Rect((int)(codeWidth*0.37),(int)(codeWidth*0.37),
						(int)(codeWidth*0.63),(int)(codeWidth*0.63));
					break;
				case 3:
					dest=new Rect((int)(codeWidth*0.35),(int)(codeWidth*0.35),
						(int)(codeWidth*0.65),(int)(codeWidth*0.65));
					break;
				default:
					dest=new Rect((int)(codeWidth*.46),(int)(codeWidth*0.46),
						(int)(codeWidth*0.54),(int)(codeWidth*0.54));
					break;
				}
				 
				Canvas canvas2=new Canvas(code);
				canvas2.drawBitmap(logo, src, dest, null);
			}
			if(width < codeWidth)width=codeWidth;
			if(height<codeWidth)height=codeHeight;
			bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(code, (int)((width-codeWidth)/2f), (int)((height-codeHeight)/2f), null);
		}
		else bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
		super.applyTransform();
		return bitmap;
	}

}
