/*
 * Turns a bitmap into a black-and-white dithered image. toDitheredGray scales or copies the
 * source, averages RGB into an 8-bit GrayImage with a histogram, and picks brightness and contrast
 * settings from that histogram. applyCurve builds 256-entry lookup tables from cubic splines
 * through fixed control points, using buildCurveTable and CubicSpline. dither then thresholds each
 * pixel and spreads the error to its neighbours, and the result is written back into the working
 * bitmap, which is returned.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 图像灰度化、曲线增强和误差扩散抖动,根据灰度分布自动选择调整参数
 */
public class GrayscaleEnhancer {
    /**
     * 三次样条插值
     */
    static class CubicSpline {
        /**
         * Solves a tridiagonal system for the spline's second derivative at each knot: the
         * diagonal is 2, the off-diagonals a and c come from the interval widths h, and the right
         * side d comes from changes in slope m. The end values are fixed to leftDerivative and
         * rightDerivative and folded into rows 1 and n-2, so only the interior rows are solved.
         * xPoints must be strictly increasing and n at least 3.
         */
        double[] computeSecondDerivatives(double[] xPoints, double[] yPoints, int n, double leftDerivative, double rightDerivative) {
            double[] a = new double[n];
            double[] b = new double[n];
            double[] c = new double[n];
            double[] d = new double[n];
            double[] h = new double[n];
            double[] m = new double[n];
            double[] cPrime = new double[n];
            double[] dPrime = new double[n];
            double[] secondDerivatives = new double[n];
            for (int i = 0; i < n; i++) {
                b[i] = 2.0;
            }
            for (int i = 0; i < n - 1; i++) {
                h[i] = xPoints[i + 1] - xPoints[i];
            }
            for (int i = 1; i < n - 1; i++) {
                a[i] = h[i - 1] / (h[i - 1] + h[i]);
            }
            a[n - 1] = 1.0;
            c[0] = 1.0;
            for (int i = 1; i < n - 1; i++) {
                c[i] = h[i] / (h[i - 1] + h[i]);
            }
            for (int i = 0; i < n - 1; i++) {
                m[i] = (yPoints[i + 1] - yPoints[i]) / (xPoints[i + 1] - xPoints[i]);
            }
            for (int i = 1; i < n - 1; i++) {
                d[i] = (6.0 * (m[i] - m[i - 1])) / (h[i - 1] + h[i]);
            }
            d[1] = d[1] - (a[1] * leftDerivative);
            d[n - 2] = d[n - 2] - (c[n - 2] * rightDerivative);
            // 追赶法求解三对角方程组
            cPrime[1] = c[1] / b[1];
            for (int i = 2; i < n - 2; i++) {
                cPrime[i] = c[i] / (b[i] - (a[i] * cPrime[i - 1]));
            }
            dPrime[1] = d[1] / b[1];
            for (int i = 2; i <= n - 2; i++) {
                dPrime[i] = (d[i] - (a[i] * dPrime[i - 1])) / (b[i] - (a[i] * cPrime[i - 1]));
            }
            secondDerivatives[n - 2] = dPrime[n - 2];
            for (int i = n - 3; i >= 1; i--) {
                secondDerivatives[i] = dPrime[i] - (cPrime[i] * secondDerivatives[i + 1]);
            }
            secondDerivatives[0] = leftDerivative;
            secondDerivatives[n - 1] = rightDerivative;
            return secondDerivatives;
        }

        /**
         * Binary search leaves lower and upper bracketing x, then the cubic is evaluated with
         * weights a and b that sum to 1. An x outside the knot range uses the cubic of the first
         * or last interval.
         */
        double interpolate(double[] xPoints, double[] yPoints, double[] secondDerivatives, int n, double x) {
            int lower = 0;
            int upper = n - 1;
            while (upper - lower > 1) {
                int middle = (upper + lower) >> 1;
                if (xPoints[middle] > x) {
                    upper = middle;
                } else {
                    lower = middle;
                }
            }
            double h = xPoints[upper] - xPoints[lower];
            double a = (xPoints[upper] - x) / h;
            double b = (x - xPoints[lower]) / h;
            return (a * yPoints[lower]) + (b * yPoints[upper]) + (((((a * a) * a) - a) * secondDerivatives[lower]) +
                    (b * b * b - b) * secondDerivatives[upper]) * h * h / 6.0;
        }
    }

    /**
     * 灰度图,8bit
     */
    static class GrayImage {
        public int[] pixels;
        public int width;
        public int height;
        public int mode; // 处理模式: 3表示待抖动,抖动后为4,为2时dither不做处理
    }


    /**
     * Any mode but 2 is processed, 4 included. Pixels are overwritten in place with -1 where the
     * diffused value exceeds 127, and with 0 otherwise.
     */
    public static boolean dither(GrayImage img) {
        if (null == img || null == img.pixels) return false;
        else if (2 == img.mode) {
            return true;
        }
        int w = img.width, h = img.height;
        // Each row gets 2 padding columns on each side and there are two extra rows below, so
        // writes at -2..+2 columns and two rows down stay inside the array. The padding starts at
        // 0xff.
        int ww = w + 4;
        int[] buffer = new int[ww * (h + 2)];
        java.util.Arrays.fill(buffer, 0xff);

        // 复制到带边界的缓冲区,每行左右各留2个像素
        int p = 2, p0 = 0;
        for (int y = 0; h != y; y++) {
            for (int i = 0; i < w; i++) {
                buffer[p + i] = img.pixels[p0 + i] & 0xff;
            }
            p += ww;
            p0 += w;
        }

        int h1, w2, k;
        /* 误差按Stucki权重(8 4 / 2 4 8 4 2 / 1 2 4 2 1,共42)扩散到右方和下方两行 */
        for (h1 = 0; h1 < h; h1++) {
            // Each line offset points 4 past the start of its row, so line0+w2-2 is the current
            // pixel.
            int line0 = ww * h1 + 4;
            int line1 = ww * (h1 + 1) + 4;
            int line2 = ww * (h1 + 2) + 4;
            for (w2 = 0; w2 < w; w2++) {
                p0 = line0 + w2;
                k = buffer[p0 - 2];
                img.pixels[w * h1 + w2] = k > 127 ? -1 : 0;
                // 误差值
                if (k > 127) {
                    // A pixel set white carries a negative error: k=200 gives -55, and es8 =
                    // -440/42 = -10 by truncation.
                    k -= 255;
                }
                int es8 = k * 8 / 42, es4 = k * 4 / 42, es2 = k * 2 / 42, es1 = k / 42;
                buffer[p0 - 1] += es8;
                buffer[p0] += es4;
                p = line1 + w2;
                buffer[p - 4] += es2;
                buffer[p - 3] += es4;
                buffer[p - 2] += es8;
                buffer[p - 1] += es4;
                buffer[p - 0] += es2;
                p = line2 + w2;
                buffer[p - 4] += es1;
                buffer[p - 3] += es2;
                buffer[p - 2] += es4;
                buffer[p - 1] += es2;
                buffer[p - 0] += es1;
            }
        }
        img.mode = 4;
        return true;
    }

    /**
     * Evaluates the natural spline at each integer 0..255 and truncates the result to int. pixels
     * needs at least 256 entries, and the method always returns 1.
     */
    public static int buildCurveTable(int[] pixels, double[] xPoints, double[] yPoints, int n) {
        int i, j;
        CubicSpline spline = new CubicSpline();

        double[] secondPoints = spline.computeSecondDerivatives(xPoints, yPoints, n, 0.0, 0.0);
        for (i = 0; 256 != i; i++) {
            j = (int) spline.interpolate(xPoints, yPoints, secondPoints, n, i);
            pixels[i] = j;
        }
        return 1;
    }

    /**
     * Each pixel's low byte goes through the brightness table, and that output indexes the
     * contrast table. A zero parameter gives an identity table.
     */
    public static void applyCurve(GrayImage img, int brightness, int contrast) {
        if (null == img || null == img.pixels) return;
        int i, j;
        int[] brightnessPixels = new int[256];
        int[] contrastPixels = new int[256];
        float b;
        if (0 == brightness) {
            for (i = 0; i < 256; i++) brightnessPixels[i] = i;
        } else {
            double[] xPoints, yPoints;
            // 曲线拟合关键点坐标
            int n;
            // For b=50 the interior points 85, 128 and 170 map to 117, 171 and 212.
            if (brightness > 0) {
                n = 5;
                xPoints = new double[]{0.0, 85, 128, 170, 255};
                b = brightness;
                yPoints = new double[]{0, (int) (0.0013 * b * b + 0.6019 * b + 83.94),
                        (int) (-0.0013 * b * b +
                                0.9688 * b + 126.49),
                        (int) (-0.0027 * b * b + 0.9322 * b + 172.17),
                        255};
            } else {
                // Negative brightness uses six knots crowded toward white; for b=-50 the point at
                // 128 drops to 93.
                n = 6;
                b = brightness;
                xPoints = new double[]{0.0, 128, 192, 223, 247, 255};
                yPoints = new double[]{0,
                        (int) (0.0016 * b * b + 0.7613 * b + 127.5),
                        (int) (0.0011 * b * b + 0.9072 * b + 190.12),
                        (int) (-0.0005 * b * b + 0.7207 * b + 220.76),
                        (int) (-0.0032 * b * b + 0.1726 * b + 244.47),
                        255};
            }
            buildCurveTable(brightnessPixels, xPoints, yPoints, n);
        }
        if (0 == contrast) {
            for (i = 0; i < 256; i++) contrastPixels[i] = i;
        } else {
            // Contrast -50 gives b=-9.5, which moves 85 and 170 to 94.5 and 160.5 and flattens
            // contrast; positive values spread them apart.
            b = (contrast + 2.5f) / 5;
            double[] xPoints = new double[]{0.0, 85, 128, 170, 255};
            double[] yPoints = new double[]{
                    0.0, 85 - b, 128, b + 170, 255};
            buildCurveTable(contrastPixels, xPoints, yPoints, 5);
        }
        for (i = 0, j = img.height * img.width; i < j; i++) {
            img.pixels[i] = contrastPixels[brightnessPixels[img.pixels[i] & 0xFF]];
        }
    }


    public static Bitmap toDitheredGray(Bitmap bitmap, int maxWidth) {
        if (null == bitmap) return null;
        Bitmap srcImg;
        if (bitmap.getWidth() > maxWidth) {
            srcImg = scaleToWidth(bitmap, maxWidth);
        } else {
            srcImg = BitmapUtils.copy(bitmap);
        }
        MessageLog.logPlain("图像格式=" + srcImg.getConfig().toString());
        try {
            int[] histogram = new int[256];
            int w = srcImg.getWidth();
            int h = srcImg.getHeight();
            int s = w * h, s0 = 0;
            int[] pixels = new int[s];
            srcImg.getPixels(pixels, 0, w, 0, 0, w, h);
            srcImg.setPixels(pixels, 0, w, 0, 0, w, h);
            GrayImage grayImg = new GrayImage();
            grayImg.pixels = new int[s];
            grayImg.width = w;
            grayImg.height = h;
            grayImg.mode = 3;
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    int pixel = pixels[s0];
                    // Gray is the plain RGB average, so it is always in 0..255 and indexes the
                    // histogram directly.
                    int gray = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                    gray &= 0xff;
                    grayImg.pixels[s0] = gray;
                    histogram[gray]++;
                    pixels[s0] = gray;
                    s0++;
                }
            }
            srcImg.setPixels(pixels, 0, w, 0, 0, w, h);
            s0 = 0; // 接近纯白的像素数量
            // s0 is reused here to count pixels at 253..255; m0 counts 239..255 and m1 the
            // midtones 64..191.
            for (int i = 0xfd; i < 0x100; i++) s0 += histogram[i];
            int m0 = 0; // 较亮的像素数量
            for (int i = 0xef; i < 0x100; i++) m0 += histogram[i];
            // 统计中间灰度的像素数量
            int m1 = 0;
            for (int i = 0x40; i < 0xc0; i++) m1 += histogram[i];
            // Brighten with lower contrast when under half the pixels are 239 or above and under
            // 40% are 253 or above, or when over 20% are midtones; otherwise darken. With 10000
            // pixels, m0=3000 and s0=1000 satisfy the first clause.
            if (s * 50 > m0 * 100 && s * 40 > s0 * 100 // 亮部像素较少
                    || m1 * 100 > s * 20 // 中间灰度的像素较多
                    ) {
                applyCurve(grayImg, 50, -50);
            } else {
                applyCurve(grayImg, -50, 0);
            }
            dither(grayImg);
            byte b;
            for (int i = 0; i < s; i++) {
                b = (byte) (grayImg.pixels[i] & 0xff);
                pixels[i] = Color.argb(0xff, b, b, b);
            }
            srcImg.setPixels(pixels, 0, w, 0, 0, w, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srcImg;
    }

    private static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        int w = bitmap.getWidth();
        // Height scales by the same factor as width and is truncated: 800x600 scaled to width 400
        // gives 300.
        return Bitmap.createScaledBitmap(bitmap, width, (int) ((float) bitmap.getHeight() / w * width), false);
    }
}
