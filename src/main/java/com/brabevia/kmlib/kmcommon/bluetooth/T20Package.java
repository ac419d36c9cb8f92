/*
 * Frames and decodes the byte messages of a printer link, where a reply starts with the marker
 * byte 0x1e, then a command byte, then command-specific data. A caller scans a receive buffer with
 * posPREFIX, slices from the found marker with getPackage, and unpack decodes that slice into a
 * T20DataPackage, recording in the static usedlen how many bytes it consumed. Outgoing commands
 * are built with generateDataPackage and turned into bytes with pack. The stream is handed to the
 * SocketWriter parent, and packages are Parcelable so they can be passed between Android
 * components.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.OutputStream;
import java.util.Arrays;

//Fields CMD fields DataLen Data
//Bytes   1      1    1     0-255

public class T20Package extends SocketWriter {

    public T20Package(final OutputStream out) {
        super(out);
    }

    /**
     * Looks only at the first max bytes and returns the index of the first 0x1e, or -1 if none is
     * there. For example, {0x00, 0x1e, 0x01} with max 3 gives 1.
     */
    public static int posPREFIX(byte[] retBuf, int max) {
        for (int i = 0; i < max; i++) {
            if (retBuf[i] == 0x1e)
                return i;
        }
        return -1;
    }

    /**
     * max is an end index, not a length, so bytes start to max-1 are decoded. For example, start 2
     * and max 7 hand a 5-byte slice to unpack, which then sees the marker at index 0.
     */
    public static T20DataPackage getPackage(byte[] retBuf, int start, int max) {
        byte[] newBuffer = new byte[max - start];
        System.arraycopy(retBuf, start, newBuffer, 0, max - start);
        return T20DataPackage.unpack(newBuffer, max - start);
    }

    public static class T20DataPackage implements Parcelable, Cloneable {

        /**
         * Static, so it is shared by every unpack call. It is reset to 0 before decoding and holds
         * the bytes consumed by the last successful decode, or 0 when the command byte is unknown
         * or the data is too short.
         */
        public static int usedlen = 0;
        protected static final byte[][] PRINTER_PARAM_CMD_LIST = new byte[][] {};

        public final byte mCMD;
        public int mLen;
        public final byte[] mData;

        /**
         * Builds a package whose payload is the single byte created, which is how one-byte status
         * replies are stored.
         */
        public T20DataPackage(final byte cmd, byte created) {
            mCMD = cmd;
            mLen = 1;
            mData = new byte[1];
            mData[0] = created;
        }

        /**
         * A negative len is clamped to 0, and a zero length leaves mData null. A longer data array
         * is cut to len bytes, and a shorter one fills only the front of the len-byte buffer.
         */
        public T20DataPackage(final byte cmd, int len, byte[] data) {
            mCMD = cmd;
            mLen = (len < 0) ? 0 : len;
            if (mLen > 0) {
                byte[] buffer = BluetoothUtil.clear(new byte[mLen]);
                if (data != null)
                    buffer = BluetoothUtil.copy(data, 0, buffer, 0, (data.length < mLen) ? data.length : mLen);
                mData = buffer;
            } else
                mData = null;
        }

        /**
         * A command byte of 0 makes pack emit these raw bytes with no leading command byte.
         */
        public T20DataPackage(byte[] src) {
            mCMD = 0;
            mLen = src.length;
            mData = BluetoothUtil.copy(src, 0, BluetoothUtil.clear(new byte[mLen]), 0, mLen);
        }

        /**
         * Adds two to the payload size, so a 4-byte payload reports 6.
         */
        public int length() {
            return mLen + 2;
        }

        /**
         * Emits the command byte and then mLen payload bytes, with no 0x1e marker or length byte.
         * For example, command 0x20 with payload {5} packs to {0x20, 5}, while a zero command
         * packs to the payload alone.
         */
        public byte[] pack() {
            byte[] packRslt;
            packRslt = BluetoothUtil.clear(new byte[mCMD == 0 ? mLen : mLen + 1]);

            int i = 0;
            if (mCMD != 0)
                packRslt[i++] = mCMD;
            for (int idx = 0; idx < mLen; idx++)
                packRslt[i++] = mData[idx];
            return packRslt;
        }

        /**
         * Needs at least three bytes and a 0x1e marker at index 0, and then picks a layout from
         * the command byte at index 1. Returns null if the command is unknown or if the buffer is
         * shorter than that layout needs.
         */
        public static T20DataPackage unpack(byte[] newBuffer, int max) {
            if (newBuffer != null && max >= 3) {
                //Fields: CMD 0x1e | CMD (1 byte)| data len (1 byte) | data bytes (*)
                if (newBuffer[0] != 0x1e)
                    return null;
                usedlen = 0;
                switch (newBuffer[1]) {
                    // This reply takes four data bytes from index 2 and is stored under command
                    // 0x79, not 0xff. It consumes 6 bytes.
                    case (byte) 0xff://get test
                    {
                        if (max < 6) return null;
                        usedlen = 6;
                        byte[] mData = BluetoothUtil.copy(newBuffer, 2, new byte[4], 4);
                        return new T20DataPackage((byte) 0x79, 4, mData);
                    }
                    case (byte) 0x20://Feed the paper
                        if (max < 3) return null;
                        usedlen = 3;
                        // One-byte replies like this one keep newBuffer[2] as their payload and
                        // consume 3 bytes.
                        return new T20DataPackage((byte) 0x20, newBuffer[2]);
                    case 0x01://get status
                        if (max < 3) return null;
                        usedlen = 3;
                        return new T20DataPackage((byte) 0x01, newBuffer[2]);
                    case 0x02://print run
                        if (max < 4) return null;
                        usedlen = 4;
                        // Two data bytes at indexes 2 and 3 become the payload, so 4 bytes are
                        // consumed.
                        return new T20DataPackage((byte) 0x02, 0x02, BluetoothUtil.copy(newBuffer, 2, new byte[0x02], 0x02));
                    case 0x03://print out(line) or printing(paper out)
                        if (max < 4) return null;
                        usedlen = 4;
                        return new T20DataPackage((byte) 0x03, 0x02, BluetoothUtil.copy(newBuffer, 2, new byte[0x02], 0x02));
                    case 0x04://get the speed
                        if (max < 3) return null;
                        usedlen = 3;
                        return new T20DataPackage((byte) 0x04, newBuffer[2]);
                    case 0x05://get the Light gradation
                        if (max < 3) return null;
                        usedlen = 3;
                        return new T20DataPackage((byte) 0x05, newBuffer[2]);
                    case 0x06://get the hardware ver(sn)
                    {
                        // The length byte is read as unsigned, so 0xff means 255 and not -1. The
                        // data starts at index 3, which makes the total 3 plus that length. For
                        // example, a length of 5 needs and consumes 8 bytes.
                        int dataLen = newBuffer[2] & 0xff;
                        int iLen = 2 + dataLen + 1;
                        if (max < iLen) return null;
                        byte[] mData = new byte[dataLen];
                        usedlen = iLen;
                        return new T20DataPackage((byte) 0x06, dataLen, BluetoothUtil.copy(newBuffer, 3, mData, dataLen));
                    }
                    case 0x07://get the package size
                    {
                        // Four data bytes from index 2 give a 4-byte payload and 6 consumed bytes.
                        if (max < 6) return null;
                        byte[] mData = new byte[4];
                        usedlen = 6;
                        return new T20DataPackage((byte) 0x07, 4, BluetoothUtil.copy(newBuffer, 2, mData, 4));
                    }
                    case 0x08://get the errInfo
                    {
                        // Uses the same length-prefixed layout as command 0x06: data begins at
                        // index 3, and 3 plus the length byte are consumed.
                        int dataLen = newBuffer[2] & 0xff;
                        int iLen = 2 + dataLen + 1;
                        if (max < iLen) return null;
                        byte[] mData = new byte[dataLen];
                        usedlen = iLen;
                        return new T20DataPackage((byte) 0x08, dataLen, BluetoothUtil.copy(newBuffer, 3, mData, dataLen));
                    }
                    case 0x09://get the Density level
                        if (max < 3) return null;
                        usedlen = 3;
                        return new T20DataPackage((byte) 0x09, newBuffer[2]);
                    case 0x0a://get sysParam info, zero-terminated
                    {
                        // This reply has no length byte, so everything from index 2 up to max is
                        // the payload, including the zero terminator that must end the buffer. For
                        // example, max 10 gives an 8-byte payload, and usedlen is 10.
                        if (max <= 3) return null;
                        if (newBuffer[max - 1] != 0) return null;
                        usedlen = 0x02 + max - 2;
                        return new T20DataPackage((byte) 0x0a, max - 2, BluetoothUtil.copy(newBuffer, 2, new byte[max - 2], max - 2));
                    }
                    case 0x0b://get battery power
                        if (max < 3) return null;
                        usedlen = 3;
                        return new T20DataPackage((byte) 0x0b, newBuffer[2]);
                    case 0x0c://fonts height
                        if (max < 3) return null;
                        usedlen = 3;
                        return new T20DataPackage((byte) 0x0c, newBuffer[2]);
                    case 0x0d://get the next package size
                        if (max < 6) return null;
                        usedlen = 6;
                        // Four data bytes from index 2 give a 4-byte payload and 6 consumed bytes,
                        // the same as command 0x07.
                        return new T20DataPackage((byte) 0x0d, 0x04, BluetoothUtil.copy(newBuffer, 2, new byte[4], 4));
                    case 0x0e://paper type
                        if (max < 3) return null;
                        usedlen = 3;
                        return new T20DataPackage((byte) 0x0e, newBuffer[2]);
                    default:
                        break;
                }
            }
            return null;
        }

        /**
         * Encodes each int with len2B and joins the results in order, then appends mData. Returns
         * null if any value encodes to nothing. With no ints the payload is a clone of mData, and
         * with neither input the package has length 0 and null data.
         */
        public static T20DataPackage generateDataPackage(int[] paramsInt, byte cmd, byte[] mData) {
            if ((paramsInt != null && paramsInt.length > 0) || (mData != null && mData.length > 0)) {
                byte[] params = null;
                if (paramsInt != null && paramsInt.length > 0) {
                    for (int i = 0; i < paramsInt.length; i++) {
                        byte[] p2B = null;
                        if (i == 0)
                            params = BluetoothUtil.len2B(paramsInt[i]);
                        else {
                            p2B = BluetoothUtil.len2B(paramsInt[i]);
                            if (p2B != null && p2B.length > 0) {
                                // Grows the buffer by copying the bytes so far and then the new
                                // value's bytes. For example, two values of two bytes each make a
                                // 4-byte params.
                                byte[] combined = new byte[params.length + p2B.length];

                                int idx = 0;
                                for (int j = 0; j < params.length; j++, idx++)
                                    combined[idx] = params[j];
                                for (int j = 0; j < p2B.length; j++, idx++)
                                    combined[idx] = p2B[j];
                                params = combined;
                            } else
                                return null;
                        }
                        if (params == null || params.length <= 0)
                            return null;
                    }
                    if (mData == null || mData.length <= 0) {
                        return new T20DataPackage(cmd, params.length, params);
                    } else {
                        // The encoded ints come first and the raw data follows, so 4 param bytes
                        // and 3 data bytes give a 7-byte payload.
                        byte[] combined2 = new byte[params.length + mData.length];

                        int idx = 0;
                        for (int j = 0; j < params.length; j++, idx++)
                            combined2[idx] = params[j];
                        for (int j = 0; j < mData.length; j++, idx++)
                            combined2[idx] = mData[j];

                        return new T20DataPackage(cmd, combined2.length, combined2);
                    }
                } else
                    params = mData.clone();
                return new T20DataPackage(cmd, params.length, params);
            }
            return new T20DataPackage(cmd, 0, null);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must match createFromParcel. The array is written only when
            // mLen is positive, so the reader has to use the same test.
            dest.writeByte(mCMD);
            dest.writeInt(mLen);
            if (mLen > 0)
                dest.writeByteArray(mData);
        }

        public static final Creator<T20DataPackage> CREATOR = new Creator<T20DataPackage>() {
            public T20DataPackage createFromParcel(Parcel in) {
                byte cmd = in.readByte();
                int len2B = in.readInt();
                byte[] data = null;
                // Mirrors writeToParcel, reading the array only for a positive length. The array
                // is sized to that length so readByteArray sees a matching size.
                if (len2B > 0) {
                    data = new byte[len2B];
                    in.readByteArray(data);
                }
                return new T20DataPackage(cmd, len2B, data);
            }

            public T20DataPackage[] newArray(int size) {
                return new T20DataPackage[size];
            }
        };

        @Override
        protected T20DataPackage clone() {
            try {
                // Object.clone is shallow, so the copy shares the same mData array as the
                // original. The exception branch cannot be reached because the class implements
                // Cloneable.
                return (T20DataPackage) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

        @Override
        public final String toString() {
            return "T20DataPackage [mCMD=" + mCMD + ", mLen=" + mLen + ", mData=" + Arrays.toString(mData) + "]";
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null)
                return false;
            // Any other type fails the cast, and the catch turns that into false.
            try {
                T20DataPackage tdp = (T20DataPackage) o;
                if (mCMD != tdp.mCMD)
                    return false;
                // Compares payload contents rather than array identity, so two separately decoded
                // replies with the same bytes are equal.
                if (!Arrays.equals(mData, tdp.mData))
                    return false;
                return (mLen == tdp.mLen);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public final int hashCode() {
            // Uses the same three fields as equals, so equal packages hash the same.
            int result = mCMD;
            result = 31 * result + Arrays.hashCode(mData);
            return 31 * result + mLen;
        }

        @Override
        public int describeContents() {
            // Returns no special content flags, since only a byte, an int and a byte array are
            // written.
            return 0;
        }
    }
}
