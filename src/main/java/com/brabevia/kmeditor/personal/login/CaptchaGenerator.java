/*
 * Draws a 300×100 captcha bitmap of four random digits and keeps those digits so a caller can
 * check typed input against them. createCaptchaBitmap resets the pen position and makes a new
 * code. It then draws each digit with a random color, boldness and skew, moving right each time,
 * and finally draws three random lines over the text. buffer is scratch space shared by
 * generateCode and randomColor, so each clears it first. getInstance hands out one lazily created
 * shared object, but the public constructor also allows separate ones.
 */
package com.brabevia.kmeditor.personal.login;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

public class CaptchaGenerator {

    private static final char[] DIGITS = {
        '0','1','2','3','4','5','6','7','8','9'
    };

    /**
     * Shared scratch text for generateCode and randomColor; each empties it before appending, so
     * one result never carries the other's characters.
     */
    private StringBuilder buffer;
    /**
     * Baseline of the next digit, reset on every createCaptchaBitmap call and advanced per digit.
     */
    private int posX;
    private int posY;
    private Random random;
    private String code;
    private static CaptchaGenerator instance;

    /**
     * Builds four characters, each picked uniformly from DIGITS, such as "0427"; as a string,
     * leading zeros are kept.
     */
    private String generateCode() {
        buffer.delete(0, buffer.length());
        for (int i = 0; i < 4; i++) {
            buffer.append(DIGITS[random.nextInt(DIGITS.length)]);
        }
        return buffer.toString();
    }

    private void drawNoiseLine(Canvas canvas, Paint paint) {
        int color = randomColor();
        // Endpoints fall in 0..299 by 0..99, the same bounds as the bitmap.
        int startX = random.nextInt(300);
        int startY = random.nextInt(100);
        int stopX = random.nextInt(300);
        int stopY = random.nextInt(100);
        paint.setStrokeWidth(1);
        paint.setColor(color);
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }

    public static CaptchaGenerator getInstance() {
        if (instance == null) {
            instance = new CaptchaGenerator();
        }
        return instance;
    }

    private int randomColor() {
        buffer.delete(0, buffer.length());
        for (int i = 0; i < 3; i++) {
            // Each channel is 0..254 as hex; a one-digit value is padded (10 → "a" → "0a"), so the
            // string is always six hex digits and parses as an opaque color.
            String colorValue = Integer.toHexString(random.nextInt(255));
            if (colorValue.length() == 1) {
                colorValue = "0" + colorValue;
            }
            buffer.append(colorValue);
        }
        return Color.parseColor("#" + buffer.toString());
    }

    public CaptchaGenerator() {
        buffer = new StringBuilder();
        random = new Random();
    }

    private void advancePosition() {
        // Each digit moves 30..49 px right of the previous one, starting from 10, so the first
        // lands at x 40..59 and the fourth at most at 206; the baseline y is 70..84.
        posX += 30 + random.nextInt(20);
        posY = 70 + random.nextInt(15);
    }

    private void applyRandomStyle(Paint paint) {
        paint.setColor(randomColor());
        paint.setFakeBoldText(random.nextBoolean());
        // Skew magnitude is 0.0 to 1.0 in steps of 0.1, with a random sign.
        float value = random.nextInt(11) / 10.0f;
        paint.setTextSkewX(!random.nextBoolean() ? -value : value);
    }

    public Bitmap createCaptchaBitmap() {
        posX = 10;
        posY = 0;
        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        code = generateCode();
        canvas.drawColor(Color.rgb(223, 223, 223));
        Paint paint = new Paint();
        paint.setTextSize(60.0f);
        // The same paint is reused, and applyRandomStyle overwrites its color, boldness and skew
        // before each digit.
        for (int i = 0; i < code.length(); i++) {
            applyRandomStyle(paint);
            advancePosition();
            canvas.drawText("" + code.charAt(i), posX, posY, paint);
        }
        // Lines are drawn after the digits, so they cross over them, and they change the shared
        // paint's stroke width and color.
        for (int j = 0; j < 3; j++) {
            drawNoiseLine(canvas, paint);
        }
        canvas.save();
        canvas.restore();
        return bitmap;
    }

    /**
     * Digits of the most recent bitmap; null until createCaptchaBitmap has run once.
     */
    public String getCode() {
        return code;
    }
}
