package com.brabevia.kmlib.kmprintAsync;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.device.PrinterParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encoder for the T10 command set. One job: page start and settings from start, the page height
 * and width, the dot statistics, one package per run of equal rows, then the page end.
 */
public class BitmapPackageT10 extends BitmapPackage {

	public BitmapPackageT10(PrinterParam printerParam) {
		super(printerParam);
	}

	public BitmapPackageT10(int printerDPI, int printerWidth) {
		super(printerDPI, printerWidth);
	}

	@Override
	public void start(Bundle param) {
		if (param == null) {
			param = new Bundle();
		}

		mHead = mTail = new PackageListBuffer();
		mPackageBufferCount = 1;
		mPackageByteCount = 0;

		pushPackage(CommandT10.CMD_PAGE_START);
		mPageParamOffset = mHead.mBufLen;

		// Only settings present in the bundle are sent; the printer keeps its own for the rest.
		int value = param.getInt("PRINT_DENSITY", -1);
		if (value >= 0) pushPackage(CommandT10.CMD_DENSITY, (byte) value);
		value = param.getInt("PRINT_SPEED", -1);
		if (value >= 0) pushPackage(CommandT10.CMD_SPEED, (byte) value);
		value = param.getInt("PRINT_QUALITY", -1);
		if (value >= 0) pushPackage(CommandT10.CMD_QUALITY, (byte) value);
		value = param.getInt("GAP_TYPE", -1);
		if (value >= 0) pushPackage(CommandT10.CMD_GAPTYPE, (byte) value);
		value = param.getInt("GAP_LENGTH", -1);
		if (value >= 0) pushPackage(CommandT10.CMD_GAPLEN, (short) value, true);

		mDirection = Direction.valueOf(param.getInt("PRINT_DIRECTION", 0));
		value = param.getInt("IMAGE_THRESHOLD", -1);
		mThreshold = (value > 0 && value < 0xff) ? value : BitmapPackage.DEFAULT_THRESHOLD;
	}

	@Override
	public boolean print(Bitmap bitmap) {
		if (bitmap == null) return false;
		Bitmap bmp = adjustBitmap(bitmap, mDirection, Bitmap.Config.ARGB_8888);
		if (bmp == null) return false;

		// A bitmap wider than the head is cut at the head width.
		int width = Math.min(bmp.getWidth(), mPrinterWidth);
		int height = bmp.getHeight();
		mByteWidth = (width + 7) / 8;

		// Rows as 1 bit per dot, most significant bit first, set when the gray level is at or
		// below the threshold.
		int[] pixels = new int[width];
		List<byte[]> rows = new ArrayList<>(height);
		for (int y = 0; y < height; y++) {
			bmp.getPixels(pixels, 0, width, 0, y, width, 1);
			byte[] row = new byte[mByteWidth];
			for (int x = 0; x < width; x++) {
				if (toGray(pixels[x]) <= mThreshold) row[x / 8] |= (byte) (0x80 >> (x % 8));
			}
			rows.add(row);
		}

		pushPackage(CommandT10.CMD_PAGE_HEIGHT, (short) height, true);
		pushPackage(CommandT10.CMD_PAGE_WIDTH, (short) mByteWidth, true);
		pushStats(rows);

		// Equal neighbouring rows go out once with the number of repeats after the first.
		int repeat = 0;
		for (int i = 0; i < rows.size(); i++) {
			byte[] row = rows.get(i);
			if (i + 1 < rows.size() && Arrays.equals(row, rows.get(i + 1))) {
				repeat++;
				continue;
			}
			int first = 0, last = row.length - 1;
			while (first <= last && row[first] == 0) first++;
			while (last >= first && row[last] == 0) last--;
			byte[] data = new byte[4 + (first <= last ? last - first + 1 : 0)];
			int pos = DataPackage.pushEBV(data, 0, (short) repeat);
			if (first > last) {
				pushPackage(new DataPackage(CommandT10.CMD_PAGE_LINE, Arrays.copyOf(data, pos)));
			} else {
				pos = DataPackage.pushEBV(data, pos, (short) first);
				System.arraycopy(row, first, data, pos, last - first + 1);
				pushPackage(new DataPackage(CommandT10.CMD_PAGE_PRINT, Arrays.copyOf(data, pos + last - first + 1)));
			}
			repeat = 0;
		}
		return true;
	}

	/**
	 * The most dots in one row and the highest average over about 3 mm of rows, so the printer can
	 * size its heating.
	 */
	private void pushStats(List<byte[]> rows) {
		int window = Math.max(1, (int) (3L * mPrinterDPI / 25.4D + 0.5D));
		int[] dots = new int[rows.size()];
		int sum = 0;
		mMaxSfDots = mMaxLEDots = 0;
		for (int i = 0; i < rows.size(); i++) {
			for (byte b : rows.get(i)) dots[i] += Integer.bitCount(b & 0xff);
			mMaxSfDots = Math.max(mMaxSfDots, dots[i]);
			sum += dots[i];
			if (i >= window) sum -= dots[i - window];
			mMaxLEDots = Math.max(mMaxLEDots, sum / Math.min(i + 1, window));
		}
		byte[] data = new byte[4];
		int pos = DataPackage.pushEBV(data, 0, (short) mMaxSfDots);
		pos = DataPackage.pushEBV(data, pos, (short) mMaxLEDots);
		pushPackage(new DataPackage(CommandT10.CMD_PAGE_PARAM, Arrays.copyOf(data, pos)));
	}

	@Override
	public boolean end() {
		pushPackage(CommandT10.CMD_PAGE_END);
		Log.i(" Total Bytes : " + mPackageByteCount);
		return true;
	}
}
