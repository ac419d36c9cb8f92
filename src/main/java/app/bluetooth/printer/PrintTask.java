/*
 * Holds one print job, a bitmap plus optional settings, and turns it into an ordered list of
 * PacketWriter.DataPackage commands. buildCommands emits a start command, then one command for
 * each setting that is not negative. It then rotates and center-crops the bitmap, sends its height
 * and byte width, and converts it to 1-bit rows through toBitRows. Row statistics from
 * buildStatsCommand come next, then one command per run of equal rows, then an end command. equals
 * compares pixels and every setting, and packed command lengths are summed only for a log line.
 */
package app.bluetooth.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.util.BitmapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PrintTask implements Parcelable, Cloneable  {
    public static final Creator<PrintTask> CREATOR = new Parcelable.Creator<PrintTask>() {

        @Override 
        public PrintTask[] newArray(int size) {
            return new PrintTask[size];
        }

        @Override 
        public PrintTask createFromParcel(Parcel parcel) {
            return null;
        }
    };
    private Bitmap bitmap = null;
    /**
     * The -100 start value is negative, so buildCommands sends no command for an unset density,
     * speed, quality, gap, motor, power-off or language setting. It falls back to 192 for an unset
     * threshold and applies no rotation for an unset direction.
     */
    private int density = -100;
    private int direction = -100;
    private int gapLen = -100;
    private int gapType = -100;
    private int language = -100;
    private int motorMode = -100;
    private int speed = -100;
    protected int pages = -100;
    private int quality = -100;
    private int threshold = -100;
    private int autoPowerOff = -100;

    @Override 
    public int describeContents() {
        return 0;
    }

    /**
     * Hashes the settings only, as PrintTask2 does: equal tasks have equal settings, so this stays
     * consistent with equals without copying the bitmap's pixels.
     */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(new int[]{this.gapLen, this.gapType, this.pages, this.density, this.quality, this.motorMode, this.autoPowerOff, this.language, this.direction, this.speed, this.threshold});
    }

    @Override 
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        try {
            PrintTask taskData = (PrintTask) obj;
            Bitmap ownBitmap = this.bitmap;
            if (ownBitmap == null) {
                if (taskData.bitmap != null) {
                    return false;
                }
            } else {
                // Each call copies every pixel of both bitmaps into new int arrays, so the cost
                // grows with the image area.
                int[] pixels = new int[(ownBitmap.getWidth() * this.bitmap.getHeight())];
                this.bitmap.getPixels(pixels, 0, this.bitmap.getWidth(), 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
                int[] otherPixels = new int[(taskData.bitmap.getWidth() * taskData.bitmap.getHeight())];
                taskData.bitmap.getPixels(otherPixels, 0, taskData.bitmap.getWidth(), 0, 0, taskData.bitmap.getWidth(), taskData.bitmap.getHeight());
                if (!Arrays.equals(pixels, otherPixels)) {
                    return false;
                }
            }
            if (this.gapLen != taskData.gapLen) {
                return false;
            }
            if (this.gapType != taskData.gapType) {
                return false;
            }
            if (this.pages != taskData.pages) {
                return false;
            }
            if (this.density != taskData.density) {
                return false;
            }
            if (this.quality != taskData.quality) {
                return false;
            }
            if (this.motorMode != taskData.motorMode) {
                return false;
            }
            if (this.autoPowerOff != taskData.autoPowerOff) {
                return false;
            }
            if (this.language != taskData.language) {
                return false;
            }
            if (this.direction != taskData.direction) {
                return false;
            }
            if (this.speed != taskData.speed) {
                return false;
            }
            if (this.threshold != taskData.threshold) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override 
    public final String toString() {
        return "TaskData [matBitmap=" + this.bitmap + ", mPrintDensity=" + this.density + ", mPrintSpeed=" + this.speed + ", mPrintQuality=" + this.quality + ", mGapType=" + this.gapType + ", mGapLen=" + this.gapLen + ", mMotorMode=" + this.motorMode + ", mAutoPowerOff=" + this.autoPowerOff + ", mLanguage=" + this.language + ", mPrintDirection=" + this.direction + ", mPages=" + this.pages + ", mThreshold=" + this.threshold + "]";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }

    private PrintTask() {
    }

    /**
     * Arguments are positional and ordered differently from the field declarations, so a caller
     * must follow this signature: density, speed, quality, gapType, gapLen, motorMode,
     * autoPowerOff, language, direction, pages, threshold. The bitmap is kept by reference.
     */
    protected PrintTask(Bitmap bitmap, int density, int speed, int quality, int gapType, int gapLen, int motorMode, int autoPowerOff, int language, int direction, int pages, int threshold) {
        this.bitmap = bitmap;
        this.density = density;
        this.speed = speed;
        this.quality = quality;
        this.gapType = gapType;
        this.gapLen = gapLen;
        this.motorMode = motorMode;
        this.autoPowerOff = autoPowerOff;
        this.language = language;
        this.direction = direction;
        this.pages = pages;
        this.threshold = threshold;
    }

    /**
     * Packs each pixel row into bytes, with the leftmost pixel in the top bit. A bit is set when
     * the pixel's luminance is at or below threshold, so darker pixels print. Rows come back top
     * to bottom, one array per row, and a null bitmap gives null.
     */
    private static List<byte[]> toBitRows(Bitmap source, int threshold) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[(width * height)];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rounds up to whole bytes: width 10 gives 2 bytes, and pixel x 9 sets bit 128 >> 1 = 64
        // in byte 1.
        int rowBytes = (width + 7) / 8;
        ArrayList rows = new ArrayList(height);
        for (int y = 0; y < height; y++) {
            byte[] row = new byte[rowBytes];
            for (int index = 0; index < rowBytes; index++) {
                row[index] = 0;
            }
            for (int x = 0; x < width; x++) {
                int pixel = pixels[(y * width) + x];
                // Only red, green and blue are passed, so alpha is ignored and a fully transparent
                // black pixel counts as dark.
                int luminance = BitmapUtils.luminance(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                if (luminance <= threshold) {
                    int byteIndex = x / 8;
                    row[byteIndex] = (byte) ((128 >> (x % 8)) | row[byteIndex]);
                }
            }
            // trailing zero bytes are dropped; an all-zero row keeps its full length
            int last = rowBytes - 1;
            while (last >= 0 && row[last] == 0) {
                last--;
            }
            // Example: rowBytes 3 and row {0x80, 0, 0} leave last at 0, so the row becomes {0x80};
            // rows of differing lengths follow from this.
            if (last >= 0 && last + 1 < rowBytes) {
                byte[] trimmed = new byte[(last + 1)];
                for (int index = 0; index < last + 1; index++) {
                    trimmed[index] = row[index];
                }
                row = trimmed;
            }
            rows.add(row);
        }
        return rows;
    }

    // stats[0]: most set bits in one row, stats[1]: highest average over a run of window rows
    private static PacketWriter.DataPackage buildStatsCommand(List<byte[]> rows, int window) {
        // Slides a window over per-row bit counts. Once window rows are summed, their average is
        // compared and the oldest row's count is subtracted, so the sum holds window minus one
        // rows before the next add. With window 3 and counts 4, 6, 8, 2, the averages 18/3 = 6 and
        // 16/3 = 5 give stats {8, 6}. With fewer rows than window, one average covers them all;
        // counts 4 and 6 give 10/2 = 5.
        int[] stats = new int[2];
        ByteUtils.clear(stats);
        int sum = 0;
        int count = 0;
        for (byte[] row : rows) {
            int bitCount = ByteUtils.bitCount(row);
            if (bitCount > stats[0]) {
                stats[0] = bitCount;
            }
            sum += bitCount;
            count++;
            if (count >= window) {
                int average = sum / window;
                if (average > stats[1]) {
                    stats[1] = average;
                }
                sum -= ByteUtils.bitCount(rows.get(count - window));
            }
        }
        if (count < window) {
            int average = sum / count;
            if (average > stats[1]) {
                stats[1] = average;
            }
        }
        // The two stats are passed as the int values of a code 37 command with no extra bytes.
        return PacketWriter.DataPackage.create(stats, (byte) 37, null);
    }

    /**
     * Returns null without a bitmap; otherwise the list holds the commands in the order they are
     * built. maxWidth caps the page width in pixels, and window is the run length handed to
     * buildStatsCommand. A DataPackage.create that returns null just leaves that command out.
     */
    protected final List buildCommands(int maxWidth, int window){
        if (this.bitmap == null) {
            return null;
        }
        ArrayList commands = new ArrayList();
        int headerLength = 0;
        PacketWriter.DataPackage startPackage = PacketWriter.DataPackage.create(null, (byte) 32, null);
        if (startPackage != null) {
            commands.add(startPackage);
            if (commands.size() > 0) {
                headerLength = 0 + ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
            }
        }
        // totalLength only feeds the log line at the end; no command carries it.
        int totalLength = headerLength;
        int density = this.density;
        // Example: density 3 adds a code 67 command with {3}, while the default -100 adds nothing.
        PacketWriter.DataPackage densityPackage = density < 0 ? null : PacketWriter.DataPackage.create(new int[]{density}, (byte) 67, null);
        if (densityPackage != null) {
            commands.add(densityPackage);
            if (commands.size() > 0) {
                totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
            }
        }
        int speed = this.speed;
        PacketWriter.DataPackage speedPackage = speed < 0 ? null : PacketWriter.DataPackage.create(new int[]{speed}, (byte) 68, null);
        if (speedPackage != null) {
            commands.add(speedPackage);
            if (commands.size() > 0) {
                totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
            }
        }
        int quality = this.quality;
        PacketWriter.DataPackage qualityPackage = quality < 0 ? null : PacketWriter.DataPackage.create(new int[]{quality}, (byte) 70, null);
        if (qualityPackage != null) {
            commands.add(qualityPackage);
            if (commands.size() > 0) {
                totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
            }
        }
        int gapType = this.gapType;
        PacketWriter.DataPackage gapTypePackage = gapType < 0 ? null : PacketWriter.DataPackage.create(new int[]{gapType}, (byte) 66, null);
        if (gapTypePackage != null) {
            commands.add(gapTypePackage);
            if (commands.size() > 0) {
                totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
            }
        }
        int gapLen = this.gapLen;
        PacketWriter.DataPackage gapLenPackage = gapLen < 0 ? null : PacketWriter.DataPackage.create(new int[]{gapLen}, (byte) 69, null);
        if (gapLenPackage != null) {
            commands.add(gapLenPackage);
            if (commands.size() > 0) {
                totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
            }
        }
        int motorMode = this.motorMode;
        PacketWriter.DataPackage motorModePackage = motorMode < 0 ? null : PacketWriter.DataPackage.create(new int[]{motorMode}, (byte) 71, null);
        if (motorModePackage != null) {
            commands.add(motorModePackage);
            if (commands.size() > 0) {
                totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
            }
        }
        int autoPowerOff = this.autoPowerOff;
        PacketWriter.DataPackage autoPowerOffPackage = autoPowerOff < 0 ? null : PacketWriter.DataPackage.create(new int[]{autoPowerOff}, (byte) 72, null);
        if (autoPowerOffPackage != null) {
            commands.add(autoPowerOffPackage);
            if (commands.size() > 0) {
                totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
            }
        }
        int language = this.language;
        PacketWriter.DataPackage languagePackage = language < 0 ? null : PacketWriter.DataPackage.create(new int[]{language}, (byte) 73, null);
        if (languagePackage != null) {
            commands.add(languagePackage);
            if (commands.size() > 0) {
                totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
            }
        }
        Bitmap page;
        int direction = this.direction;
        // 1 and 90 rotate by 90, 2 and 180 by 180, and 3 and 270 by -90; any other value,
        // including the unset -100, passes rotation 0.
        if (direction == 1) {
            page = BitmapUtils.rotate(this.bitmap, 90);
        } else if (direction == 2) {
            page = BitmapUtils.rotate(this.bitmap, 180);
        } else if (direction == 3) {
            page = BitmapUtils.rotate(this.bitmap, -90);
        } else if (direction == 90) {
            page = BitmapUtils.rotate(this.bitmap, 90);
        } else if (direction == 180) {
            page = BitmapUtils.rotate(this.bitmap, 180);
        } else if (direction == 270) {
            page = BitmapUtils.rotate(this.bitmap, -90);
        } else {
            page = BitmapUtils.rotate(this.bitmap, 0);
        }
        int width = page.getWidth();
        int height = page.getHeight();
        // A wider page keeps its centered maxWidth columns: width 400 with maxWidth 384 starts at
        // x 8 and keeps columns 8 to 391. A narrower page is not padded, and height is never cut.
        if (width > maxWidth) {
            page = Bitmap.createBitmap(page, (width - maxWidth) / 2, 0, maxWidth, height);
            width = page.getWidth();
            height = page.getHeight();
        }

        // Height and width describe the page after rotation and cropping, so they match the rows
        // sent below.
        PacketWriter.DataPackage heightPackage = PacketWriter.DataPackage.create(new int[]{height}, (byte) 38, null);
        if (heightPackage != null) {
            commands.add(heightPackage);
            if (commands.size() > 0) {
                totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
            }
        }
        // The width goes out in bytes, rounded up: 384 pixels give 48 and 385 give 49, even though
        // trimmed rows may be shorter.
        PacketWriter.DataPackage widthPackage = PacketWriter.DataPackage.create(new int[]{(width + 7) / 8}, (byte) 39, null);
        if (widthPackage != null) {
            commands.add(widthPackage);
            if (commands.size() > 0) {
                totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
            }
        }
        int threshold = this.threshold;
        if (threshold < 0) {
            threshold = 192;
        }
        List bitRows = toBitRows(page, threshold);
        // toBitRows returns null only for a null page.
        if (bitRows == null) {
            return null;
        }
        PacketWriter.DataPackage statsPackage = buildStatsCommand(bitRows, window);
        if (statsPackage != null) {
            commands.add(statsPackage);
            if (commands.size() > 0) {
                totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
            }
        }
        // a row equal to the next one is not sent; the count of such repeats goes with the next sent row
        int repeat = 0;
        for (int index = 0; index < bitRows.size(); index++) {
            byte[] row = (byte[]) bitRows.get(index);
            byte[] nextRow = index < bitRows.size() - 1 ? (byte[]) bitRows.get(index + 1) : null;
            // Example rows A, A, A, B: indexes 0 and 1 only count repeats, and index 2 sends A
            // with repeat 2. The last row B is sent with repeat 0, since a row with no next row is
            // always sent.
            if (nextRow == null || !ByteUtils.isSameRow(row, nextRow)) {
                // A blank row sends only its repeat count under code 34, with no row bytes.
                if (ByteUtils.isBlank(row)) {
                    PacketWriter.DataPackage blankRowPackage = PacketWriter.DataPackage.create(new int[]{repeat}, (byte) 34, null);
                    if (blankRowPackage != null) {
                        commands.add(blankRowPackage);
                        if (commands.size() > 0) {
                            totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
                        }
                    }
                } else {
                    // Leading zero bytes are cut and their count sent, so together with the
                    // trailing cut in toBitRows only the span from the first to the last nonzero
                    // byte travels. For example, {0, 0, 0x0F, 0xF0} sends {repeat, 2} and {0x0F,
                    // 0xF0} under code 33.
                    int leadingZeros = ByteUtils.leadingZeros(row);
                    byte[] trimmed = new byte[(row.length - leadingZeros)];
                    ByteUtils.clear(trimmed);
                    ByteUtils.copy(row, leadingZeros, trimmed, trimmed.length);
                    PacketWriter.DataPackage rowPackage = PacketWriter.DataPackage.create(new int[]{repeat, leadingZeros}, (byte) 33, trimmed);
                    if (rowPackage != null) {
                        commands.add(rowPackage);
                        if (commands.size() > 0) {
                            totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
                        }
                    }
                }
                repeat = 0;
            } else {
                repeat++;
            }
        }
        // Code 40 with no values follows the last row command.
        PacketWriter.DataPackage endPackage = PacketWriter.DataPackage.create(null, (byte) 40, null);
        if (endPackage != null) {
            commands.add(endPackage);
            if (commands.size() > 0) {
                totalLength += ((PacketWriter.DataPackage) commands.get(commands.size() - 1)).getPackedLength();
            }
        }
        Log.i("BluetoothSynchronous", "One Page Data Bytes: " + totalLength);
        return commands;
    }
}
