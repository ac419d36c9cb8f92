/*
 * Models one message of the printer link as a command byte plus optional data, and converts
 * between that model and wire bytes. Framed messages are a start byte, the command, a one- or
 * two-byte length, the data and a checksum. Outgoing frames start with 0xAA; incoming ones start
 * with 0xBB and are parsed by valueOf. T20 replies are translated by valueOfT20 into packages
 * keyed with T10 and T20 command codes. A command of 0 means raw data with no frame. popByte,
 * popShort and popEBV share a caller-held KMInteger cursor that each successful read advances.
 */
package com.brabevia.kmlib.kmprintAsync;

import com.brabevia.kmlib.kmcommon.common.KMArrays;
import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.brabevia.kmlib.kmcommon.common.KMString;

import java.io.InvalidObjectException;
import java.util.Arrays;

/********************************************************************************
 *                             DataPackage                                     *
 ********************************************************************************/
public class DataPackage {

    //协议
    public final static int MAX_EBV_VALUE = 0x3FFF;// 14bit最大值
    public final static byte HOST_TO_DEVICE_DATA_START = (byte) 0xaa;//数据包开始
    public final static byte DEVICE_TO_HOST_DATA_START = (byte) 0xbb;//数据包开始

    /**
     * Adds the bytes in [start, end) and returns the low 8 bits of the bitwise complement. A sum
     * plus its own complement has 0xFF as its low byte, so recomputing over a frame that includes
     * its checksum gives 0, which valueOf tests. Example: command 0x7C with no data has bytes
     * 0x7C, 0x00 and checksum 0x83; 0x7C + 0x00 + 0x83 = 0xFF, whose complement byte is 0.
     */
    public static byte calcCRC(byte[] data, int start, int end) {
        int crc = 0;

        for (int j = start; j < end; j++) {
            crc += KMInteger.toInteger(data[j]);
        }

        return (byte) (~crc);
    }

    //尝试解析DataPackage, 若有成功返回解析成功的 package, 否则返回 null, 出现异常抛出 InvalidObjectException
    public static DataPackage valueOf(byte[] data, int offset, int len) throws InvalidObjectException {
        if (data[offset] != DEVICE_TO_HOST_DATA_START) {//Package 至少要以 (byte) 0xbb 开头
            throw new InvalidObjectException("Package should start with 0x" + KMInteger.toHexString(DEVICE_TO_HOST_DATA_START));
        }
        final int realLen = len - offset;//实际可用的 byte 数量
        if (realLen < 4) {
            return null;// 至少数据包有: (byte) 0xbb 命令 命令长度 校验码 四个组成,说明需要等待更多数据
        }

        //以 14bit 表示命令长度

        if (KMInteger.toInteger(data[offset + 2]) >= 0xC0) {//最高2bit超过 0xC0 特殊处理,以满足最多可存在 16383 个命令数据块
            if (realLen < 5) {
                return null;// 至少数据包有: (byte) 0xbb 命令 命令长度 命令长度 校验码 五个组成,说明需要等待更多数据
            }
            int cmdLen = ((KMInteger.toInteger(data[offset + 2]) & ~0xC0) << 8) + KMInteger.toInteger(data[offset + 3]);
            if (realLen < cmdLen + 5) {
                return null;// 说明数据包不完整
            }
            // The checksum range covers the command, both length bytes, the data and the checksum
            // byte itself.
            if (calcCRC(data, offset + 1, offset + cmdLen + 5) != 0) {
                throw new InvalidObjectException("Package CRC error!");
            }
            // A zero length gives a package with null data, which getDataLen reports as 0.
            return cmdLen <= 0 ? new DataPackage(data[offset + 1]) : new DataPackage(data[offset + 1], Arrays.copyOfRange(data, offset + 4, offset + cmdLen + 4));
        }

        // One-byte form: the length byte is below 0xC0, so at most 191 data bytes and a frame of
        // cmdLen + 4.
        int cmdLen = KMInteger.toInteger(data[offset + 2]);

        if (realLen < cmdLen + 4) {
            return null;// 说明数据包不完整
        }

        if (calcCRC(data, offset + 1, offset + cmdLen + 4) != 0) {
            throw new InvalidObjectException("Package CRC error!");
        }

        return cmdLen <= 0 ? new DataPackage(data[offset + 1]) : new DataPackage(data[offset + 1], Arrays.copyOfRange(data, offset + 3, offset + cmdLen + 3));
    }

    /**
     * mData is null for a command-only package; the readers below treat that as length 0 through
     * getDataLen.
     */
    final public byte mCMD;
    final public byte[] mData;

    public DataPackage(byte command) {
        mCMD = command;
        mData = null;
    }

    /**
     * Allocates its own array of data.length bytes and fills it with KMArrays.copyTo, so the
     * package does not share the caller's array.
     */
    public DataPackage(byte command, byte[] data) {
        mCMD = command;
        mData = new byte[data.length];
        KMArrays.copyTo(mData, 0, data);
    }

    /**
     * Joins two ranges into one data array: end0 - start0 bytes from data0, then end1 - start1
     * bytes from data1, the second copy starting where the first ends.
     */
    public DataPackage(byte command, byte[] data0, int start0, int end0, byte[] data1, int start1, int end1) {
        mCMD = command;
        mData = new byte[end0 - start0 + end1 - start1];
        KMArrays.copyTo(mData, 0, data0, start0, end0);
        KMArrays.copyTo(mData, end0 - start0, data1, start1, end1);
    }

    public DataPackage(byte command, byte value) {
        mCMD = command;
        mData = new byte[1];
        mData[0] = value;
    }

    public DataPackage(byte command, byte value0, byte value1) {
        mCMD = command;
        mData = new byte[2];
        mData[0] = value0;
        mData[1] = value1;
    }

    public DataPackage(byte command, byte value0, byte value1, byte value2) {
        mCMD = command;
        mData = new byte[3];
        mData[0] = value0;
        mData[1] = value1;
        mData[2] = value2;
    }

    /**
     * With ebv set, values below 0xC0 take one byte and larger ones take two bytes with both top
     * bits set. For example, 100 gives 0x64, and 300 (0x12C) gives 0xC1 0x2C, which popEBV reads
     * back as 300. Without ebv the value is always two bytes, high byte first.
     */
    public DataPackage(byte command, short value, boolean ebv) {
        mCMD = command;

        if (ebv) {
            if (value >= 0xC0) {
                mData = new byte[2];
                mData[0] = (byte) ((value >> 8) | 0xC0);
                mData[1] = (byte) (value & 0xFF);
            } else {
                mData = new byte[1];
                mData[0] = (byte) (value & 0xFF);
            }
        } else {
            mData = new byte[2];
            mData[0] = (byte) (value >> 8);
            mData[1] = (byte) (value & 0xFF);
        }
    }

    //读取失败时返回 defaultValue
    public byte popByte(KMInteger offset, byte defaultValue) {
        // On success the cursor moves past the byte read; a null cursor or one at or past the end
        // leaves everything unchanged.
        if (offset != null && offset.value < getDataLen()) {
            final byte ret = mData[offset.value];
            offset.value += 1;
            return ret;
        }
        return defaultValue;
    }

    public byte popByte(byte defaultValue) {
        // The cursor-less overloads start from a fresh cursor at 0, so they always read from the
        // first data byte and cannot step through the data.
        return popByte(new KMInteger(0), defaultValue);
    }

    public byte popByte() {
        return popByte(new KMInteger(0), (byte) 0);
    }

    //读取失败时返回 defaultValue
    public short popShort(KMInteger offset, short defaultValue) {
        // With two bytes left, reads high byte first, e.g. 0x01 0x2C gives 300 and the cursor
        // moves by 2. With only one byte left, that byte alone is returned and the cursor moves by
        // 1, so a short read at the end is not a failure.
        if (offset != null && offset.value + 1 < getDataLen()) {
            final byte ret = mData[offset.value];
            final byte ret1 = mData[offset.value + 1];
            offset.value += 2;
            return (short) ((KMInteger.toInteger(ret) << 8) | KMInteger.toInteger(ret1));
        } else if (offset != null && offset.value < getDataLen()) {
            final byte ret = mData[offset.value];
            offset.value += 1;
            return (short) KMInteger.toInteger(ret);
        }
        return defaultValue;
    }

    public short popShort(short defaultValue) {
        return popShort(new KMInteger(0), defaultValue);
    }

    public short popShort() {
        return popShort(new KMInteger(0), (short) 0);
    }

    //读取失败时返回 defaultValue
    public short popEBV(KMInteger offset, short defaultValue) {
        // For example, 0xC1 0x2C reads as 300 with the cursor moved by 2, the inverse of pushEBV
        // and the ebv constructor; 0x64 reads as 100 with the cursor moved by 1.
        if (offset != null && offset.value < getDataLen()) {
            final byte ret0 = mData[offset.value];
            final int ret = KMInteger.toInteger(ret0);
            // Both top bits start a two-byte value when a second byte exists, and the low 6 bits
            // become the high part. A flagged last byte is returned whole.
            if ((ret & 0xC0) == 0xC0 && offset.value + 1 < getDataLen()) {
                final byte ret1 = mData[offset.value + 1];
                offset.value += 2;
                return (short) (((ret & 0x3F) << 8) | KMInteger.toInteger(ret1));
            } else {
                offset.value += 1;
                return (short) ret;
            }
        }
        return defaultValue;
    }

    public short popEBV(short defaultValue) {
        return popEBV(new KMInteger(0), defaultValue);
    }

    public short popEBV() {
        return popEBV(new KMInteger(0), (short) 0);
    }

    //默认返回值为 null
    public String popString(String defaultValue) {
        // Passes the whole data array, with no cursor, and falls back to the default when
        // KMString.createStringWithTailZero gives null.
        if (getDataLen() <= 0) {
            return defaultValue;
        }
        final String retS = KMString.createStringWithTailZero(mData);
        return retS != null ? retS : defaultValue;
    }

    public String popString() {
        return popString(null);
    }

    //默认返回值为 null
    public int[] popIntArray() {
        final int dataLen = getDataLen();
        if (dataLen <= 0) {
            return null;
        }

        // One int per data byte in the same order, each through KMInteger.toInteger; an empty
        // package gives null rather than a zero-length array.
        final int[] ret = new int[dataLen];

        for (int i = 0; i < dataLen; i++) {
            ret[i] = KMInteger.toInteger(mData[i]);
        }

        return ret;
    }

    //获取该包的数据部分的长度
    public int getDataLen() {
        return mData == null ? 0 : mData.length;
    }

    //获取整个包的长度
    public int getPackageLen() {
        // A framed size is the data plus start, command, length and checksum bytes, with a second
        // length byte from 0xC0 data bytes on: 3 data bytes give 7, and 200 give 205. Command 0 is
        // unframed, so the size is the data alone.
        final int dataLen = getDataLen();

        if (mCMD != 0) {
            if (dataLen >= 0xC0) {
                return dataLen + 5;
            } else {
                return dataLen + 4;
            }
        }

        return dataLen;
    }

    public byte[] toBytes() {
        final int packageLen = getPackageLen();
        final int dataLen = getDataLen();
        final byte[] data = new byte[packageLen];

        if (mCMD != 0) {
            // Frames start with 0xAA, while valueOf accepts only 0xBB, so valueOf would reject
            // these bytes.
            data[0] = HOST_TO_DEVICE_DATA_START;
            data[1] = mCMD;
            if (dataLen >= 0xC0) {
                // For 200 data bytes this writes 0xC0 0xC8, the same two-byte form valueOf
                // decodes.
                data[2] = (byte) (0xC0 | (dataLen >> 8)); // 8 bit to 14 bit
                data[3] = (byte) (dataLen & 0xFF);
                KMArrays.copyTo(data, 4, mData, 0, dataLen);
                // The checksum is taken from the command byte up to the checksum slot, so running
                // calcCRC over the finished frame from index 1 gives 0.
                data[4 + dataLen] = calcCRC(data, 1, 4 + dataLen);
            } else {
                data[2] = (byte) (dataLen & 0xFF);
                KMArrays.copyTo(data, 3, mData, 0, dataLen);
                data[3 + dataLen] = calcCRC(data, 1, 3 + dataLen);
            }
            return data;
        } else {
            // Command 0: the data bytes alone, with no start byte, length or checksum.
            KMArrays.copyTo(data, 0, mData, 0, dataLen);
            return data;
        }
    }

    @Override
    public String toString() {
        return KMArrays.toString(toBytes(), KMArrays.HexSeperator.WithOx);
    }

    /**
     * Writes value at pos in the same form as the ebv constructor and returns the next free
     * position. The caller must leave room for two bytes when value is 0xC0 or more.
     */
    public static int pushEBV(byte[] data, int pos, short value) {
        if (value >= 0xC0) {
            data[pos + 0] = (byte) ((value >> 8) | 0xC0);
            data[pos + 1] = (byte) (value & 0xFF);
            pos += 2;
        } else {
            data[pos + 0] = (byte) value;
            pos += 1;
        }
        return pos;
    }

    //尝试解析T20应答包, 数据不足或无法识别时返回 null
    public static DataPackage valueOfT20(byte[] data, int offset, int len) throws InvalidObjectException {
        if (data[offset] != CommandT20.DEVICE_TO_HOST_DATA_START) {
            throw new InvalidObjectException("Package should start with 0x" + KMInteger.toHexString(CommandT20.DEVICE_TO_HOST_DATA_START));
        }
        final int realLen = len - offset;//实际可用的 byte 数量
        switch (data[offset + 1]) {
            case CommandT20.RESPOND_PROGRESS:
                if (realLen < 3) {
                    return null;
                }
                return new DataPackage(CommandT20.CMD_PRINT_STEP, data[offset + 2]);
            case CommandT20.RESPOND_STATUS:
                if (realLen < 4) {
                    return null;
                }
                // Waits for four bytes but keeps only the status byte at offset + 2, relabelled
                // with the T10 code CMD_IS_PRINTABLE.
                return new DataPackage(CommandT10.CMD_IS_PRINTABLE, data[offset + 2]);
            case CommandT20.RESPOND_BUFFERSIZE:
                if (realLen < 4) {
                    return null;
                }
                // Keeps the two buffer bytes in order, readable as one high-byte-first value with
                // popShort.
                return new DataPackage(CommandT10.CMD_BUFFER_SIZE, data[offset + 2], data[offset + 3]);
            case CommandT20.RESPOND_USBCTRL:
                if (realLen < 3) {
                    return null;
                }
                // Flow value 0 maps to CMD_FLOW_OFF and 1 to CMD_FLOW_ON; any other value gives
                // null.
                if (data[offset + 2] == 0) {
                    return new DataPackage(CommandT20.CMD_FLOW_OFF);
                }
                if (data[offset + 2] == 1) {
                    return new DataPackage(CommandT20.CMD_FLOW_ON);
                }
                return null;
            case CommandT20.RESPOND_CANCEL:
                if (realLen < 3) {
                    return null;
                }
                return new DataPackage(CommandT20.CMD_PRINT_CANCEL);
            default:
                return null;
        }
    }
}
