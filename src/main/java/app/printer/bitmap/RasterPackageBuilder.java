/*
 * Turns a bitmap into a raster print job inside the builder's packet chain. build first calls
 * readOptions, which starts a fresh chain, converts margins and appends optional quality, density,
 * speed and gap commands. encodeBitmap then rotates the image, encodes each row and drops leading
 * and trailing blank rows. It appends a page header, then the rows packed into packets of up to
 * 512 bytes, then a one-byte closing packet, and finish only logs. readOptions must run before
 * encodeBitmap or any set method, because those append to the buffer it creates and use the
 * rotation it reads.
 */
package app.printer.bitmap;

import android.graphics.Bitmap;
import android.os.Bundle;

import app.bluetooth.printer.PrintTask2;
import app.util.BitmapUtils;

import printer.bluetooth.PrinterParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class RasterPackageBuilder extends BitmapPackageBuilder {
    public RasterPackageBuilder(PrinterParam printerParam) {
        super(printerParam);
    }

    /**
     * Concatenates encoded rows and flushes a packet whenever the next row would push it past 512
     * bytes. With 48-byte rows, ten rows make 480 bytes and an eleventh would make 528, so a
     * packet is sent at 480 and the eleventh row starts the next one. Returns the number of rows,
     * not packets; null or empty input appends nothing and returns 0.
     */
    private int appendLines(ArrayList<byte[]> rasterLines) {
        if (rasterLines != null && rasterLines.size() != 0) {
            int len = 0;
            ArrayList<byte[]> buffers = new ArrayList<>();
            byte[] buffer = new byte[0];
            Iterator iterator = rasterLines.iterator();

            // join the lines into packets of at most 512 bytes
            while (iterator.hasNext()) {
                byte[] bytes = (byte[]) iterator.next();
                if (bytes.length + len > '\u0200') {
                    this.appendCommand(new ResponsePacket((byte) 0, buffer));
                    buffer = new byte[0];
                    len = 0;
                }

                len += bytes.length;
                byte[] newBuffer = new byte[buffer.length + bytes.length];
                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                System.arraycopy(bytes, 0, newBuffer, buffer.length, bytes.length);
                buffer = newBuffer;
            }

            // Sends the last partial packet; without this the final rows would never be appended.
            if (buffer.length > 0) {
                this.appendCommand(new ResponsePacket((byte) 0, buffer));
            }

            return rasterLines.size();
        } else {
            return 0;
        }
    }

    @Override
    public boolean build(Bitmap bitmap, Bundle options, int copies, int density) {
        this.readOptions(options);
        // A failed encode returns false before finish runs; otherwise the result is finish's,
        // which is always true.
        return !this.encodeBitmap(bitmap, copies, density) ? false : this.finish();
    }

    /**
     * Writes the collected figures to the log at debug level and the byte total at warn level,
     * then reports success.
     */
    public boolean finish() {
        BufferNode cur = this.currentBuffer;
        BufferNode first = this.firstBuffer;
        this.currentBuffer = first;
        int a = first.position;
        first.position = this.savedIndex;
        this.currentBuffer.position = a;
        this.currentBuffer = cur;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Byte TWidth   : " + this.byteWidth);
            LOG.debug("Buffer Count : " + this.bufferCount);
            LOG.debug(" MaxSfDots   : " + this.maxSfDots);
            LOG.debug(" MaxLEDots   : " + this.maxLeDots);
            LOG.debug(" MinSfDots   : " + this.minSfDots);
            LOG.debug(" TotalDots   : " + this.totalDots);
            LOG.debug(" MaxLine     : " + this.maxLine);
            LOG.debug(" SumLines    : " + this.sumLines);
            LOG.debug(" MaxPrint    : " + this.maxPrint);
            LOG.debug(" SumPrints   : " + this.sumPrints);
        }

        LOG.warn(" Total Bytes : " + this.totalBytes);
        LOG.warn("End   BitmapPackage");
        return true;
    }

    public boolean encodeBitmap(Bitmap bitmapFile, int copies, int density) {
        if (bitmapFile == null) {
            return false;
        } else {
            // Widths and rows are both taken from the rotated copy.
            Bitmap bitmap = BitmapUtils.rotateAndConvert(bitmapFile, this.rotation.ordinal(), Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                return false;
            } else {
                int tWidth = (bitmap.getWidth() + leftMargin + rightMargin + 7) / 8;
                int lineWidth = (printerWidth + 7) / 8;
                if (tWidth > lineWidth) {
                    tWidth = lineWidth;
                }

                int widthInBytes = (bitmap.getWidth() + 7) / 8;
                int pageHeight = bitmap.getHeight();
                // byteWidth only ever shrinks here. An image narrower than the current value
                // lowers it, and readOptions does not restore it, so the smaller value carries
                // over to later builds on this instance.
                if (widthInBytes <= this.byteWidth) {
                    this.byteWidth = widthInBytes;
                    pageHeight = bitmap.getWidth();
                }

                ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
                ArrayList<byte[]> rasterLines = new ArrayList<>();
                // Truncates, unlike widthInBytes: a 383-pixel-wide image gives 47 here but 48
                // above.
                int paperWidth = bitmap.getWidth() / 8;
                int height = bitmap.getHeight();
                int line = 0;
                int feed_lines = 0;
                int blankLines = 0;
                int lastHeadLine = 0;
                boolean isHeadLine = true;

                try {
                    // leading blank rows are only counted, inner blank rows are written before the next printed row
                    for (; line < height; line++) {
                        byte[] thisLine = PrintTask2.encodeRasterRow(bitmap, line);
                        // A two-byte encoding starting with 21 counts as a blank row.
                        if (thisLine.length == 2 && thisLine[0] == 21) {
                            if (isHeadLine) {
                                feed_lines++;
                                lastHeadLine = line;
                            } else {
                                blankLines++;
                            }
                        } else {
                            while (blankLines > 0) {
                                bitmapStream.write(PrintCommands.BLANK_LINE);
                                rasterLines.add(PrintCommands.BLANK_LINE);
                                blankLines--;
                            }
                            bitmapStream.write(thisLine);
                            rasterLines.add(thisLine);
                            isHeadLine = false;
                        }
                    }

                    // count the trailing rows left out of the page height
                    int tailLines = 0;
                    // Scans upward from the bottom and stops above lastHeadLine, so rows already
                    // counted as leading feed are never counted twice; an all-blank image leaves
                    // tailLines at 0.
                    line = height - 1;
                    while (line > lastHeadLine) {
                        byte[] thisLine = PrintTask2.encodeRasterRow(bitmap, line);
                        if (thisLine.length != 2 || thisLine[0] != 21) {
                            break;
                        }

                        ++tailLines;
                        --line;
                    }

                    // Example: 100 rows with rows 0-4 and 90-99 blank give feed_lines 5, tailLines
                    // 10 and 85 image lines; for an all-blank image this is 0.
                    int imageLongerLines = height - feed_lines - tailLines;
                    // The stream holds the same bytes as rasterLines, inner blank rows included,
                    // and is used only for this length.
                    int pageLength = bitmapStream.toByteArray().length;
                    byte[] pageHeaderBuffer = PrintTask2.buildPageHeader(imageLongerLines, feed_lines, paperWidth, 0, density, copies, pageLength);
                    // The header must precede the rows, and the single-byte packet appended after
                    // them closes the page.
                    this.appendCommand(new ResponsePacket((byte) 0, pageHeaderBuffer));
                    this.appendLines(rasterLines);
                    this.appendCommand(new ResponsePacket((byte) 0, (byte) 12));
                } catch (IOException e) {
                    return true;
                } finally {
                    try {
                        bitmapStream.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }

                }

                return true;
            }
        }
    }

    public void setGap(int gap) {
        // The four set methods build the same eight-byte command and differ only in byte 5. The
        // cast keeps only the low eight bits of the value, and readOptions passes only 0 to 255.
        byte[] cmd = new byte[8];
        cmd[0] = 29;
        cmd[1] = 40;
        cmd[2] = 75;
        cmd[3] = 3;
        cmd[4] = 0;
        cmd[5] = 51;
        cmd[6] = 48;
        cmd[7] = (byte) gap;
        this.appendCommand(new ResponsePacket((byte) 0, cmd));
    }

    public void setDensity(int value) {
        byte[] cmd = new byte[8];
        cmd[0] = 29;
        cmd[1] = 40;
        cmd[2] = 75;
        cmd[3] = 3;
        cmd[4] = 0;
        cmd[5] = 48;
        cmd[6] = 48;
        cmd[7] = (byte) value;
        this.appendCommand(new ResponsePacket((byte) 0, cmd));
    }

    public void setQuality(int value) {
        byte[] cmd = new byte[8];
        cmd[0] = 29;
        cmd[1] = 40;
        cmd[2] = 75;
        cmd[3] = 3;
        cmd[4] = 0;
        cmd[5] = 50;
        cmd[6] = 48;
        cmd[7] = (byte) value;
        this.appendCommand(new ResponsePacket((byte) 0, cmd));
    }

    public void setSpeed(int value) {
        byte[] cmd = new byte[8];
        cmd[0] = 29;
        cmd[1] = 40;
        cmd[2] = 75;
        cmd[3] = 3;
        cmd[4] = 0;
        cmd[5] = 49;
        cmd[6] = 48;
        cmd[7] = (byte) value;
        this.appendCommand(new ResponsePacket((byte) 0, cmd));
    }

    public void readOptions(Bundle options) {
        // A null bundle is replaced by an empty one, so every option below takes its default.
        if (options == null) {
            options = new Bundle();
        }

        LOG.warn("Start BitmapPackage");
        if (LOG.isDebugEnabled()) {
            LOG.debug(options.toString());
            LOG.debug("PrinterDPI   : " + this.printerDpi);
            LOG.debug("PrinterWidth : " + this.printerWidth);
        }

        // Each call starts a new chain and resets the counters, dropping the previous job from
        // this builder.
        this.firstBuffer = new BufferNode();
        this.currentBuffer = this.firstBuffer;
        this.bufferCount = 1;
        this.totalBytes = 0;
        // Hundredths of a millimetre take precedence over pixels; if both are absent or negative,
        // the margin is 0.
        int h_margin = options.getInt("RIGHT_MARGIN_01MM", -1);
        if (h_margin < 0) {
            h_margin = options.getInt("RIGHT_MARGIN_PX", -1);
        } else {
            // Converts to dots: 300 (3 mm) at 203 dpi is 3 × 203 / 25.4 ≈ 23.98, which rounds to
            // 24.
            h_margin = Math.round((float) h_margin / 100.0F * ((float) this.printerDpi / 25.4F));
        }

        if (h_margin >= 0) {
            this.rightMargin = Math.max(0, h_margin);
        } else {
            this.rightMargin = 0;
        }

        int v_margin = options.getInt("TOP_MARGIN_01MM", -1);
        if (v_margin < 0) {
            v_margin = options.getInt("TOP_MARGIN_PX", -1);
        } else {
            v_margin = Math.round((float) v_margin / 100.0F * ((float) this.printerDpi / 25.4F));
        }

        if (v_margin >= 0) {
            this.topMargin = Math.max(0, v_margin);
        } else {
            this.topMargin = 0;
        }

        v_margin = options.getInt("BOTTOM_MARGIN_01MM", -1);
        if (v_margin < 0) {
            v_margin = options.getInt("BOTTOM_MARGIN_PX", -1);
        } else {
            v_margin = Math.round((float) v_margin / 100.0F * ((float) this.printerDpi / 25.4F));
        }

        if (v_margin >= 0) {
            this.bottomMargin = Math.max(0, v_margin);
        } else {
            this.bottomMargin = 0;
        }

        this.mode = LineMode.Line;
        this.lineStart = this.topMargin + 0;
        // Sized to the dots in 3 mm, rounded: at 203 dpi, 23.98 + 0.5 truncates to 24 entries.
        this.dotCounts = new int[(int) ((double) this.printerDpi * 3.0D / 25.4D + 0.5D)];

        this.lineLength = 0;
        this.lineCount = 0;
        this.maxSfDots = 0;
        this.maxLeDots = 0;
        this.minSfDots = 0;
        this.totalDots = 0;
        this.maxLine = 0;
        this.sumLines = 0;
        this.maxPrint = 0;
        this.sumPrints = 0;
        // Recorded before any setting command is appended, so it marks where the first buffer
        // stood at the start of the job.
        this.savedIndex = this.firstBuffer.position;
        // Setting commands are appended in the order quality, density, speed, gap, each only when
        // given within 0 to 255; out-of-range values send nothing.
        int value = options.getInt("PRINT_QUALITY", -1);
        if (value >= 0 && value <= 255) {
            this.setQuality(value);
        }

        value = options.getInt("PRINT_DENSITY", -1);
        if (value >= 0 && value <= 255) {
            this.setDensity(value);
        }

        value = options.getInt("PRINT_SPEED", -1);
        if (value >= 0 && value <= 255) {
            this.setSpeed(value);
        }

        value = options.getInt("GAP_TYPE", -1);
        if (value >= 0 && value <= 255) {
            this.setGap(value);
        }

        value = options.getInt("PRINT_DIRECTION", -1);
        // Absent or negative means Normal; 90 or 1 gives Right90.
        this.rotation = value >= 0 ? BitmapPackageBuilder.Rotation.fromDegrees(value) : BitmapPackageBuilder.Rotation.Normal;
        LOG.debug("Direction    : " + this.rotation.toString());

        value = options.getInt("IMAGE_THRESHOLD", -1);
        // Only 1 to 254 are accepted; 0, 255 and anything outside that range fall back to 192.
        if (value > 0 && value < 255) {
            this.threshold = value;
        } else {
            this.threshold = 192;
        }

        LOG.debug("Threshold    : " + this.threshold);
    }
}
