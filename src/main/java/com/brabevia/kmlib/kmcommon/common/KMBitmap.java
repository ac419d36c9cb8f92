/*
 * Static Android bitmap helpers. They load images from a resource, a file path or a URI, and save
 * them in a format chosen by the file extension. They crop or pad, scale, rotate, mirror and
 * change config, and run pixel filters: gray, thresholding, inversion, edge glow, transparency
 * fill and tight cropping. Two dithering paths exist: convertGreyImgByFloyd does error diffusion
 * to black and white, and floydSteinberg uses getPalette, floydSteinbergDither, findNearestColor
 * and plus_truncate_uchar for a two- or three-colour palette. cleanLinesInImage chains
 * brightening, gray, ostu thresholding and isBlack/isWhite despeckling. Transforms write into a
 * new bitmap unless nothing needs changing, in which case toClip, toConfig, toScale and toScaleMax
 * hand back the input itself; several catch OutOfMemoryError and return null.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Every member is static and the only fields are the three palette constants, so no call depends
 * on an earlier one.
 */
public class KMBitmap {
	/**
	 * 从资源读
	 * @param resId
	 * @return
	 */
	public static Bitmap loadBmpFromResource(int resId) {
		Bitmap bitmap = null;
		try {
			// Any exception from decoding, such as an unknown resource id, is caught and turned
			// into null.
			bitmap = BitmapFactory.decodeResource(KMApplication.getApplication()
					.getResources(), resId);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * 从绝对路径读
	 * @param path
	 * @return
	 */
	public static Bitmap loadBmpFromFile(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// A 4 KB scratch buffer for the decoder to use during this decode.
		opt.inTempStorage = new byte[1024*4];
		Bitmap bitmap = null;
		int i = 1;
		// Each pass decodes with sample size i; an OutOfMemoryError bumps i and tries again, e.g.
		// sample size 2 decodes at half width and height, a quarter of the pixels. Any other
		// exception ends the loop with null, and the loop only exits on a decode that returns or
		// on such an exception.
		while (true) {
			try {
				opt.inSampleSize = i;
				bitmap = BitmapFactory.decodeFile(path, opt);
				break;
			} catch (Exception e) {
				bitmap = null;
				break;
			} catch (OutOfMemoryError e) {
				// 内存不足时加大采样率重试
				i++;
				continue;
			}
		}
		return bitmap ;
	}

	/**
	 * 指定uri读取
	 * @param context
	 * @param uri
	 * @return
	 */
	public static Bitmap loadBmpFromUri(Context context, Uri uri){
		Bitmap bitmap = null;
		try{
			String path = KMFile.getRealFilePath(context , uri ,null);
			// A found file path is decoded directly; an empty or null path falls back to the
			// content resolver.
			if(!TextUtils.isEmpty(path)){
				bitmap = BitmapFactory.decodeFile(path);
			}else{
				bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
			}
		}catch (Exception e){
			// Any failure on the first try, including one from the path lookup, gets a second
			// attempt through the content resolver; if that throws IOException too, null is
			// returned.
			Clog.v("装入图片="+e.getMessage());
			try {
				bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return bitmap;
	}


	public static boolean saveBitmap(Bitmap bitmap, String file) {

		if (bitmap == null || TextUtils.isEmpty(file)) {
			return false;
		}

		// A path without a leading slash is taken as relative to the external storage root, e.g.
		// "pics/a.jpg" becomes that root plus "/pics/a.jpg".
		if(!file.startsWith("/")){
           file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + file;
        }

		File file2 = new File(file);
		// Parent directories and the file are created first; a failure here returns false before
		// anything is encoded.
		if (!file2.exists()) {
			try {
				file2.getParentFile().mkdirs();
				file2.createNewFile();
			} catch (IOException e) {
				Clog.v("创建文件:" + file + ":" + e.getMessage());
				return false;
			}
		}

		String ext = "";
		// The extension runs from the last dot; pos > 0 ignores a dot at index 0. A name with no
		// dot or an unknown extension keeps the PNG default.
		int pos = file.lastIndexOf(".");
		if (pos > 0) {
			ext = file.substring(pos);
		}
		Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
		try {
			if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
				format = Bitmap.CompressFormat.JPEG;
			} else if (ext.equalsIgnoreCase(".png")) {
				format = Bitmap.CompressFormat.PNG;
			} else if (ext.equalsIgnoreCase(".webp")) {
				format = Bitmap.CompressFormat.WEBP;
			}


			try (FileOutputStream out = new FileOutputStream(new File(file))) {
				// Quality 95 matters for JPEG and WEBP; PNG is lossless and ignores it. The stream
				// is closed by the try block either way, and compress's own result is returned.
				return bitmap.compress(format, 95, out);
			}
		} catch (Exception e) {
			Clog.e(e);
			return false;
		}
	}


	/**
	 * Fits the bitmap to a new width at the same height, cropping when narrower and padding when
	 * wider; padded columns keep the new bitmap's initial zero pixels. Align 0 centres, 1 keeps
	 * the left edge, any other value keeps the right edge. A width of zero or less, or equal to
	 * the current width, returns the input itself.
	 */
	public static final Bitmap toClip(Bitmap bitmap, int width, int align) {
		if (bitmap == null) {
			return null;
		}

		int xoffset;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		if (width > 0 && width != w) {

			Rect src, dst;

			Bitmap.Config config = bitmap.getConfig();
			Bitmap bitmap2 = null;
			try {
				bitmap2 = Bitmap.createBitmap(width, h, config);

				// Cropping example: w 300, width 200, xoffset 100; centre takes source columns 50
				// to 250, left 0 to 200, right 100 to 300.
				if (width < w) {
					xoffset = w - width;
					switch (align) {
						case 0:
							src = new Rect(xoffset / 2, 0, xoffset / 2 + width, h);
							dst = new Rect(0, 0, width, h);
							break;
						case 1:
							src = new Rect(0, 0, width, h);
							dst = new Rect(0, 0, width, h);
							break;
						default:
							src = new Rect(xoffset, 0, width + xoffset, h);
							dst = new Rect(0, 0, width, h);
							break;
					}
				} else {
					// Padding example: w 200, width 300, xoffset 100; centre draws into columns 50
					// to 250 of the result, left 0 to 200, right 100 to 300.
					xoffset = width - w;
					switch (align) {
						case 0:
							src = new Rect(0, 0, w, h);
							dst = new Rect(xoffset / 2, 0, xoffset / 2 + w, h);
							break;
						case 1:
							src = new Rect(0, 0, w, h);
							dst = new Rect(0, 0, w, h);
							break;
						default:
							src = new Rect(0, 0, w, h);
							dst = new Rect(xoffset, 0, w + xoffset, h);
							break;
					}

				}

				// Source and destination rects are always the same size, so the draw copies the
				// chosen columns without resampling.
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setDither(false);
				paint.setFilterBitmap(true);

				Canvas canvas = new Canvas(bitmap2);
				canvas.drawBitmap(bitmap, src, dst, paint);
				return bitmap2;

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			return null;

		} else {
			return bitmap;
		}

	}

	public static Bitmap toConfig(Bitmap bitmap, Bitmap.Config config) {
		if (bitmap == null) {
			return null;
		}

		// A matching config returns the very same instance, not a copy; recycling the result would
		// recycle the input.
		if (bitmap.getConfig() == config) {
			return bitmap;
		}
		try {
			Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), config);

			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setDither(false);
			paint.setFilterBitmap(true);

			Canvas canvas = new Canvas(bitmap2);
			// The canvas converts pixels to the target config as they are drawn; RGB_565, for one,
			// has no alpha channel.
			canvas.drawBitmap(bitmap, 0, 0, paint);

			return bitmap2;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;

		}
	}

	/**
	 * 订制枚举
	 */
	public static Bitmap toRotate(Bitmap bitmap, Direction direction){
		// Direction values are 0, 90, 180 or 270; all but 0 are at least 10, so bmpRotate reads
		// them as degrees, and 0 gives a copy.
		return bmpRotate(bitmap, direction.getvalue());
	}
	/**
	 * 原始旋转
	 */
	public static Bitmap bmpRotate(Bitmap bitmap, int angle) {
		if(bitmap == null){
			return null;
		}

		// Angle 0 still returns a new ARGB_8888 copy rather than the input, so the result can be
		// changed without touching the source.
		if(angle==0) {
			return copy(bitmap);
		}

		// 小于10时按90度的倍数处理
		int nAngle = angle;
		// Any angle below 10, negatives included, is read as quarter turns: 1 becomes 90, 3
		// becomes 270, -1 becomes -90. An angle of 10 or more is used as degrees.
		if(angle < 10){
			nAngle *= 90;
		}

		Matrix matrix = new Matrix();
		// Rotates about the centre; createBitmap sizes the result to the rotated bounds, so 90 or
		// 270 on a 200x100 bitmap gives 100x200.
		matrix.setRotate(nAngle, bitmap.getWidth() / 2,bitmap.getHeight() / 2);
		try {
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap copy(Bitmap source) {
		// The copy is always ARGB_8888 whatever the source config.
		Bitmap dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
				Bitmap.Config.ARGB_8888);

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);

		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(source, 0, 0, paint);

		return dest;
	}

	public static Bitmap toScale(Bitmap bitmap, float ratio) {

		// Sizes are truncated by the casts below: 101x51 at ratio 0.5 gives 50x25, and the matrix
		// scales the source onto it from the top-left.
		float s1 = bitmap.getWidth() * ratio;
		float s2 = bitmap.getHeight() * ratio;

		Matrix matrix = new Matrix();
		matrix.setScale(ratio, ratio);

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);

		Bitmap bitmap2 = Bitmap.createBitmap((int) s1, (int) s2,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap2);
		canvas.drawBitmap(bitmap, matrix, paint);

		return bitmap2;
	}

	/**
	 * Resolves the target size: a negative side follows the other side's ratio, zero keeps the
	 * source side, and two positive sides are used as given even if the aspect changes. Both sides
	 * negative returns null.
	 */
	public static Bitmap toScale(Bitmap bitmap, int width, int height, Bitmap.Config config) {
    if(bitmap == null || (width < 0 && height < 0)){
       return null;
    }
    float ratio = 1.0f;
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    // Example for 200x100: width 100, height -1 gives ratio 0.5 and 100x50; width -1, height 50
    // also gives 100x50; width 0, height -1 keeps ratio 1 and 200x100.
    if(width >= 0){
       if(width == 0){
          width = w;
       }else{
          ratio = (float)width/w;
       }
       if(height<0){
          height = (int)(ratio * h);
       }else if(height == 0){
          height = h;
       }
    }else {
       if(height == 0){
          height = h;
       } else{
          ratio = (float)height/h;
       }
       width = (int)(ratio * w);
    }
		// When neither size nor config changes, the input itself is returned, not a copy.
		if(width==w && height==h && bitmap.getConfig()==config){
		   return bitmap;
		}
    try {
       Bitmap bitmap2 = Bitmap.createBitmap(width, height, config);

       // The whole source is stretched into dst, with filtering to smooth the resampling.
       Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
       Rect dst = new Rect(0, 0, width, height);

       Paint paint = new Paint();
       paint.setColor(Color.WHITE);
       paint.setDither(false);
       paint.setFilterBitmap(true);

			Canvas canvas = new Canvas(bitmap2);
       canvas.drawBitmap(bitmap, src, dst, paint);

       return bitmap2;
    } catch (OutOfMemoryError e) {
       e.printStackTrace();
       return null;
    }
	}

	/**
	 * Works out the target size exactly as toScale does, but returns the input unchanged whenever
	 * both target sides are at least the source sides and the config matches. For 200x100, width
	 * 400 and height -1 resolve to 400x200 and the input comes back as is, while width 100 gives a
	 * new 100x50 bitmap.
	 */
	public static Bitmap toScaleMax(Bitmap bitmap, int width, int height, Bitmap.Config config) {
		if(bitmap == null || (width < 0 && height < 0)){
			return null;
		}
		float ratio = 1.0f;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if(width >= 0){
			if(width == 0){
				width = w;
			}else{
				ratio = (float)width/w;
			}
			if(height<0){
				height = (int)(ratio * h);
			}else if(height == 0){
				height = h;
			}
		}else {
			if(height == 0){
				height = h;
			} else{
				ratio = (float)height/h;
			}
			width = (int)(ratio * w);
		}
		if(width>=w && height>=h && bitmap.getConfig()==config){
			return bitmap;
		}
		try {
			Bitmap bitmap2 = Bitmap.createBitmap(width, height, config);

			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Rect dst = new Rect(0, 0, width, height);

			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setDither(false);
			paint.setFilterBitmap(true);

			Canvas canvas = new Canvas(bitmap2);
			canvas.drawBitmap(bitmap, src, dst, paint);

			return bitmap2;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The weights 19661, 38666 and 7209 sum to 65536, so the shift by 16 divides by 65536 and they
	 * act as about 0.30, 0.59 and 0.11, matching toGrayF in integer arithmetic. White gives
	 * 255*65536 before the shift, hence 255.
	 */
	public static int toGray(int r, int g, int b) {
		// 定点加权求和，取右移16位后的低8位
		return ((((r * 19661) + (g * 38666) + (b * 7209)) >> 16) & 0xFF);
	}

	// 浮点灰色转换
	public static int toGrayF(int r, int g, int b) {
		// The weights sum to 1.0, so white gives 255; the cast truncates toward zero.
		return (int) ((r * 0.3) + (g * 0.59) + (b * 0.11));
	}

	public static int toGray(int rgb) {
		// A fully transparent pixel counts as white (255) whatever its RGB; any other alpha is
		// ignored.
		if (Color.alpha(rgb) == 0) {
			return 255;
		}
		int r = Color.red(rgb);
		int g = Color.green(rgb);
		int b = Color.blue(rgb);
		return toGray(r, g, b);
	}

	/**
	 * Pixels whose luma is at or above threadHold become opaque white, the rest opaque black. With
	 * 128, a pixel of 200,100,50 has luma 59.8 + 58.7 + 5.7 = 124.2 and turns black.
	 */
	public static Bitmap toBlackWhiteBmp(Bitmap bitmap, int threadHold) {
		if (bitmap == null) {
			return null;
		}

		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		// A bitmap with no width or height yields null.
		if(height>0 && width>0){
			Bitmap bitmap2 = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);

			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int i = width * y + x;

					int rgb = pixels[i];
					int a = Color.alpha(rgb);
					// Fully transparent pixels are skipped, so they keep their original value in
					// the output instead of being thresholded.
					if (a <= 0) {
						continue;
					}

					double red = Color.red(rgb);
					double green = Color.green(rgb);
					double blue = Color.blue(rgb);
					double gray = 0.29900 * red + 0.58700 * green + 0.11400 * blue;
					pixels[i] = gray >= threadHold ? 0xFFFFFFFF : 0xFF000000;
				}
			}
			bitmap2.setPixels(pixels, 0, width, 0, 0, width, height);

			return bitmap2;
		}else{
			return null;
		}

	}

	/**
	 * Adobe公式 Y = (0.2973 * R^γ + 0.6274 * G^γ + 0.0753 * B^γ)^(1/γ); 其中 γ为2.2
	 * 提高了人眼在暗部的分辨能力，同时降低了高光部的分辨能力
	 * @param bitmap
	 * @return
	 */
	public static Bitmap toGrayBmpByAdobe(Bitmap bitmap) {
		if (bitmap == null || bitmap.getHeight() <= 0
				|| bitmap.getWidth() <= 0)
			return null;

		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		Bitmap bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		int gray = 0;
		double gamma = 2.2;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int pixel = bitmap.getPixel(j, i);
				double r = Color.red(pixel);
				double g = Color.green(pixel);
				double b = Color.blue(pixel);
				// The three weights sum to 1, so equal channels map back to about themselves, e.g.
				// 128,128,128 stays near 128 and white stays near 255 before the cast truncates.
				gray = (int) Math.pow((0.2973 * Math.pow(r, gamma) + 0.6274
						* Math.pow(g, gamma) + 0.0753 * Math.pow(b, gamma)),
						1 / gamma);
				// Color.rgb makes every output pixel opaque, so transparent input pixels come out
				// as gray of their stored RGB.
				bitmap2.setPixel(j, i, Color.rgb(gray, gray, gray));
			}
		}
		return bitmap2;
	}

	public static Bitmap toGrayBmp(Bitmap bitmap) {
		if (bitmap == null || bitmap.getHeight() <= 0
				|| bitmap.getWidth() <= 0)
			return null;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int gray = 0;
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int index = i * width + j;
				int p = pixels[index];
				int a = Color.alpha(p);
				// Fully transparent pixels are left as they are; every other pixel becomes opaque
				// gray, so partial alpha is lost.
				if (a <= 0) {
					continue;
				}

				double r = Color.red(p);
				double g = Color.green(p);
				double b = Color.blue(p);
				gray = (int) (0.299 * r + 0.587 * g + 0.114 * b);
				pixels[index] = Color.rgb(gray, gray, gray);
			}
		}

		Bitmap bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap2.setPixels(pixels, 0, width, 0, 0, width, height);

		return bitmap2;
	}

	public static Bitmap filterAlpha(Bitmap bitmap) {
		if (bitmap == null || bitmap.getHeight() <= 0
				|| bitmap.getWidth() <= 0)
			return null;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int index = i * width + j;
				int p = pixels[index];
				int a = Color.alpha(p);
				// Only fully transparent pixels become opaque white; partly transparent ones keep
				// their colour and alpha.
				if (a == 0) {
					pixels[index] = Color.WHITE;
				}
			}
		}

		Bitmap bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap2.setPixels(pixels, 0, width, 0, 0, width, height);

		return bitmap2;
	}

	/**
	 * @Title: toReverseBmp
	 * @Description: 反色
	 */
	public static Bitmap toReverseBmp(Bitmap bitmap) {
		if (bitmap == null || bitmap.getHeight() <= 0
				|| bitmap.getWidth() <= 0)
			return null;

		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		Bitmap bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int pixel = bitmap.getPixel(j, i);
				int R = 255 - Color.red(pixel);
				int G = 255 - Color.green(pixel);
				int B = 255 - Color.blue(pixel);
				// Alpha is kept while each colour channel is inverted, e.g. 10,200,255 becomes
				// 245,55,0.
				int A = Color.alpha(pixel);
				// 设置新图像的RGB值
				bitmap2.setPixel(j, i, Color.argb(A, R, G, B));
			}
		}
		return bitmap2;
	}


	/**
	 * Each channel becomes twice the gradient length toward the right and lower neighbours, capped
	 * at 255. The last row and column are not computed and stay black. The output is RGB_565.
	 */
	public static Bitmap toNeonBmp(Bitmap bitmap) {

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap tempImage = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		int pixActivity;
		int[] oldPx = new int[w * h];
		int[] newPx = new int[oldPx.length];
		int newR, newG, newB, currentR, currentG, currentB, rightR, rightG, rightB, bottomR, bottomG, bottomB;

		bitmap.getPixels(oldPx, 0, w, 0, 0, w, h);
		for (int y = 0; y < h - 1; y++) {
			for (int x = 0; x < w - 1; x++) {
				pixActivity = oldPx[y * w + x];
				currentR = pixActivity >> 16 & 0xFF;
				currentG = pixActivity >> 8 & 0xFF;
				currentB = pixActivity >> 0 & 0xFF;
				rightR = oldPx[y * w + x + 1] >> 16 & 0xFF;
				rightG = oldPx[y * w + x + 1] >> 8 & 0xFF;
				rightB = oldPx[y * w + x + 1] >> 0 & 0xFF;
				bottomR = oldPx[(y + 1) * w + x] >> 16 & 0xFF;
				bottomG = oldPx[(y + 1) * w + x] >> 8 & 0xFF;
				bottomB = oldPx[(y + 1) * w + x] >> 0 & 0xFF;

				newR = (int) (Math.sqrt((currentR - rightR) * (currentR - rightR) + (currentR - bottomR)
						* (currentR - bottomR)) * 2.0);
				newG = (int) (Math.sqrt((currentG - rightG) * (currentG - rightG) + (currentG - bottomG)
						* (currentG - bottomG)) * 2.0);
				newB = (int) (Math.sqrt((currentB - rightB) * (currentB - rightB) + (currentB - bottomB)
						* (currentB - bottomB)) * 2.0);

				// Each channel is capped at 255 and packed with full alpha. Example: current red
				// 100, right 40, below 100 gives sqrt(3600) * 2 = 120.
				newPx[y * w + x] = 0xff000000 | Math.min(newR, 255) << 16 | Math.min(newG, 255) << 8 | Math.min(newB, 255);

			}
		}
		tempImage.setPixels(newPx, 0, w, 0, 0, w, h);
		return tempImage;
	}

	/**
	 * Crops to the bounding box of pixels whose ARGB value is not 0, so only fully transparent
	 * black counts as empty; opaque black is kept. The scan covers x below w-1 and y below h-1.
	 * With no non-zero pixel, l stays w and r stays 0, so sw is 1-w.
	 */
	public static Bitmap toClipReal(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int l=w,r=0,u=h,d=0;

		int[] oldPx = new int[w * h];
		int[] newPx = new int[oldPx.length];

		bitmap.getPixels(oldPx, 0, w, 0, 0, w, h);
		for (int y = 0; y < h - 1; y++) {
			for (int x = 0; x < w - 1; x++) {
				int pixActivity = oldPx[y*w+x];
				if(pixActivity!=0) {
					if(x<l){
						l = x;
					}
					if(y<u){
						u = y;
					}
					if(x>r){
						r = x;
					}
					if(y>d) {
						d = y;
					}
				}
			}
		}
		Log.d("VVV","RRR="+l+","+u+","+r+","+d);
		// The bounds are inclusive, so l 10 and r 19 give a width of 10.
		int sw=r-l+1,sh=d-u+1;

		Bitmap tempImage = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
		int startX=l;//截取的X坐标起点
		int startY=u;//截取的Y坐标起点
		// Offset startY*w+startX with stride w makes setPixels read the box straight out of the
		// full pixel array, e.g. w 100, l 10, u 5 starts at index 510.
		tempImage.setPixels(oldPx,startY*w+startX,w,0,0,sw,sh);
		return tempImage;
	}

	/**
	 * @Title: convertGreyImgByFloyd
	 * @Description: Floyd误差扩散二值化
	 * @param bitmap
	 * @return
	 */
	public static Bitmap convertGreyImgByFloyd(Bitmap bitmap) {
		int width = bitmap.getWidth(); // 获取位图的宽
		int height = bitmap.getHeight(); // 获取位图的高
		int[] pixels = new int[width * height]; // 通过位图的大小创建像素点数组

		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// grey holds ints, so diffused values may leave 0..255 and are still just compared with
		// 128.
		int grey[] = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = width * y + x;
				int p = pixels[i];
				int red = ((p & 0x00FF0000) >> 16);
				int green = ((p & 0x0000FF00) >> 8);
				int blue = (p & 0x000000FF);
				grey[i] = toGray(red, green, blue);
			}
		}
		// 二值化并扩散误差
		int gary = 0;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int grayPixel = grey[width * i + j];

				// Example: grey 200 becomes white with error -55; the right and lower neighbours
				// each get -55*3/8 = -20, since integer division truncates toward zero, and the
				// diagonal gets -55/4 = -13.
				if (grayPixel >= 128) {
					pixels[width * i + j] = 0xFFFFFFFF;
					gary = grayPixel - 255;
				} else {
					pixels[width * i + j] = 0xFF000000;
					gary = grayPixel - 0;
				}

				// Interior pixels spread 3/8 right, 3/8 down and 1/4 diagonally. The right column
				// passes only its downward 3/8, the bottom row only 1/4 to the right, and the
				// bottom-right pixel passes nothing.
				if (j < width - 1 && i < height - 1) {
					grey[width * i + j + 1] += gary * 3 / 8;
					grey[width * (i + 1) + j] += gary * 3 / 8;
					grey[width * (i + 1) + j + 1] += gary / 4;
				} else if (j == width - 1 && i < height - 1) { // 右侧边缘
					grey[width * (i + 1) + j] += gary * 3 / 8;
				} else if (j < width - 1 && i == height - 1) { // 下侧边缘
					grey[width * i + j + 1] += gary / 4;
				}
			}
		}
		Bitmap bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap2.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap2;
	}

	/**
	 * Runs on a new thread and returns at once; success or failure is only logged, never reported
	 * to the caller. Only a 200 response is written, the 6000 ms limit covers connecting, and the
	 * connection is disconnected in finally.
	 */
	public static void dnldtoFile(final String urlstr,final String file) {
		new Thread() {
			public void run() {
				try {
					URL url = new URL(urlstr);
					HttpURLConnection rulConnection = (HttpURLConnection) url.openConnection();
					try {
					rulConnection.setConnectTimeout(6000);
					if (rulConnection.getResponseCode() == 200) {
						InputStream is = rulConnection.getInputStream();
						File dst = new File(file);
						readAsFile(is, dst);
					}else{
						Clog.v("请求url失败");
					}
					} finally {
						rulConnection.disconnect();
					}
				} catch (Exception e) {
					Clog.v("下载" + urlstr + "到文件:" + e.getMessage());
				}

			}
		}.start();
	}

	/**
	 * Also on a new thread. On a 200 the stream is decoded and posted to handler with what 1 and
	 * the bitmap in obj, delivered on the handler's thread; obj is null when the data does not
	 * decode. Other responses and exceptions are only logged, so the handler then gets no message.
	 */
	public static void dnldtoBitmap(final String urlstr,final Handler handler) {
		new Thread() {
			public void run() {
				try {
					URL url = new URL(urlstr);
					HttpURLConnection rulConnection = (HttpURLConnection) url.openConnection();
					rulConnection.setConnectTimeout(6000);
					if (rulConnection.getResponseCode() == 200) {
						InputStream inputStream = null;
						inputStream = rulConnection.getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						if(handler!=null){
							Message msg = Message.obtain();
							msg.obj = bitmap;
							msg.what = 1;
							handler.sendMessage(msg);
						}						
						inputStream.close();
					}else{
						Clog.v("请求url失败");
					}
				} catch (Exception e) {
					Clog.v("下载" + urlstr + "为图片:" + e.getMessage());
				}

			}
		}.start();
	}


	private static void readAsFile(InputStream input, File dst) throws Exception {
	    // Both streams are closed by the try block even when a read or write throws, and the
	    // exception then passes to the caller. An existing file is overwritten, and data is copied
	    // in 1024-byte chunks until read returns -1.
	    try (input; FileOutputStream outStream = new FileOutputStream(dst)) {
	    byte[] buffer = new byte[1024];
	    
	    // 读取数据  
	    int len = 0;  
	    while ((len = input.read(buffer)) != -1) {  
	        outStream.write(buffer, 0, len);  
	    }  
	    }
	}

	/**
	 * 去除小黑点残留去噪
	 * @param bitmap
	 * @return a new black-and-white bitmap; the input is left as it is
	 * @throws IOException
	 */
	public static Bitmap cleanLinesInImage(Bitmap bitmap) throws IOException {
		// Steps: brighten and gray each pixel, get a threshold from ostu, binarize into a new
		// bitmap, then whiten isolated black interior pixels. gray is indexed [x][y].
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int[][] gray = new int[width][height];

		for(int x = 0; x<width; x++){
			for(int y = 0; y<height; y++){
				int pixel = bitmap.getPixel(x,y);
				int r = Color.red(pixel);
				int g = Color.green(pixel);
				int b = Color.blue(pixel);

				//向亮偏移30
				r = (int)((r * 1.1)+30);
				// Example: a channel of 100 becomes 140, while 210 gives 261 and is clamped to 255
				// below.
				g = (int)((g * 1.1)+30);
				b = (int)((b * 1.1)+30);
				//大于255时为白
				if(r >= 255){
					r = 255;
				}
				if(g >= 255){
					g = 255;
				}
				if(b >=255){
					b = 255;
				}

				// 0.4545... is 1/2.2, so this is the gamma formula of toGrayBmpByAdobe; the
				// weights sum to 1, so results stay near or below 255.
				gray[x][y] = (int) Math.pow((0.2973 * Math.pow(r, 2.2) + 0.6274 * Math.pow(g, 2.2) + 0.0753 * Math.pow(b, 2.2)), 0.45454545454545453);
			}
		}

		// 通过ostu算法得到二值化图像的阈值
		int t = ostu(gray, width, height);

		Bitmap bitmap2  = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				// Values above t become white, t and below black; gray is reused to hold these
				// ARGB colours.
				if (gray[i][j] > t) {
					gray[i][j] = 0xFFFFFFFF;
				} else {
					gray[i][j] = 0xFF000000;
				}
				bitmap2.setPixel(i, j, gray[i][j]);
			}
		}

		// Border pixels are never cleaned. A black pixel turns white when both neighbours on any
		// one line through it are white: left-right, up-down or either diagonal. Changes are
		// written in place, so a pixel whitened earlier counts as white for pixels checked after
		// it.
		for (int y = 1; y < height - 1; y++) {
			for (int x = 1; x < width - 1; x++) {
				//黑点
				if(isBlack(bitmap2.getPixel(x,y))){
					//相对的两个邻点都为白点时置为白
					if(isWhite(bitmap2.getPixel(x-1,y)) && isWhite(bitmap2.getPixel(x+1,y))){
						bitmap2.setPixel(x,y,0xFFFFFFFF);
					}else if(isWhite(bitmap2.getPixel(x,y+1)) && isWhite(bitmap2.getPixel(x,y-1))){
						bitmap2.setPixel(x,y,0xFFFFFFFF);
					}else if(isWhite(bitmap2.getPixel(x-1,y+1)) && isWhite(bitmap2.getPixel(x+1,y-1))){
						bitmap2.setPixel(x,y,0xFFFFFFFF);
					}else if(isWhite(bitmap2.getPixel(x+1,y+1)) && isWhite(bitmap2.getPixel(x-1,y-1))){
						bitmap2.setPixel(x,y,0xFFFFFFFF);
					}

				}
			}
		}
		return bitmap2;
	}

	/*
	 * 判断当前像素颜色是否为黑色
	 * 原理：当R+G+B小于一定范围时，判断为黑色
	 * */
	public static boolean isBlack(int pixel){
		// The sum runs 0 to 765 and alpha is ignored; isWhite is the exact complement, so every
		// pixel is one or the other.
		if(Color.red(pixel)+Color.green(pixel)+Color.blue(pixel)<= 300){
			return true;
		}
		return false;
	}
	public static boolean isWhite(int pixel){
		if(Color.red(pixel)+Color.green(pixel)+Color.blue(pixel)>300){
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 for a brightness of 30 to 730 inclusive, and 1 for near-black (below 30) or
	 * near-white (above 730).
	 */
	public static int isBlackOrWhite(int pixel){
		if(getColorBright(pixel) >= 30 && getColorBright(pixel)<= 730){
			return 0;
		}
		return 1;

	}
	public static int getColorBright(int pixel){
		return Color.red(pixel)+Color.green(pixel)+Color.blue(pixel);
	}

	// 大津法求域值
	public static int ostu(int[][] gray, int width, int height) {
		// Otsu's method: histogram the low 8 bits of each gray value, and for each candidate i
		// split pixels into background 0..i and foreground above i. It keeps the first i with the
		// largest wB*wF*(mB-mF)^2. width and height must match gray's [x][y] dimensions.
		int[] histogram = new int[256];

		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				histogram[gray[i][j] & 0xFF] += 1;
			}
		}

		float sum = 0, sumB = 0;
		int wF, wB = 0, threshold = 0;
		float mF, mB, g, maxG = 0;

		for (int i = 0; i < 256; i++) {
			sum += i * histogram[i];
		}

		for (int i = 0; i < 256; ++i) {
			wB += histogram[i];
			// Leading empty bins are skipped, and once the background holds every pixel the loop
			// stops. For an image all at 128 it breaks at i = 128 before any score is set, so 0 is
			// returned.
			if (0 == wB) {
				continue;
			}

			wF = width * height - wB;
			if (0 == wF) {
				break;
			}

			sumB += i * histogram[i];
			mB = sumB / wB;
			mF = (sum - sumB) / wF;
			g = (float) wB * (float) wF * (mB - mF) * (mB - mF);
			// The strict comparison keeps the lowest i on ties.
			if (g > maxG) {
				maxG = g;
				threshold = i;
			}
		}
		return threshold;
	}


	/**
	 * 1 and 2 use the dedicated flips, which keep the source config. Other values are read as bits
	 * into an ARGB_8888 result: 3 flips both ways, like a 180-degree turn, and a value with
	 * neither low bit set, such as 0, gives a plain copy.
	 */
	public static Bitmap toMirror(Bitmap bitmap, int mirror){
		if(mirror == 1){
			return doMirrorLeftAndRight(bitmap);
		}
		if(mirror == 2){
			return doMirrorUpAndDown(bitmap);
		}


// 	获取原始图片与翻转后的图片的宽高
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
// 	创建画布
		Canvas canvas = new Canvas(resizedBitmap);
// 	创建操作图片用的 Matrix 对象
		Matrix matrix = new Matrix();
// 	Matrix 缩放实现翻转
		if ((mirror & 2) != 0) { // 上下
			matrix.postScale(1, -1); // 镜像垂直翻转
		}
		if ((mirror & 1) != 0) { // 左右
			matrix.postScale(-1, 1); // 镜像水平翻转
		}
		// A flip matrix keeps the width and height, so the rect-to-rect draw below copies it one
		// to one.
		Bitmap flip_bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

		canvas.drawBitmap(flip_bitmap
				, new Rect(0, 0, flip_bitmap.getWidth(), flip_bitmap.getHeight())
				, new Rect(0, 0, width, height), null);
		return resizedBitmap;
	}
	public static Bitmap doMirrorLeftAndRight(Bitmap srcBmp) {
		final Bitmap dstbmp = Bitmap.createBitmap(srcBmp.getWidth(),
				srcBmp.getHeight(), srcBmp.getConfig());
		final Canvas canvas = new Canvas(dstbmp);
		final Paint paint = new Paint();
		final Matrix matrix = new Matrix();
		// Scale -1 mirrors around x = 0, which moves the image to negative x; the translate brings
		// it back, so source column x lands at width - x.
		matrix.setScale(-1, 1);
		matrix.postTranslate(srcBmp.getWidth(), 0);
		canvas.drawBitmap(srcBmp, matrix, paint);
		return dstbmp;
	}

	public static Bitmap doMirrorUpAndDown(Bitmap srcBmp) {
		final Bitmap dstbmp = Bitmap.createBitmap(srcBmp.getWidth(),
				srcBmp.getHeight(), srcBmp.getConfig());
		final Canvas canvas = new Canvas(dstbmp);
		final Paint paint = new Paint();
		final Matrix matrix = new Matrix();
		// As in the left-right flip: row y lands at height - y after the translate.
		matrix.setScale(1, -1);
		matrix.postTranslate(0, srcBmp.getHeight());
		canvas.drawBitmap(srcBmp, matrix, paint);
		return dstbmp;
	}


	/**
	 * paletteMode codes for getPalette and floydSteinberg.
	 */
	public static final int PALETTE_BW = 0;
  public static final int PALETTE_BWR = 1;
  public static final int PALETTE_BWY = 2;

	/**
	 * Positions are fixed: 0 is black, 1 white and 2 the third colour if any; floydSteinberg turns
	 * result indices back into colours by these positions. Any unknown mode gets the two-colour
	 * palette, and each call builds a new array.
	 */
	public static RGBTriple[] getPalette(int paletteMode) {
		if(paletteMode == PALETTE_BWR){
		    final RGBTriple palette[] = {
		      new RGBTriple(0x00, 0x00, 0x00),
		      new RGBTriple(0xff, 0xff, 0xff),
		      new RGBTriple(0xff, 0x00, 0x00)
		    };
		    return palette;
		}else 	if(paletteMode == PALETTE_BWY){
		    final RGBTriple palette[] = {
		      new RGBTriple(0x00, 0x00, 0x00),
		      new RGBTriple(0xff, 0xff, 0xff),
		      new RGBTriple(0xff, 0xff, 0x00)
		    };
			return palette;
		}else {
			final RGBTriple palette[] = {
		      new RGBTriple(0x00, 0x00, 0x00),
		      new RGBTriple(0xff, 0xff, 0xff),
		 	};
		 	return palette;
		}
	}

	public static class RGBTriple{
		/**
		 * Channels are signed bytes, so 0xff reads as -1; every reader masks with 0xFF to get
		 * 0..255.
		 */
		public final byte[] channels;

		public RGBTriple(final int r, final int g, final int b) {
			channels = new byte[]{(byte) r, (byte) g, (byte) b};
		}
	}

	/**
	 * Replaces each entry by its nearest palette index and pushes the per-channel error into
	 * unvisited neighbours in 7, 3, 5 and 1 sixteenths. This changes the channels of image itself.
	 * Bounds use image[0].length, so every row must have that length.
	 */
	public static byte[][] floydSteinbergDither(RGBTriple[][] image, final RGBTriple[] palette) {
		  final byte[][] result = new byte[image.length][image[0].length];
		  for (int j, i = 0; i < image.length; ++i) {
		    for (j = 0; j < image[i].length; ++j) {
		      final RGBTriple color = image[i][j];
		      final byte index = findNearestColor(color, palette);
		      result[i][j] = index;
		      for (int c = 0; c < 3; ++c) {
		        // Example for one channel: 200 snapped to white gives error -55, and the next
		        // entry gets (7*-55)>>4 = -385>>4 = -25, since the arithmetic shift rounds toward
		        // minus infinity.
		        final int error = (color.channels[c] & 0xFF) - (palette[index].channels[c] & 0xFF);
		        if(j+1 < image[0].length)
		        image[i][j + 1].channels[c] = plus_truncate_uchar(image[i][j + 1].channels[c], (7 * error) >> 4);
		        if(i+1 < image.length) {
		        	if(j-1 >= 0)
		        		image[i + 1][j - 1].channels[c] = plus_truncate_uchar(image[i + 1][j - 1].channels[c], (3 * error) >> 4);
		        		// The 5/16 share to the entry directly in the next row applies whenever
		        		// that row exists, regardless of the j-1 check above.
		        		image[i + 1][j].channels[c] = plus_truncate_uchar(image[i + 1][j].channels[c], (5 * error) >> 4);

		          	if(j+1 < image[0].length)
		          		image[i + 1][j + 1].channels[c] = plus_truncate_uchar(image[i + 1][j + 1].channels[c], (1 * error) >> 4);
		        	}
				}
			}
		}
		  return result;
	}

	/**
	 * @param paletteMode 调色板:
	 * 0 :双色黑白
	 * 1 :三色黑白红
	 * 2 :三色黑白黄
	 */
	public static void floydSteinberg(Bitmap srcBitmap, Bitmap dstBitmap, int paletteMode){
      // datas is built as [x][y], so floydSteinbergDither walks each column top to bottom: the
      // 7/16 share goes to the pixel below, and its next row is the next column. dstBitmap must be
      // mutable and at least width by height, since setPixels writes the whole area.
      final int width = srcBitmap.getWidth();
      final int height = srcBitmap.getHeight();
 
      RGBTriple[][] datas = new RGBTriple[width][height];
      int pixArr[] = new int[width * height];
      int p;
 
      srcBitmap.getPixels(pixArr, 0, width, 0, 0, width, height);
      for (int x = 0; x < width; x++) {
          for (int y = 0; y < height; y++) {
              p = pixArr[width * y + x];
              int r = (p & 0x00ff0000) >> 16;
              int g = (p & 0x0000ff00) >> 8;
              int b = p & 0x000000ff;
              RGBTriple triple = new RGBTriple(r,g,b);
              
              datas[x][y] = triple;
          }
      }
 
      byte[][] result = floydSteinbergDither(datas, getPalette(paletteMode));
 
      // Index 2 maps to a colour only in the red and yellow modes; the black-and-white palette has
      // two entries, so 2 cannot occur there. Any unmapped index leaves the source pixel in
      // pixArr.
      for (int x = 0; x < result.length; x++) {
          for (int y = 0; y < result[x].length; y++) {
              if (result[x][y] == 0) { //Color_Black
                  pixArr[width * y + x] = 0xFF000000;
              } else if (result[x][y] == 1) { //Color_White
                  pixArr[width * y + x] = 0xFFFFFFFF;
              }else if (result[x][y] == 2  && paletteMode == PALETTE_BWR) { //Color_Red
            	  pixArr[width * y + x] = 0xFFFF0000;
            	  dstBitmap.setPixel(x, y, 0x00FF0000);//255<<16
              }else if (result[x][y] == 2  && paletteMode == PALETTE_BWY) { //Color_Yellow
            	  pixArr[width * y + x] = 0xFFFFFF00;
              }
          }
      }
 
      dstBitmap.setPixels(pixArr,0, width,0,0,width,height);
	}


	/**
	 * Adds error to an unsigned channel and clamps to 0..255, e.g. 250 + 10 gives 255 and 10 - 20
	 * gives 0. In range, adding to the signed byte wraps to the same bits: 200 stored as -56 plus
	 * 10 is -46, which reads back as 210.
	 */
	private static byte plus_truncate_uchar(final byte number, final int error) {
		final int temp = ((int) number & 0xFF) + error;
		if (temp < 0) 
			return 0;
		else if (temp > 255) 
			return (byte) 0xFF;
		else 
			return (byte) (number + error);
	}

	/**
	 * Compares squared distances, so no square root is needed, and the first entry wins ties.
	 * Example: 200,30,30 against black, white and red scores 41800, 104275 and 4825, so red (index
	 * 2) is chosen.
	 */
	private static byte findNearestColor(final RGBTriple color, final RGBTriple[] palette) {
	    // calculate Euclidean distance in RGB space
	    byte index = 0;
	    int current = 195076; // 3 * 0xFF * 0xFF + 1
	    for (byte i = 0; i < palette.length; ++i) {
	      final int dr = (color.channels[0] & 0xFF) - (palette[i].channels[0] & 0xFF);
	      final int dg = (color.channels[1] & 0xFF) - (palette[i].channels[1] & 0xFF);
	      final int db = (color.channels[2] & 0xFF) - (palette[i].channels[2] & 0xFF);
	      final int distance = dr * dr + dg * dg + db * db;
	      if (distance < current) {
	        index = i;
	        current = distance;
	      }
	    }
	    return index;
	}

	public static Matrix halftoning(Matrix ippImage){
		return null;
	}

	/**
	 * Right angles in degrees, fed to bmpRotate by toRotate.
	 */
	public enum Direction implements KMEnum.IValue {
		Direction_0(0),
		Direction_90(90),
		Direction_180(180),
		Direction_270(270)
		;

		private final int angle;

		Direction(int value) {
			angle = value;
		}

		@Override
		public int getvalue(){
			return angle;
		}

		public static Direction toDirection(int angle){
			if(angle<0){
				// Negative angles wrap upward, so -90 gives 270. -360 gives 360, which matches no
				// case and falls to Direction_0, as does any angle that is not a right angle, such
				// as 45.
				angle = 360-((-angle) % 360);
			}else{
				angle = angle % 360;
			}
			// 1/2/3 按90度的倍数处理
			switch (angle) {
				case 90:
				case 1:
					return Direction_90;
				case 180:
				case 2:
					return Direction_180;
				case 270:
				case 3:
					return Direction_270;
				default:
					return Direction_0;
			}

		}
	}

}
