/*
 * Declares the drawing contract for label print jobs: starting and ending jobs and pages, and draw
 * methods that return an int and place text, images, bitmaps, lines, rectangles, ellipses and
 * barcodes at integer coordinates. Nested constant groups supply the integer values for alignment,
 * pen placement, font style, barcode type, scale unit and result codes. BarcodeType1D.getFormat
 * turns a few barcode codes into zxing formats. Factory is the only place shown that creates an
 * implementation, and it always returns a new KMDraw.
 */
package com.brabevia.kmlib.kmapi;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;
import com.google.zxing.BarcodeFormat;

import java.io.InputStream;
import java.util.List;

public interface IKMDrawBase {

	/**
	 * LEFT, TOP and NEAR are all 0, CENTER and MIDDLE are 1, and RIGHT, BOTTOM and FAR are 2, so
	 * the same numbers serve horizontal and vertical alignment. SAMEASITEM is 3, outside that
	 * shared range.
	 */
	interface ItemAlignment {
		int LEFT = 0;
		int RIGHT = 2;
		int CENTER = 1;
		int TOP = 0;
		int BOTTOM = 2;
		int SAMEASITEM = 3;
		int NEAR = 0;
		int FAR = 2;
		int MIDDLE = 1;
	}

	interface PenAlignment {
		int PENCENTER = 0;
		int PENINSET = 1;
	}

	/**
	 * Values are bit flags. BOLDITALIC 3 is BOLD 1 plus ITALIC 2, and UNDERLINE 4 and STRIKEOUT 8
	 * each have their own bit, so styles combine with bitwise OR: for example, BOLD | UNDERLINE
	 * gives 5, and REGULAR 0 means no flag is set.
	 */
	interface FontStyle {
		int REGULAR = 0;
		int BOLD = 1;
		int ITALIC = 2;
		int BOLDITALIC = 3;
		int UNDERLINE = 4;
		int STRIKEOUT = 8;
	}

	/**
	 * The 2D codes 41 to 43 do not overlap the 1D codes 20 to 30 or AUTO at 60, so one int can
	 * name either kind of barcode.
	 */
	interface BarcodeType2D {
		int QR_CODE = 41;
		int DATA_MATRIX = 42;
		int PDF_417 = 43;
	}

	class BarcodeType1D {
		public static final  int UPC_A = 20;
		public static final  int UPC_E = 21;
		public static final  int EAN13 = 22;
		public static final  int EAN8 = 23;
		public static final  int CODE39 = 24;
		public static final  int ITF25 = 25;
		public static final  int CODABAR = 26;
		public static final  int CODE93 = 27;
		public static final  int CODE128 = 28;
		public static final  int ISBN = 29;
		public static final  int ECODE39 = 30;
		public static final  int AUTO = 60;

		// maps a barcode type code to its zxing format, null when unsupported
		static BarcodeFormat getFormat(int sTypeName) {
			BarcodeFormat type = null;
			// Only four codes get a format: PDF_417 from the 2D group, plus CODE128, CODE39 and
			// ITF25. Every other value, including UPC, EAN, ISBN and AUTO, leaves type null; for
			// example, 43 gives PDF_417, while EAN13 at 22 returns null.
			switch (sTypeName) {
			// Qualified with BarcodeType2D because PDF_417 belongs to the 2D group, not to this
			// class's own fields.
			case BarcodeType2D.PDF_417:
				type = BarcodeFormat.PDF_417;
				break;
			case CODE128:
				type = BarcodeFormat.CODE_128;
				break;
				case CODE39:
					type = BarcodeFormat.CODE_39;
					break;
				case ITF25:
					type = BarcodeFormat.ITF;
					break;
			}
			return type;
		}

	}

	/**
	 * UNITPIXEL 0 and UNITMM01 1 are the only two scale unit values defined here.
	 */
	public interface LabelScaleUnit {
		int UNITPIXEL = 0;
		int UNITMM01 = 1;
	}

	/**
	 * OK is 0, and the other codes are 1, 2 and 5 to 8; 3 and 4 are not assigned.
	 */
	public interface ResultCode {
		int OK = 0;
		int PARAM_ERROR = 1;
		int SYSTEM_ERROR = 2;
		int NOPAGEDIMENSION = 6;
		int NOPRINTDATA = 5;
		int INVALID_FILE = 7;
		int PRINTDATANOTREADY = 8;
	}

	int getStrPrintLength(String str, int fontsize, int fontstyle);

	/**
	 * 设置绘图参数
	 */
	public void setDrawParam(String key, Object param);

	/**
	 * 设置绘图坐标点dpi
	 */
	void setDpi(int dpi);

	public int getDpi();

	void setBackground(int nAlpharrggbb);

	/**
	 * Two overloads: one takes a caller-supplied list and returns an int, and the other returns
	 * the list itself.
	 */
	int getJobPages(List<Bitmap> pages);

	public List<Bitmap> getJobPages();

	/**
	 * The startJob overloads differ only in which of scale unit, orientation, DPI, temp directory
	 * and total page count they accept beyond width and height. The widest one also takes a
	 * separate unit orientation.
	 */
	public int startJob(int nWidth100Inch, int nHeight100Inch);

	public int startJobWithdpi(int nWidth100Inch, int nHeight100Inch, int nDPIxy);

	public int startJobWithorientation(int nWidth100Inch, int nHeight100Inch, int nRotate);

	public int startJob(int nWidth100Inch, int nHeight100Inch, int nScaleUnit, int nOrientation);

	public int startJob(int nWidth100Inch, int nHeight100Inch, int nScaleUnit, int nOrientation, int nDPIxy);

	public int startJob(int nWidth100Inch, int nHeight100Inch, int nUnitOrientation, int nScaleUnit, int nOrientation,
						String tmpDirectory, int nTotalPageCount);

	public int abortJob();

	public int endJob();

	public int startPage();

	public int endPage();

	public int drawText(String str, int nLeft, int nTop, int nWidth);

	public int drawText(String str, int nLeft, int nTop, int nWidth, int nHeight);

	public int drawText(String str, int nLeft, int nTop, int nWidth, int nHeight, int nHrp, int nUnit);

	public int drawRichText(String str, int nLeft, int nTop, int nWidth, int nHeight, int nHrp, int nUnit);

	public int drawImage(String strFilePath, int nLeft, int nTop);

	public int drawImage(String strFilePath, int nLeft, int nTop, int nWidth, int nHeight, int nHrp);

	public int drawImage(String strFilePath, int nLeft, int nTop, int nWidth, int nHeight);

	/**
	 * drawBitmap accepts either a Bitmap or an InputStream, each in three forms: position only,
	 * position with size, and position with size plus nHrp.
	 */
	public int drawBitmap(Bitmap bitmap, int nLeft, int nTop, int nWidth, int nHeight, int nHrp);

	public int drawBitmap(Bitmap bitmap, int nLeft, int nTop, int nWidth, int nHeight);

	public int drawBitmap(Bitmap bitmap, int nLeft, int nTop);

	public int drawBitmap(InputStream inputStream, int nLeft, int nTop, int nWidth, int nHeight, int nHrp);

	public int drawBitmap(InputStream inputStream, int nLeft, int nTop, int nWidth, int nHeight);

	public int drawBitmap(InputStream inputStream, int nLeft, int nTop);

	public int drawLine(int nLeft, int nTop, int nRight, int nBottom, int nWidth);

	// draw rect ,nwith as thickness
	public int drawRectangle(int nLeft, int nTop, int nRight, int nBottom, int nWidth);

	public int drawFillRectangle(int nLeft, int nTop, int nRight, int nBottom);

	// draw rect ,nwith as thickness ,nrx ,rectangle conner radius x
	public int drawRoundRectangle(int nLeft, int nTop, int nRight, int nBottom, int nRx, int nWidth);

	// draw rect ,nwith as thickness ,nrx ,rectangle conner radius x
	public int drawRoundRectangle(int nLeft, int nTop, int nRight, int nBottom, int nRx, int nWidth, int angle);

	public int drawFillRoundRectangle(int nLeft, int nTop, int nRight, int nBottom, int nRx);

	public int drawFillRoundRectangle(int nLeft, int nTop, int nRight, int nBottom, int nRx, int anglt);

	/**
	 * drawDashLine comes in three forms: dash on and off lengths, those plus an offset and an
	 * angle, or an explicit dash pattern array with an offset.
	 */
	public int drawDashLine(int nLeft, int nTop, int nRight, int nBottom, int nWidth, int nDashOn, int nDashOff);

	public int drawDashLine(int nLeft, int nTop, int nRight, int nBottom, int nWidth, int nDashOn, int nDashOff, int dashoffset, int angle);

	public int drawDashLine(int nLeft, int nTop, int nRight, int nBottom, int nWidth, int[] dashPathEffect, int dashoffset);

	// draw ellipse ,nwith as thickness
	public int drawEllipse(int nLeft, int nTop, int nRight, int nBottom, int nWidth);

	public int drawEllipse(int nLeft, int nTop, int nRight, int nBottom);

	public int drawFillEllipse(int nLeft, int nTop, int nRight, int nBottom);

	public int drawFillEllipse(int nLeft, int nTop, int nRadius);

	public int draw2DQRCode(String strContent, int nLeft, int nTop, int nSize);

	public int draw2DQRCode(String strContent, int nLeft, int nTop, int nSize, int nMode);

	public int draw1DBarcode(String strContent, int nLeft, int nTop, int nWidth, int nHeight);

	public int draw1DBarcode(String strContent, int nLeft, int nTop, int nWidth, int nHeight, int nHrp, int nBarcodeHeight);

	public int draw2DPdf417(String strContent, int nLeft, int nTop, int nSize, int nRow);

	/**
	 * Each of the four item setters here has a matching getter below it, covering horizontal
	 * alignment, vertical alignment, orientation and pen alignment.
	 */
	public int setItemHorizontalAlignment(int nAlignment);

	public int setItemVerticalAlignment(int vAlignment);

	public int setItemOrientation(final int orient);

	public int setItemPenAlignment(final int penAlignment);

	public int getItemHorizontalAlignment();

	public int getItemVerticalAlignment();

	public int getItemOrientation();

	public int getItemPenAlignment();
	/**
	 * Both factory methods build a fresh KMDraw on every call, so there is no caching or shared
	 * instance. One passes the given IKMPrinterAsync, and the other uses KMDraw's no-argument
	 * constructor.
	 */
	class Factory {
		public static IKMDrawBase createInstance(IKMPrinterAsync printer) {
			return new KMDraw(printer);
		}
		public static IKMDrawBase createInstance() {
			return new KMDraw();
		}
	}
}
