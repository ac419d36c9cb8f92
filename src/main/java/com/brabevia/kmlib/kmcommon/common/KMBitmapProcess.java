/*
 * Turns an Android bitmap into a pure black-and-white dithered copy. toDither shrinks or copies
 * the source and reduces each pixel to an 8-bit gray value held in a TImage. It builds a gray
 * histogram to decide whether the picture is mostly white, then remaps gray levels with
 * ImgBrightnessContrast. That method's lookup tables come from cubic-spline curves built by
 * TOrderCSpline through ImgAdjustData2. ErrorDiffusionByInt then binarizes the result, and black
 * or white ARGB pixels are written back. TImage.m_pixels is the one working buffer each stage
 * rewrites in place, so the stages must run in that order.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.graphics.Bitmap;
import android.graphics.Color;

public class KMBitmapProcess {

    /**
     * 位图数据(8位数据)
     */
    static class TImage {
        public int m_width;//图像宽度
        public int m_height;//图像高度
        /**
         * Holds gray levels 0..255 before binarizing; after ErrorDiffusionByInt every entry is -1
         * (white) or 0 (black).
         */
        public int[] m_pixels;//8位灰度图像数据
        /**
         * toDither sets 3, ErrorDiffusionByInt returns early for 2 and sets 4 once it has
         * binarized.
         */
        public int m_type;//图像色彩类型
        public int m_0C;
    }


    /**
     * 算法，灰度，抖动
     *
     * @param bmpOrg     源图像
     * @param m_tmpWidth 最大宽度，超过时按比例缩放到该宽度
     * @return 抖动后的图像
     */
    public static Bitmap toDither(Bitmap bmpOrg, int m_tmpWidth) {

        if (bmpOrg == null) {
            return null;
        }

        Bitmap bmp = null;


        // Only images wider than m_tmpWidth are scaled (down, keeping aspect ratio); narrower ones
        // go through KMBitmap.copy and keep their size.
        if (bmpOrg.getWidth() > m_tmpWidth) {
            bmp = toWidth(bmpOrg, m_tmpWidth);
        } else {
            bmp = KMBitmap.copy(bmpOrg);
        }
        //灰度化 二值
        Clog.v("图像格式=" + bmp.getConfig().toString());

        // Any exception below is only printed, and bmp is returned in whatever state it reached,
        // so a failure gives a partly processed image rather than null.
        try {
            int bw, bh, bs;
            int hist[] = new int[256];

            bw = bmp.getWidth();
            bh = bmp.getHeight();

            bs = bw * bh;
            int[] pix = new int[bs];
            bmp.getPixels(pix, 0, bw, 0, 0, bw, bh);


            bmp.setPixels(pix, 0, bw, 0, 0, bw, bh);



            int colorGray;
            int num = 0;
            TImage temp = new TImage();

            temp.m_pixels = new int[bs];
            temp.m_width = bw;
            temp.m_height = bh;
            temp.m_type = 3;
            temp.m_0C = 1;

            int r, g, b, gray;


            for (int i = 0; i < bh; i++) {
                for (int j = 0; j < bw; j++) {
                    colorGray = pix[num];

                    r = Color.red(colorGray);
                    g = Color.green(colorGray);
                    b = Color.blue(colorGray);
                    // Plain channel average, e.g. r=30, g=60, b=90 gives 60; the sum is at most
                    // 765, so the result already fits in 0..255.
                    gray = (r + g + b) / 3 & 0xff;


                    temp.m_pixels[num] = gray;

                    hist[gray & 0xff]++;

                    pix[num] = gray;

                    num++;
                }
            }

            bmp.setPixels(pix, 0, bw, 0, 0, bw, bh);


            // zw counts near-white pixels (253..255), xb light pixels (239..255) and hl mid-tones
            // (64..191); together they classify the image.
            int zw = 0;
            for (int i = 253; i < 256; i++) {
                zw += hist[i];
            }

            int xb = 0;
            for (int i = 239; i < 256; i++) {
                xb += hist[i];
            }

            int hl = 0;
            for (int i = 64; i < 192; i++) {
                hl += hist[i];
            }

            //白色分量有50%在239以上（含239）或者白色分量有40%在253以上（含253）

            // 且64-191灰度不超过20%（含20）
            boolean isWB = false;
            // Percentages are compared by cross-multiplying to avoid integer division: with
            // bs=1000 the image counts as mostly white if xb>=500 or zw>=400, and also hl<=200.
            if ((xb * 100 >= bs * 50 || zw * 100 >= bs * 40) && hl * 100 <= bs * 20) {
                isWB = true;
            }

            // Other images get brightness +50 and contrast -50. Mostly white ones are darkened by
            // 50 with contrast untouched, so faint marks survive thresholding.
            if (!isWB) {
                ImgBrightnessContrast(temp, 50, -50);
            }
            else {

                ImgBrightnessContrast(temp, -50, 0);
            }


            ErrorDiffusionByInt(temp);

            byte tempColor;
            for (int i = 0; i < bs; i++) {

                // Pixels are now -1 or 0; masking and casting gives byte -1 or 0, and because
                // Color.argb ORs the shifted channels, -1 sets every bit (opaque white) while 0
                // gives opaque black.
                tempColor = (byte) (temp.m_pixels[i] & 0xff);

                pix[i] = Color.argb(255, tempColor, tempColor, tempColor);
            }

            bmp.setPixels(pix, 0, bw, 0, 0, bw, bh);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }




    private static Bitmap toWidth(Bitmap bmp, int width) {
        int w, h;

        w = bmp.getWidth();
        h = bmp.getHeight();

        int newWidth = width;

        float ratio = ((float) h) / w;

        // Height follows the aspect ratio and is truncated, e.g. 800x600 scaled to width 384 gives
        // ratio 0.75 and height 288.
        int newHeight = (int) (ratio * newWidth);

        bmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);


        return bmp;
    }



    /**
     * 算法，误差扩散二值化
     *
     * @param hSrc 源图像
     * @return 图像为空时返回 false
     */
    public static boolean ErrorDiffusionByInt(TImage hSrc) { //二值
        if (hSrc == null || hSrc.m_pixels == null)
            return false;

        int i, j, k, l, nSrcWidth, nSrcHeight, nType;

        int[] pSrc = hSrc.m_pixels;

        nType = hSrc.m_type;
        // Type 2 returns true without touching the pixels; every other type is dithered.
        if (nType <= 6) {
            if (nType == 0 || nType == 1 || nType == 5 || nType == 6) {
                pSrc = hSrc.m_pixels;

            } else if (nType == 2) {
                return true;
            }
        }


        nSrcWidth = hSrc.m_width;
        nSrcHeight = hSrc.m_height;
        int nLen;
        int bIndex;
        int x, t;
        int orig;

        // Working copy padded by 2 columns on each side and 2 extra rows below, so the 5-wide,
        // 3-row error spread never leaves the array at image edges.
        k = (nSrcHeight + 2) * (nSrcWidth + 4);
        int[] errorDiffusion = new int[k];


        // Padding cells receive spread error but are never read back as pixels; only the in-image
        // cells are overwritten below.
        for (int m = 0; m < k; m++) {
            errorDiffusion[m] = 255;

        }
        k = 0;
        for (j = 0; j != nSrcHeight; j++) {
            for (i = 0; i < nSrcWidth; i++) {
                t = pSrc[k + i] & 0xff;
                // Pixel (j, i) sits at 2 + j*(W+4) + i, skipping the two left padding columns of
                // row j.
                orig = 2 + j * (nSrcWidth + 4);
                errorDiffusion[orig + i] = t;
            }
            k += nSrcWidth;
        }
        int bt;
        for (j = 0; j < nSrcHeight; j++) {

            // Row bases for rows j, j+1 and j+2, each offset by 4. So k+i-2 is pixel (j, i), and
            // l+i-4 and bt+i-4 are column i-2 of the next two rows.
            k = 4 + j * (nSrcWidth + 4);
            l = 4 + (j + 1) * (nSrcWidth + 4);
            bt = 4 + (j + 2) * (nSrcWidth + 4);

            for (i = 0; i < nSrcWidth; i++) {

                // x is the original gray plus all error already pushed here by earlier pixels, so
                // it can fall outside 0..255.
                x = errorDiffusion[k + i - 2];

                {

                    // Threshold at 127: brighter becomes -1 (low byte 255, white), the rest 0
                    // (black).
                    pSrc[nSrcWidth * j + i] = (x > 127) ? -1 : 0;
                    // Quantization error, e.g. x=200 gives -55 (output too bright) and x=100 gives
                    // +100.
                    bIndex = (x > 127) ? (x - 255) : x;

                    // Weights 8,4 to the right, 2,4,8,4,2 on the next row and 1,2,4,2,1 on the row
                    // after, summing to 42. Integer division truncates toward zero, so x=200 sends
                    // -440/42 = -10 to the right neighbour, and an error of 5 sends 40/42 = 0
                    // there.
                    nLen = (bIndex * 8 / 42);
                    errorDiffusion[k + i - 2 + 1] += nLen;

                    nLen = (bIndex * 4 / 42);
                    errorDiffusion[k + i - 2 + 2] += nLen;

                    nLen = (bIndex * 2 / 42);
                    errorDiffusion[l + i - 4] += nLen;
                    nLen = (bIndex * 4 / 42);
                    errorDiffusion[l + i - 4 + 1] += nLen;
                    nLen = (bIndex * 8 / 42);
                    errorDiffusion[l + i - 4 + 2] += nLen;
                    nLen = (bIndex * 4 / 42);
                    errorDiffusion[l + i - 4 + 3] += nLen;
                    nLen = (bIndex * 2 / 42);
                    errorDiffusion[l + i - 4 + 4] += nLen;

                    nLen = (bIndex * 1 / 42);
                    errorDiffusion[bt + i - 4] += nLen;
                    nLen = (bIndex * 2 / 42);
                    errorDiffusion[bt + i - 4 + 1] += nLen;
                    nLen = (bIndex * 4 / 42);
                    errorDiffusion[bt + i - 4 + 2] += nLen;
                    nLen = (bIndex * 2 / 42);
                    errorDiffusion[bt + i - 4 + 3] += nLen;
                    nLen = (bIndex * 1 / 42);
                    errorDiffusion[bt + i - 4 + 4] += nLen;
                }
            }
        }

        // Marks the buffer as binarized; toDither relies on the -1/0 values written above.
        hSrc.m_type = 4;

        return true;
    }


    /**
     * 此函数调整图像的对比度和亮度
     *
     * @param hSrc       源图像
     * @param nBrightAdj 亮度调整参数，负值降低亮度，正值提高亮度
     * @param nConAdj    对比度调整参数，负值降低对比度，正值提高对比度
     */
    public static void ImgBrightnessContrast(TImage hSrc, int nBrightAdj, int nConAdj) {

        if (hSrc == null || hSrc.m_pixels == null)
            return;

        int i;
        int valueBri[] = new int[256];   //亮度映射表
        int valueCon[] = new int[256];   //对比度映射表

        int nImgLen;

        // Brightness uses a spline through fixed x points whose y values come from quadratic fits
        // in nBrightAdj; zero gives the identity table.
        if (nBrightAdj != 0) {
            double xPos[];
            double yPos[];
            int nPos;
            if (nBrightAdj > 0) {
                xPos = new double[]{0, 85, 128, 170, 255};
                yPos = new double[5];
                double f = (float) nBrightAdj;
                yPos[0] = 0;
                // For nBrightAdj=50 the points are (85,117), (128,171), (170,212), lifting
                // mid-tones while keeping 0 and 255 fixed.
                yPos[1] = (int) (0.0013 * f * f + 0.6019 * f + 83.94);
                yPos[2] = (int) (-0.0013 * f * f + 0.9688 * f + 126.49);
                yPos[3] = (int) (-0.0027 * f * f + 0.9322 * f + 172.17);
                yPos[4] = 255;
                nPos = 5;

                ImgAdjustData2(valueBri, xPos, yPos, nPos);
            } else {
                xPos = new double[]{0, 128, 192, 223, 247, 255};
                yPos = new double[6];
                double f = (float) nBrightAdj;
                yPos[0] = 0;

                // For nBrightAdj=-50 the points are (128,93), (192,147), (223,183), (247,227),
                // pulling values down mostly in the upper range.
                yPos[1] = (int) (0.0016 * f * f + 0.7613 * f + 127.5);
                yPos[2] = (int) (0.0011 * f * f + 0.9072 * f + 190.12);
                yPos[3] = (int) (-0.0005 * f * f + 0.7207 * f + 220.76);
                yPos[4] = (int) (-0.0032 * f * f + 0.1726 * f + 244.47);
                yPos[5] = 255;
                nPos = 6;
                ImgAdjustData2(valueBri, xPos, yPos, nPos);
            }
        } else {
            for (i = 0; i < 256; i++)
                valueBri[i] = i;
        }

        if (nConAdj != 0) {
            double xPos[] = new double[]{0, 85, 128, 170, 255};



            // Shifts the 85 and 170 points apart or together; nConAdj=-50 gives contrast -9.5,
            // points (85,94.5) and (170,160.5), so mid-tones are flattened.
            float contrast = (nConAdj + 2.5f)/5f;

            double yPos[] = new double[]{
                    0, 85 - contrast, 128, 170 + contrast, 255};


            int nPos = 5;

            ImgAdjustData2(valueCon, xPos, yPos, nPos);

        } else {
            for (i = 0; i < 256; i++)
                valueCon[i] = i;
        }

        int idx;
        nImgLen = hSrc.m_height * hSrc.m_width;

        // Brightness is applied first and its result indexes the contrast table, so the two tables
        // compose per pixel.
        for (i = 0; i < nImgLen; i++) {
            idx = valueBri[hSrc.m_pixels[i] & 0xff];
            hSrc.m_pixels[i] = valueCon[idx];
        }
    }




    /**
     * 灰度曲线插值函数
     *
     * @param pData 输出数据
     * @param xPos  x坐标
     * @param yPos  y坐标
     * @param nPos  点的数目
     * @return 固定返回 1
     */
    public static int ImgAdjustData(int[] pData, double xPos[], double yPos[],
                                    int nPos) {
        int i, nStart, nEnd;
        int j;
        double a1, a2, k;
        a1 = xPos[0];
        a2 = yPos[0];
        nStart = (int) a1;
        pData[0] = 0;
        // Piecewise-linear table: each segment's slope k comes from consecutive points, and every
        // integer x from nStart up to (not including) the next xPos gets the line value clamped to
        // 0..255. E.g. with points (0,0), (128,64), (255,255), x=100 gives 50.
        for (j = 1; j < nPos; j++) {
            a1 = xPos[j] - a1;
            a2 = yPos[j] - a2;
            k = a2 / a1;
            nEnd = (int) (xPos[j]);

            for (i = nStart; i < nEnd; i++) {
                a2 = (i - xPos[j - 1]) * k + yPos[j - 1];
                if (a2 < 0)
                    pData[i] = 0;
                else if (a2 > 255)
                    pData[i] = 255;
                else
                    pData[i] = (int) a2;
            }
            nStart = i;
            a1 = xPos[j];
            a2 = yPos[j];
        }
        // The loops stop short of the last x, so the top entry is set here.
        pData[255] = 255;
        return (1);
    }


    public static int ImgAdjustData2(int[] hValue, double xPos[],
                                     double yPos[], int startPos) {
        int i;
        TOrderCSpline tOrigCSpline = new TOrderCSpline();
        // Ends get second derivative 0 (a natural spline), then the curve is sampled at each
        // integer 0..255 and truncated to int.
        double secDiff[] = tOrigCSpline.Spline2(xPos, yPos, startPos, 0, 0);
        for (i = 0; i < 256; i++) {

            hValue[i] = (int) tOrigCSpline.Splint(xPos, yPos, secDiff, startPos, i);
        }




        return (1);
    }


    static class TOrderCSpline {

        double Splint(double[] xx, double[] yy, double[] y2a, int n, double x) {

            double y;

            int klo, khi;

            klo = 0;
            khi = n - 1;

            int k;

            // 二分查找 x 所在区间
            while ((khi - klo) > 1) {

                // Binary search for the bracketing points; xx must be increasing. E.g. xx
                // {0,85,128,170,255} with x=100 narrows to klo=1, khi=2.
                k = (khi + klo) >> 1;

                if (xx[k] > x)

                    khi = k;

                else

                    klo = k;

            }

            double h, a, b;

            h = xx[khi] - xx[klo];  //找到三次样条函数值

            a = (xx[khi] - x) / h;

            b = (x - xx[klo]) / h;

            // Cubic-spline value from the two bracketing y values plus second-derivative
            // corrections; a and b are the fractional distances to each end, e.g. 28/43 and 15/43
            // for x=100 on [85,128].
            y = a * yy[klo] + b * yy[khi] + ((a * a * a - a) * y2a[klo] +

                    (b * b * b - b) * y2a[khi]) * h * h / 6.0;

            return y;

        }

        double[] Splints(double[] xx, double[] yy, double[] y2a, int n) {//单调函数，X必然为递增

            int last = n - 1;

            double y[] = new double[256];

            double xFirst = xx[0];

            int x = 0;

            int next;

            // 只遍历各区间，结果数组不被填充，返回全零
            for (int i = 0; i < last; i = next) {

                next = i + 1;

                double xEnd = xx[next];

                double xHigh = xx[next];

                double xLow = xx[i];

                for (; x <= xEnd; x++) {

                    double segHigh = xx[next];

                    double segLow = xx[i];

                    double yFirst = yy[0];

                    double yLast = yy[last];

                    double y2First = y2a[0];

                    double y2Last = y2a[last];

                }

            }

            return y;

        }


        /**
         * @param valpha1 起点一阶导数
         * @param valphan 终点一阶导数
         * @return 各点二阶导数
         */

        double[] Spline1(double xvalue[], double yvalue[], int lcount,

                         double valpha1, double valphan) {


            int k;

            // Builds a tridiagonal system for the second derivatives. A, B and C are the super-,
            // main- and sub-diagonals and D the right side. The boundary rows use the given end
            // slopes.
            double A[] = new double[lcount];
            double B[] = new double[lcount];
            double C[] = new double[lcount];
            double D[] = new double[lcount];
            double f[] = new double[lcount];
            double w[] = new double[lcount];
            double y[] = new double[lcount];
            double z[] = new double[lcount];
            double h[] = new double[lcount];


            for (k = 0; k < lcount; k++)
                B[k] = 2;

            for (k = 0; k < lcount - 1; k++)
                h[k] = xvalue[k + 1] - xvalue[k]; // h[k]:第 k 点到第 k+1 点步长

// 注意：h 是向前差分

            for (k = 1; k < lcount - 1; k++)
                C[k] = h[k - 1] / (h[k - 1] + h[k]);

            C[lcount - 1] = 1;

            for (k = 1; k < lcount - 1; k++)
                A[k] = h[k] / (h[k - 1] + h[k]);

            A[0] = 1;

            for (k = 0; k < lcount - 1; k++) // f[k] f[k,k+1] 一阶差商

                f[k] = (yvalue[k + 1] - yvalue[k]) / (xvalue[k + 1] - xvalue[k]);

            D[0] = 6 * (f[0] - valpha1) / h[0]; // 注意：h 是向前差分

            D[lcount - 1] = 6 * (valphan - f[lcount - 2]) / h[lcount - 2]; // 注意：h 是向前差分

            for (k = 1; k < lcount - 1; k++)
                D[k] = 6 * (f[k] - f[k - 1]) / (h[k - 1] + h[k]);
            // 注意：h 是向前差分

            w[0] = A[0] / B[0]; // m0 = M0

            // Forward sweep of the tridiagonal (Thomas) elimination; z is then found by back
            // substitution from the last row.
            for (k = 1; k < lcount - 1; k++)
                w[k] = A[k] / (B[k] - C[k] * w[k - 1]);

            y[0] = D[0] / B[0];

            for (k = 1; k <= lcount - 1; k++)
                y[k] = (D[k] - C[k] * y[k - 1]) / (B[k] - C[k] * w[k - 1]);

            z[lcount - 1] = y[lcount - 1]; // mn = Mn

            for (k = lcount - 2; k >= 0; k--)
                z[k] = y[k] - w[k] * z[k + 1];

            return z;

        }

        double[] Spline2(double[] xx, double[] yy, int n,

                         double yp1, double ypn) //做出样条函数，yp1、ypn 为两端点的二阶导数

        {

            int k;

            double A[] = new double[n];
            double B[] = new double[n];
            double C[] = new double[n];
            double D[] = new double[n];
            double f[] = new double[n];
            double w[] = new double[n];
            double y[] = new double[n];
            double h[] = new double[n];
            double y2[] = new double[n];

            for (k = 0; k < n; k++)
                B[k] = 2;

            for (k = 0; k < n - 1; k++)
                h[k] = xx[k + 1] - xx[k]; // h[k]:第 k 点到第 k+1 点步长

            for (k = 1; k < n - 1; k++)
                C[k] = h[k - 1] / (h[k - 1] + h[k]);

            C[n - 1] = 1;

            A[0] = 1;

            for (k = 1; k < n - 1; k++)
                A[k] = h[k] / (h[k - 1] + h[k]);

            for (k = 0; k < n - 1; k++) // f[k] f[k,k+1] 一阶差商

                f[k] = (yy[k + 1] - yy[k]) / (xx[k + 1] - xx[k]);

            for (k = 1; k < n - 1; k++)
                D[k] = 6 * (f[k] - f[k - 1]) / (h[k - 1] + h[k]);

            // 两端二阶导数已知，移到方程右端
            D[1] -= C[1] * yp1;

            D[n - 2] -= A[n - 2] * ypn;

            // Only interior unknowns 1..n-2 are solved; the end second derivatives were moved into
            // D above and are copied in at the end.
            w[1] = A[1] / B[1];

            for (k = 2; k < n - 2; k++)
                w[k] = A[k] / (B[k] - C[k] * w[k - 1]);

            y[1] = D[1] / B[1];

            for (k = 2; k <= n - 2; k++)
                y[k] = (D[k] - C[k] * y[k - 1]) / (B[k] - C[k] * w[k - 1]);

            y2[n - 2] = y[n - 2];

            for (k = n - 3; k >= 1; k--)
                y2[k] = y[k] - w[k] * y2[k + 1];

            y2[0] = yp1;

            y2[n - 1] = ypn;

            return y2;

        }

    }
}
