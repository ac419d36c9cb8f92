package com.brabevia.kmlib.kmcommon.utils;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import app.screen.ScreenUtil;

/**
 * The kmlib names of app.screen.ScreenUtil: screen (dp, mm) and print-DPI pixel conversion.
 */
public class UnitConvert extends ScreenUtil {

    public static int mScreenWidth;
    public static int mScreenHeight;
    public static int mStatusBarHeight;
    public static float m_curPrintDPI = referenceDpi;

    public static void init(Application application) {
        ScreenUtil.init(application);
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mStatusBarHeight = statusBarHeight;
    }

    public static void setCurPrintDPI(float dpi) {
        setReferenceDpi(dpi);
        m_curPrintDPI = referenceDpi;
    }

    public static int mm2PrintPX(float mm) {
        return mmToPxRef(mm);
    }

    public static float PrintPX2mm(float px) {
        return pxToMm(px);
    }

    public static float MM2Px(float mm) {
        return mmToPx(mm);
    }

    public static float MM2Px(float mm, float dpi) {
        return mmToPxByDpi(mm, dpi);
    }

    public static float Px2MM(float px) {
        return pxToMmByDpi(px);
    }

    /**
     * Screen pixels of a view drawn at scale to print pixels at the current print DPI.
     */
    public static float PX2PrPX(float px, float scale) {
        return pxToRefMm(px, scale);
    }

    public static int dip2px(float dp) {
        return dpToPx(dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int angle2rotation(int angle) {
        return rotationToIndex(angle);
    }

    public static int rotation2angle(int rotation) {
        return indexToRotation(rotation);
    }

    /**
     * The view scale at which one mm drawn with MM2Px covers as many pixels as at dpi.
     */
    public static float ScreenPrinterScale(float dpi) {
        return dpi / getDisplayMetrics().densityDpi;
    }

    public static DisplayMetrics getDisplaysMetrics() {
        return getDisplayMetrics();
    }
}
