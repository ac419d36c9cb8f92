/*
 * Decodes device response frames into DataPacket values and turns packets back into bytes, on top
 * of a StreamWriter that owns the output stream. A frame starts with the byte 30, and its second
 * byte picks the packet kind, which fixes how many bytes follow or where their count is read.
 * findSeparator finds a frame start in a buffer, and parseRange or parse decodes it. The static
 * DataPacket.consumedLength then tells how many bytes that frame used, so it must be read right
 * after the parse call it belongs to, before any other parse runs.
 */
package app.bluetooth.printer;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.OutputStream;
import java.util.Arrays;

public class PacketCodec extends StreamWriter {

    /**
     * A command byte plus a payload of length bytes; a command of 0 means toBytes emits the
     * payload with no leading command byte.
     */
    public static class DataPacket implements Parcelable, Cloneable {
            protected static final byte[][] EMPTY_ARRAYS = new byte[0][];
            /**
             * Shared by every caller. parse resets it to 0 once it sees the marker and a type
             * byte, and sets it to the frame size on success. It stays untouched when the frame is
             * null, shorter than two bytes or lacks the marker.
             */
            public static int consumedLength;
            public final byte cmd;
            public final byte[] data;
            public int length;
            public static final Creator<DataPacket> CREATOR = new Parcelable.Creator<DataPacket>() {

                @Override // android.os.Parcelable.Creator
                public DataPacket createFromParcel(Parcel parcel) {
                    // Reads in exactly the order writeToParcel writes: command byte, length int,
                    // then the array only when length is positive.
                    byte packetCmd = parcel.readByte();
                    int packetLength = parcel.readInt();
                    // The array is allocated at the written length so readByteArray can fill it.
                    // For a length of 0 or less nothing was written, so no array is read and the
                    // packet gets null data.
                    byte[] packetData = packetLength > 0 ? new byte[packetLength] : null;
                    if (packetData != null) {
                        parcel.readByteArray(packetData);
                    }
                    return new DataPacket(packetCmd, packetLength, packetData);
                }

                @Override // android.os.Parcelable.Creator
                public DataPacket[] newArray(int size) {
                    return new DataPacket[size];
                }
            };

            @Override // android.os.Parcelable
            public int describeContents() {
                return 0;
            }

            /**
             * Wraps raw bytes as a packet with command 0, so toBytes later returns just these
             * bytes. data is a new array of the same length filled from source, and a null source
             * throws a NullPointerException at source.length.
             */
            public DataPacket(byte[] source) {
                this.cmd = 0;
                this.length = source.length;
                byte[] copy = new byte[this.length];
                ByteUtils.clear(copy);
                ByteUtils.copy(source, 0, copy, 0, this.length);
                this.data = copy;
            }

            /**
             * Counts the marker and type bytes on top of the payload; e.g. a 2-byte payload gives
             * 4, the size parse consumes for types 2 and 3.
             */
            public int getFrameLength() {
                return this.length + 2;
            }

            @Override // java.lang.Object
            protected DataPacket clone() {
                try {
                    return (DataPacket) super.clone();
                } catch (CloneNotSupportedException e) {
                    return null;
                }
            }

            /**
             * Command 5 with data {7} gives {5, 7}, and command 0 with data {1, 2} gives {1, 2}. A
             * zero-length packet never touches data, so null data is fine here.
             */
            public byte[] toBytes() {
                int size = this.length;
                byte[] bytes = new byte[(this.cmd != 0 ? size + 1 : size)];
                ByteUtils.clear(bytes);
                int offset = 0;
                byte command = this.cmd;
                if (command != 0) {
                    bytes[0] = command;
                    offset = 1;
                }
                for (int index = 0; index < this.length; index++) {
                    bytes[offset] = this.data[index];
                    offset++;
                }
                return bytes;
            }

            @Override // java.lang.Object
            public final boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                try {
                    DataPacket dataPacket = (DataPacket) obj;
                    if (this.cmd != dataPacket.cmd) {
                        return false;
                    }
                    // Arrays.equals treats two null arrays as equal, so two zero-length packets
                    // with the same command match.
                    if (!Arrays.equals(this.data, dataPacket.data)) {
                        return false;
                    }
                    if (this.length != dataPacket.length) {
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override // java.lang.Object
            public final int hashCode() {
                // Mixes the same three fields equals compares; Arrays.hashCode of a null array is
                // 0.
                return 31 * (31 * this.cmd + Arrays.hashCode(this.data)) + this.length;
            }

            @Override // java.lang.Object
            public final String toString() {
                return "T20DataPackage [mCMD=" + ((int) this.cmd) + ", mLen=" + this.length + ", mData=" + Arrays.toString(this.data) + "]";
            }

            @Override // android.os.Parcelable
            public void writeToParcel(Parcel parcel, int flags) {
                // createFromParcel depends on this order and on the array being written only when
                // length is positive.
                parcel.writeByte(this.cmd);
                parcel.writeInt(this.length);
                if (this.length > 0) {
                    parcel.writeByteArray(this.data);
                }
            }

            public DataPacket(byte command, byte value) {
                this.cmd = command;
                this.data = new byte[1];
                this.data[0] = value;
                this.length = 1;
            }

            /**
             * A negative size becomes 0, and a size of 0 leaves data null. Otherwise data has
             * exactly size bytes, of which only the first min(source.length, size) come from
             * source. For example, size 4 with source {1, 2} gives {1, 2, 0, 0}, and a null source
             * leaves all bytes zero.
             */
            public DataPacket(byte command, int size, byte[] source) {
                this.cmd = command;
                if (size < 0) {
                    size = 0;
                }
                this.length = size;
                if (this.length > 0) {
                    byte[] copy = new byte[this.length];
                    ByteUtils.clear(copy);
                    if (source != null) {
                        ByteUtils.copy(source, 0, copy, 0, source.length < this.length ? source.length : this.length);
                    }
                    this.data = copy;
                    return;
                }
                this.data = null;
            }

            /**
             * Decodes one frame from the first size bytes and ignores any bytes after it. The
             * command equals the type byte, except type -1, which yields command 121. A missing
             * marker, an unknown type or too few bytes all return null, so a caller holding a
             * partial frame can retry once more data arrives.
             */
            public static DataPacket parse(byte[] frame, int size) {
                byte dataLength;
                int frameLength;
                if (frame != null && size > frame.length) {
                    size = frame.length;
                }
                if (frame != null && size >= 2 && frame[0] == 30) {
                    byte type = frame[1];
                    consumedLength = 0;
                    switch (type) {
                        // Byte -1 is 0xFF read as a signed byte; the four bytes after the type
                        // become the payload, six bytes in all.
                        case -1:
                            if (size >= 6) {
                                consumedLength = 6;
                                byte[] payload = new byte[4];
                                ByteUtils.copy(frame, 2, payload, 4);
                                return new DataPacket((byte) 121, 4, payload);
                            }
                            break;
                        case 1:
                            if (size >= 3) {
                                consumedLength = 3;
                                // Masking with 0xff and casting back to byte yields the same byte
                                // as frame[2].
                                return new DataPacket((byte) 1, (byte) (frame[2] & 0xff));
                            }
                            break;
                        case 2:
                            if (size >= 4) {
                                consumedLength = 4;
                                byte[] payload = new byte[2];
                                ByteUtils.copy(frame, 2, payload, 2);
                                return new DataPacket((byte) 2, 2, payload);
                            }
                            break;
                        case 3:
                            if (size >= 4) {
                                consumedLength = 4;
                                byte[] payload = new byte[2];
                                ByteUtils.copy(frame, 2, payload, 2);
                                return new DataPacket((byte) 3, 2, payload);
                            }
                            break;
                        case 4:
                            if (size >= 3) {
                                consumedLength = 3;
                                return new DataPacket((byte) 4, frame[2]);
                            }
                            break;
                        case 5:
                            if (size >= 3) {
                                consumedLength = 3;
                                return new DataPacket((byte) 5, frame[2]);
                            }
                            break;
                        case 6:
                            if (size >= 3) {
                                // The length byte is signed, so values 128 to 255 read as negative
                                // and are rejected. For example, {30, 6, 2, a, b} gives
                                // frameLength 5, payload {a, b} and consumedLength 5, while a size
                                // of 4 returns null with consumedLength 0.
                                dataLength = frame[2];
                                frameLength = dataLength + 3;
                                if (dataLength >= 0 && size >= frameLength) {
                                    byte[] payload = new byte[dataLength];
                                    consumedLength = frameLength;
                                    ByteUtils.copy(frame, 3, payload, dataLength);
                                    return new DataPacket((byte) 6, dataLength, payload);
                                }
                            }
                            break;
                        case 7:
                            if (size >= 6) {
                                byte[] payload = new byte[4];
                                consumedLength = 6;
                                ByteUtils.copy(frame, 2, payload, 4);
                                return new DataPacket((byte) 7, 4, payload);
                            }
                            break;
                        case 8:
                            if (size >= 3) {
                                dataLength = frame[2];
                                frameLength = dataLength + 3;
                                if (dataLength >= 0 && size >= frameLength) {
                                    byte[] payload = new byte[dataLength];
                                    consumedLength = frameLength;
                                    ByteUtils.copy(frame, 3, payload, dataLength);
                                    return new DataPacket((byte) 8, dataLength, payload);
                                }
                            }
                            break;
                        case 9:
                            if (size >= 3) {
                                consumedLength = 3;
                                return new DataPacket((byte) 9, frame[2]);
                            }
                            break;
                        case 10:
                            // Needs at least two payload bytes and succeeds only when the given
                            // size ends exactly on the zero byte, which stays in the payload. Size
                            // 6 {30, 10, x, y, z, 0} gives a 4-byte payload and consumedLength 6.
                            if (size > 3) {
                                int last = size - 1;
                                // variable-length payload ends with a zero byte
                                if (frame[last] == 0) {
                                    int payloadLength = size - 2;
                                    consumedLength = payloadLength + 2;
                                    byte[] payload = new byte[payloadLength];
                                    ByteUtils.copy(frame, 2, payload, payloadLength);
                                    return new DataPacket((byte) 10, payloadLength, payload);
                                }
                            }
                            break;
                        case 11:
                            if (size >= 3) {
                                consumedLength = 3;
                                return new DataPacket((byte) 11, frame[2]);
                            }
                            break;
                        case 12:
                            if (size >= 3) {
                                consumedLength = 3;
                                return new DataPacket((byte) 12, frame[2]);
                            }
                            break;
                        case 13:
                            if (size >= 6) {
                                consumedLength = 6;
                                byte[] payload = new byte[4];
                                ByteUtils.copy(frame, 2, payload, 4);
                                return new DataPacket((byte) 13, 4, payload);
                            }
                            break;
                        case 14:
                            if (size >= 3) {
                                consumedLength = 3;
                                return new DataPacket((byte) 14, frame[2]);
                            }
                            break;
                        default:
                            // Type 32 lies outside the 1 to 14 range and is handled by this inner
                            // switch; any other type falls through to null.
                            switch (type) {
                                case 32:
                                    if (size >= 3) {
                                        consumedLength = 3;
                                        return new DataPacket((byte) 32, frame[2]);
                                    }
                                    break;
                            }
                    }
                }
                return null;
            }
        }

    public PacketCodec(OutputStream outputStream) {
        super(outputStream);
    }

    /**
     * Copies buffer[start, end) into a new array and parses it, so consumedLength counts from
     * start. An end below start throws NegativeArraySizeException.
     */
    public static DataPacket parseRange(byte[] buffer, int start, int end) {
        int count = end - start;
        byte[] frame = new byte[count];
        System.arraycopy(buffer, start, frame, 0, count);
        return DataPacket.parse(frame, count);
    }

    /**
     * Returns the first index below count that holds 30, or -1 if there is none; a payload byte
     * equal to 30 is found the same way as a frame marker.
     */
    public static int findSeparator(byte[] buffer, int count) {
        for (int index = 0; index < count; index++) {
            if (buffer[index] == 30) {
                return index;
            }
        }
        return -1;
    }
}
