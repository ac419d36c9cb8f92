/*
 * Singleton that finds BLE printers, tracks the connection to one of them and sends print data to
 * it. A caller first sets scanCallback or leScanCallback, then calls startDiscovery, which clears
 * the found-device lists and scans for 10 seconds. The caller binds BleService through
 * serviceConnection; connect, the auto-connect on binding and writeData all call bleService, so it
 * must be bound first. registerReceivers hooks up gattReceiver, which keeps connectionState and
 * gattStore current from connection broadcasts. When services are discovered, gattReceiver picks
 * the write characteristics and requests the MTU. writeData then splits the data into chunkSize
 * packets and waits on bleService.writeReady before each packet.
 */
package printer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.util.MessageLog;
import app.util.Stopwatch;
import app.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * BLE设备管理器，单件模式
 */

public class BlePrinterManager implements Serializable {
	/**
	 * Requested in the MTU loop on service discovery. chunkSize copies it once when the class
	 * initialises, so later changes to mtuSize do not change the packet size.
	 */
	public static int mtuSize = 128;
	public static int chunkSize = mtuSize;
	public static int maxWaitCount = 20;

	/**
	 * Null when the device has no Bluetooth adapter; startDiscovery returns false in that case.
	 */
	public BluetoothAdapter bluetoothAdapter;
	/**
	 * Makes sure gattReceiver is registered at most once for this singleton, however often
	 * registerReceivers is called.
	 */
	private boolean receiverRegistered = false;
	// Android 4.3以上的扫描回调
	public BluetoothAdapter.LeScanCallback leScanCallback;
	// Android 5.0以上的扫描回调(BluetoothLeScanner)
	public ScanCallback scanCallback;
	/**
	 * Built on the first startDiscovery. While it is null, stopDiscovery returns false without
	 * touching the scanner.
	 */
	private Runnable stopScanTask;
	/**
	 * Target printer, set by connect. isPrinterEvent compares ACL broadcasts against it, and
	 * onServiceConnected reconnects to it when the service binds.
	 */
	public BluetoothDevice device;
	/**
	 * Main-looper handler, so the 10-second stop-scan timer runs on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set to 2 on connect broadcasts, 0 on disconnect or adapter-state broadcasts, and 3 only by
	 * disconnect().
	 */
	public int connectionState = 0;//0 空闲，2：连接成功 ，3 正在断开
	private IntentFilter intentFilter;
	// 为true时最后一包用写通道，否则用写无应答通道
	public boolean useWriteWithResponse = true;

	// 放置已找到的设备
	public ArrayList<PrinterDevice> devices;
	/**
	 * Kept parallel to devices by addDevice and cleared together with it in startDiscovery.
	 */
	public ArrayList<String> deviceAddresses;

	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected.
	 */
	public BleService bleService;

	public GattServiceStore gattStore = new GattServiceStore();

	// 代码管理服务的生命周期
	public final ServiceConnection serviceConnection = new ServiceConnection() {
		// A failed initialize is only logged. The connect to a remembered device is still
		// attempted.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			MessageLog.logPlain("GATT: onBLE---ServiceConnected");
			bleService = ((BleService.LocalBinder) service).getService();
			if (!bleService.initialize()) {
				MessageLog.logPlain("Unable to initialize Bluetooth");
			}
			// Automatically connects to the device upon successful start-up
			// initialization.
			if (device != null)
				bleService.connect(device.getAddress());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			bleService = null;
		}
	};

	/**
	 * 广播接收器，处理蓝牙连接状态和GATT事件
	 */
	private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		// ACL broadcasts for any device other than the target printer are dropped first, so other
		// Bluetooth devices cannot change connectionState.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
					|| BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) && !isPrinterEvent(intent)) {
				return;
			}
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
					|| "com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {//已连接
				connectionState = 2;//连接成功
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
					|| "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {//已断开
				connectionState = 0;//空闲
				// Clearing both characteristics makes isWritable false, and writeData returns 0
				// until services are discovered again.
				gattStore.writeCharacteristic = null;
				gattStore.writeNoResponseCharacteristic = null;
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				MessageLog.logPlain("BLE事件: STATE_CHANGED:");
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (state == BluetoothAdapter.STATE_OFF) {
					MessageLog.logPlain("蓝牙关闭");
				}
				// Every adapter state change resets to idle, not only STATE_OFF.
				connectionState = 0;//空闲
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				MessageLog.logPlain("BLE事件: GATT_SERVICES_DISCOVERED");
				// Needs bleService to be bound. The characteristics must be chosen before the MTU
				// request below.
				setupCharacteristics(bleService.getSupportedServices());
				Stopwatch.sleep(300);
				// Retry count for the MTU request. requestMtu is tried with wc = 10, 9, … 0, so up
				// to 11 calls with 100 ms sleeps between them, about 1 s in all.
				int wc = 10;
				MessageLog.logPlain("SET MTU" + mtuSize);
				while (!BleService.bluetoothGatt.requestMtu(mtuSize)) {
					if (wc <= 0) {
						break;
					}
					wc--;
					MessageLog.logPlain("SET MTU 失败" + wc);
					Stopwatch.sleep(100);
				}
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				MessageLog.logPlain("BLE事件: ACTION_DATA_AVAILABLE");
			} else if (action == null) {
				return;
			} else {
				MessageLog.logPlain("BLE事件:其他-" + action);
			}

		}

	};

	/**
	 * Holds the discovered services and the two write channels. Both the receiver and writeData
	 * read these channels, and a disconnect broadcast clears them.
	 */
	class GattServiceStore {
		ArrayList<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
		ArrayList<String> serviceUuids = new ArrayList<String>();
		BluetoothGattCharacteristic writeCharacteristic;
		BluetoothGattCharacteristic writeNoResponseCharacteristic;

		void addService(BluetoothGattService service) {
			List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
			services.add(service);
			String serviceUuid = service.getUuid().toString();
			// substring(4, 8) takes the four hex digits that hold the 16-bit short id in a
			// Bluetooth base UUID, e.g. "00002af1-0000-1000-8000-00805f9b34fb" gives "2af1".
			serviceUuids.add(serviceUuid.substring(4, 8));
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				String characteristicUuid = gattCharacteristic.getUuid().toString().substring(4, 8);
				if (characteristicUuid.toLowerCase().contains("2af0")) {
					bleService.setCharacteristicNotification(gattCharacteristic, true);
				}
				// A characteristic matched by this id is picked before setupCharacteristics'
				// property scan, so that scan's null check keeps it. If several match, the last
				// one seen wins.
				if (characteristicUuid.toLowerCase().contains("2af1")) {
					writeCharacteristic = gattCharacteristic;
				}
			}
		}
	}


	/**
	 * Holder idiom: the instance is created when getInstance first touches this class. JVM class
	 * initialisation makes this thread-safe.
	 */
	private static class GattManagerHolder {
		final static BlePrinterManager instance = new BlePrinterManager();
	}

	private BlePrinterManager() {
		devices = new ArrayList<>();
		deviceAddresses = new ArrayList<>();
		// 获取默认蓝牙适配器
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * 单件设计模式，注意内部类
	 */
	public static BlePrinterManager getInstance() {
		return GattManagerHolder.instance;
	}

	/**
	 * Stores the device before connecting, so that later ACL broadcasts for it pass
	 * isPrinterEvent. Returns bleService.connect's result.
	 */
	public synchronized boolean connect(final BluetoothDevice device) {
		return connectDevice(device);
	}

	public synchronized void disconnect() {
		connectionState = 3;//正在断开
		// The disconnect runs on a new thread so the caller does not block. connectionState stays
		// 3 until a disconnect broadcast sets it to 0.
		Thread t = new Thread(() -> {
			if (bleService != null) {
				bleService.disconnect();
				MessageLog.logPlain("断开 BLE");
			}
		});
		t.start();
		return;
	}

	/**
	 * Built once and shared by both receivers. The disconnect-requested and connection-state
	 * actions reach gattReceiver's final else branch and are only logged.
	 */
	public IntentFilter getIntentFilter() {
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);//已连接
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//已断开
			//请求断开触发
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);//请求断开

			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);//蓝牙连接断开触发
			intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
			intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
			intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
			intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		}
		return intentFilter;
	}

	/**
	 * The caller's receiver is registered again on every call. gattReceiver is registered only the
	 * first time.
	 */
	public void registerReceivers(Context context, BroadcastReceiver bleReceiver) {
		if (bleReceiver != null) {
			context.registerReceiver(bleReceiver, getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		}
		if (!receiverRegistered){
			context.registerReceiver(gattReceiver, getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
			MessageLog.logPlain("注册BLE顶层服务");
			receiverRegistered = true;
		}
	}

	/**
	 *
	 * @return 是否成功开始扫描
	 */
	public boolean startDiscovery() {
		if (bluetoothAdapter == null)
			return false;
		// The task must exist before stopDiscovery. Otherwise stopDiscovery returns false and the
		// scan would never start.
		createStopScanTask();
		// stopScanner returns false when neither scan callback is set, which aborts the start.
		if (!stopDiscovery()) {
			return false;
		}
		if (devices != null) {
			devices.clear();
			deviceAddresses.clear();
		}
		boolean has = startScanner();

		return has;
	}

	/**
	 * 停止扫描周围蓝牙设备
	 */
	public synchronized boolean stopDiscovery() {
		boolean has = false;
		if (stopScanTask != null) {
			handler.removeCallbacks(stopScanTask);
			return stopScanner();
		}
		return has;
	}

	/**
	 * False when no target device is set or the broadcast carries no device. Addresses are
	 * compared exactly.
	 */
	private boolean isPrinterEvent(Intent intent) {
		BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		return device != null && d != null && device.getAddress().equals(d.getAddress());
	}

	/**
	 * No duplicate check: adding the same printer twice stores it twice in both lists.
	 */
	public void addDevice(PrinterDevice printer) {
		devices.add(printer);
		deviceAddresses.add(printer.getAddress());
	}

	private boolean connectDevice(final BluetoothDevice device) {
		this.device = device;
		return bleService.connect(device.getAddress());
	}

	private boolean startScanner() {
		if (stopScanTask == null) {
			return false;
		}
		// The stop timer is posted before the scan starts, and is posted even when this method
		// then returns false.
		handler.postDelayed(stopScanTask, 10000);
		// The BluetoothLeScanner path wins when both callbacks are set. If the scanner is null it
		// returns false with no fallback to startLeScan.
		if (scanCallback != null) {
			if (bluetoothAdapter.getBluetoothLeScanner() != null) {
				MessageLog.logPlain("StartScan");
				bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
				return true;
			}
		} else if (leScanCallback != null) {
			MessageLog.logPlain("StartLeScan");
			return bluetoothAdapter.startLeScan(leScanCallback);
		}
		return false;
	}

	/**
	 * Returns true whenever a callback is set, even when the scanner was null and nothing was
	 * stopped.
	 */
	private boolean stopScanner() {
		boolean success;
		if (scanCallback != null) {
			if (bluetoothAdapter.getBluetoothLeScanner() != null) {
				bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
			}
			success = true;
		} else if (leScanCallback != null) {
			bluetoothAdapter.stopLeScan(leScanCallback);
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	private void createStopScanTask() {
		if (stopScanTask == null) {
			stopScanTask = () -> {
				if (scanCallback != null) {
					if (bluetoothAdapter.getBluetoothLeScanner() != null) {
						bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
					}
				} else if (leScanCallback != null) {
					bluetoothAdapter.stopLeScan(leScanCallback);
				}
			};
		}

	}

	/**
	 * First pass picks channels by short UUID through addService. Second pass, by properties,
	 * enables notifications on every notify characteristic and fills any write channel still null
	 * with the first writable characteristic. Chosen ones are marked "**" in the log.
	 */
	private void setupCharacteristics(List<BluetoothGattService> BluetoothServices) {
		for (BluetoothGattService service : BluetoothServices) {
			gattStore.addService(service);
		}

		MessageLog.logPlain("检查Gatt");
		for (BluetoothGattService service : BluetoothServices) {
			MessageLog.logFormatted("gatt-service：%s", service.getUuid());
			List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
			for (BluetoothGattCharacteristic c : characteristics) {
				int prop = c.getProperties();
				String tran = "";
				if ((prop & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
					tran += "|读通道";
				}
				if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					tran += "|应答通道";
					bleService.setCharacteristicNotification(c, true);
				}
				if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
					tran += "|写通道";
					if (gattStore.writeCharacteristic == null) {
						tran += "**";
						gattStore.writeCharacteristic = c;
					}
				}
				if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
					tran += "|写无应答通道";
					if (gattStore.writeNoResponseCharacteristic == null) {
						tran += "**";
						gattStore.writeNoResponseCharacteristic = c;
					}
				}
				MessageLog.logFormatted("%s-->%s", c.getUuid(), tran);
			}
		}
		MessageLog.logPlain("写通道:" + (gattStore.writeCharacteristic != null ? gattStore.writeCharacteristic.getUuid() : null));
		return;
	}

	/**
	 * Returns the byte count accepted by bleService, or 0 with no write channel. With chunkSize
	 * 128, 300 bytes go out as 128 + 128 from the loop and a final 44-byte packet. With 256 bytes,
	 * the final packet is a full 128 bytes.
	 */
	public int writeData(final byte[] data) {
		if (gattStore.writeCharacteristic == null)
			return 0;
		int sendTotalSize = 0, curSize = 0;
		int len = data.length;
		int wc;
		byte[] tmp = new byte[chunkSize];
		int p = 0;
		while (len > chunkSize) {
			// 等待可写，最多约2秒
			wc = 0;
			// Waits up to 20 × 100 ms for writeReady but writes anyway on timeout. Clearing it
			// afterwards makes the next wait last until it is true again.
			while (!bleService.writeReady && wc < 20) {
				Stopwatch.sleep(100);
				wc++;
			}
			MessageLog.logPlain("等待可写！" + wc);
			bleService.writeReady = false;
			curSize = chunkSize;
			System.arraycopy(data, p, tmp, 0, curSize);

			gattStore.writeCharacteristic.setValue(tmp);
			// A failed full chunk is not counted, but the loop still moves on. Only a failed final
			// packet returns early.
			if (bleService.writeCharacteristic(gattStore.writeCharacteristic)) {
				sendTotalSize += curSize;
			}
			p += chunkSize;
			len -= chunkSize;
		}

		// 等待可写，最多约0.4秒
		wc = 0;
		// Shorter wait before the last packet: up to 20 × 20 ms = 400 ms.
		while (!bleService.writeReady && wc < 20) {
			Stopwatch.sleep(20);
			wc++;
		}
		MessageLog.logPlain("等待可写！" + wc);
		bleService.writeReady = false;
		if (len > 0) {
			tmp = new byte[len];
			System.arraycopy(data, p, tmp, 0, len);

			MessageLog.logPlain("BLE-WRITE:" + gattStore.writeCharacteristic.getUuid() + ":" + StringUtils.bytesToHex(data));
			if (useWriteWithResponse) {
				gattStore.writeCharacteristic.setValue(tmp);
				if (bleService.writeCharacteristic(gattStore.writeCharacteristic)) {
					sendTotalSize += len;
				} else {
					return sendTotalSize;
				}
			} else {
				// Relies on setupCharacteristics having found a write-without-response
				// characteristic. Full chunks always use writeCharacteristic.
				gattStore.writeNoResponseCharacteristic.setValue(tmp);
				if (bleService.writeCharacteristic(gattStore.writeNoResponseCharacteristic)) {
					sendTotalSize += len;
				} else {
					return sendTotalSize;
				}
			}
		}
		return sendTotalSize;
	}

	/**
	 * True once service discovery has chosen the write channel of the connected printer.
	 */
	public boolean isWritable() {
		// Turns false again when a disconnect broadcast clears the channel.
		return gattStore.writeCharacteristic != null;
	}

	/**
	 * offset and len must lie within data, or System.arraycopy throws before anything is sent.
	 */
	public int writeRange(final byte[] data, int offset, int len) {
		byte[] ble = new byte[len];
		System.arraycopy(data, offset, ble, 0, len);
		return writeData(ble);
	}


}
