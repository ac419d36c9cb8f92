/*
 * Static helpers that load, transform, encode and save Android bitmaps; the class keeps no fields,
 * so calls share no state. Most transforms either copy pixels into an int array with getPixels,
 * edit them and write them to a new bitmap, or draw the source through a Canvas with a Matrix or
 * Rect pair. Several methods (flipByFlags, resize, resizeNoShrink, convertConfig, cropToSize) hand
 * back the very input instance when no change is needed, so a caller must not assume it owns a
 * fresh copy. Loading runs from a Uri through path resolution, decoding and optional EXIF
 * rotation, and saving chooses the encoder from the file extension. Most failures are logged or
 * printed and turn into a null or false return rather than an exception.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {
    /**
     * 求取绘制颜色的亮度
     */
    public static int luminanceOfColor(int color) {
        // A fully transparent colour counts as the brightest value, 0xFF, whatever its RGB bits
        // hold.
        if (Color.alpha(color) == 0) {
            return 0xFF;
        } else {
            return luminance(Color.red(color), Color.green(color),
                    Color.blue(color));
        }
    }

    /**
     * Fixed-point luma: the three weights add up to exactly 65536, so the shift by 16 divides by
     * the weight total and the result stays within 0..255 for inputs in 0..255. Example: white
     * (255,255,255) gives 255*65536 >> 16 = 255, and pure red gives 255*19661 >> 16 = 76.
     */
    public static int luminance(int r, int g, int b) {
        return ((r * 19661 + g * 38666 + b * 7209) >> 16) & 0xFF;
    }

    /**
     * Returns null for a null or empty bitmap; otherwise the result is always a new ARGB_8888
     * bitmap of the same size.
     */
    public static Bitmap toGrayscale(Bitmap bitmap) {
        if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {


            int width, height;
            height = bitmap.getHeight();
            width = bitmap.getWidth();

            int[] inPixels = new int[width * height];
            bitmap.getPixels(inPixels, 0, width, 0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * width + x;
                    int a = Color.alpha(inPixels[index]);
                    // Fully transparent pixels are left untouched. Any other pixel becomes opaque,
                    // because Color.rgb sets alpha to 255, so partial transparency is lost.
                    if (a > 0) {
                        // Weighted sum truncated to int. Example: (200,100,50) gives 59.8 + 58.7 +
                        // 5.7 = 124.2, so cr is 124.
                        int cr = (int)((Color.red(inPixels[index])) * 0.299 + (Color.green(inPixels[index])) * 0.587 + (Color.blue(inPixels[index])) * 0.114);
                        inPixels[index] = Color.rgb(cr, cr, cr);
                    }
                }
            }
            Bitmap nbp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            nbp.setPixels(inPixels, 0, width, 0, 0, width, height);
            return nbp;
        }
        return null;
    }

    /**
     * Bit 0x01 mirrors left to right and bit 0x02 mirrors top to bottom; a flag of 3 applies both,
     * which equals a 180 degree turn. A flag of 0 returns the same instance, and a flag with
     * neither bit set also returns the input unchanged.
     */
    public static Bitmap flipByFlags(Bitmap bitmap, int flag) {
        if (flag == 0) return bitmap;
        if ((flag & 0x01) != 0) {
            bitmap = mirrorHorizontal(bitmap);
        }
        if ((flag & 0x02) != 0) {
            bitmap = mirrorVertical(bitmap);
        }
        return bitmap;
    }

    /**
     * Per-channel gradient magnitude built from forward differences against the right and lower
     * neighbours. The output is RGB_565, so alpha is dropped.
     */
    public static Bitmap edgeDetect(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        final int length = w * h;
        final int[] buffer = new int[length];
        final int[] outBuffer = new int[length];

        int intensityX, intensityY;
        int rEx, gEx, bEx;
        int l1, l2, l3;
        int pos;

        bitmap.getPixels(buffer, 0, w, 0, 0, w, h);

        // Both loops stop one short because each pixel needs a pixel to its right and one below.
        // The last row and column therefore keep the array's initial 0.
        for (int y = 0; y < h - 1; y++) {
            for (int x = 0; x < w - 1; x++) {

                pos = y * w + x;

                l1 = buffer[pos];
                // 右侧像素与下一行的像素
                l2 = buffer[pos + 1];
                l3 = buffer[(y + 1) * w + x];

                int r1 = (l1 >> 16) & 0xff;
                int g1 = (l1 >> 8) & 0xff;
                int b1 = (l1 >> 0) & 0xff;

                // Calculation on r
                intensityX = r1 - ((l2 >> 16) & 0xff);
                intensityY = r1 - ((l3 >> 16) & 0xff);
                // Magnitude doubled and later capped at 255. Example: r1 = 100, right neighbour
                // 70, lower neighbour 100 gives intensityX 30 and intensityY 0, so rEx = 60.
                rEx = (int) (Math.sqrt(intensityX * intensityX + intensityY * intensityY) * 2.0);

                intensityX = g1 - ((l2 >> 8) & 0xff);
                intensityY = g1 - ((l3 >> 8) & 0xff);
                gEx = (int) (Math.sqrt(intensityX * intensityX + intensityY * intensityY) * 2.0);

                intensityX = b1 - ((l2 >> 0) & 0xff);
                intensityY = b1 - ((l3 >> 0) & 0xff);
                bEx = (int) (Math.sqrt(intensityX * intensityX + intensityY * intensityY) * 2.0);

                // Alpha is forced to 0xff and each channel is clamped so it cannot spill into the
                // next byte.
                outBuffer[pos] = (Math.min(rEx, 255) << 16) | 0xff000000 | (Math.min(gEx, 255) << 8) | Math.min(bEx, 255);
            }
        }

        output.setPixels(outBuffer, 0, w, 0, 0, w, h);
        return output;
    }

    /**
     * Null or empty input gives null. Alpha is kept and each colour channel becomes 255 minus
     * itself, read and written one pixel at a time.
     */
    public static Bitmap invert(Bitmap bitmap) {
        if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            Bitmap nbp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int color = bitmap.getPixel(j, i);
                    nbp.setPixel(j, i, Color.argb(Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color)));
                }
            }
            return nbp;
        }
        return null;
    }

    /**
     * Output size is truncated, not rounded: a 101 px wide source at scale 0.5 gives 50.5, which
     * becomes 50. The paint's colour is opaque, so the bitmap is drawn at full opacity.
     */
    public static Bitmap scale(Bitmap bitmap, float scale) {
        float px = bitmap.getWidth() * scale;
        float py = bitmap.getHeight() * scale;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // A scale that makes either side 0 leaves a zero dimension here, which createBitmap
        // rejects.
        Bitmap newImage = Bitmap.createBitmap((int) px, (int) py, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newImage);
        canvas.drawBitmap(bitmap, matrix, paint);
        return newImage;
    }

    /**
     * 重置图片尺寸
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height, Bitmap.Config config) {
        // Each target dimension follows the same rules: a negative value is derived from the other
        // side to keep the aspect ratio, 0 keeps the source size, and a positive value is used as
        // given. When both are negative the method returns null.
        if (null == bitmap || width < 0 && height < 0) return null;

        float scaleWidth = 1;
        float scaleHeight = 1;

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        if (width >= 0) {
            if (width == 0) {
                width = imageWidth;
            } else {
                // Example: a 400x300 source with width 200 and height -1 gives scaleWidth 0.5, so
                // height becomes 150.
                scaleWidth = width / (float) imageWidth;
            }
            if (height < 0) {
                height = (int) (scaleWidth * imageHeight);
            } else if (height == 0) {
                height = imageHeight;
            }
        } else {
            if (height == 0) {
                height = imageHeight;
            } else {
                scaleHeight = height / (float) imageHeight;
            }
            // Example: a 400x300 source with width -1 and height 150 gives scaleHeight 0.5, so
            // width becomes 200. With height 0 the scale stays 1 and the source width is kept.
            width = (int) (scaleHeight * imageWidth);
        }
        // 如果大小正好，而且格式也正好，就不用重新生成了
        if (width == imageWidth && height == imageHeight &&
                bitmap.getConfig() == config) return bitmap;
        try {
            // Runs out of memory only as an OutOfMemoryError, which is caught below and turned
            // into a null return.
            Bitmap newImage = Bitmap.createBitmap(width, height, config);
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dst = new Rect(0, 0, width, height);
            Paint paint = new Paint();
            paint.setColor(0xffffffff);
            paint.setDither(false);
            // Bitmap filtering smooths the result when src and dst differ in size.
            paint.setFilterBitmap(true);
            Canvas canvas = new Canvas(newImage);
            canvas.drawBitmap(bitmap, src, dst, paint);
            return newImage;
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * 重置图片尺寸，目标尺寸不小于原图且格式相同时直接返回原图
     */
    public static Bitmap resizeNoShrink(Bitmap bitmap, int width, int height, Bitmap.Config config) {
        // Sizes are worked out exactly as in resize.
        if (null == bitmap || width < 0 && height < 0) return null;

        float scaleWidth = 1;
        float scaleHeight = 1;

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        if (width >= 0) {
            if (width == 0) {
                width = imageWidth;
            } else {
                scaleWidth = width / (float) imageWidth;
            }
            if (height < 0) {
                height = (int) (scaleWidth * imageHeight);
            } else if (height == 0) {
                height = imageHeight;
            }
        } else {
            if (height == 0) {
                height = imageHeight;
            } else {
                scaleHeight = height / (float) imageHeight;
            }
            width = (int) (scaleHeight * imageWidth);
        }
        // 如果目标尺寸不小于原图，而且格式也正好，就不用重新生成了
        if (width >= imageWidth && height >= imageHeight && bitmap.getConfig() == config)
            return bitmap;
        try {
            Bitmap newImage = Bitmap.createBitmap(width, height, config);
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dst = new Rect(0, 0, width, height);
            Paint paint = new Paint();
            paint.setColor(0xffffffff);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            Canvas canvas = new Canvas(newImage);
            canvas.drawBitmap(bitmap, src, dst, paint);
            return newImage;
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * Despite the name, this enlarges each source pixel into a size x size block, so a 3x2 source
     * with size 4 becomes 12x8. Pure white stays white, pure opaque black stays black and every
     * other value, including fully transparent 0, turns red.
     */
    public static Bitmap mosaic(Bitmap bitmap, int size) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // 得到缩放或放大后的宽度W和高度H
        int newWidth = width * size;
        int newHeight = height * size;
        Bitmap nbp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        int[] newpixels = new int[newWidth * newHeight];
        // Reads back the blank new bitmap so the array starts with its current contents; every
        // entry is then overwritten by the block loop.
        nbp.getPixels(newpixels, 0, newWidth, 0, 0, newWidth, newHeight);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int color;
                if (pixels[index] == Color.WHITE) {
                    color = Color.WHITE;
                } else if (pixels[index] != Color.BLACK) {
                    color = Color.RED;
                } else {
                    color = Color.BLACK;
                }
                for (int i = 0; i < size; i++) {
                    for (int j = 0; j < size; j++) {
                        newpixels[(y * size + i) * newWidth + (x * size + j)] = color;
                    }
                }
            }
        }
        nbp.setPixels(newpixels, 0, newWidth, 0, 0, newWidth, newHeight);
        Canvas canvas = new Canvas(nbp);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        // A one-pixel red outline is stroked around the whole enlarged image.
        canvas.drawRect(0, 0, newWidth - 1, newHeight - 1, paint);
        return nbp;
    }

    /**
     * Rotation runs first and its result is then converted. rotate returns a copy even for 0
     * degrees, so the result is a new bitmap unless rotate returns null.
     */
    public static Bitmap rotateAndConvert(Bitmap bitmap, int degrees, Bitmap.Config config) {
        Bitmap rotated = rotate(bitmap, degrees);
        return convertConfig(rotated, config);
    }

    /**
     * 转换Bitmap类格式
     */
    public static Bitmap convertConfig(Bitmap bitmap, Bitmap.Config config) {
        if (null == bitmap) return null;
        // Same config means the input itself is returned.
        if (bitmap.getConfig() == config) return bitmap;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, config);
        Paint paint = new Paint();
        paint.setColor(0xffffffff);
        Canvas canvas = new Canvas(bmp);
        // Drawing at the origin with an opaque paint copies the pixels into the new config at the
        // same size.
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bmp;
    }

    /**
     * Encodes as PNG, which is lossless, so the quality 100 has no effect. Returns null for a null
     * bitmap or when an IOException is caught.
     */
    public static String toBase64(Bitmap bitmap, boolean hasWarp) {
        String value = null;
        ByteArrayOutputStream bos = null;
        if (bitmap != null) {
            try {
                bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
                bos.close();
                byte[] bt = bos.toByteArray();
                // Base64.DEFAULT breaks the output into lines, so when hasWarp is false every
                // newline is stripped to give one continuous string.
                value = Base64.encodeToString(bt, Base64.DEFAULT);
                if (!hasWarp) {
                    value = value.replaceAll("\n", "");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.flush();
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return value;
    }

    /**
     * 旋转图片
     */
    public static Bitmap rotate(Bitmap srcBitmap, int angle) {
        if (null == srcBitmap) return null;
        // An angle of 0 returns a new ARGB_8888 copy rather than the input.
        if (angle == 0) return copy(srcBitmap);
        // 小于10的值按90度的倍数处理
        if (angle < 10) angle *= 90;
        Matrix matrix = new Matrix();
        // The turn pivots about the centre. createBitmap with a matrix sizes its result to the
        // rotated bounds, so 90 or 270 degrees swaps width and height.
        matrix.setRotate(angle, srcBitmap.getWidth() / 2f, srcBitmap.getHeight() / 2f);
        try {
            // The filter flag smooths angles that are not quarter turns. An OutOfMemoryError is
            // swallowed and null is returned.
            return Bitmap.createBitmap(srcBitmap, 0, 0,
                    srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError oome) {

        }
        return null;
    }

    /**
     * 复制位图
     * @param bitmap 源位图
     */
    public static Bitmap copy(Bitmap bitmap) {
        // The copy is always ARGB_8888, whatever the source config, and has the same size.
        Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(0xff000000);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bmp;
    }

    /**
     * A 100x100 opaque white square; the default paint style fills, so the stroke width has no
     * visible effect.
     */
    public static Bitmap createSample() {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(2);
        canvas.drawRect(0, 0, 100, 100, paint);
        return bitmap;
    }



    /**
     * 下载文件
     */
    public static void downloadToFile(final String url, final String path) {
        // The download runs on its own thread, so this method returns at once and gives the caller
        // no result; success or failure shows only in the log.
        new Thread() {
            @Override
            public void run() {
                try {
                    URL console = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) console.openConnection();
                    // Six-second limit on connecting only; reading has no timeout set here.
                    conn.setConnectTimeout(6 * 1000);

                    // Only HTTP 200 writes the file, and copyStream overwrites any existing file
                    // at path.
                    if (conn.getResponseCode() == 200) {// 如果代码为200
                        InputStream input = conn.getInputStream();
                        copyStream(input, new File(path));
                    } else {
                        MessageLog.logPlain("请求url失败");
                    }
                } catch (Exception e) {
                    MessageLog.logPlain("下载" + url + "到文件:" + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * 镜向画布
     */
    public static Bitmap mirrorHorizontal(Bitmap srcBitmap) {
        // The result keeps the source's config and size.
        Bitmap result = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig());
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);// 设置关于Y轴镜像
        // Scaling by -1 sends x to -x, and the translation by the width moves it back into view,
        // so a pixel at x ends up at width - x.
        matrix.postTranslate(srcBitmap.getWidth(), 0);// 向右平移图像宽度，使翻转后的图像回到画布内

        canvas.drawBitmap(srcBitmap, matrix, paint);
        return result;
    }

    /**
     * 镜向画布
     */
    public static Bitmap mirrorVertical(Bitmap srcBitmap) {
        Bitmap result = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig());
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        Matrix matrix = new Matrix();
        matrix.setScale(1, -1);// 设置关于X轴镜像
        // Same idea vertically: y goes to height - y.
        matrix.postTranslate(0, srcBitmap.getHeight());// 由于上下颠倒向上移出了图像高度的空间,需要下移该空间的长度

        canvas.drawBitmap(srcBitmap, matrix, paint);
        return result;
    }

    /**
     * Null or empty input gives null. Only pixels with alpha exactly 0 become opaque white; partly
     * transparent pixels keep their value.
     */
    public static Bitmap whiteBackground(Bitmap bitmap) {
        if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {

            int width, height;
            height = bitmap.getHeight();
            width = bitmap.getWidth();

            int[] inPixels = new int[width * height];
            bitmap.getPixels(inPixels, 0, width, 0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * width + x;
                    int a = Color.alpha(inPixels[index]);
                    if (a == 0) {
                        inPixels[index] = Color.WHITE;
                    }
                }
            }
            Bitmap nbp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            nbp.setPixels(inPixels, 0, width, 0, 0, width, height);
            return nbp;
        }
        return null;
    }

    /**
     * Decodes at full size first and, on each OutOfMemoryError, retries with inSampleSize 2, 3, 4
     * and so on until a decode finishes. Any other exception stops the loop, and the result is
     * null when the decode fails or returns null.
     */
    public static Bitmap decodeFile(String imagePath) {
        Bitmap bitmap = null;
        BitmapFactory.Options ops = new BitmapFactory.Options();
        // A 4 KB scratch buffer the decoder reuses while reading.
        ops.inTempStorage = new byte[4 * 1024];

        int scale = 1;
        while (true) {
            try {
                ops.inSampleSize = scale;
                bitmap = BitmapFactory.decodeFile(imagePath, ops);
            } catch (Exception e) {
                break;
            } catch (OutOfMemoryError error) {
                scale++;
                continue;
            }
            break;
        }
        return bitmap;
    }

    public static Bitmap decodeResource(int resId) {
        try {
            // Decodes from the application object's resources; an exception is printed and null is
            // returned.
            return BitmapFactory.decodeResource(KMApplication.getApplication().getResources(), resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap loadFromUri(Context context, Uri uri) {
        return loadFromUriWithRotation(context, uri, false);
    }

    /**
     * When the Uri resolves to a file path, the file is decoded and, if fixRotate is set, turned
     * by its EXIF angle. Otherwise the image is read through MediaStore and no EXIF rotation is
     * applied. Any exception is logged, and bmp keeps whatever it held at that point, possibly
     * null.
     */
    public static Bitmap loadFromUriWithRotation(Context context, Uri uri, boolean fixRotate) {
        Bitmap bmp = null;
        try {
            String filePath = FileUtils2.resolveUriPath(context, uri, null);
            if (!TextUtils.isEmpty(filePath)) {
                bmp = BitmapFactory.decodeFile(filePath);
                if (fixRotate) {
                    int angle = readExifRotation(filePath);
                    if (angle != 0) {
                        // readExifRotation returns only 0, 90, 180 or 270, so rotate's
                        // quarter-turn shorthand for values below 10 never applies here.
                        bmp = rotate(bmp, angle);
                    }
                }
            } else {
                bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            }
        } catch (Exception ex) {
            MessageLog.logPlain("装入图片=" + ex.getMessage());
        }
        return bmp;
    }

    public static Bitmap loadFromUriString(Context context, String uri, boolean fixRotate) {
        Uri u = Uri.parse(uri);
        return loadFromUriWithRotation(context, u, fixRotate);
    }

    /**
     * Try-with-resources closes the output file and also the stream passed in, even when a read or
     * write fails.
     */
    private static void copyStream(InputStream stream, File file) throws IOException {
        try (InputStream in = stream; FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
    }

    /**
     * Maps the three rotating EXIF orientations to degrees. Any other value, including mirrored
     * orientations, and any IOException give 0.
     */
    public static int readExifRotation(String filePath) {
        int rotate = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }

        } catch (IOException ex) {

        }
        return rotate;
    }

    /**
     * A path not starting with "/" is placed under the external storage root. The text from the
     * last dot onward picks the encoder: .jpg or .jpeg gives JPEG, .webp gives WEBP and anything
     * else gives PNG.
     */
    public static boolean saveToFile(Bitmap bitmap, String path) {
        if (bitmap != null && !TextUtils.isEmpty(path)) {
            if (!path.startsWith("/")) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + path;
            }
            int index = path.lastIndexOf(".");
            String type = "";
            // A dot at index 0 is not treated as an extension, so "a" and ".a" both get ".png"
            // appended and are written as PNG.
            if (index > 0) {
                type = path.substring(index);
            }
            if (TextUtils.isEmpty(type)) {
                path += ".png";
            }

            File file = new File(path);
            // Missing parent folders and the file itself are created first, and any failure there
            // returns false with a log line. An existing file is overwritten by the stream below.
            if (!file.exists()) {
                try {
                    if (!file.getParentFile().exists()) {
                        if (!file.getParentFile().mkdirs()) {
                            MessageLog.logPlain("无法创建目录:" + path);
                            return false;
                        }
                    }
                    if (!file.createNewFile()) {
                        MessageLog.logPlain("无法创建文件:" + path);
                        return false;
                    }
                } catch (IOException e) {
                    MessageLog.logPlain("创建文件:" + path + ":" + e.getMessage());
                    return false;
                }
            }
            Bitmap.CompressFormat f = Bitmap.CompressFormat.PNG;
            try {
                if (type.equalsIgnoreCase(".jpg") || type.equalsIgnoreCase(".jpeg")) {
                    f = Bitmap.CompressFormat.JPEG;
                } else if (type.equalsIgnoreCase(".png")) {
                    f = Bitmap.CompressFormat.PNG;
                } else if (type.equalsIgnoreCase(".webp")) {
                    f = Bitmap.CompressFormat.WEBP;
                }
                try (FileOutputStream fos = new FileOutputStream(new File(path))) {
                    // Returns compress's own success flag; every encoder is called with quality
                    // 100.
                    return bitmap.compress(f, 100, fos);
                }
            } catch (Exception ex) {
                MessageLog.printError(ex);
                return false;
            }
        }
        return false;
    }

    public static boolean saveToUri(final Context context, Bitmap bitmap, Uri uri) {
        // A Uri that resolves to no path returns false without writing.
        String path = FileUtils2.getPathFromUri(context, uri);
        if (path == null) {
            return false;
        }
        return saveToFile(bitmap, path);
    }

    public static boolean saveToUriString(final Context context, Bitmap bitmap, String uri) {
        Uri u = Uri.parse(uri);
        return saveToUri(context, bitmap, u);
    }

    public static Bitmap fromBase64(String base64) {
        Bitmap bitmap = null;
        try {
            // Drops any data-URL header by keeping the text after the first comma. Example:
            // "data:image/png;base64,AAAA" becomes "AAAA".
            if (base64.contains(",")) {
                base64 = base64.split(",")[1];
            }
            // Bad Base64, a null argument or bytes that are not an image all end as a null return,
            // the last because decodeByteArray yields null.
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Grey value uses the same weights as toGrayscale: grey at or above value becomes opaque
     * white, below becomes opaque black. Example with value 128: (200,100,50) gives grey 124, so
     * the pixel turns black.
     */
    public static Bitmap threshold(Bitmap bitmap, int value) {
        if (bitmap == null) return null;

        int o;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        Bitmap bmp = null;
        if (height > 0 && width > 0) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int[] inPixels = new int[width * height];
            bitmap.getPixels(inPixels, 0, width, 0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * width + x;
                    int a = Color.alpha(inPixels[index]);
                    // Fully transparent pixels are copied through unchanged. For an empty bitmap
                    // no pixels are read and null is returned.
                    if (a > 0) {
                        int cr = (int) ((Color.red(inPixels[index])) * 0.299 + (Color.green(inPixels[index])) * 0.587 + (Color.blue(inPixels[index])) * 0.114);
                        o = cr >= value ? Color.WHITE : Color.BLACK;
                        inPixels[index] = o;
                    }
                }
            }

            bmp.setPixels(inPixels, 0, width, 0, 0, width, height);
        }
        return bmp;
    }

    public static Bitmap cropToSize(Bitmap bitmap, int width, int height, int gravity) {
        if (null == bitmap) return null;
        int cw = bitmap.getWidth(), ch = bitmap.getHeight();
        // A bitmap already within both limits is returned as the same instance.
        if (cw <= width && ch <= height) return bitmap;

        // Gravity 256 fits instead of cropping: the smaller ratio scales both sides. Example:
        // 400x300 into 200x200 gives ratios 0.5 and 0.667, so the result is 200x150.
        if (gravity == 256) {
            float rx = width / (float) cw;
            float ry = height / (float) ch;
            return BitmapUtils.scale(bitmap, Math.min(rx, ry));
        }
        try {
            Bitmap.Config config = bitmap.getConfig();
            // The new size is the source clipped to the limits on each side separately.
            int nw = Math.min(cw, width);
            int nh = Math.min(ch, height);
            final Bitmap newImage = Bitmap.createBitmap(nw, nh, config);
            Rect src, dst;
            if (nw < cw) {
                int dx = cw - nw;
                // Horizontal alignment of the kept window: 0 centres it, 1 keeps the left edge and
                // any other value keeps the right edge. Example: 400 wide into 200 with gravity 0
                // gives dx 200 and keeps columns 100 to 300.
                switch (gravity) {
                    case 0:
                        src = new Rect(dx / 2, 0, dx / 2 + nw, ch);
                        break;
                    case 1:
                        src = new Rect(0, 0, nw, ch);
                        break;
                    default:
                        src = new Rect(dx, 0, dx + nw, ch);
                        break;
                }
                // src and dst both keep the full source height ch. When ch exceeds nh, the rows
                // past nh fall outside the canvas, so vertical cropping always keeps the top.
                dst = new Rect(0, 0, nw, ch);
            } else {
                // In this branch nw equals cw, so dx is 0 and every gravity gives the same
                // full-width dst.
                int dx = nw - cw;
                switch (gravity) {
                    case 0:
                        dst = new Rect(dx / 2, 0, dx / 2 + cw, ch);
                        break;
                    case 1:
                        dst = new Rect(0, 0, cw, ch);
                        break;
                    default:
                        dst = new Rect(dx, 0, dx + cw, ch);
                        break;
                }
                src = new Rect(0, 0, cw, ch);
            }

            Paint paint = new Paint();
            paint.setColor(0xffffffff);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            Canvas canvas = new Canvas(newImage);
            canvas.drawBitmap(bitmap, src, dst, paint);
            return newImage;
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * 剪切掉空白
     */
    public static Bitmap trimTransparent(Bitmap bitmap) {
        // Finds the smallest box holding every pixel whose int value is not 0 and copies that box
        // into a new ARGB_8888 bitmap.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        final int length = width * height;
        final int[] inPixels = new int[length];
        final int[] outPixels = new int[length];
        bitmap.getPixels(inPixels, 0, width, 0, 0, width, height);
        // l and t start past the far edges and r and b at 0, so the first non-zero pixel sets all
        // four bounds.
        int l = width;
        int t = height;
        int r = 0;
        int b = 0;
        // The scan covers every row and column, including the last ones.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (inPixels[y * width + x] != 0) {
                    if (x < l) l = x;
                    if (y < t) t = y;
                    if (x > r) r = x;
                    if (y > b) b = y;
                }
            }
        }

        Log.d("VVV", "RRR=" + String.valueOf(l) + "," +  String.valueOf(t) + "," + String.valueOf(r) + "," + String.valueOf(b));

        // No non-zero pixel leaves r < l. The bounds are then reset so the result is a 1x1 bitmap
        // holding pixel (0,0).
        if (r < l || b < t) {
            l = 0;
            t = 0;
            r = 0;
            b = 0;
        }

        // Bounds are inclusive, hence the +1. Example: content in columns 10 to 19 and rows 5 to 9
        // gives a 10x5 result.
        int newWidth = r - l + 1;
        int newHeight = b - t + 1;

        Bitmap output = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        // The offset points at the box's top-left in the source array and the stride stays the
        // source width, so each row copied is the box's slice of that source row.
        output.setPixels(inPixels, t * width + l, width, 0, 0, newWidth, newHeight);
        return output;
    }
}
