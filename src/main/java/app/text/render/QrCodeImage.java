/*
 * Renders a two-dimensional code into a bitmap: QR, Data Matrix, PDF417 or Micro QR, chosen by
 * codeType. render turns the integer settings into a format, a charset and an error correction
 * level. encodeQrCode builds a BitMatrix with a zxing writer, or with okapibarcode for Micro QR,
 * and toBitmapCropped turns it into pixels, optionally cutting its border. A plain QR code can
 * have a logo drawn over its centre; the code is then centred on the final bitmap, which grows to
 * fit, before the base class rotates and flips it. An encoding error shows a toast and leaves a
 * blank bitmap.
 */
package app.text.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import app.util.ToastUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import uk.org.okapibarcode.backend.MicroQrCode;
import uk.org.okapibarcode.graphics.Rectangle;

import java.util.Hashtable;

public class QrCodeImage extends CodeImageBase{

	/**
	 * Same order as charsetCodes; render maps index 2 to gbk, 3 to iso-8859-1 and every other
	 * index to utf-8.
	 */
	private static String[] charsetNames={"自动","UTF-8","GBK","ISO-8859-1"};
	private static int[] charsetCodes={0,1,2,3};
	
	private int codeType;
	private int qrVersion;
	private int errorLevel;
	private int margin;
	private int cropEnabled;
	private int charsetIndex;
	/**
	 * Holds the constructor's threshold argument, which sets the colour of light modules.
	 */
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

	private Bitmap toBitmapCropped(BitMatrix matrix, int codeWidth, int codeHeight, int margin){
		int matWidth,matHeight;
		matWidth = matrix.getWidth();
		matHeight = matrix.getHeight();
		int[] pixelArray = new int[matWidth* matHeight];

		// Light modules take -1 (white) for 0, transparent for 1, or the value itself as an ARGB
		// colour; dark modules are opaque black.
		int full=invert;
		if(invert==0)full=-1;
		if(invert==1)full=0;
	
		// The first dark module in a row-major scan gives the crop origin (left, top).
		boolean nameFound=false;
		int left=0, top=0;
		for (int y = 0; y < matHeight; y++) {
			for (int x = 0; x < matWidth; x++){
				if(matrix.get(x, y)){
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
		// The source rect trims left and top from both sides, as if the border were equal all
		// round. For example, a 210x210 matrix whose first dark module is at (15,15), with a
		// 200x200 target and margin 4, maps source 15..195 onto 4..196.
		if(cropEnabled!=0 && (matWidth < codeWidth || matHeight < codeHeight || left>0)){
			crpBitmap = Bitmap.createBitmap(codeWidth, codeHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(crpBitmap);
			canvas.drawBitmap(bitmap, new Rect(left, top, matWidth-left, matHeight-top),
				 new Rect(margin, margin, codeWidth-margin, codeHeight-margin) , null);
			// The uncropped bitmap is recycled only after it has been drawn into the crop; it is
			// returned directly when no crop happens.
			bitmap.recycle();
		}
		return crpBitmap;
	}

	private Bitmap encodeQrCode(String text,int width, int height, BarcodeFormat barcodeFormat,
		String charset, int margin, int cropping, int version, ErrorCorrectionLevel errorLevel){
		// Only QR, Data Matrix, PDF417 and null (Micro QR) go on; any other format returns null.
		if(barcodeFormat!=BarcodeFormat.QR_CODE && barcodeFormat!=BarcodeFormat.DATA_MATRIX
			&& barcodeFormat != BarcodeFormat.PDF_417 && barcodeFormat != null)return null;
		 
		try {
			// Empty or null text returns null, so render falls back to a blank bitmap.
			if (text==null||"".equals(text)||text.length() < 1) {
				return null;
			}
			// Hints are filled only for QR, so charset, margin, error level and version do not
			// reach the PDF417 and Data Matrix writers.
			Hashtable hints=new Hashtable();
			BitMatrix bitMatrix;
			// null stands for Micro QR, which zxing has no writer for; its version is fixed at 3
			// whatever qrVersion holds.
			if (barcodeFormat == null) {
				return toBitmapCropped(encodeMicroQr(text, 3, width, height), width, height, margin);
			}
			switch(barcodeFormat){
			case PDF_417:
				PDF417Writer w= new PDF417Writer();
				bitMatrix = w.encode(text, barcodeFormat, width, height, hints);
				break;
			case DATA_MATRIX:
				DataMatrixWriter w2= new DataMatrixWriter();
				bitMatrix = w2.encode(text, barcodeFormat, width, height, hints);
				break;
			case QR_CODE:
			default:
				// Here zxing treats margin as a quiet zone in modules, while toBitmapCropped uses
				// the same number as a pixel inset. Version 0 or less lets zxing choose the
				// version.
				hints.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
				hints.put(EncodeHintType.CHARACTER_SET, charset);
				hints.put(EncodeHintType.MARGIN,margin);
				if(version >0)hints.put(EncodeHintType.QR_VERSION, version);
				QRCodeWriter w1 = new QRCodeWriter();
				bitMatrix = w1.encode(text, barcodeFormat, width, height, hints);
				break;
			}
			return toBitmapCropped(bitMatrix, width, height, margin);
		} catch (Exception ex) {
			// Any encoding exception, such as text too long for the chosen version, is shown as a
			// toast, and the method returns null.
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
	
	/**
	 * Micro QR through okapibarcode, each module scaled up to fit the target size.
	 */
	private static BitMatrix encodeMicroQr(String text, int version, int width, int height){
		MicroQrCode code = new MicroQrCode();
		code.setPreferredVersion(version);
		code.setContent(text);
		int size = code.getWidth();
		// unit is whole pixels per cell, at least 1, and the matrix is square. For example, with
		// width 200, height 150 and size 15, unit is 10 and the matrix is 150x150; each
		// okapibarcode rectangle is scaled by unit and set.
		int unit = Math.max(1, Math.min(width, height) / size);
		BitMatrix matrix = new BitMatrix(size * unit, size * unit);
		for (Rectangle r : code.getRectangles()) {
			matrix.setRegion((int) r.x * unit, (int) r.y * unit, (int) r.width * unit, (int) r.height * unit);
		}
		return matrix;
	}

	public Bitmap render(){
		// codeType 1 is Data Matrix, 2 is PDF417 and 3 is null for Micro QR; any other value is
		// QR.
		BarcodeFormat barcodeFormat = codeType==1? BarcodeFormat.DATA_MATRIX
			: codeType==2? BarcodeFormat.PDF_417 : codeType==3? null : BarcodeFormat.QR_CODE;
		String charset=charsetIndex==2? "gbk"
			: charsetIndex == 3?"iso-8859-1" : "utf-8";
		// errorLevel 0→L, 1→M, 2→Q; any other value gives H.
		ErrorCorrectionLevel error_correction_level=
			(errorLevel==0)?ErrorCorrectionLevel.L
			: (errorLevel==1)?ErrorCorrectionLevel.M
			: (errorLevel==2)?ErrorCorrectionLevel.Q : ErrorCorrectionLevel.H;
		
		Bitmap code=encodeQrCode(
				content, (int)width, (int)height, barcodeFormat, charset,
				margin, cropEnabled, qrVersion, error_correction_level);
		if(code!=null){
			int codeWidth=code.getWidth(), codeHeight=code.getHeight();
			// The logo is drawn only when codeType is exactly 0, not for other values that also
			// fall back to QR.
			if(codeType==0 && logo !=null){
				Bitmap bitmap1=logo;
				Rect src=new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
				Rect dest;
				// logo area in the center grows with the error correction index
				switch(errorLevel){
				case 1:
					// Both axes use codeWidth, so the square is centred only on a square code.
					// With codeWidth 200, level 1 gives 84..116 and level 2 gives 74..126.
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
					// Level 0 and values outside 1..3 get the smallest square, 92..108 for
					// codeWidth 200.
					dest=new Rect((int)(codeWidth*.46),(int)(codeWidth*0.46),
						(int)(codeWidth*0.54),(int)(codeWidth*0.54));
					break;
				}
				 
				Canvas canvas2=new Canvas(code);
				canvas2.drawBitmap(logo, src, dest, null);
			}
			// The canvas grows to fit the code, and the code is centred; width 200 with a code of
			// 180 gives an offset of 10.
			if(width < codeWidth)width=codeWidth;
			if(height<codeHeight)height=codeHeight;
			bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(code, (int)((width-codeWidth)/2f), (int)((height-codeHeight)/2f), null);
		}
		else bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
		super.applyTransform();
		return bitmap;
	}

}
