/*
 * Mutable record for one printer: its address, name, connection type, detected model, connection
 * state and status fields. The three-argument constructor runs PrinterSupport.detectPrinterModel,
 * and the shorter constructors delegate to it. The BluetoothDevice and Parcel constructors skip
 * model detection. Identity in equals rests on the connection type plus a case-insensitive
 * address. A Parcel round trip restores name, address, type and state.
 */
package printer.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brabevia.kmeditor.AppConfig;
import app.print.barcode.ConnectionState;
import app.print.barcode.ConnectionType;
import app.print.barcode.PrinterModel;
import app.print.barcode.PrinterStatus2;

/**
 * 蓝牙打印机设备描述信息类
 */
public class PrinterDevice implements Parcelable, Cloneable {

	private String address;//关键数据，必须填写
	private String name;
	private ConnectionType connectionType;
	/**
	 * Defaults that hold until a constructor or setter changes them.
	 */
	private PrinterModel model = PrinterModel.NOPRINTER;
	private ConnectionState state = ConnectionState.Disconnected;

	private int statusCode;
	private String printerId;
	private String label;
	private int pageCount = 0;
	private PrinterStatus2 category = PrinterStatus2.Other;

	/**
	 * Model detection runs here with a null name and null address.
	 */
	public PrinterDevice() {
		this(null, null, ConnectionType.Unknown);
	}

	public PrinterDevice(String address){
		this(address,ConnectionType.SPP);
	}
	/**
	 * Always BLE. The model is not detected and stays NOPRINTER until resolveModel.
	 */
	public PrinterDevice(BluetoothDevice presenceDevice, int flags) {
		address = presenceDevice.getAddress();
		name = presenceDevice.getName();
		setConnectionType(ConnectionType.BLE);
	}

	public PrinterDevice(Parcel source) {
		name = source.readString();
		address = source.readString();
		setConnectionType(ConnectionType.valueOf(source.readString()));
		state = ConnectionState.valueOf(source.readString());
		// Reads past the model ordinal written by writeToParcel. model keeps its initial
		// NOPRINTER.
		source.readInt();
	}

	public PrinterDevice(String address, ConnectionType connectionType) {
		this(null, address, connectionType);
	}

	public PrinterDevice(String name, String address) {
		this(name, address, ConnectionType.SPP);
	}

	public PrinterDevice(String name, String address, ConnectionType connectionType) {
		this.name = name;
		this.address = address;
		setConnectionType(connectionType);
		// 简易解析
		model = PrinterSupport.detectPrinterModel(name, address);
	}

	/**
	 *
	 * @return 蓝牙打印机才用地址，返回地址是否有效
	 */
	public boolean hasAddress() {
		// False after reset, which sets the address to "" rather than null.
		return (address != null && !address.isEmpty());
	}

	/**
	 * 更新打印机地址（蓝牙地址）
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * 设置连接方式
	 */
	public void setConnectionType(ConnectionType connectionType) {
		this.connectionType = connectionType;
	}

	public void setState(ConnectionState state) {
		this.state = state;
	}

	/**
	 * Only the name is refreshed. The model is not re-detected.
	 */
	public void updateFromDevice(BluetoothDevice presenceDevice, int flags) {
		name = presenceDevice.getName();
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setPlaceholder(int placeholder) {
	}

	public void setIgnored(boolean ignored) {
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setModel(PrinterModel model) {
		this.model = model;
	}

	public void setSerialNumber(String printerId) {
		this.printerId = printerId;
	}

	public void setPageCount(int count) {
		this.pageCount = count;
	}

	public void setNameAndAddress(String printerName, String printerAddress) {
		this.name = printerName;
		this.address = printerAddress;
	}

	public void setCategory(PrinterStatus2 category) {
		this.category = category;
	}

	/**
	 * 同步属性
	 */
	public void copyFrom(final PrinterDevice source) {
		// A null source leaves this object unchanged. State, status, label and counters are not
		// copied.
		if (source != null) {
			this.name = source.name;
			this.address = source.address;
			this.model = source.model;
			setConnectionType(source.connectionType);
		}
	}

	/**
	 * Call after setAddress or setNameAndAddress, because those setters do not re-detect the
	 * model.
	 */
	public void resolveModel() {
		this.model = PrinterSupport.detectPrinterModel(name, address);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void reset() {
		model = PrinterModel.NOPRINTER;
		name = "";
		address = "";
		setConnectionType(ConnectionType.Unknown);
		state = ConnectionState.Disconnected;
	}

	/**
	 * Same connection type plus case-insensitive address; two null addresses match. A String
	 * argument is compared against the address alone.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		try {
			if (obj instanceof PrinterDevice) {
				final PrinterDevice another = (PrinterDevice) obj;
				if (this.connectionType != another.connectionType) {
					return false;
				}
				if (this.address == null) {
					if (another.address != null) {
						return false;
					}
					return true;
				} else {
					return this.address.equalsIgnoreCase(another.address);
				}
			} else if (obj instanceof String) {
				// A device with no address never equals a String.
				if (this.address == null) {
					return false;
				}
				return this.address.equalsIgnoreCase((String) obj);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public PrinterDevice clone() {
		try {
			return (PrinterDevice) super.clone();
		}
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return 给定的地址是否同当前相同
	 */
	public boolean matchesAddress(String otherAddress) {
		// False for a null or empty argument. Otherwise compares case-insensitively, so "aa:bb"
		// matches "AA:BB".
		return (!TextUtils.isEmpty(otherAddress)) && (otherAddress.equalsIgnoreCase(address));
	}

	public String getAddress() {
		return address;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public ConnectionState getState() {
		return state;
	}

	/**
	 * @return 显示的名称组合型 由名字(型号,通道)组成
	 */
	public String getDisplayName() {
		// E.g. name "P1", model M, type BLE gives "P1(M/BLE)". A null name shows "未选打印机" instead.
		String fullname;
		fullname = this.name != null ? this.name : "未选打印机";
		fullname += "(";
		if (this.model != null) {
			fullname += model.toString();
		}
		if (this.connectionType != null) {
			fullname += "/" + connectionType.toString();
		}
		fullname += ")";
		return fullname;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public PrinterModel getModel() {
		return model;
	}

	public String getSerialNumber() {
		return printerId;
	}

	public int getPageCount() {
		return pageCount;
	}

	public PrinterStatus2 getCategory() {
		return category;
	}

	public boolean isSupported() {
		// A T10 model is never supported. With a name, it must not start with "t10" in any case
		// and AppConfig.otherPrintersEnabled must be true. A nameless non-T10 device counts as
		// supported.
		if (model == PrinterModel.T10) {
			return false;
		} else if (name != null) {
			return !name.toLowerCase().startsWith("t10") && AppConfig.otherPrintersEnabled;
		}

		return true;
	}

	/**
	 * 显示名称组合型
	 */
	public String toString() {
		// Unlike getDisplayName, a null name prints as "null" and the state is appended, e.g.
		// "P1(M/BLE)Disconnected".
		String fullname;
		fullname = this.name + "(";
		if (this.model != null) {
			fullname += model.toString();
		}
		if (this.connectionType != null) {
			fullname += "/" + connectionType.toString();
		}
		fullname += ")";
		if (this.state != null) {
			fullname += state.toString();
		}
		return fullname;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(address);
		// Enums are written by name so that the Parcel constructor can restore them with valueOf.
		// connectionType and state must be non-null here.
		dest.writeString(connectionType.name());
		dest.writeString(state.name());
		dest.writeInt(model.ordinal());
	}

	public static final Creator<PrinterDevice> CREATOR = new Creator<PrinterDevice>() {
		@Override
		public PrinterDevice createFromParcel(Parcel source) {
			return new PrinterDevice(source);
		}

		@Override
		public PrinterDevice[] newArray(int size) {
			return new PrinterDevice[size];
		}
	};
}
