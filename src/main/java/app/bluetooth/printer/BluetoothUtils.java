/*
 * Static helpers around the default Android Bluetooth adapter. They check and request its state,
 * list bonded devices that pass a name-based type check, and filter or find those devices by name
 * or address pattern. They also bond and set a PIN through reflection. Listing runs getDevices →
 * getDevicesFiltered → getAvailableDevices → getBondedDevices, and getAvailableDevices keeps only
 * devices for which isSupported → getDeviceType → parseDeviceType does not give None.
 */
package app.bluetooth.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.text.TextUtils;

import com.brabevia.kmeditor.R;

import app.print.barcode.ConnectionType;
import app.print.progress.PrinterItem;
import app.screen.DefaultConfig;
import app.util.Logger;
import app.util.MessageLog;
import app.util.StringUtils;
import printer.bluetooth.PrinterDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothUtils {
    
	public static final Logger LOG = Logger.getLogger("kmlib.BluetoothUtils");

	/**
	 * Names that parseDeviceType reports as LSPP when LSPP support is asked for; entries are split
	 * by StringUtils.splitPipeSemicolon, trimmed and compared ignoring case.
	 */
	private static String lsppDeviceNames = "";
	
	/**
	 * Gives false when there is no adapter, when it is off, or when any Throwable is raised.
	 */
	public static boolean isAdapterEnabled() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	        if (adapter == null || !adapter.isEnabled()) {
	            return false;
	        } else {
	        	return true;
	        }
		} catch (Throwable e) {
			MessageLog.logFormatted("BluetoothUtils.isAdapterEnabled() failed for %s", e.toString());
			return false;
		}
	}

	/**
	 * The user's answer comes back through the activity's onActivityResult with this requestCode.
	 */
	public static void requestEnable(Activity activity, int requestCode) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, requestCode);
	}
	
	/**
	 * Calls the hidden cancelBondProcess method by reflection; any reflective failure is logged
	 * and gives false.
	 */
	public static boolean cancelBond(BluetoothDevice btDevice){
    	boolean result = false;
    	try {
    		Method createBondMethod = btDevice.getClass().getMethod("cancelBondProcess");
    		result = (Boolean) createBondMethod.invoke(btDevice);
    	} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException
				| NoSuchMethodException e) {
			MessageLog.logPlain("cancelBondProcess:" + e.getMessage());
			result = false;
    	}
    	return result;
    }

	/**
	 * Does nothing when there is no adapter or no discovery is running; every error is swallowed.
	 */
	public static void cancelDiscovery() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter!=null){
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
            }
        } catch(Throwable e){
        }
    }

	/**
	 * Each close sits in its own try so that one failing close does not stop the later ones; a
	 * null socket is ignored.
	 */
	public static void closeSocket(BluetoothSocket socket) {
		if (socket != null) {
			try { socket.getInputStream().close(); } catch (Throwable e) { }
			try { socket.getOutputStream().close(); } catch (Throwable e) { }
			try { socket.close(); } catch (Throwable e) { }
		}
	}
	
	/**
	 * Calls the hidden createBond method by reflection; a reflective failure is logged and gives
	 * false.
	 */
	public static boolean createBond(BluetoothDevice btDevice){
       try {
    	    Method createBondMethod = btDevice.getClass().getMethod("createBond");
    	    return (Boolean) createBondMethod.invoke(btDevice);
		} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException
				| SecurityException | NoSuchMethodException e) {
            LOG.debug("配对时："+e.getMessage());
            e.printStackTrace();
		}
       return false;
    }
	
	/**
	 * Standard Serial Port Profile service UUID.
	 */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	public static List<PrinterDevice> getDevices() {
		return getDevicesFiltered(null);
	}

	/**
	 * Each entry of privateAddr is compared, ignoring case, with a device's full name and with its
	 * trimAddressSuffix form, so "prn" keeps a device named "PRN-0012". A null or empty list keeps
	 * every device, each returned as an SPP PrinterDevice.
	 */
	public static List<PrinterDevice> getDevicesFiltered(String privateAddr) {
		List<String> privates = StringUtils.deduplicateList(privateAddr);
		List<PrinterItem> source = getAvailableDevices();
		List<PrinterDevice> result = new ArrayList<>();
		if(source==null) return result;
		
		for(PrinterItem entry : source) {
			boolean show = true;
			if(privates!=null && privates.size()>0) {
				boolean found = false;
				// 同时匹配去掉后缀的名称和完整名称
				String ver = trimAddressSuffix(entry.name); 
				for(String privAddr : privates) {
					if(privAddr.equalsIgnoreCase(ver) || privAddr.equalsIgnoreCase(entry.name)) {
						found = true;
						break;
					}
				}
				show = found;
			}
			
			if(show) {
				PrinterDevice p = new PrinterDevice(entry.name, entry.address, ConnectionType.SPP);
				result.add(p);
			}
		}
		
		return result;
	}

    /**
     * Returns null when there is no adapter, when it is off (both also set
     * DefaultConfig.defaultName to a message), or on any Throwable, so callers must check for
     * null.
     */
    public static Set<BluetoothDevice> getBondedDevices() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter==null){
                DefaultConfig.defaultName = "无蓝牙设备";
                return null;
            }
            if (!adapter.isEnabled()){
                DefaultConfig.defaultName = "未开启蓝牙";
                return null;
            }
            return adapter.getBondedDevices();
        } catch (Throwable e) {
            MessageLog.logFormatted("BluetoothUtils.getBondedDevices() failed for %s", e.toString());
            return null;
        }
    }

	/**
	 * Keeps only bonded devices with a non-empty name that isSupported accepts, each with the SPP
	 * icon and type 0; gives an empty list when getBondedDevices returns null.
	 */
	public static List<PrinterItem> getAvailableDevices() {
		List<PrinterItem> items = new ArrayList<>();

		Set<BluetoothDevice> devices = getBondedDevices();
		if (devices != null) {
			for (BluetoothDevice d : devices) {
				String name = d.getName();
				if (TextUtils.isEmpty(name)) continue; // 跳过没有名称的设备
                if (!isSupported(d))continue; // 跳过不支持的设备

                PrinterItem entry = new PrinterItem();
                entry.name = name;
                entry.address = d.getAddress();
                if (d.getBluetoothClass() != null) {
                    d.getBluetoothClass().getDeviceClass();
                }
                entry.icon = R.drawable.bluetooth_spp;

                entry.type = 0;
                items.add(entry);
            }
		}

		return items;
	}
	
	/**
	 * defVal is used as an address; the result stays empty when the lookup fails or throws.
	 */
	public static String getDeviceName(String defVal) {
		String result = "";
		try {
			BluetoothDevice d = getRemoteDevice(defVal);
			if(d!=null)
				result = d.getName();
		} catch(Throwable ignored) {
		}
		return result;
	}
	
	/**
	 * In the name branch every name in the pattern is tried in order and the inner break only ends
	 * the scan for that name, so with "A|B" and both present the device for B is returned. Returns
	 * null for an empty pattern or when nothing matches.
	 */
	public static PrinterDevice findDevice(String pattern) {
		if (TextUtils.isEmpty(pattern)) return null;
		PrinterDevice result = null;
		
		List<PrinterDevice> list = getDevices();
		// A '*' after the first character switches to matching the whole pattern against device
		// addresses, ignoring case, each '*' standing for any run of characters.
		if (pattern.indexOf('*') > 0) {
	        for (PrinterDevice item : list) {
	            if (StringUtils.matchesGlobIgnoreCase(pattern, item.getAddress())) {
	                result = item;
	                break;
	            }
	        }
		} else {
			String[] allowed = StringUtils.splitPipeSemicolon(pattern);
			for (String name : allowed) {
				if (TextUtils.isEmpty(name)) continue;
		        for (PrinterDevice item : list) {
		            if (name.equalsIgnoreCase(item.getName()) 
		            		|| name.equalsIgnoreCase(BluetoothUtils.trimAddressSuffix(item.getName()))) {
		                result = item;
		                break;
		            }
		        }
			}
		}
        
        return result;
	}

	// 去掉最后一个 '-' 及其后面的部分
	public static String trimAddressSuffix(String source){
		if(TextUtils.isEmpty(source)) return source;
		int dashPos = source.lastIndexOf('-');
		if(dashPos>0) {
			return source.substring(0, dashPos);
		}
		return source;
	}

	/**
	 * Null gives None; otherwise the name is classified with the LSPP name list switched on and no
	 * DeviceInfo to fill.
	 */
	public static ConnectionType getDeviceType(BluetoothDevice d) {
        if (d == null)
            return ConnectionType.None;
        return parseDeviceType(d.getName(), true, null);
    }
    
    /**
     * Classifies a device from its name: a match in the LSPP list wins first. After that the
     * digits following the last dash are read, with a check digit verified when present, digits
     * two and three choosing the type, and info filled with speed and timeout when supplied.
     */
    public static ConnectionType parseDeviceType(String deviceName, boolean supportLSPP, DeviceInfo info) {

        if(TextUtils.isEmpty(deviceName)) return ConnectionType.None;

        final String checkTable = "5682904137";

        if(supportLSPP) {
            // 检查名字列表
            String[] privateNames = StringUtils.splitPipeSemicolon(lsppDeviceNames);
            if(privateNames!=null && privateNames.length>0){
                for(String pattern : privateNames) {
                    if (deviceName.equalsIgnoreCase(pattern.trim())) {
                        return ConnectionType.LSPP;
                    }
                }
            }
        }

        int suffixPos = deviceName.lastIndexOf('-');
        // Needs a dash after the first character and at least eight characters after it;
        // "P-1234567" has only seven and gives SPP.
        if(suffixPos<=0 || suffixPos+8>=deviceName.length()) return ConnectionType.SPP;

        final String suffix = deviceName.substring(suffixPos + 1);
        if(!TextUtils.isDigitsOnly(suffix)) return ConnectionType.SPP;

        if(suffix.length()>=9 || suffix.charAt(3)!='0'){
            // 第四位为校验位
            int coefficients = 2;
            // Weights are 2, 3 and 5 for the first three digits, then 7 at even and 9 at odd
            // indexes from index 4. For "12345678" the total is 2+6+15+35+54+49+72 = 233,
            // checkTable.charAt(3) is '2', which differs from '4', so Unknown is returned.
            int total = (suffix.charAt(0)-'0')*coefficients;
            coefficients = 3;
            total += (suffix.charAt(1)-'0')*coefficients;
            coefficients = 5;
            total += (suffix.charAt(2)-'0')*coefficients;
            for(int i=4;i<suffix.length();++i){
                coefficients = (i&1)==0 ? 7 : 9;
                total += (suffix.charAt(i)-'0')*coefficients;
            }
            if(checkTable.charAt(total%10)!=suffix.charAt(3)){
                return ConnectionType.Unknown;
            }
        }

        // Digits two and three give 0–99, and dividing by 20 maps 0–19 to SPP, 20–39 to Dual,
        // 40–59 to BLE and 60 or more to None. For example "12300000" skips the check (eight
        // digits, fourth '0') and gives 23, so Dual.
        final int type = Integer.parseInt(suffix.substring(1,3));
        ConnectionType result;
        switch(type / 20) {
            case 0:
                result = ConnectionType.SPP;
                break;
            case 1:
                result = ConnectionType.Dual;
                break;
            case 2:
                result = ConnectionType.BLE;
                break;
            default:
                return ConnectionType.None;
        }

        // With nine or more digits the fifth sets highSpeed when 5 or above and picks the timeout
        // by its value mod 5; a 7 gives high speed and 7 % 5 = 2, so 203. Shorter suffixes get
        // highSpeed false and 203.
        if(info!=null){
            info.deviceType = result;
            if(suffix.length()>=9){
                int digit5 = suffix.charAt(4)-'0';
                info.highSpeed = digit5>=5;
                switch(digit5%5)
                {
                    case 0: info.timeout = 305; break;
                    case 1: info.timeout = 180; break;
                    case 2: info.timeout = 203; break;
                    case 3: info.timeout = 300; break;
                    case 4: info.timeout = 600; break;
                }
            } else {
                info.highSpeed = false;
                info.timeout = 203;
            }
        }

        return result;
    }

	/**
	 * Any exception, such as from a malformed address, is logged and gives null, as does a missing
	 * adapter.
	 */
	public static BluetoothDevice getRemoteDevice(String address) {
		BluetoothDevice result = null;
		try {
			final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
			if(defaultAdapter!=null) {
				result = defaultAdapter.getRemoteDevice(address);
			}
		} catch (Exception e) {
			MessageLog.logFormatted("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", address, e.toString());
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Only None counts as unsupported, so a name whose check digit fails (Unknown) still passes.
	 */
	public static boolean isSupported(BluetoothDevice d) {
		return getDeviceType(d) != ConnectionType.None;
	}
	
    /**
     * Calls the hidden setPin method found with getDeclaredMethod, passing str encoded with the
     * platform default charset; a reflective failure is logged and gives false.
     */
    public static boolean setPin(BluetoothDevice device, String str){
        try {
            Method setPin = device.getClass().getDeclaredMethod("setPin",  byte[].class);
            Boolean result = (Boolean)setPin.invoke(device, new Object[]{ str.getBytes() });
            MessageLog.logPlain("setPin:" + result.toString());
            return result;
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException
                | SecurityException | NoSuchMethodException e) {
            MessageLog.logPlain("setPin:" + e.getMessage());
        }
        return false;
    }

    /**
     * Output holder that parseDeviceType fills when one is passed in.
     */
    public static class DeviceInfo {
        public ConnectionType deviceType;
        public int timeout;
        public boolean highSpeed;
    }

	
}
