/*
 * Renders printable content into ARGB bitmaps: 1D barcodes with an optional caption and QR codes
 * through ZXing, straight lines through Canvas, and styled, wrapped text. Barcode and QR pixels
 * come from a ZXing BitMatrix, set modules as opaque black and the rest as fully transparent
 * white. A barcode caption is drawn by getText, which leaves the drawn text width in the static
 * useWidth for draw1DBarCode to center it with. Text wrapping measures one character at a time
 * through getSingleLineData.
 */
package com.brabevia.kmlib.kmwifi.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 打印图形的Utils类
 */

public class PrintUtils {
    /**
     * 常规字体
     */
    public static int FONT_NORMAL = 0;
    /**
     * 加粗
     */
    public static int FONT_BOLD = 1;
    /**
     * 斜体
     */
    public static int FONT_ITALIC = 1 << 1;
    /**
     * 下划线
     */
    public static int FONT_UNDER = 1 << 2;

    /**
     * 画一维码条形码
     *
     * @param content  要生成的条形码内容
     * @param format   要生成的条形码的类型
     * @param length   条形码的长度
     * @param height   条形码的高度
     * @param fontSize 文字的高度
     * @return 返回绘制好的条形码的Bitmap对象
     */
    public static synchronized Bitmap draw1DBarCode(String content, BarcodeFormat format, int length, int height, int fontSize) {
        // The bitmap is fontSize taller than the bars, leaving a strip underneath for the caption;
        // fontSize 0 means no caption.
        Bitmap bitmap = Bitmap.createBitmap(length, height + fontSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] pixels = getPixels(content, length, height, format);
        bitmap.setPixels(pixels, 0, length, 0, 0, length, height);
        if (fontSize != 0) {
            Bitmap map = getText(content, length, fontSize, fontSize);
            // getText's bitmap is length wide, so this offset centers the drawn text; e.g. length
            // 200 with 120 pixels of text starts it at x = 40.
            canvas.drawBitmap(map, (map.getWidth() - useWidth) / 2, height, new Paint());
        }
        return bitmap;
    }

    /**
     * 画二维码
     *
     * @param content 要生成的二维码的内容
     * @param length  要生成的二维码的长度
     * @param height  要生成的二维码的高度,可忽略
     * @return 画好的二维码的Bitmap对象
     */
    public static Bitmap draw2DQRCode(String content, int length, int height) {
        Bitmap bitmap;

        // The QR bitmap is square, its side the larger of length and height.
        int size = length;
        if (length <= height)
            size = height;

        try {
            //配置参数
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //设置空白边距的宽度
            hints.put(EncodeHintType.MARGIN, 0);
            //生成二维码
            BitMatrix matrix = new QRCodeWriter().encode(content,
                    BarcodeFormat.QR_CODE, size, size, hints);
            //获取二维码图片的像素信息
            int[] pixelsArray = new int[size * size];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    // matrix.get takes column then row, and rows are stored one after another,
                    // hence index i * size + j.
                    if (matrix.get(j, i)) {
                        pixelsArray[i * size + j] = 0xff000000;
                    } else {
                        // Unset modules have alpha 0, so they are transparent, not opaque white.
                        pixelsArray[i * size + j] = 0x00ffffff;
                    }
                }
            }
            //生成二维码图片的格式
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixelsArray, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException e) {
            // Encoding failures yield null, so callers must check the result.
            return null;
        }
    }

    /**
     * 画线
     *
     * @param length 要绘制的线的长度
     * @param height 要绘制的线的框高度
     * @param angle  要绘制的线的角度
     * @return 画好的线条的Bitmap对象
     */
    public static Bitmap drawLine(int length, int height, int angle) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        //设置线的宽度
        paint.setStrokeWidth(height);

        Bitmap srcBitmap = Bitmap.createBitmap(length, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(srcBitmap);
        //从0,height/2位置开始画线至length,height/2
        canvas.drawLine(0, height / 2, length, height / 2, paint);

        Bitmap dstbmp = rotateBitmap(srcBitmap, angle);
        // Only the rotated copy is returned, and it is null if rotation ran out of memory.
        if (!srcBitmap.isRecycled()) {
            srcBitmap.recycle();
        }
        return dstbmp;
    }

    /**
     * 获取一维条形码的像素点数组，供绘制图片使用
     *
     * @param content 一维码内容
     * @param length  画布长度
     * @param height  画布高度
     * @param format  一维码格式
     * @return 返回像素信息数组
     */
    private static int[] getPixels(String content, int length, int height, BarcodeFormat format) {
        try {
            //配置参数
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //设置空白边距的宽度
            hints.put(EncodeHintType.MARGIN, 0);
            //生成条形码
            BitMatrix matrix = null;
            // Only CODE_128, CODE_93 and CODE_39 are handled; for any other format matrix stays
            // null, and the resulting exception, like any encoding error, becomes the
            // RuntimeException below.
            if (format == BarcodeFormat.CODE_128) {
                matrix = new Code128Writer().encode(content,
                        BarcodeFormat.CODE_128, length, height, hints);
            } else if (format == BarcodeFormat.CODE_93) {
                matrix = new Code93Writer().encode(content,
                        BarcodeFormat.CODE_93, length, height, hints);
            } else if (format == BarcodeFormat.CODE_39) {
                matrix = new Code39Writer().encode(content,
                        BarcodeFormat.CODE_39, length, height, hints);
            }
            //获取一维码图片的像素信息
            int[] pixelsArray = new int[length * height];
            // 下面这里按照一维码的算法，逐个生成一维码的像素，
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < length; j++) {
                    if (matrix.get(j, i)) {
                        pixelsArray[i * length + j] = 0xff000000;
                    } else {
                        pixelsArray[i * length + j] = 0x00ffffff;
                    }
                }
            }
            return pixelsArray;
        } catch (Exception e) {
            throw new RuntimeException("绘制一维码出错");
        }
    }

    /**
     * 一维码绘制文字的方法
     *
     * @param content  画的文字
     * @param length   画布长度
     * @param height   画布高度
     * @param fontSize 文字大小
     * @return 返回绘制好的文字的Bitmap对象
     */
    private static Bitmap getText(String content, int length, int height, int fontSize) {
        //创建Bitmap对象画布
        Bitmap bitmap = Bitmap.createBitmap(length, height, Bitmap.Config.ARGB_8888);
        //绘制的画布
        Canvas canvas = new Canvas(bitmap);
        //绘制文字相关信息
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        //设置描述字体大小
        paint.setTextSize(fontSize);

        char[] chars = content.toCharArray();
        String charStr;
        float start = 0f;
        float textWidth;
        //循环在画布上绘制文字
        for (char aChar : chars) {
            charStr = String.valueOf(aChar);
            textWidth = paint.measureText(charStr);//测量出单个字符的宽度
            // Drawing stops at the first character that would cross the right edge, so a long
            // caption is cut off, not wrapped.
            if (start + textWidth > length) {//超过画布宽度时，跳出绘制内容
                break;
            }
            //绘制文字（文字，左边起点，基线位置，画笔）
            canvas.drawText(charStr, start, fontSize - 3, paint);
            start += textWidth;
        }
        // A static field is written here and read by draw1DBarCode, which is synchronized so
        // concurrent calls do not overwrite it in between.
        useWidth = (int) start;
        return bitmap;
    }

    /**
     * Width in pixels of the text most recently drawn by getText; 0 until it first runs.
     */
    private static int useWidth;

    /**
     * 旋转图片
     *
     * @param srcBmp 要旋转的bitmap
     * @param degrees 要旋转的角度
     * @return 旋转好的图片
     */
    public static Bitmap rotateBitmap(Bitmap srcBmp, int degrees) {
        Matrix matrix = new Matrix();
        // Rotation is about the center, and Bitmap.createBitmap sizes the result to the rotated
        // bounds; e.g. 100x10 turned 90 degrees gives 10x100.
        matrix.setRotate(degrees, srcBmp.getWidth() / 2f, srcBmp.getHeight() / 2f);
        try {
            return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }


    /**
     * 画文字串的样式
     *
     * @param content  画的文字串
     * @param width    画布长度
     * @param height   画布高度
     * @param fontSize 文字大小
     * @param style    文字样式
     * @return 画好的Bitmap对象
     */
    public static Bitmap drawText(String content, int width, int height, int fontSize, int style) {
        char[] textArray = content.toCharArray();
        //构造一个画布
        Bitmap bitmap = Bitmap.createBitmap(width, height + 3, Bitmap.Config.ARGB_8888);
        //画笔
        Canvas canvas = new Canvas(bitmap);
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);

        if (checkState(FONT_UNDER, style)) {
            paint.setUnderlineText(true);
        }

        // checkState is a plain bit test, so its argument order does not matter; bold and italic
        // together select BOLD_ITALIC.
        if (checkState(style, FONT_BOLD) && checkState(FONT_ITALIC, style)) {
            paint.setTypeface(Typeface.create("宋体", Typeface.BOLD_ITALIC));
        } else if (checkState(style, FONT_BOLD)) {
            paint.setTypeface(Typeface.create("宋体", Typeface.BOLD));
        } else if (checkState(FONT_ITALIC, style)) {
            paint.setTypeface(Typeface.create("宋体", Typeface.ITALIC));
        } else {
            paint.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
        }

        //当前行的顶部位置
        float currenLine = 0;
        Paint.FontMetrics fm = paint.getFontMetrics();
        float fontHeight = fm.descent - fm.ascent;
        //行高取字体高度与文字大小中的较小值
        if (fontHeight > fontSize) {
            fontHeight = fontSize;
        }
        float x;
        int currentLength = 0;
        // While characters remain, getSingleLineData returns at least 1 of them, so currentLength
        // always advances and the loop ends; each line's baseline lies fontHeight below its top.
        while (currentLength < textArray.length) {
            float[] data = getSingleLineData(currentLength, textArray, width, paint);
            x = data[0];
            for (int j = 0; j < (int) data[1]; j++) {
                // Characters are drawn one at a time with x advanced by each measured width, the
                // same measure getSingleLineData used to fit the line.
                canvas.drawText(String.valueOf(textArray[currentLength + j]), x, currenLine * 1.0f + fontHeight, paint);
                x += paint.measureText(String.valueOf(textArray[currentLength + j]));
            }
            currentLength = currentLength + (int) data[1];
            currenLine = currenLine + fontHeight;
        }
        return bitmap;
    }

    /**
     * 计算行的像素信息
     *
     * @param curLength 本行起始字符的位置
     * @param textArray 文字串数组
     * @param width     画布宽度
     * @param paint     画笔
     * @return 返回本行的起始横坐标和字符数
     */
    public static float[] getSingleLineData(int curLength, char[] textArray, int width, Paint paint) {
        // Counts the characters whose running width stays within width, at least 1. At 30 pixels
        // each and width 100 that is 3. The start x is always 0, so lines are left-aligned.
        float sum = 0f;
        for (int i = curLength; i < textArray.length; i++) {
            sum += paint.measureText(String.valueOf(textArray[i]));
            if (sum > width) {
                return new float[]{0f, Math.max(1, i - curLength)};
            }
        }

        return new float[]{0f, textArray.length - curLength};
    }

    private static boolean checkState(int value, int index) {
        // True if the two masks share any bit, e.g. style 3 with FONT_BOLD (1) gives true.
        return (value & index) != 0;
    }


}
