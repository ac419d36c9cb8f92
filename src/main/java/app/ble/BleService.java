/*
 * Manages one Bluetooth LE link to a device that exposes a UART-style service. It scans, connects,
 * discovers services and turns on notifications for the TX characteristic. It writes outgoing
 * bytes to the RX characteristic in 20-byte chunks and reads a firmware string from the device
 * information service. Control runs from connect() through the GATT callback: reaching the
 * connected state starts service discovery, and a successful discovery enables notifications. Each
 * notification is broadcast as an Intent, fed to a 9-byte sliding window that looks for status
 * frames, and passed to the DataListener. The static write and read flags link the callback thread
 * to the waiting loops in writeData and getHardwareVersion.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import api.Callback;
import api.ConnectionState;
import api.PowerControl;
import api.ScanCallback2;

import app.log.Logger;
import app.util.StringUtils;

import java.util.Arrays;
import java.util.UUID;

@SuppressLint("NewApi")
public class BleService {

	private final static String TAG = "BLEService";
	
	/**
	 * Set by onCharacteristicWrite whatever the status, and cleared just before each chunk is
	 * written; writeData polls it between chunks. Being static, it is shared by every instance.
	 */
	public static volatile boolean writeCompleted = false;
	/**
	 * Set only after a successful characteristic read; getHardwareVersion clears it and then polls
	 * it.
	 */
	public static volatile boolean readCompleted = false;
	
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Address the current bluetoothGatt was opened for. connect reuses the GATT only when this
	 * matches, and close() clears it.
	 */
	private String deviceAddress;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Set to CONNECTING by connect, to CONNECTED or DISCONNECTED by the GATT callback, and to
	 * DISCONNECTED by disconnect(). writeData and getHardwareVersion refuse to run unless it is
	 * CONNECTED.
	 */
	private ConnectionState connectionState = ConnectionState.DISCONNECTED;

	Callback<BluetoothDevice>  connectionListener = null;
	private ScanCallback2 scanCallback = null;
	private PowerControl statusListener = null;
	private Context context = null;
	private DataListener dataListener = null;
	
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID NUS_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

	public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final UUID FIRMWARE_VERSION_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    /**
     * Drops the link and then tells the connection listener; the callers here pass null, so the
     * listener gets no device.
     */
    private void handleDisconnect(BluetoothDevice currentDevice) {
        disconnect();
		if (connectionListener != null) connectionListener.onStateChanged(ConnectionState.DISCONNECTED, currentDevice);
    }
    
    /**
     * Bound to the main looper, so status frames found on the Bluetooth callback thread reach the
     * PowerControl listener on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (statusListener != null) {
                    // arg1 holds the command byte from parseFrame, 1 to 4: a value of 4 goes to
                    // setPower with that same value, and 1 to 3 go to setSensitivity.
                    if (msg.arg1 == 0x04){//电量
                        statusListener.setPower(msg.arg1);
                    }else{//灵敏度
                        statusListener.setSensitivity(msg.arg1);
                    }
                }
            }
        }
    };

	
	private final BluetoothGattCallback gattCallback =new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			
			Logger.debug(TAG, "onConnectionStateChange status=" + status + "  newState="+ newState );
			// Service discovery starts only after the listener has heard CONNECTED; its result
			// arrives in onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connectionState = ConnectionState.CONNECTED;
				notifyConnectionState(connectionState, gatt.getDevice());
				bluetoothGatt.discoverServices();
				
				Logger.debug(TAG, "Connected to GATT server.");

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connectionState = ConnectionState.DISCONNECTED;
				notifyConnectionState(connectionState, gatt.getDevice());
				// notifyConnectionState has already closed the GATT on DISCONNECTED, so this
				// close() finds bluetoothGatt null and returns at once.
				close();
			}
			
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Logger.debug(TAG, "------------onServicesDiscovered---------------");
			// Notifications can be enabled only after discovery succeeds, because the TX
			// characteristic is unknown before then. On failure nothing else is done, so no
			// notifications will arrive.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Logger.debug(TAG, "mBluetoothGatt = "+ bluetoothGatt);
				enableTXNotification();
			} else {
				Logger.debug(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			Logger.debug(TAG, "onCharacteristicRead status="+status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// A successful read takes the same path as a notification, and the flag is set
				// only after the broadcast.
				broadcastUpdate("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
				readCompleted =true;
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Logger.debug(TAG, "onCharacteristicWrite status="+status);
			super.onCharacteristicWrite(gatt, characteristic, status);
			// The flag is set for any status, so writeData moves on to the next chunk even after a
			// failed write.
			writeCompleted = true;
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			
			Logger.debug(TAG, "onCharacteristicChanged");
			
			broadcastUpdate("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);

		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Logger.debug(TAG, "onDescriptorRead status="+status);
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Logger.debug(TAG, "onDescriptorWrite" );
			super.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Logger.debug(TAG, "onReadRemoteRssi status="+status);
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			Logger.debug(TAG, "onReliableWriteCompleted"  );
			super.onReliableWriteCompleted(gatt, status);
		}
	};

	/**
	 * Last byte of the previous packet, so that a CR ending one packet and a LF starting the next
	 * still count as a line end.
	 */
	private byte lastByte = 0;
	/**
	 * Sliding window the size of one status frame (9 bytes). frameLength counts the bytes held,
	 * and at most 8 are kept between packets.
	 */
	byte[] frameBuffer = new byte[9];
	int frameLength = 0;
    /**
     * Only values from the TX characteristic get the data extra and go to the parser. When a
     * context is set, an Intent is sent on every call, without an extra for other characteristics.
     */
    private void broadcastUpdate(final String action, 	final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		
		// This is handling for the notification
		if (TX_CHAR_UUID.equals(characteristic.getUuid()) ) {
			intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", characteristic.getValue());
			
			final byte[] data = characteristic.getValue();
			this.handleReceivedData(data);
			
			
		}
		
		if(context != null) context.sendBroadcast(intent);
	}
    
    // Scans the packet for a status frame and posts its command byte to the handler
    private boolean parseFrame(byte[] packet){
    	if(packet == null) return false;
    	
    	int n = 0;
    	int bcc = 0;
    	int TempNum = 0;
		byte CMDName = 0;
    	// State machine in which TempNum tracks how much of a frame has matched. The accepted
    	// frame is C8 8C 00 09 E6 cmd bcc 0D 0A, or A5 5A in place of the first two bytes, since
    	// state 11 jumps to state 2. A mismatch resets the state to 0, and the mismatching byte is
    	// not tried again as a start byte.
    	while(n < packet.length){
    		int byteCode = packet[n] & 0xFF;
    		
    		switch(TempNum){
    		case 0:
    			TempNum = (byteCode == 200) ? 1 : 0;
    			if(TempNum == 0){
    				TempNum = (byteCode == 165) ? 11 : 0;
    			}
    			break;
    		case 1:
    			TempNum = (byteCode == 140) ? 2 : 0;
    			break;
    		case 2:
    			TempNum = (byteCode == 0) ? 3 : 0;
    			break;
    		case 3:
    			TempNum = (byteCode == 9) ? 4 : 0;
    			break;
    		case 4:
    			TempNum = (byteCode == 230) ? 5 : 0;
    			break;
    		case 5:
    			// Only command bytes 1 to 4 pass. CMDName is stored even on a mismatch, but the
    			// reset to state 0 means it is overwritten before it is used.
    			TempNum = (byteCode == 1 || byteCode == 2 || byteCode == 3 || byteCode == 4 ) ? 6 : 0;
    			CMDName = packet[n];
    			break;
    		case 6:
    			// Checksum is the XOR of 00, 09, E6 and the command. For command 04, 09^E6 = EF
    			// and EF^04 = EB, so the full frame is C8 8C 00 09 E6 04 EB 0D 0A.
    			bcc = bcc ^0x00 ^ 0x09 ^ 0xE6 ^ CMDName;
    			TempNum = (byteCode == bcc) ? 7 : 0;
    			break;
    		case 7:
    			TempNum = (byteCode == 13) ? 8 : 0;
    			break;
    		case 8:
    			TempNum = (byteCode == 10) ? 9 : 0;
    			break;
    		case 11:
    			TempNum = (byteCode == 90) ? 2 : 0;
    			break;
    		}
    		
    		// Stops at the first complete frame, so each call posts at most one message.
    		if(TempNum == 9){
    			break;
    		}
    		
    		n++;
    	}
    	
    	if(TempNum == 9){
    		Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.arg1 = CMDName;
            handler.sendMessage(msg);
             	
    		return true;
    	}else{
    		return false;
    	}
    	
    }
    
    /**
     * Appends each byte to frameBuffer. Once 9 bytes are held, they are parsed as one candidate
     * frame and shifted left by one, keeping 8. After the first 8 bytes, every new byte therefore
     * tests the latest 9, so a frame split across packets is still found.
     */
    private void handleReceivedData(byte[] data) {
        // An empty packet changes nothing, not even lastByte.
        if (data == null || data.length <= 0) return;
        
        if (Logger.isDebugEnabled()) {
        	String str = "接收到的原始数据:" + StringUtils.bytesToHexN(data, data.length);
        	Logger.debug(TAG, str );
        	logRawData(str);
        }
        
        // isEnd marks a CR LF pair that spans the packet boundary or lies anywhere inside this
        // packet. For packets 41 0D and then 0A 42, the second packet gets isEnd true.
        boolean isEnd = (lastByte==0x0D && data[0]==0x0A)?true:false;
        // Saved before the loop so that the next packet can test the boundary.
        lastByte = data[data.length - 1];
        
        for(int i = 0; i < data.length; i++){
        	if(i < data.length - 1 && data[i] == 0x0D && data[i + 1] == 0x0A) isEnd = true;
        	
        	frameBuffer[frameLength++] = data[i];
            // The shift keeps the window sliding; parseFrame sees all 9 bytes, including the one
            // just added.
            if (frameLength>=frameBuffer.length){
                frameLength = frameBuffer.length - 1;
                parseFrame(frameBuffer);
                for (int j=0; j<frameBuffer.length-1;j++){
                    frameBuffer[j] = frameBuffer[j+1];
                }
            }
        }

        // The listener gets the whole raw packet, whether or not a status frame was found.
        if(dataListener != null){
        	dataListener.onDataReceived(data, isEnd);
        }
    }
    
	private void logRawData(String str){
	}
	

	/**
	 *  @see BluetoothGatt#close()
	 */
	public void close() {
		// Returns early when nothing is open, so repeated calls do nothing.
		if (bluetoothGatt == null) return;
		Log.w(TAG, "mBluetoothGatt closed");
		// Clearing the address makes the next connect create a new GATT instead of reusing a
		// closed one.
		deviceAddress = null;
		bluetoothGatt.close();
		bluetoothGatt = null;
	}

	/**
	 *  @see BluetoothAdapter.LeScanCallback
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

			Logger.debug(TAG,"onLeScan ok");
		
			final Bundle b = new Bundle();
			b.putParcelable("device", device);
			
			notifyScanResult(device, rssi, scanRecord);
		}
	};

	private void notifyScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (scanCallback != null) scanCallback.onDeviceFound(device, rssi, scanRecord);
	}
    
	/**
	 * The callback is kept even when the adapter is null, but then no scan starts; initialize must
	 * succeed before results can arrive.
	 */
	public void startScan(ScanCallback2 callback){
		this.scanCallback = callback;
		if (bluetoothAdapter != null){
			Logger.debug("BLEService", "startBTScan begin");
			bluetoothAdapter.startLeScan(leScanCallback);
		}
	}
	
	public void setDataListener(DataListener listener){
		this.dataListener = listener;
	}
	
	/**
	 * Tells the listener first and only then closes the GATT on disconnect, so the listener still
	 * sees the device before the handle is released.
	 */
	private void notifyConnectionState(ConnectionState state, BluetoothDevice device) {
		if (connectionListener != null)  connectionListener.onStateChanged(state, device);
        
		if (state == ConnectionState.DISCONNECTED) {
        	Logger.debug( TAG, "连接断开");
        	close();
        } else{
        	Logger.debug( TAG, "连接成功");
        }
	}
	
	
	
	/**
	 * Must succeed before connect or startScan, since both need the adapter. The manager is looked
	 * up once and kept, while the adapter is fetched again on each call. Returns false on a null
	 * context or when either lookup fails.
	 */
	public boolean initialize(Context context) {

		Logger.debug(TAG, "初始化蓝牙服务initialize" );
		
		if (context==null){
			Logger.debug(TAG, "初始化蓝牙服务initialize context==null" );
			return false;
		}
		this.context = context;
		
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Logger.error(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Reuses the open GATT when the address matches the last one and it has not been closed.
	 * Otherwise it closes any old GATT and opens a new one with autoConnect off. A true result
	 * only means the attempt began; the outcome comes through the listener.
	 */
	public boolean connect(final String address, Callback listener)
	{
		Logger.debug(TAG, "-----------开始连接----------------");
		
		this.connectionListener = listener;
		Logger.debug(TAG, "connect(final String address=" + address + ")");
		
		if (bluetoothAdapter == null || address == null || address.isEmpty()) {
			Logger.debug(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
			Logger.debug(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			connectionState = ConnectionState.CONNECTING;
			if (bluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Logger.debug(TAG, "Device not found.  Unable to connect.");
			return false;
		} 
		
		// Releases the previous GATT before replacing it, which also clears deviceAddress; the new
		// address is stored only after connectGatt returns.
		close();
		connectionState = ConnectionState.CONNECTING;
		bluetoothGatt = device.connectGatt(context, false, gattCallback);
		Logger.debug(TAG, "Trying to create a new connection.");
		deviceAddress = address;
		
		return true;
	}

	/**
	 * errorMsg must have at least one slot; it is set to an empty string and then to a reason on
	 * each failure. Data goes out in 20-byte chunks, and the result is true only if every
	 * writeCharacteristic call was accepted by the local stack.
	 */
	public synchronized boolean writeData(byte[] data, String[] errorMsg) {
		
		errorMsg[0] = "";
		if (data == null || data.length==0) {
			Logger.debug(TAG, "writeRXCharacteristic data=null");
			errorMsg[0] = "writeRXCharacteristic data=null";
			return false;
		}
		
		if (Logger.isDebugEnabled()){
			String str = "写入的原始数据 writeRXCharacteristic data="+StringUtils.bytesToHexN(data, data.length);
			Logger.debug(TAG, str);
			logRawData(str);
		}
		
		if (connectionState != ConnectionState.CONNECTED) {
			errorMsg[0] = "mConnectionState=" + connectionState;
			Logger.error(TAG, "mConnectionState=" + connectionState);
			return false;
		}
		
		BluetoothGattService rxService = bluetoothGatt.getService(NUS_SERVICE_UUID);
		if (rxService == null) {
			Logger.error(TAG, "BluetoothGattService == null");
			errorMsg[0] = "BluetoothGattService == null";
			return false;
		}		
		final BluetoothGattCharacteristic txChar = rxService.getCharacteristic(RX_CHAR_UUID);
		if (txChar == null) {
			Logger.error(TAG, "BluetoothGattCharacteristic == null");
			errorMsg[0] = "BluetoothGattCharacteristic == null";
			// A missing RX characteristic also drops the link.
			this.handleDisconnect(null);
			
			return false;
		}
        
		// The chunk count is the length divided by 20, rounded up. For 45 bytes, 2 + 1 = 3 chunks
		// cover bytes 0-19, 20-39 and 40-44.
		int 批次 = data.length / 20 + (data.length % 20 > 0 ? 1 : 0);
		boolean isSuccess = false;
		for(int i = 0; i < 批次; i++){
			//每次发送20字节
			byte[] subData = null;
			if(data.length < (i + 1) * 20){
				subData = Arrays.copyOfRange(data, i * 20, data.length);
			}else{
				subData = Arrays.copyOfRange(data, i * 20, (i + 1) * 20);
			}
		
			Logger.debug(TAG, "分段写数据="+StringUtils.bytesToHexN(subData, subData.length) );
			txChar.setValue(subData);
			
			// Before each later chunk, waits up to about 20 ms (20 sleeps of 1 ms) for the
			// previous write callback; the chunk is sent even if the wait runs out.
			if(i > 0){//首次直接发送
				int k = 0;
				while(k < 20 && !writeCompleted){
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					k++;
				}
				
				Logger.debug(TAG, "写入耗时:" + k);
			}
			
			//写数据完成标志，在onCharacteristicWrite中设置为true
			writeCompleted = false;
			// Stops at the first rejected chunk; the message records how many chunks went out
			// before it.
			isSuccess = bluetoothGatt.writeCharacteristic(txChar);
			if(!isSuccess){
				errorMsg[0] = "写入数据失败,总次数" + 批次 + " 完成次数:" + i;
				Logger.debug(TAG, errorMsg[0]);
				Logger.debug(TAG, "失败数据:" + StringUtils.bytesToHexN(data, data.length));
				break;
			}
		}
		if (Logger.isDebugEnabled()) Logger.debug(TAG, "写入数据完成 write TXchar - status=" + isSuccess);
		
		return isSuccess;
	}

	/**
	 * Only asks the stack to disconnect; the GATT is closed later, when the DISCONNECTED callback
	 * arrives.
	 */
	public void disconnect() {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		bluetoothGatt.disconnect();
		connectionState = ConnectionState.DISCONNECTED;
	}

	/**
	 * Called after service discovery. It turns on local delivery of notifications and writes the
	 * client configuration descriptor so that the device starts sending. A missing service or
	 * characteristic drops the link, and the descriptor write result is only logged in
	 * onDescriptorWrite.
	 */
	public void enableTXNotification()
	{
		Logger.debug(TAG, "enableTXNotification");
		
		BluetoothGattService RxService = bluetoothGatt.getService(NUS_SERVICE_UUID);
		if (RxService == null) {
			this.handleDisconnect(null);
			return;
		}
		BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
		if (TxChar == null) {
			this.handleDisconnect(null);
			return;
		}
		bluetoothGatt.setCharacteristicNotification(TxChar, true);

		BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CLIENT_CONFIG_UUID);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		bluetoothGatt.writeDescriptor(descriptor);
	}
	
	

	public ConnectionState getConnectionState() {
		return connectionState;
	}
	

	/**
	 * Blocks the calling thread. It polls for the device information service up to 12 times, 50 ms
	 * apart, then issues reads at k = 0, 5 and 10 and checks the flag every 50 ms. The worst case
	 * is about 600 + 3×100 + 15×50 = 1650 ms.
	 */
	public String getHardwareVersion() {
		Logger.debug(TAG, "........getHardwareVersion..........");
		
		if (connectionState != ConnectionState.CONNECTED) return null;
		
		BluetoothGattService RxService = null;
		for (int k=0; k<12; k++){
			RxService = bluetoothGatt.getService(DEVICE_INFO_SERVICE_UUID);
			if (RxService!=null) break;
			Logger.error(TAG, "RxService==null k="+k);
			SystemClock.sleep(50);
		}
		if (RxService==null){
			Logger.error(TAG, "2 RxService==null");
			return null;
		}
		
		BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(FIRMWARE_VERSION_UUID);
		
		if (RxChar==null) {
			Logger.error(TAG, "RxService.getCharacteristic(VERSION_FIRMWARE_UUID) ==null");
			return null;
		}

		readCompleted = false;
		for (int k=0; k<15; k++){
			if (k%5== 0){
				bluetoothGatt.readCharacteristic(RxChar);
				SystemClock.sleep(100);	
			}
			
			if (readCompleted) break;
			SystemClock.sleep(50);	
			Logger.debug(TAG, "获取蓝牙主板版本 k="+k);
							
		}

		// Returns whatever value the characteristic holds, even when no read completed, so a
		// timed-out read can give a stale value or null.
		String firm= RxChar.getStringValue(0);
		
		Logger.debug(TAG, "........getVersion..........firm="+firm);
		return firm;
	}

	public void stopScan() {
		if (bluetoothAdapter!=null) bluetoothAdapter.stopLeScan(leScanCallback);
	}
	
	/**
	 * Receives every TX packet as raw bytes; isEnd is true when a CR LF pair lies inside the
	 * packet or spans into it.
	 */
	public static interface DataListener{
		
		public void onDataReceived(byte[] data, boolean isEnd);
	}
	
	
}
