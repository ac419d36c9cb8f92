/*
 * Builds and parses T10 printer packets. The outer class is a SocketWriter bound to an output
 * stream. The nested T10DataPackage holds one command byte and its payload: pack() serializes it
 * behind the host start byte, and unpack() parses device replies, requiring the device start byte,
 * an exact size and a matching checksum. generateDataPackage builds payloads from length-encoded
 * integers followed by raw data, and popEBV reads variable-length values out of a payload through
 * a caller-held offset.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import com.brabevia.kmlib.kmcommon.common.KMInteger;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * T10打印机数据包的封装与发送
 */
public class T10Package extends SocketWriter {

    /**
     * A null stream is rejected by SocketWriter with NullPointerException.
     */
    public T10Package(OutputStream out) {
        super(out);
    }

    /**
     * 指令驱动的数据包
     */
    public static class T10DataPackage implements android.os.Parcelable, Cloneable {

        /**
         * Returning 0 declares that the parcel holds no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order is command byte, length int, then the bytes only when the length is positive;
         * createFromParcel must read in exactly this order.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeByte(mCMD);
            out.writeInt(mLen);
            if (mLen > 0) {
                out.writeByteArray(mData);
            }
        }

        public static final Parcelable.Creator<T10DataPackage> CREATOR
                = new Parcelable.Creator<T10DataPackage>() {
            // The array is allocated with exactly len bytes before readByteArray fills it. With a
            // length of 0 nothing more is read, and the constructor stores null for the data.
            public T10DataPackage createFromParcel(Parcel in) {
                byte cmd = in.readByte();
                int len = in.readInt();
                byte[] data = new byte[0];
                if (len > 0) {
                    data = new byte[len];
                    in.readByteArray(data);
                }
                return new T10DataPackage(cmd, len, data);
            }

            public T10DataPackage[] newArray(int size) {
                return new T10DataPackage[size];
            }
        };

        /**
         * Object.clone copies the fields shallowly, so the copy shares the same mData array.
         * Because the class implements Cloneable, super.clone does not throw here.
         */
        protected T10DataPackage clone() {
            T10DataPackage dp = null;
            try {
                dp = (T10DataPackage) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return dp;
        }

        //主机发往设备的包头
        protected final static byte HOST_TO_DEVICE_DATA_START = (byte) 0xAA;
        //设备发往主机的包头
        protected final static byte DEVICE_TO_HOST_DATA_START = (byte) 0xBB;
        /**
         * The smallest packet has a one-byte length of 0 and no data. Both isBufferDataAPackage
         * and unpack reject shorter buffers.
         */
        protected final static int MIN_PACKAGE_LENGTH = 1 + 1 + 1 + 1;//启动字节1字节， 命令字1字节，长度1字节， 校验位1字节

        public final static byte CMD_BUFFER_SIZE = 0x77;
        public final static byte CMD_IS_PRINTABLE = 0x70;

        //参数查询指令
        protected final static byte CMD_DEVICE_TYPE = 0x78;
        protected final static byte CMD_DEVICE_NAME = 0x79;
        protected final static byte CMD_DEVICE_VERSION = 0x7A;
        protected final static byte CMD_SOFTWARE_VERSION = 0x7C;
        protected final static byte CMD_PRINTER_DPI = 0x71;
        protected final static byte CMD_PRINTER_WIDTH = 0x72;
        protected final static byte CMD_DENSITY = 0x43;
        protected final static byte CMD_SPEED = 0x44;
        protected final static byte CMD_QUALITY = 0x46;
        protected final static byte CMD_GAPTYPE = 0x42;
        protected final static byte CMD_GAPLEN = 0x45;
        protected final static byte CMD_MOTORMODE = 0x47;
        protected final static byte CMD_AUTOPOWEROFF = 0x48;
        protected final static byte CMD_LANGUAGE = 0x49;

        //Capability Query
        protected final static byte CMD_CAP_GAPTYPE = 0x52;
        protected final static byte CMD_CAP_MOTORMODE = 0x57;
        protected final static byte CMD_CAP_LANGUAGE = 0x59;

        protected final static byte CMD_COMMIT_PARAM = 0x4F;

        protected final static byte CMD_DEVICE_BTINFO = 0x7D;   //蓝牙相关信息

        protected final static byte CMD_PAGE_START = 0x20;  //页起始
        protected final static byte CMD_PAGE_PRINT = 0x21;
        protected final static byte CMD_PAGE_LINE = 0x22;
        protected final static byte CMD_PAGE_CONTROL = 0x23;
        protected final static byte CMD_PAGE_PARAM = 0x25;
        protected final static byte CMD_PAGE_HEIGHT = 0x26;
        protected final static byte CMD_PAGE_WIDTH = 0x27;

        //页结束
        protected final static byte CMD_PAGE_END = 0x28;

        /**
         * PageControl的参数
         */
        protected final static byte PAGE_CONTROL_GO_TO_NEXT_GAP = (byte) 0x01;
        protected final static byte PAGE_CONTROL_STOP_PRINT_AND_MOTOR = (byte) 0x02;

        //打印机参数查询指令列表
        protected final static byte[] PRINTER_PARAM_CMD_LIST = new byte[]
                {CMD_DEVICE_TYPE, CMD_DEVICE_NAME, CMD_DEVICE_VERSION
                , CMD_SOFTWARE_VERSION, CMD_PRINTER_DPI, CMD_PRINTER_WIDTH
                , CMD_DENSITY, CMD_SPEED, CMD_QUALITY, CMD_GAPTYPE, CMD_GAPLEN
                , CMD_MOTORMODE, CMD_AUTOPOWEROFF, CMD_LANGUAGE
                , CMD_CAP_GAPTYPE, CMD_CAP_MOTORMODE, CMD_CAP_LANGUAGE
        };

        public final byte mCMD;
        public int mLen; // 数据长度
        /**
         * The constructor sets this to null when mLen is 0, so readers check mLen before indexing
         * it.
         */
        public final byte[] mData;

        //启动字节 + 命令字 + 长度字段 + 数据 + 校验位
        public int length() {
            // pack() sizes its array the same way, but takes the field size from len2B instead of
            // spaceoflen.
            return 1 + 1 + BluetoothUtil.spaceoflen(mLen) + mLen + 1;
        }

        /**
         * 构造包
         *
         * @param cmd
         * @param len
         * @param data
         */
        public T10DataPackage(byte cmd, int len, byte[] data) {
            this.mCMD = cmd;
            // A negative len becomes 0, giving a package with null data.
            if (len < 0) len = 0;
            mLen = len;
            byte[] ba;
            if (mLen > 0) {
                ba = BluetoothUtil.clear(new byte[mLen]);
                if (data != null)
                    ba = BluetoothUtil.copy(data, 0, ba, 0, data.length < mLen ? data.length : mLen);
                mData = ba;
            } else {
                mData = null;
            }
        }

        /**
         * Layout: host start byte, command, encoded length, data, then a checksum byte.
         */
        public byte[] pack() {
            byte[] lb = BluetoothUtil.len2B(mLen);
            // If len2B cannot encode mLen, pack returns null, and callers must handle that.
            if (lb == null) return null;

            byte[] out = BluetoothUtil.clear(new byte[2 + lb.length + mLen + 1]);
            // This is the host start byte, and unpack accepts only the device start byte, so
            // unpack rejects the output of pack.
            out[0] = HOST_TO_DEVICE_DATA_START;
            out[1] = mCMD;

            {
                int pos = 2;
                for (int i = 0; i < lb.length; i++) {
                    out[pos] = lb[i];
                    pos++;
                }

                for (int i = 0; i < mLen; i++) {
                    out[pos] = mData[i];
                    pos++;
                }
                // The checksum starts at index 1, so the start byte is never part of it. These are
                // the arguments that isBufferDataAPackage and unpack use with the checksum at
                // index size - 1.
                out[pos] = BluetoothUtil.calCRC(out, 1, pos - 1);
            }
            return out;
        }

        /**
         * Checks only the minimum size and the trailing checksum, not the length field; unpack
         * does the full check.
         */
        protected static boolean isBufferDataAPackage(byte[] buffer, int size) {
            if (buffer == null || buffer.length < size) return false;
            if (size < MIN_PACKAGE_LENGTH) return false;
            // For example, with 5 buffered bytes the byte at index 4 is compared with
            // calCRC(buffer, 1, 3).
            return (buffer[size - 1] == BluetoothUtil.calCRC(buffer, 1, size - 2));
        }

        /**
         * 解析设备返回的一包数据，长度或校验不符时返回null
         */
        public static T10DataPackage unpack(byte[] buffer, int bufferLen) {
            // A null buffer, or a count larger than the array, returns null before anything is
            // read.
            if (buffer == null || buffer.length < bufferLen) return null;
            if (bufferLen < MIN_PACKAGE_LENGTH) return null;
            // Only device-to-host packets are parsed; any other first byte gives null.
            if (buffer[0] == DEVICE_TO_HOST_DATA_START) //下行的
            {
                byte cmd = buffer[1];
                // The length is decoded from bytes 2 and 3 even when the field is one byte; the
                // bufferLen >= 4 check keeps index 3 in range.
                int len = BluetoothUtil.toInt(buffer[2], buffer[3]);
                // A decoded length below 0xC0 means a one-byte field, otherwise a two-byte field.
                int spaceLength = len < 0xC0 ? 1 : 2; //长度字段占1或2字节

                // The 3 counts the start, command and checksum bytes. For a one-byte field and len
                // 2 the buffer must hold exactly 3 + 1 + 2 = 6 bytes, so a 7-byte buffer gives
                // null.
                if ((bufferLen - (3 + spaceLength + len)) != 0) //包大小不符
                {
                    return null;
                }
                byte[] data;
                // A negative length is treated as an empty payload.
                if (len < 0) {
                    data = null;
                    len = 0;
                } else if (len > 0) {
                    data = new byte[len];
                } else {
                    data = null;
                }
                // The data begins right after the length field, at index 3 or 4.
                int pos = len < 0xC0 ? 3 : 4;
                for (int i = 0; i < len; i++) {
                    data[i] = buffer[pos];
                    pos++;
                }
                // The checksum sits right after the data; if it does not match, the method falls
                // through and returns null.
                if (buffer[pos] == BluetoothUtil.calCRC(buffer, 1, pos - 1)) {
                    return new T10DataPackage(cmd, len, data);
                }
            }
            return null;
        }

        /**
         * 生成数据包：各参数按变长长度编码，之后追加数据
         */
        public static T10DataPackage generateDataPackage(int[] params, byte cmd, byte[] data) {
            // With neither params nor data, the result is a package with length 0 and null data.
            if ((params == null || params.length <= 0) && (data == null || data.length <= 0)) {
                return new T10DataPackage(cmd, 0, null);
            }
            if (params == null || params.length <= 0) {
                // The copy keeps later changes to the caller's array out of the package.
                byte[] copy = data.clone();
                return new T10DataPackage(cmd, copy.length, copy);
            }
            byte[] out = null;
            // Each parameter is encoded with len2B and appended in order. For example, params {p0,
            // p1} with data d give len2B(p0), len2B(p1), then d.
            for (int i = 0; i < params.length; i++) {
                if (out != null && out.length > 0) {
                    byte[] lb = BluetoothUtil.len2B(params[i]);
                    // If any parameter cannot be encoded, the whole package is abandoned with
                    // null.
                    if (lb == null || lb.length <= 0) return null;
                    byte[] merged = new byte[out.length + lb.length];
                    int pos = 0;
                    for (int j = 0; j < out.length; j++) {
                        merged[pos] = out[j];
                        pos++;
                    }
                    for (int j = 0; j < lb.length; j++) {
                        merged[pos] = lb[j];
                        pos++;
                    }
                    out = merged;
                } else {
                    out = BluetoothUtil.len2B(params[i]);
                }
                // This also covers the first parameter, whose encoding is taken directly from
                // len2B.
                if (out == null || out.length <= 0) return null;
            }
            if (data != null && data.length > 0) {
                byte[] merged = new byte[out.length + data.length];
                int pos = 0;
                for (int j = 0; j < out.length; j++) {
                    merged[pos] = out[j];
                    pos++;
                }
                for (int j = 0; j < data.length; j++) {
                    merged[pos] = data[j];
                    pos++;
                }
                out = merged;
            }
            // The payload length is the total of all encoded parameters plus the data.
            return new T10DataPackage(cmd, out.length, out);
        }

        /**
         * Reads one variable-length value at offset and moves offset past it. If both of the top
         * two bits of the first byte are set and a second byte exists, the value is (low 6 bits <<
         * 8) | next byte. For example, 0xC1 0x02 gives 258 and advances offset by 2. Otherwise one
         * byte is read and offset advances by 1. A null offset or one past the end returns dv
         * unchanged.
         */
        public short popEBV(KMInteger offset, short dv) {
            if (offset != null) {
                int len = mLen;
                if (offset.value < len) {
                    dv = (short) KMInteger.toInteger(mData[offset.value]);
                    if ((dv & 0xC0) == 0xC0 && offset.value + 1 < len) {
                        dv = (short) (((dv & 0x3F) << 8) | KMInteger.toInteger(mData[offset.value + 1]));
                        offset.value += 2;
                    } else {
                        offset.value += 1;
                    }
                }
            }
            return dv;
        }

        @Override
        public final String toString() {
            return "T10DataPackage [mCMD=" + mCMD + ", mLen=" + mLen +
                    ", mData=" + Arrays.toString(mData) +
                    "]";
        }
        @Override
        public final boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (obj == null ) return false;
            T10DataPackage T;
            boolean B=true;
            try
            {
                // An argument of another type makes this cast throw ClassCastException; the catch
                // prints it and returns false.
                T=(T10DataPackage) obj;
            if(mCMD!=T.mCMD) return false;
            // Arrays.equals treats two null arrays as equal, so two empty packages with the same
            // command compare equal.
            if (!Arrays.equals(mData, T.mData)) return false;
            if (mLen != T.mLen) return false;
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            return B;
        }

        @Override
        public final int hashCode() {
            // Uses the same three fields as equals, so equal packages hash the same;
            // Arrays.hashCode gives 0 for null data.
            int result = mCMD;
            result = 31 * result + Arrays.hashCode(mData);
            return 31 * result + mLen;
        }

        /**
         * 将CMD的值转换成字符串名字
         * CMD定义
         *
         * @param CMDValue
         * @return
         */
        public static String changeCMDValueToCMDName(byte CMDValue) {
            // Values without a case, including both start bytes, return null.
            String CMDName = null;

            // Casting a byte to int sign-extends it. Every command code listed is below 0x80, so
            // each one matches its case.
            switch ((int) CMDValue) {
                case (int) CMD_DEVICE_TYPE: {
                    CMDName = "DeviceType";
                    break;
                }
                case (int) CMD_DEVICE_NAME: {
                    CMDName = "DeviceName";
                    break;
                }
                case (int) CMD_DEVICE_VERSION: {
                    CMDName = "DeviceVersion";
                    break;
                }
                case (int) CMD_SOFTWARE_VERSION: {
                    CMDName = "SoftwareVersion";
                    break;
                }
                case (int) CMD_PRINTER_DPI: {
                    CMDName = "PrinterDPI";
                    break;
                }
                case (int) CMD_PRINTER_WIDTH: {
                    CMDName = "PrinterWidth";
                    break;
                }
                case (int) CMD_DENSITY: {
                    CMDName = "PrintDensity";
                    break;
                }
                case (int) CMD_SPEED: {
                    CMDName = "PrintSpeed";
                    break;
                }
                case (int) CMD_QUALITY: {
                    CMDName = "PrintQuality";
                    break;
                }
                case (int) CMD_GAPTYPE: {
                    CMDName = "GapType";
                    break;
                }
                case (int) CMD_GAPLEN: {
                    CMDName = "GapLen";
                    break;
                }
                case (int) CMD_MOTORMODE: {
                    CMDName = "MotorMode";
                    break;
                }
                case (int) CMD_AUTOPOWEROFF: {
                    CMDName = "AutoPowerOffTime";
                    break;
                }
                case (int) CMD_LANGUAGE: {
                    CMDName = "Language";
                    break;
                }
                case (int) CMD_COMMIT_PARAM: {
                    CMDName = "CommitParam";
                    break;
                }
                case (int) CMD_PAGE_START: {
                    CMDName = "PageStart";
                    break;
                }
                case (int) CMD_PAGE_PRINT: {
                    CMDName = "PagePrint";
                    break;
                }
                case (int) CMD_PAGE_LINE: {
                    CMDName = "PageLine";
                    break;
                }
                case (int) CMD_PAGE_CONTROL: {
                    CMDName = "PageControl";
                    break;
                }
                case (int) CMD_PAGE_PARAM: {
                    CMDName = "PageParam";
                    break;
                }
                case (int) CMD_PAGE_HEIGHT: {
                    CMDName = "PageHeight";
                    break;
                }
                case (int) CMD_PAGE_WIDTH: {
                    CMDName = "PageWidth";
                    break;
                }
                case (int) CMD_PAGE_END: {
                    CMDName = "PageEnd";
                    break;
                }
                case (int) CMD_IS_PRINTABLE: {
                    CMDName = "IsPrintable";
                    break;
                }
                case (int) CMD_BUFFER_SIZE: {
                    CMDName = "BufferSize";
                    break;
                }
                case (int) CMD_DEVICE_BTINFO: {
                    CMDName = "DeviceBTInfo";
                    break;
                }
                case (int) CMD_CAP_GAPTYPE: {
                    CMDName = "CapGapType";
                    break;
                }
                case (int) CMD_CAP_MOTORMODE: {
                    CMDName = "CapMotorMode";
                    break;
                }
                case (int) CMD_CAP_LANGUAGE: {
                    CMDName = "CapLanguage";
                    break;
                }
                // Zero is not one of the command constants and gets its own name here.
                case 0: {
                    CMDName = "isAllParamGetCmd";
                    break;
                }
            }
            return CMDName;
        }
    }
}
