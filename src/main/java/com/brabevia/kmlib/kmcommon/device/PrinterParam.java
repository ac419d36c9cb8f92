/*
 * Holds one printer's identity, address, print settings and the lists of gap types, motor modes
 * and languages it supports, and carries them between Android components as a Parcelable. The
 * constructor sends the three supported-value arrays through setters that copy them, so these
 * fields are not null after construction. writeToParcel and CREATOR.createFromParcel must keep the
 * same field order, since a parcel has no field names. equals compares strings ignoring case and
 * arrays element by element, and hashCode follows the same rules. clone is shallow, so a copy
 * shares its arrays with the original until a setter replaces them.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.brabevia.kmlib.kmcommon.common.KMArrays;
import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;

import java.util.Arrays;

import app.util.StringUtils;

public class PrinterParam implements Parcelable, Cloneable {
	public int deviceType;
	public String deviceName;
	/**
	 * device version
	 */
	public String deviceVersion;
	/**
	 * software version
	 */
	public String softwareVersion;

	public String deviceAddress;

	/**
	 * Raw address-type code; getAddressType converts it to an AddressType, and toString shows it
	 * through KMInteger.toHexString.
	 */
	public int deviceAddrType;

	public int printerDPI;
	public int printCPCL;
	public int printerWidth;
	public int printDensity;
	public int printSpeed;
	public int printQuality;
	public int gapType;
	public int gapLength;
	public int motorMode;
	public int autoPowerOffMins;
	public int language;

	/**
	 * Each array is set by its setter, which stores an empty array rather than null, but the
	 * public fields can still be assigned directly.
	 */
	public int[] supportedGapTypes;
	public int[] supportedMotorModes;
	public int[] supportedLanguages;

	/**
	 * Scalar and string values are stored as given, with print_quality going to printQuality; the
	 * three arrays are copied by the setters, so later changes to the caller's arrays do not reach
	 * this object.
	 */
	public PrinterParam(int deviceType, String deviceName,
			String deviceVersion, String softwareVersion, String deviceAddress,
			int deviceAddrType, int printerDpi, int printCPCL, int printerWidth,
			int printDensity, int printSpeed, int print_quality,
			int gapType, int gapLength, int motorMode,
			int autoPowerOffMins, int language, int[] supportedGapTypes,
			int[] supportedMotorModes, int[] supportedLanguage) {
		super();
		this.deviceType = deviceType;
		this.deviceName = deviceName;
		this.deviceVersion = deviceVersion;
		this.softwareVersion = softwareVersion;
		this.deviceAddress = deviceAddress;
		this.deviceAddrType = deviceAddrType;
		this.printerDPI = printerDpi;
		this.printCPCL = printCPCL;
		this.printerWidth = printerWidth;
		this.printDensity = printDensity;
		this.printSpeed = printSpeed;
		this.printQuality = print_quality;
		this.gapType = gapType;
		this.gapLength = gapLength;
		this.motorMode = motorMode;
		this.autoPowerOffMins = autoPowerOffMins;
		this.language = language;
		
		setSupportedGapTypes(supportedGapTypes);
		setSupportedMotorModes(supportedMotorModes);
		setSupportedLanguages(supportedLanguage);
	}

	/**
	 * Copies the input into a new array, so the caller keeps sole ownership of its own array. Null
	 * and length 0 both become a fresh empty array, so an object built with null and one built
	 * with new int[0] are equal under equals. The other two setters follow the same rule.
	 */
	public void setSupportedGapTypes(int[] supportedGapTypes) {
		if (supportedGapTypes != null && supportedGapTypes.length > 0) {
			this.supportedGapTypes = new int[supportedGapTypes.length];
			System.arraycopy(supportedGapTypes, 0, this.supportedGapTypes, 0, supportedGapTypes.length);
		} else 
			this.supportedGapTypes = new int[] {};
	}

	public void setSupportedMotorModes(int[] supportedMotorModes) {
		if (supportedMotorModes != null && supportedMotorModes.length > 0) {
			this.supportedMotorModes = new int[supportedMotorModes.length];
			System.arraycopy(supportedMotorModes, 0, this.supportedMotorModes, 0, supportedMotorModes.length);
		} else
			this.supportedMotorModes = new int[] {};
	}

	public void setSupportedLanguages(int[] supportedLanguages) {
		if (supportedLanguages != null && supportedLanguages.length > 0) {
			this.supportedLanguages = new int[supportedLanguages.length];
			System.arraycopy(supportedLanguages, 0, this.supportedLanguages, 0, supportedLanguages.length);
		} else
			this.supportedLanguages = new int[] {};
	}

	/**
	 * Delegates the mapping from the int code to IKMPrinterAsync.DeviceAddrTypeConverter.
	 */
	public AddressType getAddressType() {
		return IKMPrinterAsync.DeviceAddrTypeConverter.type(deviceAddrType);
	}

	@Override
	public String toString() {
		// Arrays are printed by Arrays.toString, so {1, 2} appears as "[1, 2]" and an empty array
		// as "[]".
		return "PrinterParam [deviceType=" + deviceType + ", deviceName="
				+ deviceName + ", deviceVersion=" + deviceVersion
                + ", softwareVersion=" + softwareVersion
				+ ", deviceAddress=" + deviceAddress + ", deviceAddrType="
				+ KMInteger.toHexString(deviceAddrType, true, KMArrays.HexSeperator.WithOx)

				+ ", printerDPI=" + printerDPI
                + ",printCPCL=" + printCPCL

				+ ", printerWidth=" + printerWidth
				+ ", printDensity="
				+ printDensity + ", printSpeed=" + printSpeed
				+ ", printQuality=" + printQuality + ", gapType=" + gapType
				+ ", gapLength=" + gapLength + ", motorMode=" + motorMode
				+ ", autoPowerOffMins=" + autoPowerOffMins + ", language="
				+ language + ", supportedGapTypes="
				+ Arrays.toString(supportedGapTypes)
				+ ", supportedMotorModes=" + Arrays.toString(supportedMotorModes)
				+ ", supportedLanguages=" + Arrays.toString(supportedLanguages) + "]";
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null)
			return false;

		// An argument of another class fails the cast with ClassCastException, which is caught,
		// printed and reported as false. Instances of a subclass pass the cast and are compared
		// field by field.
		try {
			PrinterParam other = (PrinterParam) object;

			if (this.autoPowerOffMins != other.autoPowerOffMins)
				return false;
			
			// Null-safe, case-insensitive comparison: "D20" and "d20" match, both null match, and
			// a non-null name never matches a null one because equalsIgnoreCase(null) returns
			// false. The other three string fields use the same pattern.
			if (this.deviceName == null) {
				if (other.deviceName != null)
					return false;
			} else if (!this.deviceName.equalsIgnoreCase((other.deviceName)))
				return false;
			
			if (this.deviceType != other.deviceType)
				return false;
			
			if (this.deviceVersion == null) {
				if (other.deviceVersion != null)
					return false;
			} else if (!this.deviceVersion.equalsIgnoreCase((other.deviceVersion)))
				return false;
			
			if (this.deviceAddress == null) {
				if (other.deviceAddress != null)
					return false;
			} else if (!this.deviceAddress.equalsIgnoreCase((other.deviceAddress)))
				return false;
			
			if (this.deviceAddrType != other.deviceAddrType)
				return false;
			
			if (this.gapLength != other.gapLength)
				return false;
			
			if (this.gapType != other.gapType)
				return false;
			
			if (this.language != other.language)
				return false;
			
			if (this.motorMode != other.motorMode)
				return false;
			
			if (this.printDensity != other.printDensity)
				return false;
			
			if (this.printQuality != other.printQuality)
				return false;
			
			if (this.printSpeed != other.printSpeed)
				return false;

			if (this.printerDPI != other.printerDPI)
				return false;

			if (this.printCPCL != other.printCPCL)
				return false;
			
			if (this.printerWidth != other.printerWidth)
				return false;
			
			if (this.softwareVersion == null) {
				if (other.softwareVersion != null)
					return false;
			} else if (!this.softwareVersion.equalsIgnoreCase((other.softwareVersion)))
				return false;
			
			// Arrays.equals checks length, order and each element, so {1, 2} and {2, 1} are not
			// equal.
			if (!Arrays.equals(this.supportedGapTypes, other.supportedGapTypes))
				return false;
			
			if (!Arrays.equals(this.supportedLanguages, other.supportedLanguages))
				return false;
			
			if (!Arrays.equals(this.supportedMotorModes, other.supportedMotorModes))
				return false;
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Consistent with equals: strings are hashed case-insensitively and arrays by their elements.
	 */
	@Override
	public int hashCode() {
		// Each field is folded in as result = 31 * result + fieldHash, with int overflow wrapping
		// silently. For example, deviceType 1 and a name hash h give 31 + h after the second step.
		int result = deviceType;
		result = 31 * result + StringUtils.hashIgnoreCase(deviceName);
		result = 31 * result + StringUtils.hashIgnoreCase(deviceVersion);
		result = 31 * result + StringUtils.hashIgnoreCase(softwareVersion);
		result = 31 * result + StringUtils.hashIgnoreCase(deviceAddress);
		result = 31 * result + deviceAddrType;
		result = 31 * result + printerDPI;
		result = 31 * result + printCPCL;
		result = 31 * result + printerWidth;
		result = 31 * result + printDensity;
		result = 31 * result + printSpeed;
		result = 31 * result + printQuality;
		result = 31 * result + gapType;
		result = 31 * result + gapLength;
		result = 31 * result + motorMode;
		result = 31 * result + autoPowerOffMins;
		result = 31 * result + language;
		result = 31 * result + Arrays.hashCode(supportedGapTypes);
		result = 31 * result + Arrays.hashCode(supportedMotorModes);
		result = 31 * result + Arrays.hashCode(supportedLanguages);
		return result;
	}

	@Override
	public int describeContents() {
		return 0; // 使Parcelable对象的描述内容的，一般返回0即可
	}

	/**
	 * Writes fields in a fixed order that createFromParcel reads back one for one. Adding,
	 * removing or reordering a write without the matching read shifts every later value.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(deviceType);
		parcel.writeString(deviceName);
		parcel.writeString(deviceVersion);
        parcel.writeString(softwareVersion);

		parcel.writeString(deviceAddress);
		parcel.writeInt(deviceAddrType);

		parcel.writeInt(printerDPI);
        parcel.writeInt(printCPCL);
		parcel.writeInt(printerWidth);
		parcel.writeInt(printDensity);
		parcel.writeInt(printSpeed);
		parcel.writeInt(printQuality);
		parcel.writeInt(gapType);
		parcel.writeInt(gapLength);
		parcel.writeInt(motorMode);
		parcel.writeInt(autoPowerOffMins);
		parcel.writeInt(language);
		
		// writeIntArray writes the length followed by the elements, so the reader can rebuild each
		// array.
		parcel.writeIntArray(supportedGapTypes);
		parcel.writeIntArray(supportedMotorModes);
		parcel.writeIntArray(supportedLanguages);
	}

	/**
	 * Android looks up this static field by name to rebuild PrinterParam objects and arrays of
	 * them from a parcel.
	 */
	public static final Creator<PrinterParam> CREATOR = new Creator<PrinterParam>() {
		@Override
		public PrinterParam createFromParcel(Parcel parcel) {

			int deviceType = parcel.readInt();
			String deviceName = parcel.readString();
			String deviceVersion = parcel.readString(); 
            String softwareVersion = parcel.readString();

			String deviceAddress = parcel.readString(); 
			int deviceAddrType = parcel.readInt(); 

			int dpi = parcel.readInt();
            int printCPCL = parcel.readInt();
			int printerWidth = parcel.readInt();
			int printDensity = parcel.readInt();
			int printSpeed = parcel.readInt();
			int printQuality = parcel.readInt();
			int gapType = parcel.readInt();
			int gapLength = parcel.readInt();
			int motorMode = parcel.readInt();
			int autoPowerOffMins = parcel.readInt();
			int language = parcel.readInt();
			
			// createIntArray yields null if a null array was written; the constructor below turns
			// that into an empty array.
			int[] supportedGapTypes = parcel.createIntArray();
			int[] supportedMotorModes = parcel.createIntArray();
			int[] supportedLanguages = parcel.createIntArray();

			// Going through the constructor copies the arrays once more and applies the
			// empty-array rule.
			PrinterParam param = new PrinterParam(deviceType,
					deviceName, deviceVersion, softwareVersion, deviceAddress, deviceAddrType, dpi, printCPCL,
					printerWidth, printDensity, printSpeed, printQuality, gapType, gapLength, motorMode,
					autoPowerOffMins, language, supportedGapTypes, supportedMotorModes, supportedLanguages);
			return param;
		}

		@Override
		public PrinterParam[] newArray(int size) {
			return new PrinterParam[size];
		}
	};
	
	/**
	 * Object.clone copies each field as it is, so the three arrays are shared. Writing
	 * clone.supportedGapTypes[0] changes the original too, while calling a setter on the copy
	 * gives it its own array. CloneNotSupportedException cannot occur here because the class
	 * implements Cloneable.
	 */
	@Override
	public PrinterParam clone() {
		try {
			return (PrinterParam) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();

			return null;
		}
	}
	

}
