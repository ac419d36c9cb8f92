/*
 * Turns one print job's bitmap and settings into the ordered list of T10Package data packages that
 * makes up a page. buildPageData emits a lead package, a package for each setting that is not
 * negative, and the page height and byte width. It then passes the rotated and cropped bitmap to
 * getColorLineList for one-bit packing and to buildStatsPackage for per-line statistics. Last come
 * the run-length coded line packages and a tail. equals compares every field plus the bitmap's
 * pixels, while hashCode covers the int fields alone.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class TaskDataT10 implements Parcelable, Cloneable {
    /**
     * Every setting starts at -100. buildPageData emits a setting's package only when its value is
     * zero or more, so a negative value keeps that setting out of the page.
     */
    private int mPrintDensity = -100;
    protected int mPages = -100;
    private int mSpeed = -100;

    /**
     * Source image; when it is null, buildPageData returns null instead of a list.
     */
    private Bitmap m_bmp = null;

    private int mPrintQuality = -100;

    private int mAutoPowerOff = -100;
    private int mLanguage = -100;

    private int mGapType = -100;

    private int mGapLen = -100;

    private int mMotorMode = -100;

    private int mPrintDirection = -100;
    /**
     * Gray level at or below which a pixel is printed; a negative value makes buildPageData use
     * 192.
     */
    private int mThreshold = -100;

    private TaskDataT10() {
    }

    /**
     * Every argument after the bitmap is an int, so callers must keep this exact order: density,
     * speed, quality, gap type, gap length, motor mode, auto power off, language, direction,
     * pages, threshold.
     */
    protected TaskDataT10(Bitmap m_bmp, int mPrintDensity, int mSpeed,
                          int mPrintQuality, int mGapType, int mGapLen, int mMotorMode,
                          int mAutoPowerOff, int mLanguage, int mPrintDirection, int mPages, int mThreshold) {
        super();
        this.m_bmp = m_bmp;
        this.mPrintDensity = mPrintDensity;
        this.mSpeed = mSpeed;
        this.mPrintQuality = mPrintQuality;
        this.mGapType = mGapType;
        this.mGapLen = mGapLen;
        this.mMotorMode = mMotorMode;
        this.mAutoPowerOff = mAutoPowerOff;
        this.mLanguage = mLanguage;
        this.mPrintDirection = mPrintDirection;
        this.mPages = mPages;

        this.mThreshold = mThreshold;
    }

    /**
     * Packs each pixel row into bytes at one bit per pixel, most significant bit first, setting a
     * bit when KMBitmap.toGray of the pixel is at or below threshold. For w = 10, wb = 2, and
     * pixel 9 sets bit 0x80 >> 1 = 0x40 of byte 1.
     */
    private static List getColorLineList(Bitmap bitmap, int threshold) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] all = new int[w * h];
        bitmap.getPixels(all, 0, w, 0, 0, w, h);
        int wb = (w + 7) / 8;
        byte[] line;
        List lines = new ArrayList<>(h);
        for (int i = 0; i < h; i++) {
            line = new byte[wb];
            for (int j = 0; j < wb; j++) line[j] = 0;
            for (int j = 0; j < w; j++) {
                if (KMBitmap.toGray(Color.red(all[i * w + j]),
                        Color.green(all[i * w + j]),
                        Color.blue(all[i * w + j])) <= threshold)
                    line[j / 8] |= 0X80 >> j % 8;
            }
            // Drops trailing zero bytes, so a row [0xFF, 0x00] becomes [0xFF]. A row with no dark
            // pixel finds no nonzero byte and keeps all wb zero bytes, so rows in the list can
            // differ in length.
            for (int j = wb - 1; j >= 0; j--) {
                if (line[j] == 0) continue;
                int acmlen = j + 1;
                byte[] newline = new byte[acmlen];
                for (int k = 0; k < acmlen; k++)
                    newline[k] = line[k];
                line = newline;
                break;
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * stats[0] ends as the largest calcMagicN of any single line, and stats[1] as the largest
     * average over a window of serialLines consecutive lines.
     */
    private static T10Package.T10DataPackage
    buildStatsPackage(List<byte[]> list, int serialLines) {
        final int[] stats = BluetoothUtil.clearIntBuf(new int[2]);
        int lineno = 0, serialSectionlen = 0, sectionStartIndex = 0;
        for (byte[] line : list) {
            int magicn = BluetoothUtil.calcMagicN(line);
            if (magicn > stats[0]) stats[0] = magicn;
            serialSectionlen += magicn;
            // Once the window is full, the oldest line's value is subtracted so the sum covers
            // only the last serialLines lines. With serialLines 3 and values 4, 6, 2, 8, the third
            // line gives 12 / 3 = 4 and the sum drops to 8. The fourth gives 16 / 3 = 5, so stats
            // ends as {8, 5}.
            if (++lineno >= serialLines) {
                int average = serialSectionlen / serialLines;
                if (average > stats[1]) stats[1] = average;
                serialSectionlen -= BluetoothUtil.calcMagicN(list.get(sectionStartIndex++));
            }
        }
        // A page shorter than the window never filled it, so its one average is taken over all
        // lineno lines.
        if (lineno < serialLines) {
            int average = serialSectionlen / lineno;
            if (average > stats[1]) stats[1] = average;
        }
        return T10Package.T10DataPackage.generateDataPackage(stats, (byte) 0x25, null);
    }

    /**
     * 生成一页的数据包: 打印参数, 图片尺寸, 行统计以及压缩后的行数据
     */
    protected final List buildPageData(int maxwidth_byte, int serialLines) {
        if (m_bmp == null) return null;
        Bitmap bmp = null;
        int dataPackageLen = 0;
        // dataPackageLen adds up each added package's length only for the log line at the end. The
        // order of the adds below is the order callers receive the packages in.
        List<T10Package.T10DataPackage> pageList = new ArrayList();
        {
            T10Package.T10DataPackage leadpack = T10Package.T10DataPackage.generateDataPackage(null, (byte) 0x20, null);
            if (leadpack != null) {
                pageList.add(leadpack);
                if (pageList.size() > 0) dataPackageLen += pageList.get(pageList.size() - 1).length();
            }
            T10Package.T10DataPackage densityPackage = mPrintDensity < 0 ? null : T10Package.T10DataPackage.generateDataPackage(new int[]{mPrintDensity}, (byte) 0x43, null);
            if (densityPackage != null) {
                pageList.add(densityPackage);
                if (pageList.size() > 0) dataPackageLen += pageList.get(pageList.size() - 1).length();
            }
            T10Package.T10DataPackage speedPackage = mSpeed < 0 ? null : T10Package.T10DataPackage.generateDataPackage(new int[]{mSpeed}, (byte) 0x44, null);
            if (speedPackage != null) {
                pageList.add(speedPackage);
                if (pageList.size() > 0) dataPackageLen += pageList.get(pageList.size() - 1).length();
            }
            T10Package.T10DataPackage qualityPackage = mPrintQuality < 0 ? null : T10Package.T10DataPackage.generateDataPackage(new int[]{mPrintQuality}, (byte) 0x46, null);
            if (qualityPackage != null) {
                pageList.add(qualityPackage);
                if (pageList.size() > 0) dataPackageLen += pageList.get(pageList.size() - 1).length();
            }
            T10Package.T10DataPackage gapTypePackage = mGapType < 0 ? null : T10Package.T10DataPackage.generateDataPackage(new int[]{mGapType}, (byte) 0x42, null);
            if (gapTypePackage != null) {
                pageList.add(gapTypePackage);
                if (pageList.size() > 0) dataPackageLen += pageList.get(pageList.size() - 1).length();
            }
            T10Package.T10DataPackage gapLenPackage = mGapLen < 0 ? null : T10Package.T10DataPackage.generateDataPackage(new int[]{mGapLen}, (byte) 0x45, null);
            if (gapLenPackage != null) {
                pageList.add(gapLenPackage);
                if (pageList.size() > 0) dataPackageLen += pageList.get(pageList.size() - 1).length();
            }
            T10Package.T10DataPackage motorPackage = mMotorMode < 0 ? null : T10Package.T10DataPackage.generateDataPackage(new int[]{mMotorMode}, (byte) 0x47, null);
            if (motorPackage != null) {
                pageList.add(motorPackage);
                if (pageList.size() > 0) dataPackageLen += pageList.get(pageList.size() - 1).length();
            }
            T10Package.T10DataPackage powerPackage = mAutoPowerOff < 0 ? null : T10Package.T10DataPackage.generateDataPackage(new int[]{mAutoPowerOff}, (byte) 0x48, null);
            if (powerPackage != null) {
                pageList.add(powerPackage);
                if (pageList.size() > 0) dataPackageLen += pageList.get(pageList.size() - 1).length();
            }
            T10Package.T10DataPackage languagePackage = mLanguage < 0 ? null : T10Package.T10DataPackage.generateDataPackage(new int[]{mLanguage}, (byte) 0x49, null);
            if (languagePackage != null) {
                pageList.add(languagePackage);
                if (pageList.size() > 0) dataPackageLen += pageList.get(pageList.size() - 1).length();
            }
            // Direction accepts both the codes 1 to 3 and the degree values 90, 180 and 270, with
            // 270 rotating by -90. Any other value still goes through bmpRotate with 0, so bmp is
            // always a bmpRotate result.
            switch (mPrintDirection) {
                case 1:
                case 90:
                    bmp = KMBitmap.bmpRotate(m_bmp, 90);
                    break;
                case 2:
                case 180:
                    bmp = KMBitmap.bmpRotate(m_bmp, 180);
                    break;
                case 3:
                case 270:
                    bmp = KMBitmap.bmpRotate(m_bmp, -90);
                    break;
                default:
                    bmp = KMBitmap.bmpRotate(m_bmp, 0);
                    break;
            }
            int bw = bmp.getWidth(), bh = bmp.getHeight();
            // A wider image is cropped to maxwidth_byte columns around its center: width 400 with
            // a limit of 384 keeps columns 8 through 391.
            if (bw > maxwidth_byte) {
                bw = maxwidth_byte;
                bmp = Bitmap.createBitmap(bmp, (bmp.getWidth() - bw) / 2, 0,
                        bw, bh);
                bw = bmp.getWidth();
                bh = bmp.getHeight();
            }
            T10Package.T10DataPackage heightPackage = T10Package.T10DataPackage.generateDataPackage(new int[]{bh}, (byte) 0x26, null);
            if (heightPackage != null) {
                pageList.add(heightPackage);
                if (pageList.size() > 0) dataPackageLen += pageList.get(pageList.size() - 1).length();
            }
            // The width package carries bytes per row, rounded up, so 385 pixels give 49.
            T10Package.T10DataPackage widthPackage = T10Package.T10DataPackage.generateDataPackage(new int[]{(bw + 7) / 8}, (byte) 0x27, null);
            if (widthPackage != null) {
                pageList.add(widthPackage);
                if (pageList.size() > 0) dataPackageLen += pageList.get(pageList.size() - 1).length();
            }
        }
        // The threshold is resolved here, before packing, because getColorLineList and therefore
        // every line package depend on it.
        int threshold = mThreshold < 0 ? 192 : mThreshold;
        byte[] line;
        final List<byte[]> colorLineList = getColorLineList(bmp, threshold);
        if (colorLineList == null) return null;
        T10Package.T10DataPackage signalPackage = buildStatsPackage(colorLineList, serialLines);
        if (signalPackage != null) {
            pageList.add(signalPackage);
            if (pageList.size() > 0) dataPackageLen += pageList.get(pageList.size() - 1).length();
        }
        int bufCnt = 0;
        byte[] nextLine;
        // Run-length coding: while a line equals the next one, bufCnt counts it and nothing is
        // emitted. The last line of a run is emitted with bufCnt holding the number of repeats
        // before it, so lines A, A, A, B yield A with count 2, then B with count 0.
        for (int index = 0; index < colorLineList.size(); index++) {
            line = colorLineList.get(index);
            nextLine = null;
            // The final line has no successor, so it always ends its run and is emitted.
            if (index < colorLineList.size() - 1)
                nextLine = colorLineList.get(index + 1);
            if (nextLine != null && BluetoothUtil.same(line, nextLine)) {
                bufCnt++;
                continue;
            } else {
                T10Package.T10DataPackage linePackage;
                // Lines that isspaceline accepts carry only the repeat count and no row bytes.
                if (BluetoothUtil.isspaceline(line)) {
                    linePackage = T10Package.T10DataPackage.generateDataPackage(new int[]{bufCnt}, (byte) 0x22, null);
                    if (linePackage != null) {
                        pageList.add(linePackage);
                        if (pageList.size() > 0)
                            dataPackageLen += pageList.get(pageList.size() - 1).length();
                    }
                } else {
                    // Other lines send itemBegin as an offset plus only the bytes from itemBegin
                    // to the end of the row, so bytes before that position are not sent.
                    int itemBegin = BluetoothUtil.notspaceposition(line);
                    int taskLen = line.length - itemBegin;
                    byte[] newTask = BluetoothUtil.copy(line, itemBegin, BluetoothUtil.clear(new byte[taskLen]), taskLen);
                    linePackage = T10Package.T10DataPackage.generateDataPackage(new int[]{bufCnt, itemBegin}, (byte) 0x21, newTask);
                    if (linePackage != null) {
                        pageList.add(linePackage);
                        if (pageList.size() > 0)
                            dataPackageLen += pageList.get(pageList.size() - 1).length();
                    }
                }
                // The count restarts after each emitted package so the next run counts only its
                // own repeats.
                bufCnt = 0;
            }
        }
        // The tail package is added after every line package and closes the page.
        T10Package.T10DataPackage tailPackage = T10Package.T10DataPackage.generateDataPackage(null, (byte) 0x28, null);
        if (tailPackage != null) {
            pageList.add(tailPackage);
            if (pageList.size() > 0) dataPackageLen += pageList.get(pageList.size() - 1).length();
        }
        Log.i("BluetoothSynchronous", "One Page Data Bytes: " + dataPackageLen);
        return pageList;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the same Bitmap instance; null is
     * returned if cloning throws.
     */
    private TaskDataT10 copy() {
        try {
            return (TaskDataT10) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prints the bitmap reference rather than its pixels, and labels mSpeed as mPrintSpeed.
     */
    @Override
    public final String toString() {
        return "TaskData [matBitmap=" + m_bmp + ", mPrintDensity="
                + mPrintDensity + ", mPrintSpeed=" + mSpeed
                + ", mPrintQuality=" + mPrintQuality + ", mGapType="
                + mGapType + ", mGapLen=" + mGapLen + ", mMotorMode="
                + mMotorMode + ", mAutoPowerOff=" + mAutoPowerOff
                + ", mLanguage=" + mLanguage + ", mPrintDirection="
                + mPrintDirection + ", mPages=" + mPages + ", mThreshold="
                + mThreshold + "]";
    }

    /**
     * Bitmaps are compared pixel by pixel, which allocates a full int array for each image. A
     * failed cast or any other exception is caught and reported as not equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        try {
            TaskDataT10 other = (TaskDataT10) obj;
            if (m_bmp == null) {
                if (other.m_bmp != null)
                    return false;
            } else {
                int[] pixels = new int[m_bmp.getWidth() * m_bmp.getHeight()];
                m_bmp.getPixels(pixels, 0, m_bmp.getWidth(), 0, 0,
                        m_bmp.getWidth(), m_bmp.getHeight());
                int[] otherPixels = new int[other.m_bmp.getWidth()
                        * other.m_bmp.getHeight()];
                other.m_bmp.getPixels(otherPixels, 0, other.m_bmp.getWidth(),
                        0, 0, other.m_bmp.getWidth(), other.m_bmp.getHeight());
                if (!Arrays.equals(pixels, otherPixels)) return false;
            }
            if (mGapLen != other.mGapLen) return false;
            if (mGapType != other.mGapType) return false;
            if (mPages != other.mPages) return false;
            if (mPrintDensity != other.mPrintDensity)
                return false;
            if (mPrintQuality != other.mPrintQuality)
                return false;
            if (mMotorMode != other.mMotorMode) return false;
            if (mAutoPowerOff != other.mAutoPowerOff)
                return false;
            if (mLanguage != other.mLanguage) return false;
            if (mPrintDirection != other.mPrintDirection)
                return false;
            if (mSpeed != other.mSpeed) return false;
            if (mThreshold != other.mThreshold) return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The bitmap is left out, so objects that differ only in their image share a hash; this still
     * agrees with equals, which also requires every hashed field to match.
     */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(new int[]{mGapLen, mGapType, mPages, mPrintDensity, mPrintQuality, mMotorMode,
                mAutoPowerOff, mLanguage, mPrintDirection, mSpeed, mThreshold});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }

    public static final Parcelable.Creator<TaskDataT10> CREATOR =
            new Parcelable.Creator<TaskDataT10>() {
                @Override
                public TaskDataT10[] newArray(int size) {
                    return new TaskDataT10[size];
                }

                @Override
                public TaskDataT10 createFromParcel(Parcel in) {
                    return null;
                }
            };
}
