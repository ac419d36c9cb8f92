/*
 * Immutable printer descriptor parsed from the first record of an NFC NDEF intent. fromIntent
 * checks the payload frame, then reads fields at fixed offsets; toPrinterDevice converts the
 * result for connection code. writeToParcel and CREATOR must keep the same field order.
 */
package printer.bluetooth;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcel;
import android.os.Parcelable;

import app.printer.bitmap.AddressTypeMapper;
import app.util.HexUtils;
import app.util.StringUtils;

/**
 * NFC NDEF消息中打印机信息的数据类
 */
public class NfcPrinterInfo implements Parcelable, Cloneable {
	/**
	 * All fields are final and set only by the constructor, fromIntent or the Parcel CREATOR.
	 */
	public final int deviceType;
	public final String deviceName;
	public final String deviceAddress;
	public final int deviceAddrType;
	public final int deviceDpi;
	public final int deviceWidth;

	public NfcPrinterInfo(int deviceType, String deviceName, String deviceAddress, int deviceAddrType, int deviceDPI,
			int deviceWidth) {
		this.deviceType = deviceType;
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
		this.deviceAddrType = deviceAddrType;
		this.deviceDpi = deviceDPI;
		this.deviceWidth = deviceWidth;
	}

	/**
	 * Returns null at every validation failure instead of throwing. Only the first message and its
	 * first record are read.
	 */
	public static NfcPrinterInfo fromIntent(Intent intent) {
		// 负载格式：0xAA 开头，0xBB 结尾，第2字节为长度（总长减3）
		if (intent == null) {
			return null;
		}
		Parcelable[] rawMsgs;
		NdefMessage msg;
		int pos;
		rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMsgs == null || rawMsgs.length < 1) {
			return null;
		}
		if (!(rawMsgs[0] instanceof NdefMessage)) {
			return null;
		}
		msg = (NdefMessage) rawMsgs[0];
		NdefRecord[] ndefRecords = msg.getRecords();
		if (ndefRecords == null || ndefRecords.length < 1 || ndefRecords[0] == null) {
			return null;
		}
		NdefRecord firstRecord = ndefRecords[0];
		byte[] records = firstRecord.getPayload();
		// At least 9 bytes, first byte 0xAA and last byte 0xBB.
		if (records == null || records.length < 9 || records[0] != (byte) 0xAA
				|| records[records.length - 1] != (byte) 0xBB) {
			return null;
		}
		// The length byte must equal the total length minus 3; e.g. a 49-byte payload needs
		// records[1] == 46.
		if (HexUtils.toUnsigned(records[1]) != records.length - 3) {
			return null;
		}
		//长度字节的位置
		pos = 1;
		// The 49-byte minimum is checked before any field is read. The highest fixed index read
		// below is pos + 14 = 15.
		if (records.length < 49) {
			return null;
		}
		// The address below uses indices 7 down to 2, so bytes 2..7 = 11 22 33 44 55 66 give
		// "66:55:44:33:22:11".
		String deviceName = StringUtils.bytesToUtf8Range(records, 24, 24);
		//蓝牙地址，按逆序存放
		String deviceAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", HexUtils.toUnsigned(records[pos + 6]),
				HexUtils.toUnsigned(records[pos + 5]), HexUtils.toUnsigned(records[pos + 4]),
				HexUtils.toUnsigned(records[pos + 3]), HexUtils.toUnsigned(records[pos + 2]),
				HexUtils.toUnsigned(records[pos + 1]));
		// With pos = 1: type at index 10, dpi from 11 and 12, width from 13 and 14, address type
		// at 15.
		int deviceType = HexUtils.toUnsigned(records[pos + 9]);
		int deviceDpi = HexUtils.combineBytes(records[pos + 11], records[pos + 10]);
		int deviceWidth = HexUtils.combineBytes(records[pos + 13], records[pos + 12]);
		int deviceAddrType = HexUtils.toUnsigned(records[pos + 14]);
		NfcPrinterInfo ite = new NfcPrinterInfo(deviceType, deviceName, deviceAddress, deviceAddrType, deviceDpi,
				deviceWidth);
		return ite;

	}

	/**
	 * Fields are ints and Strings, so the copy shares the same String objects.
	 */
	@Override
	public NfcPrinterInfo clone() {
		try {
			return (NfcPrinterInfo) super.clone();
		}
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * AddressTypeMapper maps the NFC address type to a ConnectionType. The PrinterDevice
	 * constructor then detects the model from name and address.
	 */
	public PrinterDevice toPrinterDevice() {
		return new PrinterDevice(deviceName, deviceAddress,
				AddressTypeMapper.instance.toConnectionType(deviceAddrType));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		try {
			final NfcPrinterInfo another = (NfcPrinterInfo) obj;
			if (this.deviceAddrType != another.deviceAddrType) {
				return false;
			}
			if (this.deviceName == null) {
				if (another.deviceName != null) {
					return false;
				}
			} else if (!this.deviceName.equalsIgnoreCase(another.deviceName)) {
				return false;
			}
			if (this.deviceAddress == null) {
				if (another.deviceAddress != null) {
					return false;
				}
			} else if (!this.deviceAddress.equalsIgnoreCase(another.deviceAddress)) {
				return false;
			}
			if (this.deviceDpi != another.deviceDpi) {
				return false;
			}
			if (this.deviceType != another.deviceType) {
				return false;
			}
			if (this.deviceWidth != another.deviceWidth) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("PrinterNfcInfo [deviceType=%s, deviceName=%s, deviceAddress=%s, deviceAddrType=%s, " +
				"deviceDPI=%s, deviceWidth=%s]", deviceType, deviceName, deviceAddress, deviceAddrType, deviceDpi,
				deviceWidth);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(deviceType);
		dest.writeString(deviceName);
		dest.writeString(deviceAddress);
		dest.writeInt(deviceAddrType);
		dest.writeInt(deviceDpi);
		dest.writeInt(deviceWidth);
	}

	public static final Creator<NfcPrinterInfo> CREATOR = new Creator<NfcPrinterInfo>() {
		@Override
		public NfcPrinterInfo createFromParcel(Parcel source) {
			final int deviceType = source.readInt();
			final String deviceName = source.readString();
			final String deviceAddress = source.readString();
			final int deviceAddrType = source.readInt();
			final int deviceDPI = source.readInt();
			final int deviceWidth = source.readInt();
			return new NfcPrinterInfo(deviceType, deviceName, deviceAddress, deviceAddrType, deviceDPI, deviceWidth);
		}

		@Override
		public NfcPrinterInfo[] newArray(int size) {
			return new NfcPrinterInfo[size];
		}
	};

}
