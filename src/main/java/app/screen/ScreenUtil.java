/*
 * Converts between millimetres, inches, dp and pixels, both for the device screen and for a
 * configurable reference DPI, and maps rotation angles to the indexes 0–3. Screen figures are
 * measured once by init into public static fields. Methods that need them call ensureInitialized,
 * which takes the Application from KMApplication and runs init on first use. Overloads taking a
 * Context read that Context's metrics on each call instead of the cache, and the remaining
 * conversions use only their arguments or referenceDpi.
 */
package app.screen;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.util.KMApplication;
import app.util.MessageLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 屏幕工具类。
 */
@SuppressWarnings("AlibabaUndefineMagicConstant")
public class ScreenUtil
{
    /**
     * 参考DPI
     */
    public static float referenceDpi = 203.0f;

    /**
     * Cached by init together with the fields below; before init runs, this is null and they are 0
     * or false.
     */
    public static DisplayMetrics displayMetrics;
    public static int screenWidth;
    public static int screenHeight;
    public static int physicalWidth;
    public static int physicalHeight;
    /**
     * 状态栏高度
     */
    public static int statusBarHeight;
    /**
     * Read from the framework's navigation_bar_height dimension, or 0 when that resource is
     * missing; a non-zero value alone does not set hasNavigationBar.
     */
    public static int navigationBarHeight;
    public static boolean hasNavigationBar;

    public static float density;
    public static int densityDpi;

    public static boolean initialized = false;

    /**
     * 毫米转换当前实际像素
     *
     * @param mm mm
     * @return px
     */
    public static float mmToPx(float mm)
    {
        ensureInitialized();
        // Millimetres to inches, times the cached dots per inch; for example, 10 mm at densityDpi
        // 320 gives 10 / 25.4 * 320 ≈ 125.98 px.
        return mm / 25.4f * densityDpi;
    }
    public static float mmToPxByDpi(float mm, float dpi)
    {
        // Same formula with a caller-given DPI and no initialization; for example, 25.4 mm at 203
        // dpi gives 203 px.
        return mm / 25.4f * dpi;
    }

    /**
     * 毫米转换当前实际像素
     *
     * @param mm     毫米值
     * @return 实际像素值
     */
    public static float mmToPx(Context context, float mm)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return mm / 25.4f * dm.densityDpi;
    }

    /**
     * 把像素转换成毫米
     *
     * @param px  实际像素
     * @param dpi 屏幕或打印机的DPI
     * @return 毫米值
     */
    public static float pxToRefMm(float px, float dpi)
    {
        ensureInitialized();
        // Divides px by the given dpi, then by the cached densityDpi, multiplies by referenceDpi
        // and adds 0.5 to the float without truncating; for example, 406 px, dpi 203, densityDpi
        // 320 and reference 203 give 2 / 320 * 203 + 0.5 ≈ 1.77.
        return px / dpi / densityDpi * referenceDpi + 0.5f;
    }

    /**
     * 把像素值转换成毫米值
     *
     * @param px 实际像素值
     * @return 实际毫米值
     */
    public static float pxToMm(float px)
    {
        // Uses referenceDpi rather than the screen, so it needs no initialization; 203 px at the
        // default 203 gives 25.4 mm.
        return px * 25.4f / referenceDpi;
    }

    /**
     * 把像素值转换成毫米值
     *
     * @param px 实际像素值
     * @return 实际毫米值
     */
    public static float pxToMmByDpi(float px)
    {
        ensureInitialized();
        // Uses the cached screen densityDpi; for example, 320 px at densityDpi 320 gives 25.4 mm.
        return (px / densityDpi) * 25.4f;
    }

    public static float pxToInch(float px)
    {
        Application app = KMApplication.getApplication();
        // Calls init directly, which returns at once when already initialized, so the effect
        // matches ensureInitialized.
        init(app);

        return (px / densityDpi);
    }

    /**
     * 角度转换成索引值。度：0-360；1-90；2-180；3-270
     *
     * @param degrees 角度值
     * @return 索引值
     */
    public static int rotationToIndex(int degrees)
    {
        int tmp = degrees;
        // Only one 360 is added, so -90 becomes 270 and maps to 1, but -450 is still -90 after %
        // and falls to the default 0.
        if (degrees < 0)
        {
            tmp += 360;
        }

        int ret = tmp % 360;
        switch (ret)
        {
            // Accepts both degrees and indexes 1–3 that are already formed; any other remainder,
            // such as 45, maps to 0.
            case 0:
            {
                return 0;
            }
            case 1:
            case 90:
            {
                return 1;
            }
            case 2:
            case 180:
            {
                return 2;
            }
            case 3:
            case 270:
            {
                return 3;
            }
            default:
            {
                return 0;
            }
        }
    }

    /**
     * 旋转角度索引值转换成角度值。度：0-360；1-90；2-180；3-270
     *
     * @param indexOfRotation 索引值
     * @return 角度值
     */
    public static int indexToRotation(int indexOfRotation)
    {
        int tmp = indexOfRotation;
        // A negative index such as -1 becomes 359, which matches no case and returns 0.
        if (indexOfRotation < 0)
        {
            tmp += 360;
        }

        int ret = tmp % 360;
        switch (ret)
        {
            // The degree values 90, 180 and 270 pass through unchanged, so this also normalises
            // degrees; 450 gives 450 % 360 = 90 and returns 90.
            case 0:
            {
                return 0;
            }
            case 1:
            case 90:
            {
                return 90;
            }
            case 2:
            case 180:
            {
                return 180;
            }
            case 3:
            case 270:
            {
                return 270;
            }
            default:
            {
                return 0;
            }
        }
    }

    /**
     * 由某角度值旋转另一个角度值。度：0-360；1-90；2-180；3-270
     *
     * @param dregree         起始角度值
     * @param rotating        旋转角度
     * @return 结果角度值
     */
    public static int rotateDegrees(int dregree, int rotating)
    {
        int ret = 0;
        // The start may be in degrees or an index 1–3; any other start, such as 45, gives 0 and
        // ignores rotating.
        switch (dregree)
        {
            case 0:
            {
                ret = 0 + rotating;
                break;
            }
            case 1:
            case 90:
            {
                ret = 90 + rotating;
                break;
            }
            case 2:
            case 180:
            {
                ret = 180 + rotating;
                break;
            }
            case 3:
            case 270:
            {
                ret = 270 + rotating;
                break;
            }
            default:
            {
                ret = 0;
            }
        }

        // Only one wrap is applied, so the result lies in 0–359 only when the sum is from -360 to
        // 719; 270 + 180 = 450 becomes 90 and 0 - 90 becomes 270, but 0 + 800 stays 440.
        if (ret < 0)
        {
            ret += 360;
        }
        else if (ret >= 360)
        {
            ret -= 360;
        }

        return ret;
    }

    /**
     * dp转换成像素
     *
     * @param dp dp
     * @return 像素
     */
    public static int dpToPx(float dp)
    {
        ensureInitialized();
        // Adding 0.5 before the int cast rounds non-negative results to the nearest value; for
        // example, 10 dp at density 2.75 gives 27.5 + 0.5, which becomes 28 px.
        return (int)(dp * density + 0.5f);
    }

    /**
     * dp转换成像素
     *
     * @param dpValue dp值
     * @return 像素值
     */
    public static int dpToPx(Context context, float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5f);
    }

    public static int dpToPxByContext(Context context, float dpValue)
    {
        // Delegates to dpToPx(Context, float), so it reads the Context's density rather than the
        // cache.
        return dpToPx(context, dpValue);
    }

    /**
     * 把像素转换成dp
     *
     * @param pxValue 像素值
     * @return dp值
     */
    public static int pxToDp(Context context, float pxValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds the same way as dpToPx; for example, 100 px at density 2.75 gives 36.36 + 0.5,
        // which becomes 36 dp.
        return (int)(pxValue / scale + 0.5f);
    }

    /**
     * 毫米转换当前实际像素(四舍五入)
     *
     * @param mm     毫米值
     * @return 实际像素值
     */
    public static int mmToPxRef(float mm)
    {
        // Gives pixels at referenceDpi, rounded; for example, 10 mm at 203 gives 79.92 + 0.5,
        // which becomes 80.
        return (int)(mm * referenceDpi / 25.4f + 0.5f);
    }

    /**
     * 设置参考DPI。预设为203dpi，小于50时恢复预设值
     *
     * @param refDpi 参考DPI
     */
    public static void setReferenceDpi(float refDpi)
    {
        referenceDpi = refDpi;
        // The value is stored first and then replaced, so any input below 50, including 0 and
        // negative values, restores 203.
        if (referenceDpi < 50.0f)
        {
            referenceDpi = 203.0f;
        }
    }

    /**
     * 获取包含屏幕数据的显示调解器信息对象。
     */
    public static DisplayMetrics getDisplayMetrics()
    {
        ensureInitialized();
        // Returns the cached object itself, so a change made by one caller is seen by every later
        // reader.
        return displayMetrics;
    }

    /**
     * 确保已初始化。
     */
    private static void ensureInitialized()
    {
        if (initialized)
        {
            return;
        }

        // Whatever KMApplication returns is passed to init without a check.
        Application app = KMApplication.getApplication();
        init(app);
    }

    public static void init(Application application)
    {
        // Measures only once; later calls, including calls with another Application, keep the
        // first values.
        if (initialized)
        {
            return;
        }

        WindowManager windowManager = (WindowManager)application
                .getSystemService(Context.WINDOW_SERVICE);

        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        screenHeight = displayMetrics.heightPixels;

        screenWidth = displayMetrics.widthPixels;

        density = displayMetrics.density;
        densityDpi = displayMetrics.densityDpi;
        float scaledDensity = displayMetrics.scaledDensity;

        // Looks up the framework's status_bar_height dimension by name; getIdentifier returns 0
        // when it does not exist, and the else branch then uses 0 px.
        int resourceId = application.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");

        if (resourceId > 0)
        {
            statusBarHeight = application.getResources()
                    .getDimensionPixelSize(resourceId);
        }
        else
        {
            statusBarHeight = 0;
        }

        //---------获取NavigationBar高度
        int resourceId2 = application.getResources().getIdentifier(
                "navigation_bar_height", "dimen", "android");
        if (resourceId2 > 0)
        {
            navigationBarHeight = application.getResources().getDimensionPixelSize(resourceId2);
        }
        else
        {
            navigationBarHeight = 0;
        }

        //---------获取真实屏幕大小
        Point point = new Point();
        int sdk = Build.VERSION.SDK_INT;
        Display display = windowManager.getDefaultDisplay();
        // API 17 and later provide getRealSize; older releases are reached through reflection on
        // getRawWidth and getRawHeight.
        if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            display.getRealSize(point);
        }
        else
        {
            Method mGetRawH = null; //获取的是屏幕的物理高度
            Method mGetRawW = null; //获取的是屏幕的物理宽度
            try
            {
                mGetRawW = Display.class.getMethod("getRawWidth");
                mGetRawH = Display.class.getMethod("getRawHeight");
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }

            // Starts at 0, so a failed invoke leaves the width at 0, while each catch sets the
            // height to 0.
            int rawWidth = 0;
            int rawHeight;
            try
            {
                rawWidth = (Integer)mGetRawW.invoke(display);
                rawHeight = (Integer)mGetRawH.invoke(display);
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
                rawHeight = 0;
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
                rawHeight = 0;
            }
            point.set(rawWidth, rawHeight);
        }
        physicalWidth = point.x;
        physicalHeight = point.y;

        // True only when the real height is at least the logical height plus the bar, for example
        // 1920 ≥ 1794 + 126, and the bar height is positive.
        ScreenUtil.hasNavigationBar = (physicalHeight >= screenHeight + ScreenUtil.navigationBarHeight)
                && (ScreenUtil.navigationBarHeight > 0);

        MessageLog.logPlain("屏幕：物理("
                + physicalWidth
                + "*"
                + physicalHeight
                + "),逻辑("
                + screenWidth
                + "*"
                + screenHeight
                + "),密度:"
                + density
                + ",状态行="
                + statusBarHeight
                + ",导航栏="
                + ScreenUtil.navigationBarHeight + "(" + (ScreenUtil.hasNavigationBar ? "有" : "无") + ")");

        // Set last, so a throw anywhere above leaves the flag false and a later call measures
        // again.
        initialized = true;
    }
}
