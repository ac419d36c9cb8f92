/*
 * Holds a printer's identity, print settings and capability lists as public mutable fields, and
 * moves them between Android components as a Parcelable. The constructor assigns the scalar fields
 * directly but routes the three capability arrays through setters that copy them and turn null or
 * empty input into a zero-length array. writeToParcel and CREATOR must handle fields in exactly
 * the same order, because a Parcel is read back positionally. equals and hashCode cover the same
 * full set of fields, comparing strings case-insensitively and arrays by content.
 */
package printer.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.HexUtils;
import app.util.StringUtils;

import java.util.Arrays;

/**
 * Cloneable is implemented so that clone() can use Object.clone without throwing.
 */
public class PrinterParam implements Parcelable, Cloneable {
	/** 设备类型 */
	public int deviceType;
	/** 设备名 */
	public String deviceName;
	/** 设备的硬件版本 */
	public String deviceVersion;
	/** 设备的软件版本 */
	public String softwareVersion;
	/** 设备地址 */
	public String deviceAddress;
	/** 设备地址类型 */
	public int deviceAddrType;
	/** 打印参数 */
	public int printerDPI;
	/** CPCL语言 */
	public int printCPCL;
	/** 打印参数 */
	public int printerWidth;
	/** 打印参数 */
	public int printDensity;
	/** 打印参数 */
	public int printSpeed;
	/** 打印质量 */
	public int printQuality;

	/** 间隙类型 */
	public int gapType;
	/** 间隙长度 */
	public int gapLength;
	/** 步进电机模式 */
	public int motorMode;
	/** 自动关机时间 */
	public int autoPowerOffMins;
	/** 默认打印语言 */
	public int language;
	/** 支持的间隙 */
	public int[] supportedGapTypes;
	/** 支持的步进电机模式 */
	public int[] supportedMotorModes;
	/** 支持的打印语言 */
	public int[] supportedLanguages;

	/**
	 * The parameter order here is the order CREATOR reads from the Parcel, so reordering
	 * parameters means changing createFromParcel to match.
	 */
	public PrinterParam(int deviceType, String deviceName, String deviceVersion, String softwareVersion,
			String deviceAddress, int deviceAddrType, int printerDPI , int printCPCL ,int printerWidth, int printDensity,
			int printSpeed, int printQuality, int gapType, int gapLength, int motorMode, int autoPowerOffMins, int language,
			int[] supportedGapTypes, int[] supportedMotorModes, int[] supportedLanguages) {
		this.deviceType = deviceType;
		this.deviceName = deviceName;
		this.deviceVersion = deviceVersion;
		this.softwareVersion = softwareVersion;
		this.deviceAddress = deviceAddress;
		this.deviceAddrType = deviceAddrType;
		this.printerDPI = printerDPI;
		this.printCPCL = printCPCL;
		this.printerWidth = printerWidth;
		this.printDensity = printDensity;
		this.printSpeed = printSpeed;
		this.printQuality = printQuality;
		this.gapType = gapType;
		this.gapLength = gapLength;
		this.motorMode = motorMode;
		this.autoPowerOffMins = autoPowerOffMins;
		this.language = language;
		// The setters run last and copy the arrays, so later changes to the caller's arrays do not
		// leak into this object.
		setSupportedGapTypes(supportedGapTypes);
		setSupportedMotorModes(supportedMotorModes);
		setSupportedLanguages(supportedLanguages);
	}

	/**
	 * The copy is shallow: the three int arrays are shared with the original, so changing an
	 * element in one shows in the other until a setter replaces the array. The catch cannot run
	 * because this class implements Cloneable, so null is never actually returned.
	 */
	public PrinterParam clone() {
		try {
			return (PrinterParam) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads fields in the same sequence writeToParcel writes them. Arrays read back pass through
	 * the constructor's setters, so a null array from the Parcel becomes an empty one.
	 */
	public static final Creator<PrinterParam> CREATOR = new Creator<PrinterParam>() {
		public PrinterParam createFromParcel(Parcel in) {
			return new PrinterParam(
					// deviceType deviceName deviceVersion softwareVersion

					in.readInt(), in.readString(), in.readString(), in.readString(),

					// deviceAddress deviceAddrType

					in.readString(), in.readInt(),

					// printerDPI printCPCL printerWidth

					in.readInt(), in.readInt(), in.readInt(),

					// printDensity printSpeed printQuality

					in.readInt(), in.readInt(), in.readInt(),

					// gapType gapLength motorMode autoPowerOffMins language

					in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),

					// supportedGapTypes supportedMotorModes supportedLanguages

					in.createIntArray(), in.createIntArray(), in.createIntArray());
		}

		// Required by the Parcelable contract for unmarshalling arrays of this type.
		public PrinterParam[] newArray(int size) {
			return new PrinterParam[size];
		}
	};

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Makes a fresh copy of the input. For example, {1, 2} is stored as a new {1, 2}, while null
	 * or {} is stored as new int[0], so this field is not null after the call.
	 */
	public void setSupportedGapTypes(int[] supportedGapTypes) {
		if (supportedGapTypes != null && supportedGapTypes.length > 0) {
			this.supportedGapTypes = new int[supportedGapTypes.length];
			System.arraycopy(supportedGapTypes, 0, this.supportedGapTypes, 0, supportedGapTypes.length);
		} else {
			this.supportedGapTypes = new int[0];
		}
	}

	/**
	 * Same copy rule as setSupportedGapTypes: null or empty input becomes a zero-length array.
	 */
	public void setSupportedMotorModes(int[] supportedMotorModes) {
		if (supportedMotorModes != null && supportedMotorModes.length > 0) {
			this.supportedMotorModes = new int[supportedMotorModes.length];
			System.arraycopy(supportedMotorModes, 0, this.supportedMotorModes, 0, supportedMotorModes.length);
		} else {
			this.supportedMotorModes = new int[0];
		}
	}

	/**
	 * Same copy rule as setSupportedGapTypes, applied to the language list.
	 */
	public void setSupportedLanguages(int[] supportedLanguages) {
		if (supportedLanguages != null && supportedLanguages.length > 0) {
			this.supportedLanguages = new int[supportedLanguages.length];
			System.arraycopy(supportedLanguages, 0, this.supportedLanguages, 0, supportedLanguages.length);
		} else {
			this.supportedLanguages = new int[0];
		}
	}

	/**
	 * Compares every field. Strings match ignoring case, and a null string equals only another
	 * null. Arrays match element by element.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		PrinterParam other;
		try {
			// An object of another class makes this cast throw ClassCastException, which is caught
			// so the method returns false instead of throwing.
			other = (PrinterParam) obj;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (autoPowerOffMins != other.autoPowerOffMins) {
			return false;
		}
		// Example of the string rule: a deviceName of "T10" equals "t10", but null does not equal
		// "".
		if (deviceName == null) {
			if (other.deviceName != null) {
				return false;
			}
		} else if (!deviceName.equalsIgnoreCase(other.deviceName)) {
			return false;
		}
		if (deviceType != other.deviceType) {
			return false;
		}
		if (deviceVersion == null) {
			if (other.deviceVersion != null) {
				return false;
			}
		} else if (!deviceVersion.equalsIgnoreCase(other.deviceVersion)) {
			return false;
		}
		if (deviceAddress == null) {
			if (other.deviceAddress != null) {
				return false;
			}
		} else if (!deviceAddress.equalsIgnoreCase(other.deviceAddress)) {
			return false;
		}
		if (deviceAddrType != other.deviceAddrType) {
			return false;
		}
		if (gapLength != other.gapLength) {
			return false;
		}
		if (gapType != other.gapType) {
			return false;
		}
		if (language != other.language) {
			return false;
		}
		if (motorMode != other.motorMode) {
			return false;
		}
		if (printDensity != other.printDensity) {
			return false;
		}
		if (printQuality != other.printQuality) {
			return false;
		}
		if (printSpeed != other.printSpeed) {
			return false;
		}
		if (printerDPI != other.printerDPI) {
			return false;
		}
		if (printCPCL!= other.printCPCL) {
			return false;
		}
		if (printerWidth != other.printerWidth) {
			return false;
		}
		if (softwareVersion == null) {
			if (other.softwareVersion != null) {
				return false;
			}
		} else if (!softwareVersion.equalsIgnoreCase(other.softwareVersion)) {
			return false;
		}
		// Arrays.equals compares length and then each element in order, so {1, 2} differs from {2,
		// 1}, and two empty arrays are equal.
		if (!Arrays.equals(supportedGapTypes, other.supportedGapTypes)) {
			return false;
		}
		if (!Arrays.equals(supportedLanguages, other.supportedLanguages)) {
			return false;
		}
		if (!Arrays.equals(supportedMotorModes, other.supportedMotorModes)) {
			return false;
		}
		return true;
	}

	/**
	 * Mixes the same fields that equals checks with the usual multiply-by-31 chain, so two equal
	 * objects produce equal hashes. For example, names "T10" and "t10" must hash alike, which is
	 * why the strings go through hashIgnoreCase.
	 */
	@Override
	public int hashCode() {
		// Strings are hashed ignoring case, to match equals.
		int result = autoPowerOffMins;
		result = 31 * result + StringUtils.hashIgnoreCase(deviceName);
		result = 31 * result + deviceType;
		result = 31 * result + StringUtils.hashIgnoreCase(deviceVersion);
		result = 31 * result + StringUtils.hashIgnoreCase(deviceAddress);
		result = 31 * result + deviceAddrType;
		result = 31 * result + gapLength;
		result = 31 * result + gapType;
		result = 31 * result + language;
		result = 31 * result + motorMode;
		result = 31 * result + printDensity;
		result = 31 * result + printQuality;
		result = 31 * result + printSpeed;
		result = 31 * result + printerDPI;
		result = 31 * result + printCPCL;
		result = 31 * result + printerWidth;
		result = 31 * result + StringUtils.hashIgnoreCase(softwareVersion);
		result = 31 * result + Arrays.hashCode(supportedGapTypes);
		result = 31 * result + Arrays.hashCode(supportedLanguages);
		result = 31 * result + Arrays.hashCode(supportedMotorModes);
		return result;
	}

	/**
	 * deviceAddrType is printed as hexadecimal through HexUtils, and the arrays are printed
	 * through Arrays.toString.
	 */
	@Override
	public String toString() {
		return "PrinterParam [" + "deviceType=" + deviceType + ", deviceName=" + deviceName + ", deviceVersion="
				+ deviceVersion + ", softwareVersion=" + softwareVersion + ", deviceAddress=" + deviceAddress
				+ ", deviceAddrType="+ HexUtils.toHexString(deviceAddrType, true, HexUtils.HexSeparator.WithOx)
				+ ", printerDPI=" + printerDPI + ",printCPCL=" + printCPCL + ", printerWidth=" + printerWidth
				+ ", printDensity=" + printDensity + ", printSpeed=" + printSpeed + ", printQuality=" + printQuality
				+ ", gapType=" + gapType + ", gapLength=" + gapLength + ", motorMode=" + motorMode
				+ ", autoPowerOffMins=" + autoPowerOffMins + ", language=" + language + ", supportedGapTypes="
				+ Arrays.toString(supportedGapTypes) + ", supportedMotorModes=" + Arrays.toString(supportedMotorModes)
				+ ", supportedLanguages=" + Arrays.toString(supportedLanguages) + "]";
	}

	/**
	 * The write order must mirror createFromParcel exactly. A new field has to be added at the
	 * same position here, in CREATOR and in the constructor. The flags argument is not used.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// deviceType deviceName deviceVersion softwareVersion
		dest.writeInt(deviceType);
		dest.writeString(deviceName);
		dest.writeString(deviceVersion);
		dest.writeString(softwareVersion);
		// deviceAddress deviceAddrType
		dest.writeString(deviceAddress);
		dest.writeInt(deviceAddrType);
		// printerDPI printCPCL printerWidth
		dest.writeInt(printerDPI);
		dest.writeInt(printCPCL);
		dest.writeInt(printerWidth);

		// printDensity printSpeed printQuality
		dest.writeInt(printDensity);
		dest.writeInt(printSpeed);
		dest.writeInt(printQuality);

		// gapType gapLength motorMode autoPowerOffMins language
		dest.writeInt(gapType);
		dest.writeInt(gapLength);
		dest.writeInt(motorMode);
		dest.writeInt(autoPowerOffMins);
		dest.writeInt(language);

		// supportedGapTypes supportedMotorModes supportedLanguages
		dest.writeIntArray(supportedGapTypes);
		dest.writeIntArray(supportedMotorModes);
		dest.writeIntArray(supportedLanguages);
	}
}
