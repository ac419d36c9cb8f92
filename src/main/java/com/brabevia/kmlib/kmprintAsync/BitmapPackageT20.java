/*
 * Builds the package stream for one printer model from a bitmap. start reads options from a
 * Bundle, creates a fresh package list and pushes one settings package for each valid quality,
 * density, speed and gap option. print rotates and converts the image, thresholds each row into
 * packed dots and drops leading and trailing blank rows. It then pushes a block header, the row
 * data in packages of at most 512 bytes, and a closing package; end only logs totals. start must
 * run before print, since it creates the list that pushPackage appends to.
 */
package com.brabevia.kmlib.kmprintAsync;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.device.PrinterParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BitmapPackageT20 extends BitmapPackage {

    public static final byte[] ORDER_QUERY_LEN = {(byte) 0x1d, (byte) 0x28, (byte) 0x48, (byte) 0x02, (byte) 0x00, (byte) 0x31, (byte) 0x30};//模式识别查询
    public static final byte[] ORDER_QUERY_BATTERY = {(byte) 0x1d, (byte) 0x28, (byte) 0x48, (byte) 0x02, (byte) 0x00, (byte) 0x32, (byte) 0x30};//读取电池电量
    public static final byte[] ORDER_QUERY_CONNECT_TYPE = {(byte) 0x1d, (byte) 0x28, (byte) 0x48, (byte) 0x02, (byte) 0x00, (byte) 0x33, (byte) 0x30};//查询打印机连接方式
    public static final byte[] ORDER_ONE_LINE = {(byte) 0x15, (byte) 0x01};//走一行纸
    public static final byte[] ORDER_END_CMD = new byte[]{(byte) 0x0C};//结束命令

    public BitmapPackageT20(PrinterParam printerParam) {
        super(printerParam);
    }

    public BitmapPackageT20(int printerDPI, int printerWidth) {
        super(printerDPI, printerWidth);
    }


    @Override
    public boolean print(Bitmap bmp, Bundle bundle) {
        start(bundle);
        if (!print(bmp)) {
            return false;
        }
        return end();
    }

    /**
     * 打印
     */
    @Override
    public boolean print(Bitmap bitmap) {

        if (bitmap == null) {
            return false;
        }

        Bitmap bmp = adjustBitmap(bitmap, mDirection, Bitmap.Config.ARGB_8888);
        if (bmp == null) {
            return false;
        }

        int rotXdot = (mLeftMargin + bmp.getWidth() + mRightMargin + 7) / 8;
        if (rotXdot > (mPrinterWidth + 7) / 8) {
            rotXdot = (mPrinterWidth + 7) / 8;
        }
        int varXdot = (bmp.getWidth() + 7) / 8;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        //调整宽度
        if (varXdot > mByteWidth) {
            varXdot = mByteWidth;
        } else {
            // An image narrower than the current byte width lowers mByteWidth, and it stays
            // lowered for later calls on this object: with 48 bytes and a 200-pixel image,
            // mByteWidth becomes 25.
            mByteWidth = varXdot;
            width = bmp.getWidth();
        }

        byte[] temp;
        int startRowIndex = 0;
        int stopRowIndex = 0;

        boolean isFirstRow = true;


        //block header: 17 dyl dyh yl yh dx 00 01 01 m1 m2 m3 m4 data
        int paddingUpLineCount = 0;
        int paddingDownLineCount = 0;
        ByteArrayOutputStream outputStream = null;
        ArrayList<byte[]> sendDataList = new ArrayList<byte[]>();

        try {
            outputStream = new ByteArrayOutputStream();
            // Counts whole bytes only, so a 203-pixel image gives dx 25; the header keeps just the
            // low 8 bits of it.
            int dx = bmp.getWidth() / 8;
            int height2 = bmp.getHeight();
            for (int i = 0; i < height2; i++) {
                temp = bitmapRowToBytesArrayNoPressed(bmp, i);
                // A blank row comes back as the two-byte ORDER_ONE_LINE, while an inked row starts
                // with 0x16 and is at least three bytes long. Leading blank rows are only counted.
                // Later blank rows are held back and sent as feeds only once another inked row
                // follows, so trailing blank rows are never sent. Example: blank, blank, ink,
                // blank, ink, blank counts two leading rows and sends ink, feed, ink.
                if (temp.length == 2 && temp[0] == (byte) 0x15) {
                    if (isFirstRow) {
                        ++paddingUpLineCount;
                        startRowIndex = i;
                    } else {
                        ++paddingDownLineCount;
                    }
                } else {
                    while (paddingDownLineCount > 0) {
                        outputStream.write(ORDER_ONE_LINE);
                        sendDataList.add(ORDER_ONE_LINE);
                        paddingDownLineCount--;
                    }
                    outputStream.write(temp);
                    sendDataList.add(temp);
                    isFirstRow = false;
                }
            }


            // Counts trailing blank rows from the bottom up, stopping at the first inked row or at
            // startRowIndex, which is the last leading blank row. In the example, startRowIndex is
            // 1 and only row 5 is counted.
            for (int i = height2 - 1; i > startRowIndex; i--) {
                temp = bitmapRowToBytesArrayNoPressed(bmp, i);
                if (temp.length == 2 && temp[0] == (byte) 0x15) {
                    ++stopRowIndex;
                } else {
                    break;
                }
            }

            // Gives the number of rows the data covers: 6 - 2 - 1 = 3 in the example. An all-blank
            // image gives 0, because the backward loop starts at startRowIndex itself and counts
            // nothing.
            int dy = height2 - paddingUpLineCount - stopRowIndex;

            // Both 16-bit counts go low byte first: a dy of 300 is stored as 44, then 1.
            byte[] lenBuf = new byte[6];
            lenBuf[0] = (byte) 0x17;
            lenBuf[1] = (byte) (dy % 256);
            lenBuf[2] = (byte) (dy / 256);
            lenBuf[3] = (byte) (paddingUpLineCount % 256);
            lenBuf[4] = (byte) (paddingUpLineCount / 256);
            lenBuf[5] = (byte) dx;

            int dataLength = outputStream.toByteArray().length;

            // The data length is four bytes, low byte first. The 6-byte and 7-byte parts are then
            // joined into one 13-byte header package, pushed ahead of the row data.
            byte[] linetwo = {0x00, 0x01, 0x01, (byte) (dataLength & 255),
                    (byte) (dataLength >> 8 & 255), (byte) (dataLength >> 16 & 255),
                    (byte) (dataLength >> 24 & 255)};
            //block数据发送
            byte[] printBlockHearData = new byte[lenBuf.length + linetwo.length];
            System.arraycopy(lenBuf, 0, printBlockHearData, 0, lenBuf.length);
            System.arraycopy(linetwo, 0, printBlockHearData, lenBuf.length, linetwo.length);
            pushPackage(new DataPackage((byte) 0x00, printBlockHearData));

            sendBytesData2(sendDataList);


            //添加结束命令
            pushPackage(new DataPackage((byte) 0x00, (byte) 0x0C));

        } catch (IOException e) {
            // 写入失败时直接结束，流在 finally 中关闭
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        return true;
    }


    /**
     * Packs row arrays into as few packages as possible, never splitting a row; the payload is
     * pushed as soon as the next row would take it past 512 bytes. With 50-byte rows, ten rows
     * make 500 bytes and the eleventh would reach 550, so 500 bytes go out and the eleventh starts
     * the next payload. The return value is the number of rows, not packages, and a null or empty
     * list pushes nothing.
     */
    private int sendBytesData2(ArrayList<byte[]> byteList) {
        if (byteList == null || byteList.size() == 0) {
            return 0;
        }
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        byte[] payload = new byte[0];
        int len = 0;
        int maxIndex = 512;
        for (byte[] payload2 : byteList) {
            if (payload2.length + len > maxIndex) {
                pushPackage(new DataPackage((byte) 0x00, payload));
                //重新累计包
                payload = new byte[0];
                len = 0;
            }
            //累计包
            len += payload2.length;
            //合包
            byte[] tempPayLoad = new byte[payload.length + payload2.length];
            System.arraycopy(payload, 0, tempPayLoad, 0, payload.length);
            System.arraycopy(payload2, 0, tempPayLoad, payload.length, payload2.length);

            payload = tempPayLoad;
        }

        //结束时，发送剩下字节
        if (payload.length > 0) {
            pushPackage(new DataPackage((byte) 0x00, payload));
        }


        return byteList.size();
    }


    /**
     * Resets all per-job state and replaces the package list with a single new buffer, so packages
     * from an earlier job are no longer reachable from this object. A null bundle becomes an empty
     * one, so every option takes its default.
     */
    @Override
    public void start(Bundle param) {
        if (param == null) {
            param = new Bundle();
        }

        Log.i("Start BitmapPackage");

        if (Log.dEnabled()) {
            Log.d(param.toString());
            Log.d("PrinterDPI   : " + mPrinterDPI);
            Log.d("PrinterWidth : " + mPrinterWidth);
        }

        mHead = mTail = new PackageListBuffer();
        mPackageBufferCount = 1;
        mPackageByteCount = 0;

        mRightMargin = param.getInt("RIGHT_MARGIN_01MM", -1);

        if (mRightMargin < 0) {
            mRightMargin = param.getInt("RIGHT_MARGIN_PX", -1);
        } else {
            // Hundredths of a millimetre become dots: 500 (5 mm) at 203 dpi is 5 × 203 / 25.4 ≈
            // 39.96, rounded to 40. Without that key the pixel key is read, and with neither key
            // the -1 is clamped to 0 below.
            mRightMargin = Math.round((float)mRightMargin / 100.0F * ((float)mPrinterDPI / 25.4F));
        }

        mRightMargin = Math.max(0, mRightMargin);
        mTopMargin = param.getInt("TOP_MARGIN_01MM", -1);
        if (mTopMargin < 0) {
            mTopMargin = param.getInt("TOP_MARGIN_PX", -1);
        } else {
            mTopMargin = Math.round((float)mTopMargin / 100.0F * ((float)mPrinterDPI / 25.4F));
        }

        mTopMargin = Math.max(0, mTopMargin);
        mBottomMargin = param.getInt("BOTTOM_MARGIN_01MM", -1);
        if (mBottomMargin < 0) {
            mBottomMargin = param.getInt("BOTTOM_MARGIN_PX", -1);
        } else {
            mBottomMargin = Math.round((float)mBottomMargin / 100.0F * ((float)mPrinterDPI / 25.4F));
        }

        mBottomMargin = Math.max(0, mBottomMargin);
        mLineAction = LineAction.Line;
        mLineCount = 0 + mTopMargin;
        mLELineDots = new int[(int)(3L * (long)mPrinterDPI / 25.4D + 0.5D)];
        mLELineDotsCount = mLELineDotsIndex = 0;
        mTotalDots = mMinSfDots = mMaxLEDots = mMaxSfDots = 0;
        mSumPrints = mMaxPrints = mSumLines = mMaxLines = 0;
        mPageParamOffset = mHead.mBufLen;

        int value;
        // Settings are pushed only for values 0 to 255, and always in the order quality, density,
        // speed, gap type. A missing key reads as -1 and pushes nothing.
        value = param.getInt("PRINT_QUALITY", -1);
        if (value >= 0 && value <= 0xff) {
            setPrintQulity(value);
        }
        value = param.getInt("PRINT_DENSITY", -1);
        if (value >= 0 && value <= 0xff) {
            setPrintDesity(value);
        }
        value = param.getInt("PRINT_SPEED", -1);
        if (value >= 0 && value <= 0xff) {
            setPrintSpeed(value);
        }
        value = param.getInt("GAP_TYPE", -1);
        if (value >= 0 && value <= 0xff) {
            setPageType(value);
        }

        // Any non-negative value goes through Direction.valueOf, so 1 and 90 both select Right90;
        // a missing or negative value gives Normal.
        value = param.getInt("PRINT_DIRECTION", -1);
        if (value >= 0) {
            mDirection = Direction.valueOf(value);
        } else {
            mDirection = Direction.Normal;
        }

        Log.d("Direction    : " + mDirection.toString());

        // Only 1 to 254 are accepted; 0, 255 or a missing key restore 192.
        value = param.getInt("IMAGE_THRESHOLD", -1);
        if (value > 0 && value < 0xff) {
            mThreshold = value;
        } else {
            mThreshold = BitmapPackage.DEFAULT_THRESHOLD;
        }

        Log.d("Threshold    : " + mThreshold);
    }

    /**
     * mTail and mHead.mBufLen are put back to their saved values right away, so the list reaches
     * callers as print left it. The method then logs the counters and always returns true.
     */
    @Override
    public boolean end() {
        //恢复打印参数信息
        PackageListBuffer savedTail = mTail;
        mTail = mHead;

        int savedBufLen = mHead.mBufLen;
        mHead.mBufLen = mPageParamOffset;

        mHead.mBufLen = savedBufLen;
        mTail = savedTail;
        if (Log.dEnabled()) {
            Log.d("Byte TWidth   : " + mByteWidth);
            Log.d("Buffer Count : " + mPackageBufferCount);
            Log.d(" MaxSfDots   : " + mMaxSfDots);
            Log.d(" MaxLEDots   : " + mMaxLEDots);
            Log.d(" MinSfDots   : " + mMinSfDots);
            Log.d(" TotalDots   : " + mTotalDots);
            Log.d(" MaxLine     : " + mMaxLines);
            Log.d(" SumLines    : " + mSumLines);
            Log.d(" MaxPrint    : " + mMaxPrints);
            Log.d(" SumPrints   : " + mSumPrints);
        }

        Log.i(" Total Bytes : " + mPackageByteCount);

        Log.i("End   BitmapPackage");
        return true;
    }

    /**
     * 打印浓度
     *
     * @param density 浓度
     */
    public void setPrintDesity(int density) {
//        1d 28 4b 03 00 30 30
        byte[] orderData = {(byte) 0x1D, (byte) 0x28, (byte) 0x4B, (byte) 0x03, (byte) 0x00, (byte) 0x30, (byte) 0x30, (byte) density};
        // Each of the four setting methods pushes one 8-byte package that differs only in its
        // sixth byte and the value. The value keeps just its low 8 bits, so 256 would be sent as
        // 0.
        pushPackage(new DataPackage((byte) 0x00, orderData));
    }

    /**
     * 打印速度
     *
     * @param printSpeed 速度
     */
    public void setPrintSpeed(int printSpeed) {
        byte[] temp = new byte[8];
        //1d 28 4b 03 00 31 30
        temp[0] = (byte) 0x1D;
        temp[1] = (byte) 0x28;
        temp[2] = (byte) 0x4B;
        temp[3] = (byte) 0x03;
        temp[4] = (byte) 0x00;
        temp[5] = (byte) 0x31;
        temp[6] = (byte) 0x30;
        temp[7] = (byte) printSpeed;
        pushPackage(new DataPackage((byte) 0x00, temp));
    }

    /**
     * 打印质量
     *
     * @param printQuality 质量
     */
    public void setPrintQulity(int printQuality) {
        byte[] temp = new byte[8];
        //1d 28 4b 03 00 32 30
        temp[0] = (byte) 0x1D;
        temp[1] = (byte) 0x28;
        temp[2] = (byte) 0x4B;
        temp[3] = (byte) 0x03;
        temp[4] = (byte) 0x00;
        temp[5] = (byte) 0x32;
        temp[6] = (byte) 0x30;
        temp[7] = (byte) printQuality;
        pushPackage(new DataPackage((byte) 0x00, temp));
    }

    /**
     * 设置纸张类型
     *
     * @param pageType 纸张类型
     */
    public void setPageType(int pageType) {
        byte[] temp = new byte[8];
        //1d 28 4b 03 00 33 30
        temp[0] = (byte) 0x1D;
        temp[1] = (byte) 0x28;
        temp[2] = (byte) 0x4B;
        temp[3] = (byte) 0x03;
        temp[4] = (byte) 0x00;
        temp[5] = (byte) 0x33;
        temp[6] = (byte) 0x30;
        temp[7] = (byte) pageType;
        pushPackage(new DataPackage((byte) 0x00, temp));
    }

    /**
     * bitmap转换成byte[]数组
     *
     * @param bitmap  图片
     * @param rowIndex 行索引
     */
    private byte[] bitmapRowToBytesArrayNoPressed(Bitmap bitmap, int rowIndex) {
        // Caps a row at 384 pixels and drops a final partial byte: 203 pixels give 25 bytes, so
        // pixels 200 to 202 never print. Trailing zero bytes are trimmed, and an all-zero row
        // returns the shared ORDER_ONE_LINE array, which callers must not modify. Otherwise the
        // result is 0x16, the kept byte count, then the bytes: a row inked only at pixel 0 gives
        // 0x16, 1, 0x80.
        byte[] buffer;
        byte[] result;
        int rowWidth = bitmap.getWidth();
        if (rowWidth >= 384) {
            rowWidth = 384;
        }

        int byteCount = rowWidth / 8;
        buffer = new byte[byteCount];
        this.pixelToByteArray(rowWidth, bitmap, rowIndex, buffer);
        int lastIndex = -1;

        for(int i = byteCount - 1; i >= 0; --i) {
            if (buffer[i] != 0) {
                lastIndex = i;
                break;
            }
        }

        //全空白行，走一行纸
        if (lastIndex < 0) {
            return ORDER_ONE_LINE;
        }
        result = new byte[lastIndex + 1 + 2];
        byte offset = 0;
        int startIndex = offset + 1;
        result[offset] = (byte) 0x16;
        result[startIndex++] = (byte) (offset  + lastIndex + 1);

        for(int i = 0; i <= lastIndex; ++i) {
            result[startIndex++] = buffer[i];
        }

        return result;
    }

    /**
     * 将某行像素点转成字节数组
     *
     * @param width         宽度
     * @param b             图片
     * @param lineIndex     行索引
     * @param outBytesArray 结果数组
     */
    private void pixelToByteArray(int width, Bitmap b, int lineIndex, byte[] outBytesArray) {
        // Packs pixels most significant bit first: pixel 0 sets 0x80, and pixel 9 sets 0x40 in the
        // second byte. A byte is stored only after its eighth pixel, so leftover pixels past a
        // multiple of 8 are never written.
        int byteCnt = 0;
        int tmp = 0;

        for (int i = 0; i < width; ++i) {
            int pixel = b.getPixel(i, lineIndex);
            if (Color.alpha(pixel) > 0) {
                int gray = toGray(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                // Transparent pixels never set a bit. With the default threshold of 192, a gray of
                // 192 prints and 193 does not.
                if (gray <= this.mThreshold) {
                    tmp |= 1 << 7 - (i % 8);
                }
            }

            if ((i + 1) % 8 == 0) {
                outBytesArray[byteCnt++] = (byte) tmp;
                tmp = 0;
            }
        }
    }

}
