/*
 * Immutable description of a printer (type, name, address, address type, DPI and width) that can
 * pass between Android components as a Parcelable. valueOf() builds one from the first record of
 * an NDEF message carried by an NFC Intent. It returns null when the payload lacks the expected
 * framing. getAddressType() and getPrinterDevice() convert the stored address type through
 * IKMPrinterAsync.DeviceAddrTypeConverter.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;

public class KMPrinterInfo implements Parcelable, Cloneable {
	public final int deviceType;
	public final String deviceName;
	public final String deviceAddress;
	public final int deviceAddrType;
	public final int deviceDPI;/* every inch point value */
	public final int deviceWidth;

	public KMPrinterInfo(int deviceType, String deviceName,
			String deviceAddress, int deviceAddrType, int deviceDPI,
			int deviceWidth) {
		this.deviceType = deviceType;
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
		this.deviceAddrType = deviceAddrType;
		this.deviceDPI = deviceDPI;
		this.deviceWidth = deviceWidth;
	}

	public AddressType getAddressType() {
		return IKMPrinterAsync.DeviceAddrTypeConverter.type(deviceAddrType);
	}

	public PrinterDevice getPrinterDevice() {
		return new PrinterDevice(deviceName, deviceAddress, IKMPrinterAsync.DeviceAddrTypeConverter.type(deviceAddrType));
	}
	
	/**
	 * Only messages[0] and its first record are examined; any further messages or records are
	 * ignored.
	 */
	public static KMPrinterInfo valueOf(Intent intent) {
		if (null == intent)
			return null;
		Parcelable[] messages = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (null != messages && messages.length >= 1) {
			if (null != messages[0]) {
				NdefMessage msg = (NdefMessage) messages[0];
				byte[] mytag = msg.getRecords()[0].getPayload();

				// The payload must start with 0xAA and end with 0xBB, and byte 1 must equal the
				// total length minus 3. For example, a 49-byte payload needs byte 1 to be 46.
				if (mytag != null && mytag[0] == (byte) 0xAA
						&& mytag[mytag.length - 1] == (byte) 0xBB) {

					if ((mytag.length >= 9)
							&& (KMInteger.toInteger(mytag[1]) == (mytag.length - 3))) {
						// The name below is taken with 24 passed as both offset and length;
						// payloads shorter than 49 bytes are rejected before any field is read.
						if (mytag.length < 49)
							return null;

						String deviceName = KMString.createStringWithTailZero(
								mytag, 24, 24);

						// Bytes 2 to 7 are handed to the formatter in reverse order, from byte 7
						// down to byte 2.
						String deviceAddress = String.format("",
								(KMInteger.toInteger(mytag[7])),
								(KMInteger.toInteger(mytag[6])),
								(KMInteger.toInteger(mytag[5])),
								(KMInteger.toInteger(mytag[4])),
								(KMInteger.toInteger(mytag[3])),
								(KMInteger.toInteger(mytag[2])));

						// Fixed offsets: the type is at byte 10 and the address type at byte 15.
						// DPI and width each combine two bytes, passed with the higher index first
						// (12 then 11, 14 then 13).
						int devType = KMInteger.toInteger(mytag[10]);
						int devAddrType = KMInteger.toInteger(mytag[15]);
						int dpi = KMInteger.combineToInteger(mytag[12],
								mytag[11]);
						int width = KMInteger.combineToInteger(mytag[14],
								mytag[13]);

						return new KMPrinterInfo(devType, deviceName,
								deviceAddress, devAddrType, dpi, width);
					}

				}
			}
		}
		return null;

	}

	@Override
	public String toString() {
		return "PrinterNfcInfo [deviceType=" + deviceType + ", deviceName="
				+ deviceName + ", deviceAddress=" + deviceAddress
				+ ", deviceAddrType=" + deviceAddrType + ", deviceDPI="
				+ deviceDPI + ", deviceWidth=" + deviceWidth + "]";
	}

	/**
	 * Every field is compared, with names and addresses ignoring case. A non-KMPrinterInfo
	 * argument makes the cast throw, which is caught and yields false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		try {
			KMPrinterInfo other = (KMPrinterInfo) obj;
			boolean bReturn = true;
			if (!(deviceAddrType == other.deviceAddrType))
				return false;
			if (deviceName == null) {
				if (other.deviceName != null)
					return false;
			} else if (!deviceName.equalsIgnoreCase(other.deviceName))
				bReturn = false;
			if (deviceAddress == null) {
				if (other.deviceAddress != null)
					return false;
			} else if (!deviceAddress.equalsIgnoreCase(other.deviceAddress))
				bReturn = false;
			if (!(deviceDPI == other.deviceDPI))
				bReturn = false;
			if (!(deviceType == other.deviceType))
				bReturn = false;
			if (!(deviceWidth == other.deviceWidth))
				bReturn = false;

			return bReturn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the read order in CREATOR: type, name, address, address
	 * type, DPI, width.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(deviceType);
		dest.writeString(deviceName);
		dest.writeString(deviceAddress);
		dest.writeInt(deviceAddrType);
		dest.writeInt(deviceDPI);
		dest.writeInt(deviceWidth);
	}

	public static final Parcelable.Creator<KMPrinterInfo> CREATOR = new Creator<KMPrinterInfo>() {

		@Override
		public KMPrinterInfo createFromParcel(Parcel source) {
			KMPrinterInfo info = new KMPrinterInfo(source.readInt(),
					source.readString(), source.readString(), source.readInt(),
					source.readInt(), source.readInt());

			return info;
		}

		@Override
		public KMPrinterInfo[] newArray(int size) {
			return new KMPrinterInfo[size];
		}

	};

	/**
	 * Object.clone() makes a field-by-field copy. Every field is a final int or String, so the
	 * copy shares nothing mutable. The catch cannot trigger because the class implements
	 * Cloneable.
	 */
	@Override
	public KMPrinterInfo clone() {
		Object obj = null;
		try {
			obj = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return (KMPrinterInfo) obj;
	}
}
