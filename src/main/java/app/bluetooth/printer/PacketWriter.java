/*
 * Frames packets for the printer link. PacketWriter is a StreamWriter, and its nested DataPackage
 * holds one command byte with a zero-padded payload. create joins encoded int commands and raw
 * bytes into one payload. toBytes frames a package as header, command, length field, payload and
 * checksum, and parse reads such a frame back after checking its exact size and its checksum.
 * readLength decodes one- or two-byte values from the payload, and a DataPackage can travel
 * through an Android Parcel.
 */
package app.bluetooth.printer;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.HexUtils;

import java.io.OutputStream;
import java.util.Arrays;

public class PacketWriter extends StreamWriter {
	public PacketWriter(OutputStream outStream) {
		super(outStream);
	}
	public static class DataPackage implements Parcelable, Cloneable {
	    public final byte cmd;
	    public int length;
	    public final byte[] data;

	    /**
	     * Object.clone is shallow, so the copy shares the data array with this package.
	     */
	    protected PacketWriter.DataPackage clone(){
            try { return (PacketWriter.DataPackage)super.clone(); }
            catch(CloneNotSupportedException e) { e.printStackTrace();
            return null; }
        }
	    
	    /**
	     * Negative lengths become 0. For a positive length the payload is a new zeroed array of
	     * exactly that size: length 4 with data {1,2} gives {1,2,0,0}, and longer data is cut to
	     * length bytes. Length 0 leaves data null and ignores the argument.
	     */
	    public DataPackage(byte cmd, int length, byte[] data) {
			this.cmd = cmd;
			if( length < 0 ) length = 0;
			this.length = length;
			if( length > 0 ){
				byte packet[] = new byte[length];
                ByteUtils.clear(packet);
                if(data != null) ByteUtils.copy(data, 0, packet, 0, 
                		data.length < this.length ? data.length : this.length);
                this.data = packet;
			}else this.data = null;
		}
	    /**
	     * Joins ByteUtils.toBytes of each cmds entry in order, then appends data_, while cmd
	     * becomes the package's command byte. Returns null if any entry encodes to nothing. When
	     * neither cmds nor data_ has content, the result is an empty package.
	     */
	    public static PacketWriter.DataPackage create(int cmds[], byte cmd, byte[] data_){
	    	// 封装n个cmd指令和m个data到一个包
	    	DataPackage datapackage = null;
	    	do{
	    		if( cmds != null && cmds.length > 0 || data_ != null && data_.length > 0 ){
	    			int length = 0;
	    			byte data[] = null;
		    		if( cmds != null && cmds.length > 0 ){
		    			for(int j= 0; j< cmds.length; ++j){
		    				if( data == null || data.length <= 0 ){
		    					data = ByteUtils.toBytes(cmds[j]);
		    				}else{
		    					byte junk[] = ByteUtils.toBytes(cmds[j]);
        			            if( junk == null || junk.length <= 0 ) return null;
        			            byte packet[] = new byte[data.length + junk.length];
        			            int k = 0;
        			            for(int l = 0; l < data.length; ++k){
        			                packet[k] = data[l];
        			                l++;
        			            }
        			            for(int l = 0; l < junk.length; ++k){
        			                packet[k] = junk[l];
        			                l++;
        			            }
        			            data = packet;
		    				}
		    				if( data == null || data.length <= 0 ) return null;
		    			}
		    			if( data_ != null && data_.length > 0 ){
			    			byte packet[] = new byte[data.length + data_.length];
			                int k = 0;
			                for(int l = 0; l < data.length; ++k){
			                    packet[k] = data[l];
			                    l++;
			                }
			                for(int l = 0; l < data_.length; ++k){
			                    packet[k] = data_[l];
			                    l++;
			                }
			                data = packet;
		    			}
		    		}else if( data_ != null && data_.length > 0 ){
		    			// With no cmds the payload is a copy of data_, so later changes to the
		    			// caller's array do not reach the package.
		    			data = data_.clone();
		    		}
		    		length= data == null ? 0 : data.length;
		    		datapackage = new DataPackage(cmd, length, data);
	    			break;
	    		}
	    		datapackage = new DataPackage(cmd, 0, null);
		    }while(false);
	    	return datapackage;
	    }
	    
		/**
		 * Two packages are equal when cmd, length and payload contents all match. An argument that
		 * is not a DataPackage fails the cast and yields false.
		 */
		final public boolean equals(Object obj)
	        {
	            if(obj != this)
	            {
	                if(obj == null)
	                    return false;
	                try
	                {
	                    PacketWriter.DataPackage dataPackage = (PacketWriter.DataPackage)obj;
	                    if(cmd != dataPackage.cmd)
	                        return false;
	                    if(!Arrays.equals(data, dataPackage.data))
	                        return false;
	                    return length == dataPackage.length;
	                }
	                catch(Exception exception)
	                {
	                    exception.printStackTrace();
	                    return false;
	                }
	            } else
	            {
	                return true;
	            }
	        }
		/**
		 * Needs at least four bytes that lie within the array. The last byte, at l-1, must equal
		 * ByteUtils.checksum over indices 1 to l-2. These are the bounds toBytes and parse use:
		 * everything after the header, up to the checksum.
		 */
		protected static boolean checkChecksum(byte packet[], int l) {
    	    if( packet == null || packet.length < l ) return false;
    	    if( l < 4 ) return false;
    	    byte last = packet[l - 1];
    	    int sum = ByteUtils.checksum(packet, 1, l - 2);
    	    return last == sum;
    	}
		// layout: 0xBB header, command, length (one or two bytes), data, checksum
		public static PacketWriter.DataPackage parse(byte packet[], int l) {
			DataPackage datapackage = null;
	        do {
	        	if( packet == null || packet.length < l || l < 4 || packet[0] != -69 ) break;
	        	int cmd = packet[1];
	        	int lenght = ByteUtils.toLength(packet[2], packet[3]);
                // Lengths of 192 and above take a two-byte length field, matching the two-byte
                // form readLength recognises, and the payload starts right after that field.
                int k = lenght >= 192 ? 2 : 1;
                // The frame size must match exactly: length 5 with a one-byte field needs l = 9.
                // Any other l returns null.
                if (l != ( ( 2 + k + lenght ) + 1 ))
                	return null;
                int data_length = lenght < 0 ? 0 : lenght;
                byte data[] = null;
                if (data_length > 0)
                	data = new byte[data_length];
                int j = 2 + k;
                int i1 = 0;
                do {
                	for (; i1 < data_length; i1++)
                		data[i1] = packet[j + i1];
                	// On a checksum mismatch datapackage stays null, so parse returns null.
                	if( packet[j + data_length] == ByteUtils.checksum(packet, 1, j + data_length - 1) )
                		datapackage = new DataPackage((byte)cmd, data_length, data);
                	break;
                } while(true);
	        	break;
	        }while(true);
	        return datapackage;
	    }
		 public int getPackedLength()
		 {
	        // The 3 covers header, command and checksum. Adding the length field and the payload,
	        // length 5 packs to 9 bytes when lengthSize gives 1.
	        return 3 + ByteUtils.lengthSize(length) + length;
	     }
		 
		 public byte[] toBytes(){
	        byte lengthBytes[] = ByteUtils.toBytes(length);
	        if( lengthBytes == null ) return null;
	        int pos = 2;
	        byte packet[] = new byte[lengthBytes.length + 2 + length + 1];
	        ByteUtils.clear(packet);
	        // Byte 0 is -86, not the -69 that parse requires, so parse does not accept this
	        // output. A two-byte payload with a one-byte length field yields six bytes: -86, cmd,
	        // length, both data bytes and the checksum.
	        packet[0] = -86;
	        packet[1] = cmd;
	        for(int i = 0; i < lengthBytes.length; i++)
	            packet[pos++] = lengthBytes[i];
	        for(int i = 0; i < length; i++)
	            packet[pos++] = this.data[i];
	        packet[pos] = ByteUtils.checksum(packet, 1, pos - 1);
	        return packet;
	    }
		// a set high bit pair in the first byte marks a two-byte value
		public short readLength(HexUtils indexvalue, short word)
        {
            // A null index, or one at or past the payload length, returns word unchanged and
            // leaves the index alone.
            if(indexvalue == null || indexvalue.value >= length)
                return word;
            word = (short)HexUtils.toUnsigned(data[indexvalue.value]);
            // A 0xC0-marked byte at the last payload index has no partner byte, so it is read
            // alone with all eight bits: 0xC3 there gives 195 and moves the index by 1.
            if((word & 0xc0) == 0xc0 && indexvalue.value + 1 < length)
            {
                // Keeps the low six bits as the high byte. Bytes 0xC1 0x02 give (0x01 << 8) | 0x02
                // = 258, and the index moves by 2; a single 0x05 gives 5 and moves by 1.
                word = (short)((word & 0x3f) << 8 | HexUtils.toUnsigned(data[indexvalue.value + 1]));
                indexvalue.value += 2;
            } else
            {
                indexvalue.value++;
            }
            return word;
        }
		public final String toString()
		 {
	        return (new StringBuilder()).append("T10DataPackage [mCMD=").append(cmd).append(", mLen=").append(length).append(", mData=").append(Arrays.toString(data)).append("]").toString();
	    }
		public int describeContents() {
			return 0;
		}
		/**
		 * The payload is written only when length is positive. createFromParcel reads the fields
		 * in the same order, so the two methods must change together.
		 */
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeByte(cmd);
	        parcel.writeInt(length);
	        if( length > 0 ) parcel.writeByteArray(data);
		}
		public static final android.os.Parcelable.Creator<PacketWriter.DataPackage> CREATOR = new android.os.Parcelable.Creator<PacketWriter.DataPackage>()
        {
            public PacketWriter.DataPackage createFromParcel(Parcel parcel)
            {
                byte cmd = parcel.readByte();
                int length = parcel.readInt();
                byte data[] = new byte[0];
                if( length > 0 ){
                    data = new byte[length];
                    // readByteArray needs the array size to match what writeByteArray stored. This
                    // holds because the constructor sizes data to length.
                    parcel.readByteArray(data);
                }
                return new DataPackage(cmd, length, data);
            }

            public PacketWriter.DataPackage[] newArray(int i)
            {
                return new PacketWriter.DataPackage[i];
            }

    };
		
	}
}
