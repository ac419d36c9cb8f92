/*
 * Describes one printer the app can connect to: its name, its address and its AddressType, such as
 * SPP, BLE or WiFi. It also holds status values filled in at run time, and the model type is
 * derived from name and address by SupportedPrinters. Identity is the address compared without
 * regard to case, together with the address type, and equals and hashCode share that rule. Only
 * the name, address, address type and connection status are written to a Parcel, and the type is
 * derived again when the Parcel is read.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;

import app.util.StringUtils;

/**
 * 设备对象类
 */
public class PrinterDevice implements Parcelable , Cloneable {
  /**
   * Static switch read by isT20Serial; while it is false, no device counts as T20 serial.
   */
  private static boolean bUseT20Serial = true;
  private String printerName = "";//带T10描述的支持需要用这个
  private String macaddr;
  private PrinterType printerType = PrinterType.NOPRINTER;
  private AddressType addressType;
  private PrinterConnStatus connStatus = PrinterConnStatus.Disconnected;
  private PrinterStatus printerStatus = PrinterStatus.Other;
  private int printerbattery = 0;
  private int rssi;
  private String version;
  private int dpi;
  private int paperWidth;
  private  boolean rfid;

  public String getStyle() {
    return style;
  }

  /**
   * Uses the given printerType as is, without calling SupportedPrinters.
   */
  public PrinterDevice(String printerName, String macaddr, PrinterType printerType, AddressType addressType) {
    this.printerName = printerName;
    this.macaddr = macaddr;
    this.printerType = printerType;
    this.addressType = addressType;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  private String style;

  private  int  port;

  public int getPaperWidth() {
    return paperWidth;
  }

  public void setPaperWidth(int paperWidth) {
    this.paperWidth = paperWidth;
  }

  public int getDpi() {
    return dpi;
  }

  public void setDpi(int dpi) {
    this.dpi = dpi;
  }

  public boolean isRfid() {
    return rfid;
  }

  public void setRfid(boolean rfid) {
    this.rfid = rfid;
  }

  /**
   * Empty device with AddressType Unknown; isNull reports it as unset and isValid as invalid.
   */
  public PrinterDevice()
  {
    this(null, null, AddressType.Unknown);
  }
  public PrinterDevice(String address) {
    this(address, AddressType.SPP);
  }

  public PrinterDevice(String printername, String address) {
    this(printername, address, AddressType.SPP);
  }

  public PrinterDevice(String address, AddressType addressType) {
    this(null, address, addressType);
  }

  /**
   * Derives printerType from name and address through SupportedPrinters, so every constructor that
   * chains here gets a detected type.
   */
  public PrinterDevice(String printername, String address, AddressType addressType) {
    this.printerName = printername;
    this.macaddr = address;
    this.addressType = addressType;
    printerType = SupportedPrinters.getPrinterType(printername, address);
  }

  /**
   * Wi-Fi form: the model serves as both name and address, so equality and isValid rest on the
   * model string. printerType keeps its default NOPRINTER.
   */
  public PrinterDevice(String model, int port) {
    this.printerName = model;
    this.macaddr = model;
    this.port = port;
    this.addressType = AddressType.WiFi;
  }

  public int getPort() {
    return this .port;
  }

  /**
   * BLE device built from a scan result; its type stays NOPRINTER until checkType runs.
   */
  public PrinterDevice(BluetoothDevice device, int rssi) {
    this(device.getName(), device.getAddress(), PrinterType.NOPRINTER, AddressType.BLE);
    setDetail(device, rssi);
  }

  public PrinterDevice(PrinterType printerType)
  {
    this("", "", printerType, AddressType.SPP);
  }

  public void setDetail(BluetoothDevice device, int rssi) {
    this.printerName = device.getName();
    this.rssi = rssi;
  }
  /**
   * Copies only the name, address, type and address type; status, battery, rssi and the other
   * details stay as they were. A null argument changes nothing.
   */
  public void assign(PrinterDevice print_Device)
  {
    if (print_Device != null) {
      printerName = print_Device.printerName;
      macaddr = print_Device.macaddr;
      printerType = print_Device.printerType;
      addressType = print_Device.addressType;
    }
  }
  public void setprinter(String s, String a)
  {
    printerName = s;
    macaddr = a;
  }
  public void setType(PrinterType printerType) {
    this.printerType = printerType;
  }

  public PrinterType getType() {
    return printerType;
  }

  public void setAddressType(AddressType addressType) {
    this.addressType = addressType;
  }

  public int getRssi() {
    return rssi;
  }

  public AddressType getAddressType() {
    return addressType;
  }
  public void setConnStatus(PrinterConnStatus status) {
    connStatus = status;
  }

  public PrinterConnStatus getConnStatus() {
    return connStatus;
  }

  /**
   * Resets identity and connection status, but printerStatus, battery, rssi and version keep their
   * values.
   */
  public void clear() {
    this.printerType = PrinterType.NOPRINTER;
    this.printerName = "";
    this.macaddr = "";
    this.addressType = AddressType.Unknown;
    this.connStatus = PrinterConnStatus.Disconnected;
  }
  /**
   * True when the switch is on, the type is not T10 and the name does not start with t10 in any
   * letter case; a null name counts as T20 serial. For example, the name T10-A gives false
   * whatever the type.
   */
  public boolean isT20Serial()
  {
    return (printerType != PrinterType.T10&&bUseT20Serial) && (printerName==null || (printerName !=null && !printerName.toLowerCase().startsWith("t10")));
  }
  /**
   * Tests the name, not the address; isValid tests the address.
   */
  public boolean isNull()
  {
    return printerName==null || (printerName !=null && printerName.equals(""));
  }

  public void setstatus(PrinterStatus status) {
    printerStatus = status;
  }

  public PrinterStatus getstatus() {
    return printerStatus;
  }

  public void setbattery(int value)
  {
    printerbattery = value;
  }

  public int getbattery()
  {
    return printerbattery;
  }
  public String getVersion() {
    return version;
  }
  public void setVersion(String version)
  {
    this.version = version;
  }
  public String getName() {
    return printerName;
  }
  public String getAddr() {
    return macaddr;
  }
  public void setAddr(String addr)
  {
    macaddr = addr;
  }
  /**
   * Derives the type again after the name or address changes, for example after setprinter or
   * setAddr.
   */
  public void checkType() {
    printerType = SupportedPrinters.getPrinterType(printerName, macaddr);
  }

  public boolean isValid() {
    if (macaddr == null || macaddr.isEmpty()) {
      return false;
    } else
      return true;
  }

  /**
   * Shallow copy that shares the strings and enum values. Since the class implements Cloneable,
   * super.clone does not throw here.
   */
  @Override
  public PrinterDevice clone() {
    PrinterDevice o  = null;
    try {
      o = (PrinterDevice)super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return o;
  }

  @Override
  public String toString() {
    String stra = printerName + "(";
    if (printerType != null)
      stra += printerType.toString();
    if (addressType != null)
      stra += "/" + addressType.toString();
    stra += ")";
    if (connStatus != null)
      stra += connStatus.toString();
    return stra;
  }
  /**
   * Like toString, but uses a placeholder label for a null name and leaves out the connection
   * status.
   */
  public String getDesp()
  {
    String stra = (printerName != null?printerName:"未选打印机") + "(";
    if (printerType != null)
      stra += printerType.toString();
    if (addressType != null)
      stra += "/" + addressType.toString();
    stra += ")";

    return stra;
  }

  @Override
  public int describeContents() {
    // 可以直接返回0,如果是序列化对象components，需要返回CONTENTS_FILE_DESCRIPTOR
    return 0;
  }

  /**
   * The order must match createFromParcel: name, address, address type name, status name, then
   * type ordinal. addressType and connStatus must not be null, or name() throws.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.printerName);
    dest.writeString(this.macaddr);
    dest.writeString(this.addressType.name());
    dest.writeString(this.connStatus.name());
    dest.writeInt(this.printerType.ordinal());
  }

  public static final Parcelable.Creator<PrinterDevice> CREATOR = new Creator<PrinterDevice>() {

    @Override
    public PrinterDevice[] newArray(int size) {
      return new PrinterDevice[size];
    }

    // The trailing type ordinal is not read back; the constructor derives printerType from the
    // name and address instead.
    @Override
    public PrinterDevice createFromParcel(Parcel source) {
      String printerName = source.readString();
      String macaddress =  source.readString();
      AddressType addressType = AddressType.valueOf(source.readString());
      PrinterConnStatus printerConnStatus = PrinterConnStatus.valueOf(source.readString());
      PrinterDevice device = new PrinterDevice(printerName, macaddress, addressType);
      device.setConnStatus(printerConnStatus);
      return device;
    }
  };

  /**
   * An overload rather than an override, chosen only when the argument's static type is String;
   * null or empty input never matches.
   */
  public boolean equals(String macaddr)
  {
    if (TextUtils.isEmpty(macaddr))
      return false;
    return macaddr.equalsIgnoreCase(this.macaddr);
  }

  /**
   * Two devices are equal when their address types match and their addresses match ignoring case;
   * two null addresses count as equal. A String argument is compared against the address alone, so
   * aa:bb matches AA:BB.
   */
  @Override
  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (object == null)
      return false;
    try {
      if(object instanceof PrinterDevice) {
        PrinterDevice comparePrinterDevice = (PrinterDevice)object;
        if(addressType != comparePrinterDevice.addressType)
          return false;
        if(macaddr==null){
          if (comparePrinterDevice.macaddr != null)
            return false;
          else {
            return true;
          }
        }
        return macaddr.equalsIgnoreCase(comparePrinterDevice.macaddr);
      }else if(object instanceof String){
        if(macaddr==null)
          return false;
        return macaddr.equalsIgnoreCase((String)object);
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Consistent with equals(Object): address type plus the address, ignoring case.
    int h = addressType != null ? addressType.hashCode() : 0;
    return 31 * h + StringUtils.hashIgnoreCase(macaddr);
  }
}
