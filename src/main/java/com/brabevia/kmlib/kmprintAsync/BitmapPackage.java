/*
 * Base for turning a bitmap into an ordered queue of printer data packages held in a singly linked
 * list of buffers. Subclasses supply start, print and end, and print(Bitmap, Bundle) runs them in
 * that order, calling end only when print succeeds. start must set mHead and mTail before anything
 * is pushed, because pushPackage appends at mTail. Callers walk the result with getHead and
 * getNext. Static helpers rotate and convert bitmaps and reduce colors to 8-bit gray.
 */
package com.brabevia.kmlib.kmprintAsync;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.common.KMLog;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;

public abstract class BitmapPackage {
	public static final KMLog Log = KMLog.getLog("Bluetooth.BitmapPackage");
	public static final int DEFAULT_THRESHOLD = 192;

	protected int mPrinterDPI;
	protected int mPrinterWidth;
	protected int mByteWidth = 48;
	protected Direction mDirection = Direction.Normal;
	protected int mThreshold = DEFAULT_THRESHOLD;
	protected int mMaxSfDots = 0;
	protected int mMaxLEDots = 0;
	protected int mMinSfDots = 0;
	protected int mTotalDots = 0;
	protected int mLeftMargin = 0;
	protected int mRightMargin = 0;
	protected int mTopMargin = 0;
	protected int mBottomMargin = 0;
	protected LineAction mLineAction;
	protected int mLineCount;
	protected int[] mLELineDots;
	protected int mLELineDotsIndex;
	protected int mLELineDotsCount;
	protected int mMaxLines = 0;
	protected int mSumLines = 0;
	protected int mMaxPrints = 0;
	protected int mSumPrints = 0;
	protected byte[] mLineData;

	protected int mPageParamOffset;

	public BitmapPackage(int printerDPI, int printerWidth) {
		mPrinterDPI = printerDPI;
		mPrinterWidth = printerWidth;
		// Rounds up to whole bytes, one bit per dot: 384 dots give 48 bytes, 385 give 49.
		mByteWidth = (printerWidth + 7) / 8;
		mLineAction = LineAction.None;
	}

	public BitmapPackage(PrinterParam printerParam) {
		mPrinterDPI = printerParam.printerDPI;
		mPrinterWidth = printerParam.printerWidth;
		mByteWidth = (mPrinterWidth + 7) / 8;
		mLineAction = LineAction.None;
	}

	public enum Direction {
		Normal,
		Right90,
		Rotate180,
		Left90;

		/**
		 * Maps either a direction index (1..3) or an angle in degrees to a direction.
		 */
		public static Direction valueOf(int value) {
			// A negative angle becomes the matching positive one: -90 gives 360 - 90 = 270, so
			// Left90; -360 gives 360, which the next step reduces to 0.
			if (value < 0) {
				value = -value;
				value = 360 - value % 360;
			}

			// Values of 360 and above wrap, so 450 maps like 90 to Right90. Anything other than 1,
			// 2, 3, 90, 180 or 270 after wrapping, including 0, falls back to Normal.
			value %= 360;
			switch(value) {
			case Command.DIR_ROTATERIGHT90:
			case Command.DIR_ROTATERIGHT90_ANGLE:
				return Right90;
			case Command.DIR_ROTATE180:
			case Command.DIR_ROTATE180_ANGLE:
				return Rotate180;
			case Command.DIR_ROTATELEFT90:
			case Command.DIR_ROTATELEFT90_ANGLE:
				return Left90;
			default:
				return Normal;
			}
		}
	}

	protected enum LineAction {
		None, Line, Print
	}

	public boolean print(Bitmap bitmap, Bundle bundle) {
		start(bundle);
		if (!this.print(bitmap)) {
			return false;
		} else {
			return this.end();
		}
	}

	public abstract void start(Bundle bundle);

	public abstract boolean print(Bitmap bitmap);

	public abstract boolean end();

	protected PackageListBuffer mHead;
	protected PackageListBuffer mTail;
	protected int mPackageBufferCount;
	protected int mPackageByteCount;

	protected class PackageListBuffer extends PackageBuffer {
		PackageListBuffer mNext = null;
	}

	public PackageBuffer getHead() {
		return mHead;
	}

	public PackageBuffer getNext(PackageBuffer buffer) {
		if (buffer instanceof PackageListBuffer) {
			return ((PackageListBuffer)buffer).mNext;
		}
		else {
			return null;
		}
	}

	@Override
	public String toString() {
		return "Buffer Count : " + mPackageBufferCount + ", Total Bytes : " + mPackageByteCount;
	}

	protected void pushPackage(DataPackage dataPackage) {
		// When the tail buffer refuses the package, a new buffer is linked after it and takes the
		// package, so packages keep their push order across buffers.
		if (!mTail.push(dataPackage)) {
			mTail.mNext = new PackageListBuffer();
			mTail = mTail.mNext;
			++mPackageBufferCount;
			mTail.push(dataPackage);
		}

		mPackageByteCount += dataPackage.getPackageLen();
	}

	protected void pushPackage(byte cmd) {
		pushPackage(new DataPackage(cmd));
	}

	protected void pushPackage(byte cmd, byte param) {
		pushPackage(new DataPackage(cmd, param));
	}

	protected void pushPackage(byte cmd, short data, boolean flag) {
		pushPackage(new DataPackage(cmd, data, flag));
	}

	/**
	 * For Normal the same Bitmap object is returned, not a copy. Other directions turn about the
	 * image centre with filtering, and an OutOfMemoryError yields null instead of propagating.
	 */
	public static final Bitmap rotateBitmap(Bitmap src, Direction dir) {
		if (src == null) return null;

		int angle = 0;

		switch(dir) {
		case Right90:
			angle = 90;
			break;
		case Rotate180:
			angle = 180;
			break;
		case Left90:
			angle = -90;
			break;
		default:
			return src;
		}

		Matrix matrix = new Matrix();
		matrix.setRotate(angle, (float)src.getWidth() / 2.0F, (float)src.getHeight() / 2.0F);

		try {
			src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
			return src;
		}
		catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static final Bitmap adjustBitmap(Bitmap src, Bitmap.Config config) {
		if (src == null) return null;
		if (src.getConfig() == config) return src;

		Bitmap tmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), config);

		Paint paint = new Paint();
		paint.setColor(-1);
		Canvas canvas = new Canvas(tmp);
		canvas.drawBitmap(src, 0.0F, 0.0F, paint);
		return tmp;
	}

	public static final Bitmap adjustBitmap(Bitmap src, Direction dir, Bitmap.Config config) {
		Bitmap bm = BitmapPackage.rotateBitmap(src, dir);
		bm = BitmapPackage.adjustBitmap(bm, config);
		return bm;
	}

	public static int toGray(int rgba) {
		// A fully transparent pixel counts as white (0xff), whatever its color channels hold.
		return (Color.alpha(rgba) == 0) ? 0xff : toGray(Color.red(rgba), Color.green(rgba), Color.blue(rgba));
	}

	public static int toGray(int red, int green, int blue) {
		// Fixed-point luminance: the weights add up to 65536, so the shift by 16 divides by one.
		// White 255,255,255 stays 255, and pure red gives 255*19661>>16 = 76.
		return 0xff & ((red * 19661 + green * 38666 + blue * 7209) >> 16);
	}
}
