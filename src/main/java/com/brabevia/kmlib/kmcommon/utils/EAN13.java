package com.brabevia.kmlib.kmcommon.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.oned.EAN13Writer;

/**
 * EAN-13 bars (zxing) with an optional 2- or 5-digit add-on, the digits printed in a text band
 * under the data bars; the guard bars run through the band.
 */
public class EAN13 {
    private static final String[] L = {"0001101", "0011001", "0010011", "0111101", "0100011",
            "0110001", "0101111", "0111011", "0110111", "0001011"};
    private static final String[] ADDON5_PARITY = {"GGLLL", "GLGLL", "GLLGL", "GLLLG", "LGGLL",
            "LLGGL", "LLLGG", "LGLGL", "LGLLG", "LLGLG"};
    private static final int ADDON_GAP = 9;

    private String code = "";
    private String addon = "";
    private int textBand = 3;
    private int textPx = 0;

    /**
     * @param code     12 or 13 digits; the 13th is always recomputed from the first 12
     * @param addon    "", 2 or 5 digits
     * @param textBand height in px kept under the data bars for the digits
     * @param textPx   font size of the digits in px
     */
    public void setData(String code, String addon, int textBand, int textPx) {
        String digits = code.length() > 12 ? code.substring(0, 12) : code;
        this.code = digits + checkDigit(digits);
        this.addon = addon == null ? "" : addon;
        this.textBand = textBand;
        this.textPx = textPx;
    }

    /**
     * From the right, digits at odd positions weigh 3 and the others 1; the check digit brings
     * the sum up to a multiple of 10.
     */
    public static int checkDigit(String digits12) {
        int sum = 0;
        for (int i = 0; i < digits12.length(); i++) {
            int d = digits12.charAt(digits12.length() - 1 - i) - '0';
            sum += (i % 2 == 0) ? d * 3 : d;
        }
        return (10 - sum % 10) % 10;
    }

    private static String addonModules(String addon) {
        int n = addon.length();
        String parity;
        if (n == 2) {
            parity = new String[]{"LL", "LG", "GL", "GG"}[Integer.parseInt(addon) % 4];
        } else {
            int s = 0;
            for (int i = 0; i < n; i++) {
                s += (addon.charAt(i) - '0') * (i % 2 == 0 ? 3 : 9);
            }
            parity = ADDON5_PARITY[s % 10];
        }
        StringBuilder sb = new StringBuilder("1011");
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append("01");
            String l = L[addon.charAt(i) - '0'];
            // G is the mirror image of the inverted L pattern.
            sb.append(parity.charAt(i) == 'L' ? l : new StringBuilder(l.replace('0', 'x').replace('1', '0').replace('x', '1')).reverse());
        }
        return sb.toString();
    }

    public Bitmap getBitmap(int width, int height) {
        boolean[] main = new EAN13Writer().encode(code);
        String extra = addon.length() == 2 || addon.length() == 5 ? addonModules(addon) : "";
        int modules = main.length + (extra.isEmpty() ? 0 : ADDON_GAP + extra.length());
        int mw = Math.max(1, width / modules);
        Bitmap bmp = Bitmap.createBitmap(modules * mw, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        int barBottom = Math.max(1, height - textBand);
        for (int i = 0; i < main.length; i++) {
            if (!main[i]) continue;
            // start (0..2), middle (45..49) and end (92..94) guards are the long bars
            boolean guard = i < 3 || (i >= 45 && i < 50) || i >= 92;
            canvas.drawRect(i * mw, 0, (i + 1) * mw, guard ? height : barBottom, paint);
        }
        int x0 = main.length + ADDON_GAP;
        for (int i = 0; i < extra.length(); i++) {
            if (extra.charAt(i) == '1') canvas.drawRect((x0 + i) * mw, textBand, (x0 + i + 1) * mw, height, paint);
        }
        if (textPx > 0) {
            paint.setTextSize(textPx);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(code, main.length * mw / 2f, height - 1, paint);
            if (!extra.isEmpty()) canvas.drawText(addon, (x0 + extra.length() / 2f) * mw, textPx, paint);
        }
        return bmp;
    }
}
