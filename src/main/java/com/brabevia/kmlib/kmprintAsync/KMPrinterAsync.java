/*
 * Drives a Bluetooth SPP printer from one worker thread. The public do_* calls only check state
 * and queue messages; handleMessage then feeds each message to two MiniFsm state machines. The
 * main machine handles connecting, printer parameters and printing, and the bond machine handles
 * adapter enabling, pairing and device discovery. Requests that arrive before a state can take
 * them are copied into mPendingMessages and later replayed to the front of the queue. Cancels are
 * recorded as bits in mAsyncCancels, so queued messages can be dropped before they reach a state.
 * Printer replies are parsed on the reader thread, which fills mOngoingParam, mBufferSize and
 * mIsPrintable and posts WhatOnReadDataPackage to wake the main machine.
 */
package com.brabevia.kmlib.kmprintAsync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.brabevia.kmlib.enumt.AdapterInfo;
import com.brabevia.kmlib.kmapi.IKMDrawBase;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.bluetooth.ReadPackageAsync;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.brabevia.kmlib.kmcommon.common.KMLog;
import com.brabevia.kmlib.kmcommon.common.KMMessage;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.common.MiniFsm;
import com.brabevia.kmlib.kmcommon.common.WaitEvent;
import com.brabevia.kmlib.kmcommon.common.WorkThread;
import com.brabevia.kmlib.kmcommon.device.KMPrinterInfo;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmcommon.view.KMPrinterMsg;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class KMPrinterAsync extends WorkThread implements IKMPrinterAsync, IKMPrinterCallback {
	public static final KMLog Log=KMLog.getLog("ASYNC", 1);
	
	public static boolean getSupportOldPackage(){
		return true;
	}
	
	
	
	private static KMPrinterAsync gInstance=null;
	
	/**
	 * Creates the shared instance lazily under the class lock, so concurrent first calls get the
	 * same object. do_quit clears it again, so a later call builds a fresh one.
	 */
	public static IKMPrinterAsync getInstance(){
		synchronized (KMPrinterAsync.class) {
			if(gInstance==null){
				gInstance=new KMPrinterAsync();
				Log.d("KMPrinterAsync.getInstance() created.");
			}
			return gInstance;
		}

	}

	/**
	 * Unlike getInstance, each call builds an independent instance, and do_quit on it leaves
	 * gInstance untouched.
	 */
	public static IKMPrinterAsync newInstance(){
		return new KMPrinterAsync();
	}

	private KMPrinterAsync(){
		
	}
	
	@Override
	public boolean do_init(Context context,IKMPrinterCallback callback) {
		// A null context falls back to the application-wide context; if that is also missing, init
		// fails before any thread is started.
		if(context==null){
			context=KMApplication.getContext();
			if(context==null) return false;
		}

		synchronized (LOCK) {
			// Only the application context is kept; it is the one used later to register and
			// unregister the broadcast receivers.
			mContext=context.getApplicationContext();
			// Passing this object as its own callback is stored as null, because every notify
			// method forwards to mCallback and would otherwise call itself again without end.
			mCallback=(callback==this?null:callback);
		}
		
		// mContext and mCallback are set before the thread starts, so code running on the new
		// thread already sees them. If the start fails, fini releases whatever was set up.
		if(!start(WhatDisconnect)){
			Log.e("KMPrinterAsync.do_init() start thread failed!");
			
			fini();
			
			return false;
		}
		Log.v("KMPrinterAsync.do_init() success.");
		
		// The result only tells whether WhatInit was queued, not whether the worker has handled
		// it.
		return sendMessage(WhatInit);
	}

	@Override
	public void do_quit() {
		synchronized (LOCK) {
			mCallback=null;

			// Only the shared instance clears gInstance; instances from newInstance leave it
			// alone.
			if(this==gInstance) gInstance=null;
		}

		if(isValid()){
			// Queued messages are dropped first. Then every command, job and bond bit is marked
			// cancelled except WhatDisconnect, so the disconnect sent next is still let through
			// handleMessage and can close the link.
			removeAllMessages();
			cancelAsyncActions(WhatAllMask, WhatDisconnect);
			sendMessage(WhatDisconnect);
			
			Log.v("KMPrinterAsync.do_quit() ...");
		}

		super.quit();
	}

	@Override
	public boolean do_connect(String address) {
		// The string is resolved through BluetoothUtils.getPrinterByName; a null or invalid result
		// makes the overload below return false.
		return do_connect(BluetoothUtils.getPrinterByName(address)); 
	}

	@Override
	public boolean do_connectSync(String address) {
		return do_connectSync(BluetoothUtils.getPrinterByName(address)); 
	}

	@Override
	public boolean do_connect(PrinterDevice address) {
		if(address==null || !address.isValid()) return false;
		if(!isValid()) return false;
		
		synchronized (LOCK) {
			// The requested device is kept apart from the connected mDevice. Reconnect, print,
			// refresh and set-parameter calls all refuse to run while it is unset.
			mReqConnectAddress=address;
		}
		
		return sendMessage(WhatConnect, address);
	}
	
	@Override
	public boolean do_connectSync(PrinterDevice address){
		if(!do_connect(address)) return false;
		
		// Disconnected falls through to the wait unless no printer address is known and
		// BluetoothUtils has no first printer. Connecting waits up to 4.5 s for Connected, and any
		// other status returns true at once.
		switch(getPrinterConnStatus()){
		case Disconnected:
			if(TextUtils.isEmpty(getPrinterInfo().deviceAddress) && BluetoothUtils.getFirstPrinter()==null) return false;//无默认打印机
		case Connecting:
			if(!do_waitPrinterConnStatus(PrinterConnStatus.Connected, 4500)) return false;
		}
		
		return true;
	}
	
	@Override
	public void do_disconnect() {
		
		if(isValid()){
			// Queued connects, reconnects and jobs are cancelled first, so they are reported as
			// cancelled instead of being retried after the disconnect.
			do_cancel(WhatMainJobMask|WhatReconnect|WhatConnect);
			sendMessage(WhatDisconnect);
		}
	}

	@Override
	public boolean do_reconnect() {
		return do_reconnect(false);
	}
	
	public boolean do_reconnect(boolean forced){
		if(!isValid()) return false;
		
		PrinterDevice address;

		synchronized (LOCK) {
			// A reconnect reuses the last requested device; without one there is nothing to
			// reconnect to.
			if(mReqConnectAddress==null) return false;
			address=mReqConnectAddress;
		}
		
		// arg1 carries the forced flag. ms_disconnected and ms_pending turn it into flag 1 when
		// they enter ms___bonding, and the retry timer in ms_pending always sets it.
		return sendMessage(WhatReconnect, (forced?1:0), address);
	}
	
	@Override
	public boolean do_reconnectSync(){
		if(!do_reconnect()) return false;
		
		// Same status check as do_connectSync, applied after queuing a reconnect.
		switch(getPrinterConnStatus()){
		case Disconnected:
			if(TextUtils.isEmpty(getPrinterInfo().deviceAddress) && BluetoothUtils.getFirstPrinter()==null) return false;//无默认打印机
		case Connecting:
			if(!do_waitPrinterConnStatus(PrinterConnStatus.Connected, 4500)) return false;
		}
		
		return true;
	
	}

	@Override
	public boolean do_waitPrinterConnStatus(PrinterConnStatus status, long timeout) {
		// The timeout becomes an absolute deadline on the uptime clock. For example, 4500 ms
		// requested at uptime 10000 gives a deadline of 14500.
		if(timeout>=0){
			timeout+=SystemClock.uptimeMillis();
		}

		// mStateEvent is signalled by the connection, state and respond notifications, so each
		// pass re-reads the status instead of always sleeping a full slice.
		while(status!=getPrinterConnStatus()){

			long sleep=100;

			if(timeout>=0){
				sleep=timeout-SystemClock.uptimeMillis();

				// With a deadline, each wait is clamped to 1..100 ms; at uptime 14450 the wait is
				// 50 ms. A remaining time of 0 becomes 1. A negative timeout polls every 100 ms
				// with no limit.
				if(sleep<0) return false;//超时
				else if(sleep==0) sleep=1;
				else if(sleep>100) sleep=100;
			}

			mStateEvent.waitUntil(sleep);
		}

		return true;
	}
	
	@Override
	public boolean do_print(IKMDrawBase draw,Bundle printParam) {
		if(draw==null) return false;
		
		synchronized (LOCK) {
			if(!isValid() || mReqConnectAddress==null) return false;
		}
		
		List<Bitmap> pages=new ArrayList<>();
		
		// Any non-zero result from getJobPages aborts before anything is queued. Each page becomes
		// its own print message, so if queuing stops partway, the pages already queued still
		// print.
		if(draw.getJobPages(pages)!=0) return false;
		
		for(Bitmap page:pages){
			if(!do_print(page,printParam)) return false;
		}
		
		return true;
	}

	@Override
	public boolean do_print(Bitmap bitmap,Bundle printParam) {
		if(bitmap==null) return false;
		
		// The default bundle asks for one copy with direction 0 and passes -1 for quality and
		// density.
		if (printParam == null) {
			printParam = new Bundle();
			
			printParam.putInt("PRINT_QUALITY", -1);
			printParam.putInt("PRINT_DENSITY", -1);
			printParam.putInt("PRINT_DIRECTION", 0);
			printParam.putInt("PRINT_COPIES", 1);
			
		}
		
		synchronized (LOCK) {
			if(!isValid() || mReqConnectAddress==null) return false;
		}
		
		// The bitmap and bundle travel together, and ms_____prt_prepare reads PRINT_COPIES from
		// the bundle.
		return sendMessage(WhatPrintBitmap, new PrintMessage(bitmap, printParam));
	}

	@Override
	public void do_cancel() {
		// Cancels only print jobs; other requests need do_cancel with their own bits.
		do_cancel(WhatPrintBitmap); 
	}

	@Override
	public void do_cancel(int whats) {
		synchronized (LOCK) {
			if(!isValid()) return;
			// Marking the bits first makes handleMessage drop matching messages already in the
			// queue. The WhatCancel sent next lets the active states stop work in progress, and
			// its handling clears the marks.
			cancelAsyncActions(whats);
			sendMessage(WhatCancel, whats);
		}
	}

	@Override
	public boolean do_refresh() {
		synchronized (LOCK) {
			if(!isValid()) return false;
			if(mReqConnectAddress==null) return false;
		}
		
		return sendMessage(WhatRefreshPrinterParam);
	}

	@Override
	public boolean do_startDeviceDiscovery(AddressType addrType,String devname) {
		synchronized (LOCK) {
			if(!isValid()) return false;
		}
		
		switch(addrType){
		case SPP:
			// Only SPP discovery is supported. devname is kept so that a printer found with
			// exactly this name is connected automatically in onDeviceDiscovery.
			return sendMessage(WhatSppDiscovery, new DeviceDiscoverMessage(devname));
		default:
			return false;
		}
	}
	
	@Override
	public boolean do_bond(String address) {
		// 0000 is the default PIN; BondDeviceMessage applies the same value when the password is
		// empty.
		return do_bond(address, "0000");
	}

	@Override
	public boolean do_bond(String address, String password) {
		if( TextUtils.isEmpty(address) ) return false;
		if(!isValid()) return false;

		return sendMessage(WhatBondDevice, new BondDeviceMessage(address, password));
	}

	@Override
	public boolean onNfcDiscovery(Intent intent) {
		if(intent==null) return false;
		if(!isValid()) return false;

		// The intent is parsed later on the worker in handleMessage and never reaches the state
		// machines.
		return sendMessage(WhatNfcDiscovery, intent);
	}
	
	@Override
	public boolean setPrinterParam(Bundle param) {
		// A null or empty bundle is refused before any state is touched.
		if(param==null || param.size()<1) return false;
		synchronized (LOCK) {
			if(!isValid()) return false;
			if(mReqConnectAddress==null) return false;
		}
		
		return sendMessage(WhatSetPrinterParam, param);
	}

	protected BroadcastReceiver mAdapterReceiver;
	protected Context mContext;
	protected IKMPrinterCallback mCallback;
	protected MiniFsm mMainFsm;
	protected MiniFsm mBondFsm;
	
	/**
	 * Last page count reported by a CMD_PRINT_STEP reply.
	 */
	protected int mPrintedPage;
	
	/**
	 * (~0)>>>12 is 0x000FFFFF. It covers the command, job and bond bits, but none of the adapter
	 * or device event codes and not WhatOnReadDataPackage.
	 */
	private final static int WhatAllMask=(~0)>>>12;

	/**
	 * Each command in the low byte and each job in the second byte is a single bit, so several can
	 * be combined in one cancel mask.
	 */
	private final static int WhatMainCommandMask=0x000000FF, WhatMainJobMask=0x0000FF00;		//主状态机的命令掩码,第1字节为通过而命令掩码	
	/**
	 * Covers WhatBondDevice 0x00010000 and WhatSppDiscovery 0x00020000.
	 */
	private final static int WhatBondFsmMask=0x000F0000;										//绑定状态机命令掩码,第3字节为通用绑定命令掩码
	
	private final static int WhatInit=0x00000001, WhatCancel=0x00000002, WhatDisconnect=0x00000008;
	private final static int WhatConnect=0x00000004, WhatReconnect=0x00000010;
	private final static int WhatNfcDiscovery=0x00000020, WhatBondDevice=0x00010000;

	private final static int WhatPrintBitmap=0x00000100, WhatRefreshPrinterParam=0x00000200, WhatSetPrinterParam=0x00000400; 

	/**
	 * Adapter and device events count up in one nibble, from 0x1 to 0x9 times 0x00100000, instead
	 * of using separate bits. They are therefore compared with equality in the states, not tested
	 * as masks.
	 */
	private final static int WhatAdapterEnabling=0x00100000, WhatAdapterEnabled=0x00200000, WhatAdapterDisabled=0x00300000;
	
	private final static int WhatDeviceBonding=0x00400000, WhatDeviceBonded=0x00500000, WhatDeviceUnbonded=0x00600000;

	private final static int WhatDevicePairingRequest=0x00700000;

	private final static int WhatDeviceConnected=0x00800000, WhatDeviceDisconnected=0x00900000;

	private final static int WhatSppDiscovery=0x00020000;

	/**
	 * Posted from the reader thread after a buffer-size or printable reply. It lies outside every
	 * mask, so cancel handling and pending replays never touch it.
	 */
	protected final static int WhatOnReadDataPackage=0x10000000;

	@Override
	protected void init2() {
		super.init2();
		
		mMainFsm=new MiniFsm() {
			
			@Override
			protected void onStateChange(int oldState, int newState) {
				Log.v("Main onStateChange(%s, %s)"
						, ccstate2name(oldState)
						, ccstate2name(newState)
						);

				super.onStateChange(oldState, newState);
			}

			@Override
			public int treatEvent(int what, int flag, Object obj) {
				Log.v("Main treatEvent(%s, 0x%08X, %d, ..)"
						, ccstate2name(getActiveState())
						, what
						, flag
						);

				int rc=0; 

				rc=onMainTreat(what, flag, obj);
				if(rc!=0) return rc;

				return super.treatEvent(what, flag, obj);
			}

			@Override
			public int stateEvent(int state, int what, int flag, Object obj) {
				return onMainState(state, what, flag, obj);
			}
		
		};
		
		mBondFsm=new MiniFsm() {
			
			@Override
			protected void onStateChange(int oldState, int newState) {
				Log.v("Bond onStateChange(%s, %s)"
						, bbstate2name(oldState)
						, bbstate2name(newState)
						);

				super.onStateChange(oldState, newState);
			}

			@Override
			public int treatEvent(int what, int flag, Object obj) {
				Log.v("Bond treatEvent(%s, 0x%08X, %d, ..)"
						, bbstate2name(getActiveState())
						, what
						, flag
						);

				int rc=0; 

				rc=onBondTreat(what, flag, obj);
				if(rc!=0) return rc;

				return super.treatEvent(what, flag, obj);
			}

			@Override
			public int stateEvent(int state, int what, int flag, Object obj) {
				return onBondState(state, what, flag, obj);
			}
		
		};
		
		// Both machines have a state before the receiver is registered, because broadcasts reach
		// onAdapterStateChanged and onDeviceStateChanged, which use them.
		mMainFsm.changeState(ms_disconnected);
		mBondFsm.changeState(bs_idle);
		
		mAdapterReceiver=new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)){
					final int adpterState=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

					switch(adpterState){
					// STATE_OFF is only logged here; TURNING_OFF has already sent
					// WhatAdapterDisabled to both machines.
					case BluetoothAdapter.STATE_ON:
						Log.d("BluetoothAdapter.STATE_ON");
						onAdapterStateChanged(adpterState);
						break;
					case BluetoothAdapter.STATE_OFF:
						Log.d("BluetoothAdapter.STATE_OFF");
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						Log.d("BluetoothAdapter.STATE_TURNING_ON");
						onAdapterStateChanged(adpterState);
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						Log.d("BluetoothAdapter.STATE_TURNING_OFF");
						onAdapterStateChanged(adpterState);
						break;
					}
				}else if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
					final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

					switch(bondState) {
					case BluetoothDevice.BOND_BONDING: 
						Log.d("BluetoothDevice.BOND_BONDING "+device.toString());
						onDeviceStateChanged(device, bondState);
						break;
					case BluetoothDevice.BOND_BONDED: 
						Log.d("BluetoothDevice.BOND_BONDED "+device.toString());
						onDeviceStateChanged(device, bondState);
						break;
					case BluetoothDevice.BOND_NONE: 
						Log.d("BluetoothDevice.BOND_NONE "+device.toString());
						onDeviceStateChanged(device, bondState);
						break;
					}
				}else if(intent.getAction().equalsIgnoreCase("android.bluetooth.device.action.PAIRING_REQUEST")){
					final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					Log.d("BluetoothDevice.ACTION_PAIRING_REQUEST "+device.toString());

					// 10000 is a local marker, outside the bond-state values, that
					// onDeviceStateChanged routes as a pairing request.
					onDeviceStateChanged(device, 10000);

				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        mContext.registerReceiver(mAdapterReceiver, filter);
        
        // The receiver only reports changes, so the current adapter state is fed in once by hand.
        onAdapterStateChanged(BluetoothUtils.bluetoothAdapterEnabled()?BluetoothAdapter.STATE_ON:BluetoothAdapter.STATE_OFF);
	}
	
	@Override
	protected void fini() {
		// Changing to state 0 makes each machine leave its active state while mContext is still
		// set. This lets the connected tree close the socket and discovery unregister its
		// receiver.
		if(mBondFsm!=null){
			mBondFsm.changeState(0);
			mBondFsm=null;
		}
		
		if(mMainFsm!=null){
			mMainFsm.changeState(0);
			mMainFsm=null;
		}

		if(mAdapterReceiver!=null){
			mContext.unregisterReceiver(mAdapterReceiver);
			mAdapterReceiver=null;
		}

		// Status is forced to Disconnected without any callback, since mCallback is cleared in the
		// same block.
		synchronized (LOCK) {
			mPrinterConnStatus=PrinterConnStatus.Disconnected;
			mContext=null;
			mCallback=null;
		}

		super.fini();
	}

	@Override
	protected boolean handleMessage(Message msg) {
		if(Log.vEnabled()) Log.v("handleMessage(0x%08X, %s)"
				, msg.what
				, msg.toString()
				);

		switch(msg.what){
		// Pending cancel bits are merged into arg1 and cleared, so one WhatCancel event carries
		// every cancel requested so far.
		case WhatCancel:
			synchronized (LOCK) {
				msg.arg1|=mAsyncCancels;
				mAsyncCancels=0;
			}
			break;
		case WhatNfcDiscovery:
			// Only printer device types from 1 to Command.DEVICE_TYPE_PRINTER_MAX are reported,
			// after a 600 ms delay; the message itself is consumed here.
			if(msg.obj instanceof Intent){
				final KMPrinterInfo pInfo=KMPrinterInfo.valueOf((Intent)msg.obj);
				
				//仅不知道打印机激活命令哪里去了的,罚站0.6秒,原声的不用搭理它
				if(pInfo!=null && pInfo.deviceType>0 && pInfo.deviceType<=Command.DEVICE_TYPE_PRINTER_MAX)
					postRunnableDelayed(new Runnable() {
						
						@Override
						public void run() {
							onPrinterDiscovery(getPrinterDevice(pInfo.getPrinterDevice()), pInfo);
						}
					}, 600);
			}
			
			return true;
		default:
			boolean cancelled;
			synchronized (LOCK) {
				// Any other message with a cancelled bit is reported through onCancelMessage and
				// dropped. The bit stays set until the next WhatCancel is handled, so later
				// messages of that kind are dropped as well.
				cancelled=(mAsyncCancels&msg.what)!=0;
			}
			if(cancelled){
				onCancelMessage(msg);
				return true;
			}
		}


		// RESULT_NOTTREATED for an opened socket means no state took it over, so it is closed
		// here. RESULT_PENDING keeps a copy of the message to replay later.
		switch(mMainFsm.treatEvent(msg.what, msg.arg1, msg.obj)){
		case MiniFsm.RESULT_NOTTREATED:
			if(msg.what==WhatDeviceConnected)
				if(msg.obj instanceof BluetoothSocket)
					BluetoothUtils.closeSocket((BluetoothSocket)msg.obj);
			break;
		case MiniFsm.RESULT_PENDING:
			pushPendingMessage(msg);
			break;
		}
		
		return true;
	}

	/**
	 * Reports a dropped message to the caller with an outcome matching its kind. Connect and
	 * reconnect report Disconnected, and print and set-parameter messages report nothing while
	 * mDevice is null. Other kinds are dropped silently.
	 */
	protected void onCancelMessage(Message msg) {
		if(Log.vEnabled()) Log.v("KMPrinterAsync.onCancelMessage(%s)", msg.toString());
		
		switch(msg.what){
		case WhatBondDevice:
			if(msg.obj instanceof BondDeviceMessage){
				final BondDeviceMessage deviceMessage=(BondDeviceMessage)msg.obj;
				onBondProgress(deviceMessage.mAddress, GeneralProgress.Cancelled);
			}
			break;
		case WhatConnect:
		case WhatReconnect:
			if(msg.obj instanceof PrinterDevice){
				final PrinterDevice device=getPrinterDevice((PrinterDevice)msg.obj);
				onConnStateChange(device, PrinterConnStatus.Disconnected, "");
			}
			break;
		case WhatPrintBitmap:{
			final PrinterDevice device=mDevice;
			if(device!=null && msg.obj instanceof PrintMessage){
				PrintMessage pMsg=(PrintMessage)msg.obj;
				onPrintProgress(device, pMsg.mBitmap, PrintProgress.Failed, PrintFailReason.Cancelled);
			}
			}break;
		case WhatSetPrinterParam:{
			final PrinterDevice device=mDevice;
			if(device!=null) onSetParamProgress(device, GeneralProgress.Cancelled);
			}break;
		case WhatSppDiscovery:
			onDeviceDiscovery(GeneralProgress.Cancelled, null);
			break;
		}
	}

	private PrinterDevice mReqConnectAddress;
	/**
	 * Latest printer status. It is set to KMIP_ENVNOTREADY before each status query and
	 * overwritten by the CMD_IS_PRINTABLE reply.
	 */
	private PrinterStatus mIsPrintable=PrinterStatus.IsOK;
	/**
	 * Bytes the printer says it can still take. It comes from CMD_BUFFER_SIZE in 512-byte units
	 * and is reduced as chunks are written; T10 printing waits on it.
	 */
	protected int mBufferSize=0;
	
	/**
	 * Counts retries made from ms_pending; it is reset on entering ms_disconnected or
	 * ms_connected.
	 */
	private int mPendingRetryCount=0;
	protected static final int ConnectedRetryCount=3;
	protected static final long ConnectedRetryDelay=1000;
	/**
	 * Copies of deferred messages, or null when there are none.
	 */
	private ArrayList<Message> mPendingMessages;
	/**
	 * Bit set of message codes to drop. Caller threads write it, and it is cleared when WhatCancel
	 * is handled.
	 */
	private int mAsyncCancels=0;

	protected void onAdapterStateChanged(int adpterState) {
		// The non-short-circuit | makes both machines see every event. The adapter progress then
		// reports whether either machine handled it.
		switch(adpterState){
			case BluetoothAdapter.STATE_TURNING_ON:
				onAdapterProgress(AdapterInfo.AdapterEnabling, 
						(mMainFsm.treatEvent(WhatAdapterEnabling)!=0) | (mBondFsm.treatEvent(WhatAdapterEnabling)!=0));
				break;
			case BluetoothAdapter.STATE_ON:
				onAdapterProgress(AdapterInfo.AdapterEnabled,
						(mMainFsm.treatEvent(WhatAdapterEnabled)!=0) | (mBondFsm.treatEvent(WhatAdapterEnabled)!=0));
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				onAdapterProgress(AdapterInfo.AdapterDisabled,
						(mMainFsm.treatEvent(WhatAdapterDisabled)!=0) | (mBondFsm.treatEvent(WhatAdapterDisabled)!=0));
				break;
			case BluetoothAdapter.STATE_OFF:
				// STATE_OFF sends no event to the machines; TURNING_OFF already did.
				onAdapterProgress(AdapterInfo.AdapterDisabled, false);
				break;
		}
	}

	protected void onDeviceStateChanged(BluetoothDevice device,int bondState) {
		// Pairing progress goes only to the bond machine and is reported when that machine handled
		// it. An unbond is offered to both machines through a non-short-circuit |.
		switch(bondState){
			case 10000:	//配对请求
				mBondFsm.treatEvent(WhatDevicePairingRequest, 0, device);
				break;
			case BluetoothDevice.BOND_BONDED:
				if(mBondFsm.treatEvent(WhatDeviceBonded, 0, device)!=0)
					onAdapterProgress(AdapterInfo.DeviceBonded,getPrinterDevice(device.getName(), device.getAddress()));
				break;
			case BluetoothDevice.BOND_BONDING:
				if(mBondFsm.treatEvent(WhatDeviceBonding, 0, device)!=0)
					onAdapterProgress(AdapterInfo.DeviceBonding,getPrinterDevice(device.getName(), device.getAddress()));
				break;
			case BluetoothDevice.BOND_NONE:
				if((mMainFsm.treatEvent(WhatDeviceUnbonded, 0, device)!=0) | (mBondFsm.treatEvent(WhatDeviceUnbonded, 0, device)!=0))
					onAdapterProgress(AdapterInfo.DeviceUnbonded,getPrinterDevice(device.getName(), device.getAddress()));
				break;
		}
	}
	
	/**
	 * Runs before the state handlers. A cancel drops matching deferred messages and is also shown
	 * to the bond machine when it carries bond bits; 0 is then returned so the active main state
	 * still sees it. Bond commands are handed over whole and never reach main states.
	 */
	protected int onMainTreat(int what, int flag, Object obj){
		switch(what){
		case WhatCancel:
			cancelPendingMessages(flag);
			if((flag&WhatBondFsmMask)!=0) mBondFsm.treatEvent(what, flag, obj);
			break;
		default:
			if(isBondEvent(what)) return mBondFsm.treatEvent(what, flag, obj);
		}
		
		return 0;
	}

	/**
	 * Dispatches on the exact state code; codes without an entry, such as ms___check, return 0.
	 */
	protected int onMainState(int state,int what, int flag, Object obj) {
		switch(state){
		case ms_disconnected:
			return onMainState_disconnected(state, what, flag, obj);
		case ms_connecting:
			return onMainState_connecting(state, what, flag, obj);
		case ms___connecting:
			return onMainState___connecting(state, what, flag, obj);
		case ms___initparam:
			return onMainState___initparam(state, what, flag, obj);
		case ms_connected:
			return onMainState_connected(state, what, flag, obj);
		case ms___idle:
			return onMainState___idle(state, what, flag, obj);
		case ms_____checking:
			return onMainState_____checking(state, what, flag, obj);
		case ms_____check_ok:
			return onMainState_____check_ok(state, what, flag, obj);
		case ms___print:
			return onMainState___print(state, what, flag, obj);
		case ms_____prt_prepare:
			return onMainState_____prt_prepare(state, what, flag, obj);
		case ms_____prt_waitbuffer:
			return onMainState_____prt_waitbuffer(state, what, flag, obj);
		case ms_____prt_send_data:
			return onMainState_____prt_send_data(state, what, flag, obj);
		case ms_____prt_waitfinish:
			return onMainState_____prt_waitfinish(state, what, flag, obj);
		case ms___getparam:
			return onMainState___getparam(state, what, flag, obj);
		case ms___setparam:
			return onMainState___setparam(state, what, flag, obj);
		case ms_pending:
			return onMainState_pending(state, what, flag, obj);
		case ms___bonding:
			return onMainState___bonding(state, what, flag, obj);
		}
		
		return 0;
	}
	
	/**
	 * Indentation shows nesting. No code changes directly to ms_connecting, ms_connected or
	 * ms___print; their handlers hold the cases shared by the states beneath them.
	 */
	protected static final int ms_disconnected=		0x01000000;	//16777216
		protected static final int ms_connecting=		0x10000000;	//268435456
			protected static final int ms___bonding=		0x10010000;	//268500992
			protected static final int ms___connecting=		0x10030000;	//268632064
			protected static final int ms___initparam=		0x10040000;	//268697600
		protected static final int ms_connected=		0x20000000;	//536870912
			protected static final int ms___idle=				0x20010000;	//536936448
				protected static final int ms___check=					0x20100000;	//537919488
					protected static final int ms_____checking=				0x20100100;	//537919744
					protected static final int ms_____check_ok=				0x20100200;	//537920000
				protected static final int ms___print=					0x20110000;	//537985024
					protected static final int ms_____prt_prepare=				0x20110100;	//537985280
					protected static final int ms_____prt_send_data=			0x20111100;	//537989376
					protected static final int ms_____prt_waitbuffer=			0x20111200;	//537989632
					protected static final int ms_____prt_waitfinish=			0x20112100;	//537993472
				protected static final int ms___getparam=				0x20210000;	//539033600
				protected static final int ms___setparam=				0x20220000;	//539099136
		protected static final int ms_pending=				0x02000000;	//33554432
		

	/**
	 * Every bond or discovery request passes through bs_enableAdapter first, which then moves on
	 * to the state kept in mBondFsm.mFlag.
	 */
	protected static final int bs_idle=					(0x01<<24);	//16777216
		protected static final int bs_enableAdapter=			(0x02<<24);	//33554432
		protected static final int bs_bonding=				(0x03<<24);	//50331648
		protected static final int bs_sppDiscovery=			(0x08<<24);	//134217728
	
	protected int onMainState_disconnected(int state,int what, int flag, Object obj) {
		switch(what){
		case MiniFsm.WhatEnter:
			// Status is reported before mDevice is cleared, because setPrinterConnStatus only
			// notifies while there is a device.
			setPrinterConnStatus(PrinterConnStatus.Disconnected);
			
			mDevice=null;
			mPendingRetryCount=0;
			
			// After 10 ms the deferred commands and jobs are replayed; jobs then fail below, since
			// there is no printer.
			mMainFsm.startTick1(10);
			break;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick1();
			break;
		case MiniFsm.WhatTimer1:
			popPendingMessages(WhatMainCommandMask|WhatMainJobMask);
			return 1;
		case WhatConnect:
		case WhatReconnect:
			if(obj instanceof PrinterDevice){
				synchronized (LOCK) {
					// Each new connection starts from default parameters for the resolved device,
					// with its name looked up if missing. A forced reconnect enters ms___bonding
					// with flag 1.
					mDevice=getPrinterDevice((PrinterDevice)obj);
					mPrinterParam=Command.Default_PrinterParam.clone();
				}

				mMainFsm.changeState(ms___bonding, what==WhatReconnect && flag!=0?1:0);
				return 3;
			}
			return 4;
		case WhatSetPrinterParam:{	//这几个请求因为找不到打印机直接失败,否则遗留下来,打印机一连上就直接做参数修改的操作,很危险
			final PrinterDevice device=mReqConnectAddress;
			if(device!=null) onSetParamProgress(device, GeneralProgress.Failed);
			}return 4;
		case WhatPrintBitmap:{
			final PrinterDevice device=mReqConnectAddress;
			if(device!=null && obj instanceof PrintMessage){
				PrintMessage msg=(PrintMessage)obj;
				onPrintProgress(device, msg.mBitmap, PrintProgress.Failed, PrintFailReason.Other);
			}
			}return 4;
		}
		
		return 0;
	}

	protected int onMainState_pending(int state, int what, int flag, Object obj) {
		switch(what){
		case MiniFsm.WhatEnter:
			setPrinterConnStatus(PrinterConnStatus.Disconnected);

			// While a Bluetooth scan is running, reconnecting is put off in 1 s steps.
			if(BluetoothAdapter.getDefaultAdapter().isDiscovering()){
				mMainFsm.startTick1(1000);
			}else if(hasPendingMessages(WhatMainJobMask)){
				if(mPendingRetryCount<ConnectedRetryCount){
					mMainFsm.startTick1(ConnectedRetryDelay);
					mPendingRetryCount++;
				}else{
					//如果有与WhatMainJobMask相关的任务没办,是不会重连的,但这种永久失败的DJB没办法,有资源占用,在此自杀
					cancelPendingMessages(WhatMainJobMask);
					
					mMainFsm.startTick1(ConnectedRetryDelay);
					mPendingRetryCount=0;
				}
			}else if(mPendingRetryCount<mPendingRetryDelay.length){
				mMainFsm.startTick1(mPendingRetryDelay[mPendingRetryCount]*1000);
				mPendingRetryCount++;
			}
			break;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick1();
			break;
		case MiniFsm.WhatTimer1:
			if(BluetoothAdapter.getDefaultAdapter().isDiscovering()){
				mMainFsm.startTick1(1000);
			}else{
				// Forced, so ms_disconnected or ms_pending enter ms___bonding with flag 1.
				do_reconnect(true);	//强制连接,忽略旧的连接
			}
			return 1;
		case WhatCancel:	//取消连接时断开
			if((flag&(WhatConnect|WhatReconnect))==0) break;
			mMainFsm.changeState(ms_disconnected);
			return 3;
		case WhatDisconnect:
		case WhatAdapterDisabled:
			mMainFsm.changeState(ms_disconnected);
			return 3;
		case WhatConnect:
		case WhatReconnect:
			if(obj instanceof PrinterDevice){
				synchronized (LOCK) {
					mDevice=getPrinterDevice((PrinterDevice)obj);
					mPrinterParam=CommandT10.Default_PrinterParam.clone();
				}

				mMainFsm.changeState(ms___bonding, what==WhatReconnect && flag!=0?1:0);
				return 3;
			}
			return 4;
		default:
			// A job while pending asks for a reconnect and stays deferred. If no reconnect can be
			// queued, the job is reported failed and dropped.
			if((what&WhatMainJobMask)==what){
				synchronized (LOCK) {
					if(mReqConnectAddress!=null)
						if(do_reconnect()) return 2;
					//如果无法重连,直接失败
				}
				
				PrinterDevice device=getPrinterDevice();
				if(device!=null){
					switch(what){
					case WhatPrintBitmap:
						if(obj instanceof PrintMessage){
							PrintMessage msg=(PrintMessage)obj;
							onPrintProgress(device, msg.mBitmap, PrintProgress.Failed, PrintFailReason.Other);
						}
						break;
					case WhatSetPrinterParam:
						onSetParamProgress(device, GeneralProgress.Failed);
						break;
					}
				}
				
				return 4;
			}
		}
		
		return 0;
	}
	
	protected int onMainState___bonding(int state,int what, int flag, Object obj){
		switch(what){
		case WhatDeviceBonded:	//配对状态机结束,flag非0表示需要继续连接
			// Posted by the bond machine on leaving bs_bonding, with flag 1 for Success or
			// Success2 and 0 for any other outcome.
			if(flag!=0) mMainFsm.changeState(ms___connecting);
			else mMainFsm.changeState(ms_pending);
			return 1;
		case MiniFsm.WhatEnter:
			// do_bond queues a WhatBondDevice, which onMainTreat hands to the bond machine. 65 s
			// bounds the whole pairing step, after which the machine goes to ms_pending.
			do_bond(mDevice.getAddr());
			mMainFsm.startTick0(65000);
			break;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick0();
			// Leaving early resets the bond machine only if it is pairing this same device.
			if(isMainBonding()) mBondFsm.changeState(bs_idle);
			break;
		case MiniFsm.WhatTimer0:
			mMainFsm.changeState(ms_pending);
			return 1;
		}
		
		return 0;
		
	}

	protected int onMainState_connecting(int state,int what, int flag, Object obj){
		switch(what){
		case WhatCancel:
			// Every cancel is consumed here, but only one that names connect or reconnect drops
			// the link.
			if((flag&(WhatConnect|WhatReconnect))!=0) mMainFsm.changeState(ms_disconnected);
			return 1;
		case WhatConnect:	//相同地址再次连接,忽略
			// A connect to the same device is ignored. A different device sends the machine to
			// ms_pending and the request is deferred to run there.
			if(obj instanceof PrinterDevice){
				synchronized (LOCK) {
					if(mDevice.equals((PrinterDevice)obj)) return 3;
				}

				mMainFsm.changeState(ms_pending);
				return 2;
			}
			return 4;
		case WhatDisconnect:
		case WhatAdapterDisabled:
			action_closeBluetoothSocket();
			mMainFsm.changeState(ms_disconnected);
			return 1;
		case WhatDeviceDisconnected:
			if(isCurrentPrinter(obj)){
				mMainFsm.changeState(ms_pending);
				return 1;
			}
			break;
		case MiniFsm.WhatEnter:
			synchronized (LOCK) {
				// mDevice is compared with the stored address string. Parameters left from another
				// printer are replaced by defaults stamped with this device's address, type and
				// name.
				if(!mDevice.equals(mPrinterParam.deviceAddress)){
					mPrinterParam=Command.Default_PrinterParam.clone();
					mPrinterParam.deviceAddress=mDevice.getAddr();
					mPrinterParam.deviceAddrType=mDevice.getAddressType().ordinal();
					mPrinterParam.deviceName=mDevice.getName();
				}
			}

			// Entering with flag 1, a forced reconnect, skips the Connecting notification.
			if(flag!=1) setPrinterConnStatus(PrinterConnStatus.Connecting);
			break;
		default:
			// Jobs are deferred until the link is up.
			if((what&WhatMainJobMask)==what) return 2;
		}

		return 0;
	}
	
	/**
	 * The connect worker compares this field with itself to learn whether it is still wanted;
	 * leaving ms___connecting sets it to null.
	 */
	protected Thread mConnectThread;
	protected BluetoothSocket mBluetoothSocket;
	protected InputStream mInputStream;
	protected OutputStream mOutputStream;
	
	protected ReadPackageAsync mInputReader;
	/**
	 * Retry delays in seconds, used by ms_pending when no job is waiting.
	 */
	protected static long[] mPendingRetryDelay=new long[]{2,5,11,23,47};
	
	protected int onMainState___connecting(int state,int what, int flag, Object obj)
	{
		switch(what){
		case MiniFsm.WhatEnter:
			// The 10 ms tick moves the blocking connect onto a separate thread so the worker stays
			// free.
			mMainFsm.startTick1(10);
			break;
		case MiniFsm.WhatTimer0:
			mMainFsm.changeState(ms_pending);
			return 1;
		case MiniFsm.WhatTimer1:
			Thread thread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					BluetoothSocket socket=null;
					String address=null;

					synchronized (LOCK) {
						if(mDevice!=null)
							address=mDevice.getAddr();
					}

					BluetoothDevice device=null;

					if(address!=null)
						device=BluetoothUtils.getRemoteDevice(address);

					if(device!=null){
						// Up to 10 attempts: the first after 10 ms, then one every 200 ms. That is
						// at most 10 + 9 × 200 = 1810 ms of sleep plus connect time, inside the 10
						// s limit of tick0. Each attempt first checks that this thread is still
						// the current connect thread.
						for(int i=0;i<10;i++){
							KMTask.Sleep(i==0?10:200);

							synchronized (LOCK) {
								if(mConnectThread!=Thread.currentThread()) break;
							}

							BluetoothSocket newSocket=null;
							try {
								newSocket=device.createRfcommSocketToServiceRecord(BluetoothUtils.BLUETOOTH_SERIAL_UUID);

								newSocket.connect();

								socket=newSocket;
								break;
							} catch (IOException e) {
								// A failed socket is closed before the next attempt.
								BluetoothUtils.closeSocket(newSocket);

							}

						}
					}
		
					// Only the current thread reports a result; a socket opened after the state
					// was left is closed instead. When every attempt fails, socket stays null, and
					// that null result sends the machine to ms_pending.
					synchronized (LOCK) {
						if(mConnectThread==Thread.currentThread()){
							sendMessage(WhatDeviceConnected, socket);
						}else if(socket != null){
							BluetoothUtils.closeSocket(socket);
						}
					}
				}
			});

			synchronized (LOCK) {
				// Stored before start, so the thread's first identity check already matches.
				mConnectThread=thread;
			}

			thread.start();
			
			// 10 s limit for the whole connect; on expiry the machine goes to ms_pending.
			mMainFsm.startTick0(10000);
			return 1;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			
			synchronized (LOCK) {
				mConnectThread=null;
			}
			
			break;
		case WhatDeviceConnected:
			if(obj instanceof BluetoothSocket){
				BluetoothSocket socket=(BluetoothSocket)obj;
				InputStream inputStream=null;
				OutputStream outputStream=null;
				
				try {
					inputStream=socket.getInputStream();
					outputStream=socket.getOutputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// A socket without both streams is closed and the connect counts as failed.
				if(inputStream==null || outputStream==null){
					BluetoothUtils.closeSocket(socket);
					mMainFsm.changeState(ms_pending);
					return 1;
				}
				
				mBluetoothSocket=socket;
				mInputStream=inputStream;
				mOutputStream=outputStream;
				// Buffer credit starts at 0 until the printer reports a size.
				mBufferSize=0;
				
				synchronized (LOCK) {
					// Callbacks go through isMainInputRead, so once action_closeBluetoothSocket
					// clears mInputReader, any late data from this reader is ignored.
					mInputReader=new ReadPackageAsync(mInputStream) {
						
						@Override
						protected void onReadEnd() {
							onInputReadEnd(this);
						}
						
						@Override
						protected void onReadPackage(DataPackage pack) {
							onInputReadPackage(this, pack);
						}
						
						@Override
						protected void onReadCommand(String cmd) {
							onInputReadCommand(this, cmd);
						}
					};
				}
				
				mMainFsm.changeState(ms___initparam);
				
				return 1;
			}
			
			mMainFsm.changeState(ms_pending);
			
			return 1;
		}
		
		return 0;
	}

	protected int onMainState___initparam(int state, int what, int flag, Object obj) {
		switch(what){
		case MiniFsm.WhatEnter:
			synchronized (LOCK) {
				// Replies fill this working copy, which is published only when the first wake-up
				// arrives.
				mOngoingParam=mPrinterParam.clone();
			}

			// The parameter request goes out after 10 ms. Without a reply within 3 s the
			// connection is dropped.
			mMainFsm.startTick0(3000);
			mMainFsm.startTick1(10);
			break;
		case WhatOnReadDataPackage:
			// Only buffer-size and printable replies post WhatOnReadDataPackage, so the move to
			// idle waits for one of them. Parameter replies received before it have already filled
			// mOngoingParam.
			notifyPrinterParamChangedIfNeeded();

			mMainFsm.changeState(ms___idle);
			return 1;
		case MiniFsm.WhatTimer1:
			if(!act_RequestPrinterParamPkg()){
				mMainFsm.changeState(ms_disconnected);
			}
			return 1;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			break;
		case MiniFsm.WhatTimer0:
			mMainFsm.changeState(ms_disconnected);
			return 1;
		}
		
		return 0;
	}
	
	protected int onMainState_connected(int state,int what, int flag, Object obj)
	{
		switch(what){
		case MiniFsm.WhatEnter:
			setPrinterConnStatus(PrinterConnStatus.Connected);
			
			mPendingRetryCount=0;
			break;
		case MiniFsm.WhatLeave:
			// Every way out of the connected tree closes the socket, which also posts
			// WhatDeviceDisconnected.
			action_closeBluetoothSocket();		
			break;
		case WhatConnect:
			return 1;
		case WhatDisconnect:
		case WhatAdapterDisabled:
			mMainFsm.changeState(ms_disconnected);
			return 1;
		case WhatReconnect:
			mMainFsm.changeState(ms_disconnected);
			// A reconnect drops the link and is deferred, so ms_disconnected replays it as a fresh
			// connect.
			return 2;
		case WhatDeviceDisconnected:
			if(isCurrentPrinter(obj)){
				mMainFsm.changeState(ms_pending);
				
				return 1;
			}
			break;
		default:
			if((what&WhatMainJobMask)==what) return 2;
		}
		
		return 0;
	}
	
	protected int onMainState___idle(int state,int what, int flag, Object obj)
	{
		switch(what){
		case MiniFsm.WhatEnter:
			// After 10 ms the deferred commands and jobs are replayed to the front of the queue.
			mMainFsm.startTick1(10);
			break;
		case WhatConnect:
			if(obj instanceof PrinterDevice){
				PrinterDevice device=getPrinterDevice();
				if(device!=null){
					if(device.equals((PrinterDevice)obj)){
						// A connect to the printer already in use runs a buffer-size round-trip
						// through ms_____checking, which reports Connected again.
						mMainFsm.changeState(ms_____checking, what);
						return 3;
					}
	
					mMainFsm.changeState(ms_disconnected);
					
					return 2;	//连错打印机,放队尾,重新连接
				}
			}
			return 4;
		case WhatOnReadDataPackage:
			// A reply arriving while idle is passed to the caller as a printer state change.
			onPrinterStateChange(mDevice, mIsPrintable, null);
			return 1;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick1();
			break;
		case MiniFsm.WhatTimer1:
			popPendingMessages(WhatMainCommandMask|WhatMainJobMask);
			return 1;
		default:
			if((what&WhatMainJobMask)==what){
				// A job moves the machine to ms_____checking and is deferred; checking replays it
				// once the printer answers.
				mMainFsm.changeState(ms_____checking, what);
				return 2;
			}
		}
		
		return 0;
	}
	
	protected int onMainState_____checking(int state,int what, int flag, Object obj)
	{
		switch(what){
		case MiniFsm.WhatEnter:
			// mFlag keeps the event that started the check: WhatConnect for a repeat connect,
			// otherwise the job code.
			mMainFsm.mFlag=flag;
			
			if(!sendRequestBufferSizePackage()){
				// If the query cannot be written, the link is treated as lost.
				mMainFsm.changeState(ms_pending);
				break;
			}
			
			mMainFsm.startTick0(3000);
			break;
		case MiniFsm.WhatTimer0:
			mMainFsm.changeState(ms_pending);
			return 1;
		case WhatOnReadDataPackage:
			// A check started by a repeat connect only confirms the link and goes back to idle
			// without replaying jobs.
			if(mMainFsm.mFlag==WhatConnect){
				setPrinterConnStatus(PrinterConnStatus.Connected2);	//通知上层我们可以读参数了,但对方还不会立马给我们参数
				mMainFsm.changeState(ms___idle);
			}else if(popPendingMessages(WhatMainCommandMask|WhatMainJobMask)>0){
				mMainFsm.changeState(ms_____check_ok);
			}else{
				mMainFsm.changeState(ms___idle);
			}
			return 1;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick0();
			break;
		default:
			if((what&WhatMainJobMask)==what) return 2;
		}
		
		return 0;
	}

	protected int onMainState_____check_ok(int state,int what, int flag, Object obj)
	{
		switch(what){
		case MiniFsm.WhatEnter:
			// Waits 100 ms for a replayed job, then falls back to idle. Each job's flag and obj go
			// with its state change.
			mMainFsm.startTick0(100);
			break;
		case WhatRefreshPrinterParam:
			mMainFsm.changeState(ms___getparam, flag, obj);
			return 1;
		case WhatPrintBitmap:
			mMainFsm.changeState(ms_____prt_prepare, flag, obj);
			return 1;
		case WhatSetPrinterParam:
			mMainFsm.changeState(ms___setparam, flag, obj);
			return 1;
		case MiniFsm.WhatTimer0:
			mMainFsm.changeState(ms___idle);
			return 1;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick0();
			break;
		}
		
		return 0;
	}
	
	protected int onMainState___getparam(int state,int what, int flag, Object obj)
	{
		switch(what){
		case MiniFsm.WhatEnter:
			synchronized (LOCK) {
				// Working copy for the replies, compared with mPrinterParam when the answer
				// arrives.
				mOngoingParam=mPrinterParam.clone();
			}

			// If the request cannot be written, the refresh is abandoned quietly.
			if(!act_RequestPrinterParamPkg()){
				mMainFsm.changeState(ms___idle);
				break;
			}
			
			mMainFsm.startTick0(3000);
			break;
		case WhatOnReadDataPackage:
			notifyPrinterParamChangedIfNeeded();
			mMainFsm.changeState(ms___idle);
			return 1;
		case MiniFsm.WhatTimer0:
			mMainFsm.changeState(ms___idle);
			return 1;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick0();
			break;
		case WhatCancel:
			// Only a cancel that names refresh ends this state.
			if((flag&WhatRefreshPrinterParam)==0) return 0;
			mMainFsm.changeState(ms___idle);
			return 1;
		}
		
		return 0;
	}
	
	protected int onMainState___setparam(int state,int what, int flag, Object obj)
	{
		switch(what){
		case MiniFsm.WhatEnter:
			// Without a Bundle there is nothing to send, so the state returns to idle at once.
			if(obj instanceof Bundle){
				if(!sendSetPrinterParamPackage((Bundle)obj)){
					onSetParamProgress(mDevice, GeneralProgress.Failed);
					mMainFsm.changeState(ms___idle);
					break;
				}

				onSetParamProgress(mDevice, GeneralProgress.Start);

				mMainFsm.startTick0(3000);
			}else{
				mMainFsm.changeState(ms___idle);
			}
			break;
		case WhatOnReadDataPackage:
			// After the printer acknowledges, the parameters are read back through ms___getparam
			// so mPrinterParam matches the printer.
			onSetParamProgress(mDevice, GeneralProgress.Success);
			mMainFsm.changeState(ms___getparam);
			return 1;
		case MiniFsm.WhatTimer0:
			onSetParamProgress(mDevice, GeneralProgress.Timeout);
			mMainFsm.changeState(ms___idle);
			return 1;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick0();
			break;
		case WhatDeviceDisconnected:
			if(isCurrentPrinter(obj)){
				onSetParamProgress(mDevice, GeneralProgress.Failed);
				// Failure is reported here, but the state is not changed and the event is returned
				// as untreated.
				return 0;
			}
			break;
		case WhatDisconnect:
		case WhatAdapterDisabled:
			onSetParamProgress(mDevice, GeneralProgress.Cancelled);
			break;
		case WhatCancel:
			if((flag&WhatSetPrinterParam)==0) break;
			onSetParamProgress(mDevice, GeneralProgress.Cancelled);
			mMainFsm.changeState(ms___idle);
			return 1;
		}
		
		return 0;
	}
	
	protected int onMainState___print(int state,int what, int flag, Object obj)
	{
		switch(what){
		case WhatDeviceDisconnected:
			if(isCurrentPrinter(obj)){
				// Failure is reported and the machine returns to idle, but the event is still
				// returned as untreated.
				onPrintFailed(PrintFailReason.Other);
				return 0;
			}
			break;
		case WhatDisconnect:
		case WhatAdapterDisabled:
			onPrintFailed(PrintFailReason.Cancelled);
			break;
		case WhatCancel:
			if((flag&WhatPrintBitmap)==0) break;
			onPrintFailed(PrintFailReason.Cancelled);
			return 1;
		case MiniFsm.WhatLeave:
			// Leaving the print tree drops the bitmap, package and chunk, so a later job cannot
			// reuse them.
			mPrintBitmap=null;
			mPrintPackage=null;
			mPrintBuffer=null;
			mPrintCopies=0;
			break;
		}
		
		return 0;
	}
	
	/**
	 * Reports only when a job bitmap is set, so a second failure after leaving print stays silent.
	 * It always returns the machine to idle.
	 */
	protected void onPrintFailed(PrintFailReason reason) {
		final Bitmap bitmap=mPrintBitmap;
		if(bitmap!=null) onPrintProgress(mDevice, bitmap, PrintProgress.Failed, reason);
		mMainFsm.changeState(ms___idle);
	}
	
	protected int onMainState_____prt_prepare(int state,int what, int flag, Object obj)
	{
		switch(what){
		case MiniFsm.WhatEnter:
			if(!(obj instanceof PrintMessage)){
				onPrintFailed(PrintFailReason.Other);
				break;
			}

			final PrintMessage printMessage=(PrintMessage)obj;
			
			mPrintBitmap=printMessage.mBitmap;
			

			// Copies below 1 count as 1. mPrintCopy holds the next copy as a negative number until
			// ms_____prt_send_data starts it; -1 means copy 1 is waiting.
			mPrintCopies=printMessage.mParam==null?1:printMessage.mParam.getInt("PRINT_COPIES", 1);
			if(mPrintCopies<1) mPrintCopies=1;
			mPrintCopy=-1;

			
			onPrintProgress(mDevice, mPrintBitmap, PrintProgress.Prepare,mPrintCopies);
			
			// T10 printers get a BitmapPackageT10 and any other type a BitmapPackageT20, both
			// built from the current parameters.
			if(mDevice.getType()==PrinterType.T10){
				mPrintPackage=new BitmapPackageT10(mPrinterParam);
			}else{
				mPrintPackage=new BitmapPackageT20(mPrinterParam);
			}
			
			if(!mPrintPackage.print(mPrintBitmap,printMessage.mParam)){
				onPrintFailed(PrintFailReason.Other);
				break;
			}
			
			// getHead gives the first chunk to send, and getNext later walks the rest until it
			// returns null.
			if((mPrintBuffer=mPrintPackage.getHead())==null){
				onPrintFailed(PrintFailReason.Other);
				break;
			}
			
			// Asks whether the printer can print; the reply arrives as WhatOnReadDataPackage with
			// mIsPrintable set.
			if(!act_RequestIsPrintablePkg(false)){
				onPrintFailed(PrintFailReason.Other);
				break;
			}
			
			mMainFsm.startTick0(3000);
			break;
		case MiniFsm.WhatTimer0:
			onPrintFailed(PrintFailReason.Timeout);
			return 1;
		case WhatOnReadDataPackage:{
			switch(mIsPrintable){
			// These statuses are asked again with a fresh 3 s reply timeout. tick1 starts only
			// once, so together they get 5 s before the job fails.
			case KMIP_ENVNOTREADY:	//不用理它,它自己能恢复
			case KMIP_VOLTOOLOW:
			case KMIP_TPHTOOHOT:
				if(!act_RequestIsPrintablePkg(false)){
					onPrintFailed(PrintFailReason.Other);
					break;
				}

				mMainFsm.startTick0(3000);

				if(!mMainFsm.isTickStarted1()) mMainFsm.startTick1(5000);

				break;
			default:
				if(!chkPrinterFailed(mIsPrintable))
					mMainFsm.changeState(ms_____prt_waitbuffer);
				break;
			}
			}return 1;
		// When the 5 s run out, a status that counts as failed reports its own reason; any other
		// status fails with Other.
		case MiniFsm.WhatTimer1:
			if(!chkPrinterFailed(mIsPrintable))
				onPrintFailed(PrintFailReason.Other);
			return 1;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			break;
		}
		
		return 0;
	}
	
	protected int onMainState_____prt_waitbuffer(int state,int what, int flag, Object obj)
	{
		switch(what){
		case MiniFsm.WhatEnter:
		case WhatOnReadDataPackage:
			// T10 printers need buffer credit for the whole next chunk, while other types need
			// only an IsOK status. Example: a 2048-byte chunk waits when the reported size is 3
			// (1536 bytes) and is sent when it is 4 (2048 bytes).
			if(mIsPrintable==PrinterStatus.IsOK && 
					(	mDevice.getType()!=PrinterType.T10
						|| mBufferSize>=mPrintBuffer.length() 
					)
			){
				mMainFsm.changeState(ms_____prt_send_data);
			}else{
				mMainFsm.startTick1(10);
			}
			return 0;
		case MiniFsm.WhatTimer1:
			// T10 asks for the buffer size again. Other types send nothing and only arm the 3 s
			// timeout.
			if(mDevice.getType()!=PrinterType.T10 || sendRequestBufferSizePackage())
				mMainFsm.startTick0(3000);
			else
				onPrintFailed(PrintFailReason.Other);
			return 1;
		case MiniFsm.WhatTimer0:
			onPrintFailed(PrintFailReason.Timeout);
			return 1;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			return 0;
		}
		
		return 0;
	}
	
	protected int onMainState_____prt_send_data(int state,int what, int flag, Object obj)
	{
		switch(what){
		case MiniFsm.WhatTimer1:
		case MiniFsm.WhatEnter:
			// A null chunk means getNext has run out, so the copy is fully sent.
			if(mPrintBuffer==null){
				mMainFsm.changeState(ms_____prt_waitfinish);
				break;
			}else if(mDevice.getType()==PrinterType.T10 && mPrintBuffer.length()>mBufferSize){
				mMainFsm.changeState(ms_____prt_waitbuffer);
				break;
			}
			
			// The first chunk of each copy turns the negative marker positive and reports
			// StartCopy with that copy number.
			if(mPrintCopy<0){
				mPrintCopy=-mPrintCopy;
				
				onPrintProgress(mDevice, mPrintBitmap, PrintProgress.StartCopy,mPrintCopy);
			}

			if(!writePackage(mPrintBuffer)){
				onPrintFailed(PrintFailReason.Other);
				break;
			}
			
			// Each write uses up credit: 2048 bytes of credit and a 1024-byte chunk leave 1024.
			mBufferSize-=mPrintBuffer.length();
			mPrintBuffer=mPrintPackage.getNext(mPrintBuffer);
			
			// A 0 ms tick sends the next chunk through the event loop, so events such as a cancel
			// can run between chunks.
			mMainFsm.startTick1(0);
			break;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick1();
			break;
		}
		
		return 0;
	}

	protected int onMainState_____prt_waitfinish(int state,int what, int flag, Object obj)
	{
		switch(what){
		case MiniFsm.WhatEnter:
			// Status is first polled after 10 ms, then every 200 ms while the printer is busy.
			mMainFsm.startTick1(10);
			break;
		case WhatOnReadDataPackage:
			switch(mIsPrintable){
			// Transient statuses are polled every 200 ms. The 10 s tick2, started only once,
			// bounds how long they may last.
			case KMIP_ENVNOTREADY:	//不用理它,它自己能恢复
			case KMIP_VOLTOOLOW:
			case KMIP_TPHTOOHOT:
				mMainFsm.stopTick0();

				mMainFsm.startTick1(200);

				if(!mMainFsm.isTickStarted2()) mMainFsm.startTick2(10000);

				break;
			// Printing or rotating counts as progress, so polling continues and the transient
			// limit is cleared.
			case KMIP_ISPRINTING:
			case KMIP_ISROTATING:
				mMainFsm.stopTick0();
				mMainFsm.startTick1(200);
				mMainFsm.stopTick2();
				break;
			default:
				if(!chkPrinterFailed(mIsPrintable)) {
					// T10 reports Success for each finished copy here; other types report pages
					// through CMD_PRINT_STEP.
					if(mDevice.getType()==PrinterType.T10){
						onPrintProgress(mDevice, mPrintBitmap, PrintProgress.Success,mPrintCopy);
					}

					if(mPrintCopy>=mPrintCopies){
						mMainFsm.changeState(ms___idle);
						break;
					}

					if((mPrintBuffer=mPrintPackage.getHead())==null){
						onPrintFailed(PrintFailReason.Other);
						break;
					}

					// Starts the next copy: with 3 copies, after copy 1 mPrintCopy becomes -2 and
					// the head chunk is sent again.
					mPrintCopy=-(mPrintCopy+1);

					mMainFsm.changeState(ms_____prt_waitbuffer);
				}
				break;
			}
			
			return 1;
		case MiniFsm.WhatTimer0:
			onPrintFailed(PrintFailReason.Timeout);
			return 1;
		case MiniFsm.WhatTimer1:
			if(!act_RequestIsPrintablePkg(false)){
				onPrintFailed(PrintFailReason.Other);
			}else{
				mMainFsm.startTick0(3000);
			}
	
			return 1;
		// A transient status has lasted 10 s. If every copy was sent the job counts as done;
		// otherwise it fails with the status's own reason or Other.
		case MiniFsm.EVENT_TICK2:	//tick2超时
			if(mPrintCopy>=mPrintCopies){
				if(mDevice.getType()==PrinterType.T10){
					onPrintProgress(mDevice, mPrintBitmap, PrintProgress.Success,mPrintCopy);
				}
				mMainFsm.changeState(ms___idle);
			}else if(!chkPrinterFailed(mIsPrintable)){
				onPrintFailed(PrintFailReason.Other);
			}
			return 1;
		case MiniFsm.WhatLeave:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			mMainFsm.stopTick2();
			break;
		}
		
		return 0;
	}
	
	/**
	 * Depends on the declaration order of PrinterStatus. Every status up to KMIP_ENVNOTREADY
	 * counts as not failed, and KMIP_VOLTOOLOW to KMIP_NOPAPER map to specific reasons. Any other
	 * status fails with Other, so a value past KMIP_ENVNOTREADY always ends the job and returns
	 * true.
	 */
	protected boolean chkPrinterFailed(PrinterStatus status) {
		if(status.ordinal()<=PrinterStatus.KMIP_ENVNOTREADY.ordinal()) return false;

		PrintFailReason reason;

		switch(status){
		case KMIP_VOLTOOLOW:
			reason=PrintFailReason.VolTooLow;
			break;
		case KMIP_VOLTOOHIGH:
			reason=PrintFailReason.VolTooHigh;
			break;
		case KMIP_TPHNOTFOUND:
			reason=PrintFailReason.TphNotFound;
			break;
		case KMIP_TPHTOOHOT:
			reason=PrintFailReason.TphTooHot;
			break;
		case KMIP_COVEROPENED:
			reason=PrintFailReason.CoverOpened;
			break;
		case KMIP_TPHOPENED:
			reason=PrintFailReason.TphOpened;
			break;
		case KMIP_NOPAPER:
			reason=PrintFailReason.NoPaper;
			break;
		default:
			reason=PrintFailReason.Other;
		}
		
		if(reason==null) return false;
		
		// onPrintFailed also returns the machine to idle, so callers only check the result.
		onPrintFailed(reason);
		
		return true;
	}

	protected boolean isAsyncActionCancelled(int awhats)
	{
		synchronized (LOCK) {
			return (awhats&mAsyncCancels)!=0;
		}
	}

	/**
	 * Lets long-running code leave by exception once any of awhats is marked cancelled.
	 */
	protected void isAsyncActionCancelledWithException(int awhats) throws CancelActionException
	{
		if(isAsyncActionCancelled(awhats)) throw new CancelActionException();
	}

	protected void cancelAsyncActions(int awhats)
	{
		synchronized (LOCK) {
			mAsyncCancels|=awhats;
		}
	}

	/**
	 * forceMask bits are removed after adding, so those messages stay allowed; do_quit uses this
	 * to keep WhatDisconnect.
	 */
	protected void cancelAsyncActions(int awhats,int forceMask)
	{
		synchronized (LOCK) {
			mAsyncCancels|=awhats;
			mAsyncCancels&=~forceMask;
		}
	}
	
	@Override
	public boolean isValid()
	{
		synchronized (LOCK) {
			// Valid from do_init until fini clears mContext, and only while the worker's handler
			// exists.
			return mContext!=null && mThisHandler!=null;
		}
	}

	protected void action_closeBluetoothSocket()//不关心当前状态
	{
		synchronized (LOCK) {
			// Does nothing once the socket is gone, so each closed link posts
			// WhatDeviceDisconnected once. Clearing mInputReader makes the old reader's callbacks,
			// including its read end, ignored.
			if(mBluetoothSocket!=null){
				Log.v("要求关闭打印机");

				// The device is resolved before closing, while the socket's remote device can
				// still be read.
				PrinterDevice device=getPrinterDevice(mBluetoothSocket.getRemoteDevice().getAddress());

				BluetoothUtils.closeSocket(mBluetoothSocket);
				
				mBluetoothSocket=null;
				mInputStream=null;
				mOutputStream=null;
				mInputReader=null;

				sendMessage(WhatDeviceDisconnected, device);
			}
		}
	}
	
	/**
	 * Copy count of the current job.
	 */
	private int mPrintCopies;
	/**
	 * Copy being worked on, negative while that copy waits to start.
	 */
	private int mPrintCopy;

	private BitmapPackage mPrintPackage;
	private PackageBuffer mPrintBuffer;

	private Bitmap mPrintBitmap;

	/**
	 * Non-device objects are never current; otherwise the object is compared with mDevice.
	 */
	protected boolean isCurrentPrinter(Object obj) {
		if(!(obj instanceof PrinterDevice)) return false;

		PrinterDevice address=(PrinterDevice)obj;

		return address.equals(getPrinterDevice());
	}

	protected PrinterDevice getPrinterDevice() {
		synchronized (LOCK) {
			return mDevice;
		}
	}
	
	protected PrinterDevice getPrinterDevice(String address) {
		return getPrinterDevice(null, address);
	}
	
	protected PrinterDevice getPrinterDevice(String name,String address) {
		return getPrinterDevice(name, address, AddressType.SPP);
	}
	
	/**
	 * Returns the existing current or requested device when the address matches, so later equality
	 * checks see the same object. Otherwise it builds a new device and fills in a missing name
	 * from Bluetooth.
	 */
	protected PrinterDevice getPrinterDevice(String name,String address,AddressType type) {
		synchronized (LOCK) {
			if(mDevice!=null && mDevice.equals(address)) return mDevice;
			if(mReqConnectAddress!=null && mReqConnectAddress.getAddr().equals(address)) return mReqConnectAddress;
		}
		
		return getPrinterDevice(new PrinterDevice(name, address, type));
	}

	@Override
	public void onSetParamProgress(PrinterDevice device, GeneralProgress progress) {
		Log.v("onSetParamProgress(%s, %s)"
				, device
				, progress
				);
		
		// Like the other notify methods: it logs, broadcasts a KMPrinterMsg tag, then forwards to
		// the registered callback while the instance is valid.
		KMPrinterMsg.sendMsg("SETPARAMPROGRESS:");
		
		IKMPrinterCallback callback=getCallback();
		
		if(callback!=null && callback instanceof IKMPrinterCallback){
			callback.onSetParamProgress(device, progress);
		}
	}
	
	@Override
	public void onPrinterParamChanged(PrinterDevice device,PrinterParam oldParam,PrinterParam newParam){
		Log.v("onPrinterParamChanged(%s, %s, %s)"
				, device
				, oldParam
				, newParam
				);

		KMPrinterMsg.sendMsg("PARAMCHAGED:");

		IKMPrinterCallback callback=getCallback();

		if(callback!=null && callback instanceof IKMPrinterCallback){
			callback.onPrinterParamChanged(device, oldParam, newParam);
		}
	}
	
	/**
	 * Swaps the working copy in as the published parameters and starts a new working copy from it,
	 * so later replies do not change the object handed to the callback. Returns false when there
	 * is no device, no working copy or nothing changed. The callback runs outside LOCK.
	 */
	protected boolean notifyPrinterParamChangedIfNeeded()
	{
		PrinterParam oldParam;
		PrinterParam newParam;
		
		synchronized (LOCK) {
			if(mDevice==null) return false;
			if(mOngoingParam==null) return false;
			if(mPrinterParam.equals(mOngoingParam)) return false;
			oldParam=mPrinterParam;
			newParam=mOngoingParam;
			mPrinterParam=mOngoingParam;
			mOngoingParam=mOngoingParam.clone();
		}

		onPrinterParamChanged(mDevice, oldParam, newParam);

		return true;
	}

	/**
	 * Reached through the reader callback, not through handleMessage. Only CMD_BUFFER_SIZE and
	 * CMD_IS_PRINTABLE wake the state machine; the other commands just fill mOngoingParam.
	 */
	private void onInputReadPackage(DataPackage pack) {
		switch(pack.mCMD){
		case CommandT20.CMD_PRINT_STEP:	//已打印页数
			// mData[0] is read as an unsigned byte, 0 to 255.
			mPrintedPage=pack.mData[0]&0xFF;
			onPrintProgress(mDevice, mPrintBitmap, PrintProgress.Success, mPrintedPage);
			break;
		case CommandT10.CMD_SPEED:
			// Each value is popped with the current value passed as its default.
			mOngoingParam.printSpeed=KMInteger.toInteger(pack.popByte((byte)mOngoingParam.printSpeed));
			break;
		case CommandT10.CMD_DENSITY:
			mOngoingParam.printDensity=KMInteger.toInteger(pack.popByte((byte)mOngoingParam.printDensity));
			break;
		case CommandT10.CMD_QUALITY:
			mOngoingParam.printQuality=KMInteger.toInteger(pack.popByte((byte)mOngoingParam.printQuality));
			break;
		case CommandT10.CMD_GAPTYPE:
			mOngoingParam.gapType=KMInteger.toInteger(pack.popByte((byte)mOngoingParam.gapType));
			break;
		case CommandT10.CMD_CAP_GAPTYPE:
			mOngoingParam.setSupportedGapTypes(pack.popIntArray());
			break;
		case CommandT10.CMD_GAPLEN:
			mOngoingParam.gapLength=pack.popEBV((short)mOngoingParam.gapLength);
			break;
		case CommandT10.CMD_PRINTER_DPI:
			mOngoingParam.printerDPI=pack.popShort((short)mOngoingParam.printerDPI);
			break;
		case CommandT10.CMD_AUTOPOWEROFF:
			mOngoingParam.autoPowerOffMins=pack.popEBV((short)mOngoingParam.autoPowerOffMins);
			break;
		case CommandT10.CMD_SOFTWARE_VERSION:
			mOngoingParam.softwareVersion=pack.popString();
			break;
		case CommandT10.CMD_PRINTER_WIDTH:
			mOngoingParam.printerWidth=pack.popShort((short)mOngoingParam.printerWidth);
			break;
		case CommandT10.CMD_MOTORMODE:
			mOngoingParam.motorMode=KMInteger.toInteger(pack.popByte((byte)mOngoingParam.motorMode));
			break;
		case CommandT10.CMD_CAP_MOTORMODE:
			mOngoingParam.setSupportedMotorModes(pack.popIntArray());
			break;
		case CommandT10.CMD_LANGUAGE:
			mOngoingParam.language=KMInteger.toInteger(pack.popByte((byte)mOngoingParam.language));
			break;
		case CommandT10.CMD_CAP_LANGUAGE:
			mOngoingParam.setSupportedLanguages(pack.popIntArray());
			break;
		case CommandT10.CMD_DEVICE_TYPE:
			mOngoingParam.deviceType=KMInteger.toInteger(pack.popByte((byte)mOngoingParam.deviceType));
			break;
		case CommandT10.CMD_DEVICE_VERSION:{	//设备版本,如0x12显示为1.2
				String deviceVersion=KMInteger.toHexString(pack.popByte(), true);
				mOngoingParam.deviceVersion=deviceVersion.substring(0, 1)+"."+deviceVersion.substring(1);
			}break;
		case CommandT10.CMD_DEVICE_NAME:
			mOngoingParam.deviceName=pack.popString();
			break;
		case CommandT10.CMD_DEVICE_BTINFO:	//设备地址:类型字节+地址字节
			// The first byte is the address type. The remaining bytes, unless all are zero, become
			// hex text joined with colons; an all-zero address leaves the old one in place.
			if(pack.mData.length>1){
				mOngoingParam.deviceAddrType=KMInteger.toInteger(pack.mData[0]);

				boolean hasValue=false;

				for(int i=1;i<pack.mData.length;i++) if(pack.mData[i]!=0){hasValue=true;break;}

				if(hasValue){
					String addr=KMInteger.toHexString(pack.mData[1], true);

					for(int i=2;i<pack.mData.length;i++)
						addr+=":"+KMInteger.toHexString(pack.mData[i], true)
								;


					mOngoingParam.deviceAddress=addr;
				}
			}
			break;
		case CommandT10.CMD_BUFFER_SIZE:	//缓冲区大小
			// The size arrives in 512-byte units, so a popped value of 4 gives 2048 bytes.
			// Non-zero data bytes 1 or 2 are only logged.
			mBufferSize=pack.popEBV()*512;
			
			if(Log.eEnabled()){
				if((pack.getDataLen()>=2 && pack.mData[1]!=0)
						|| (pack.getDataLen()>=3 && pack.mData[2]!=0)
					)
				Log.e("CMD_BUFFER_SIZE with ERROR: "+Arrays.toString(pack.mData));
			}

			// Posted rather than acted on, because this code runs on the reader thread while the
			// state machines run on the worker.
			sendMessage(WhatOnReadDataPackage);
			break;
		case CommandT10.CMD_IS_PRINTABLE:	//打印机是否可打印
			// The same status byte is decoded by the printer family of the current device.
			if(mDevice.getType()==PrinterType.T10)
				mIsPrintable=PrinterStatus.fromT10(pack.popByte());
			else
				mIsPrintable=PrinterStatus.fromT20(pack.popByte());
			
			sendMessage(WhatOnReadDataPackage);
			break;
		}
	}

	/**
	 * Only the end of the current reader closes the socket; a stale reader ending is ignored.
	 */
	protected void onInputReadEnd(ReadPackageAsync reader) {
		if(isMainInputRead(reader)) action_closeBluetoothSocket();
	}

	protected void onInputReadPackage(ReadPackageAsync reader, DataPackage pack) {
		if(isMainInputRead(reader)) onInputReadPackage(pack);
	}

	protected void onInputReadCommand(ReadPackageAsync reader, String cmd) {
		if(isMainInputRead(reader)) onInputReadCommand(cmd);
	}

	/**
	 * Compared under LOCK, because mInputReader is replaced and cleared on the worker while
	 * readers call from their own threads.
	 */
	protected boolean isMainInputRead(ReadPackageAsync reader) {
		synchronized (LOCK) {
			return reader==mInputReader;
		}
	}

	protected void onInputReadCommand(String cmd) {
		
	}

	public void onPrinterStateChange(PrinterDevice device,PrinterStatus state,Object obj) {
		Log.v("onPrinterConnStatusChange(%s, %s)"
				, device
				, String.valueOf(state)
				);
		
		// Waking mStateEvent lets do_waitPrinterConnStatus re-check the status.
		mStateEvent.wakeupAllIf();
		
		KMPrinterMsg.sendMsg("STATECHANGE:"+state);
		
		IKMPrinterCallback callback=getCallback();
		
		if(callback!=null){
			callback.onPrinterStateChange(device, state, obj);
		}
	}

	public void onPrintProgress(PrinterDevice device,Bitmap bitmap,PrintProgress progress,Object obj) {
		Log.v("onPrintProgress(%s, %s, %s, %s)"
				, device
				, bitmap
				, progress
				, obj
				);

		KMPrinterMsg.sendMsg("PRINTPROGRESS:");

		IKMPrinterCallback callback=getCallback();

		if(callback!=null){
			callback.onPrintProgress(device, bitmap, progress, obj);
		}
	}
	
	private PrinterConnStatus mPrinterConnStatus=PrinterConnStatus.Disconnected;
	private PrinterDevice mDevice=null;
	/**
	 * mPrinterParam is what callers see, and mOngoingParam collects replies until
	 * notifyPrinterParamChangedIfNeeded swaps them.
	 */
	public PrinterParam mPrinterParam=CommandT10.Default_PrinterParam.clone();//mPrinterParam与mOngoingParam二选一,交换专用
	private PrinterParam mOngoingParam=CommandT10.Default_PrinterParam.clone();
	/**
	 * Signalled by the connection, state and respond notifications so that waiting callers
	 * re-check.
	 */
	protected final WaitEvent mStateEvent=new WaitEvent();

	@Override
	public PrinterParam getPrinterParam() {
		synchronized (LOCK) {
			return mPrinterParam;
		}
	}

	@Override
	public PrinterConnStatus getPrinterConnStatus() {
		synchronized (LOCK) {
			return mPrinterConnStatus;
		}
	}
	
	@Override
	public KMPrinterInfo getPrinterInfo() {
		PrinterParam param=getPrinterParam();
		
		// Built from the published parameters, so its fields keep their defaults until the printer
		// has answered.
		return new KMPrinterInfo(param.deviceType, param.deviceName, param.deviceAddress, param.deviceAddrType, param.printerDPI, param.printerWidth);
	}
	
	@Override
	public String getPrinterName() {
		// Read once into a local, so a concurrent change cannot null it between the check and the
		// call.
		final PrinterDevice device=mDevice;
		if(device==null) return "";
		return device.getName();
	}
	
	protected void setPrinterConnStatus(PrinterConnStatus status)
	{
		PrinterDevice device=null;

		synchronized (LOCK) {
			// Connected2 is stored as Connected but always notifies, passing Connected2 to the
			// callback. Other statuses notify only when they change, and only while there is a
			// device.
			if(status==PrinterConnStatus.Connected2){
				mPrinterConnStatus=PrinterConnStatus.Connected;
				device=mDevice;
			}else if(mPrinterConnStatus!=status){
				mPrinterConnStatus=status;
				device=mDevice;
			}
		}

		if(device!=null)
			onConnStateChange(device, status, "");
	}
	
	public void onConnStateChange(PrinterDevice address,PrinterConnStatus status,Object obj) {
		Log.v("onStateChange(%s, %s)"
				, address
				, status
				);
		
		mStateEvent.wakeupAllIf();
		
		KMPrinterMsg.sendMsg("CONNCHANGE:"+status);
		
		IKMPrinterCallback callback=getCallback();

		if(callback!=null){
			Clog.v("USE CALLBACK");
			callback.onConnStateChange(address, status, "");
		}else{
			Clog.v("NO CALLBACK");
		}
	}
	
	protected IKMPrinterCallback getCallback()
	{
		synchronized (LOCK) {
			// Returns null once the instance is invalid, so no callbacks go out after fini.
			return !isValid()?null:mCallback;
		}
	}

	public void onAdapterProgress(AdapterInfo info, Object obj) {
		Log.v("onProgressInfo(%s, %s)"
				, info
				, obj
				);
		KMPrinterMsg.sendMsg("ADAPTERPROGRESS:");
		IKMPrinterCallback callback=getCallback();
		if(callback!=null){
			callback.onAdapterProgress(info, obj);
		}
	}

	/**
	 * Carries one page and its print bundle through the queue into ms_____prt_prepare.
	 */
	protected class PrintMessage{
		public final Bitmap mBitmap;
		public final Bundle mParam;

		public PrintMessage(Bitmap bitmap, Bundle param)
		{
			mBitmap=bitmap;
			mParam=param;
		}
	}

	@Override
	public void onPrinterDiscovery(PrinterDevice device,KMPrinterInfo info) {
		Log.v("onPrinterDiscovery(%s, %s)"
				, device
				, info
				);
		
		KMPrinterMsg.sendMsg("PRINTDISCOVERY:");

		IKMPrinterCallback callback=getCallback();
		
		if(callback!=null){
			callback.onPrinterDiscovery(device, info);
		}
	}

	/**
	 * Runs before every bond-machine state handler; returning 0 leaves each event to them.
	 */
	protected int onBondTreat(int what, int flag, Object obj) {
		return 0;
	}
	
	protected int onBondState(int state,int what, int flag, Object obj) {
		switch(state){
		case bs_idle:
			return onBondState_idle(state, what, flag, obj);
		case bs_enableAdapter:
			return onBondState_enableAdapter(state, what, flag, obj);
		case bs_bonding:
			return onBondState_bonding(state, what, flag, obj);
		case bs_sppDiscovery:
			return onBondState_sppDiscovery(state, what, flag, obj);
		}

		return 0;
	}
	
	/**
	 * In bs_idle, bond and discovery requests start the adapter step, and deferred bond requests
	 * are replayed.
	 */
	protected int onBondState_idle(int state,int what, int flag, Object obj){
		switch(what){
		case MiniFsm.WhatEnter:
			mBondingMessage=null;
			// Clears the request and replays deferred bond requests after 10 ms.
			mBondFsm.startTick1(10);
			break;
		case WhatBondDevice:
			if(obj instanceof BondDeviceMessage){
				mBondingMessage=(BondDeviceMessage)obj;
				// The adapter step comes first; bs_bonding is passed as the flag and kept in
				// mFlag.
				mBondFsm.changeState(bs_enableAdapter, bs_bonding);
				return 1;
			}else{
				return 4;
			}
		case MiniFsm.WhatTimer1:
			popPendingMessages(WhatBondFsmMask);
			return 1;
		case WhatSppDiscovery:
			if(obj instanceof DeviceDiscoverMessage){
				// devname is kept for auto-connect in onDeviceDiscovery; discovery starts even
				// when the message is missing.
				mDeviceDiscoverMessage=(DeviceDiscoverMessage)obj;
			}
			mBondFsm.changeState(bs_enableAdapter, bs_sppDiscovery);
			return 1;
		case MiniFsm.WhatLeave:
			mBondFsm.stopTick1();
			break;
		}
		
		return 0;
	}
	
	protected int onBondState_enableAdapter(int state,int what, int flag, Object obj){
		switch(what){
		case WhatCancel:
			// A cancel is judged by the state waiting behind the adapter step.
			return onBondState(mBondFsm.mFlag, what, flag, obj);
		case MiniFsm.WhatEnter:
			mBondFsm.mFlag=flag;
			mBondFsm.startTick1(10);
			break;
		case WhatAdapterEnabled:
			// Once the adapter is enabled, the machine moves on to the target state in mFlag.
			mBondFsm.changeState(mBondFsm.mFlag);
			return 1;
		case MiniFsm.WhatTimer1:{
			BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
			
			
			if(adapter==null){
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
				return 1;
			}

			// Any discovery in progress is stopped before enabling or bonding.
			BluetoothUtils.cancelDiscovery();
			
			if(adapter.isEnabled()){
				mBondFsm.changeState(mBondFsm.mFlag);
			}else if(!adapter.enable()){
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
			}else{
				// Allows 15 s for the adapter to report enabled.
				mBondFsm.startTick0(15000);
			}
			
			return 1;
			}
		case MiniFsm.WhatTimer0:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Timeout);
			return 1;
		case MiniFsm.WhatLeave:
			mBondFsm.stopTick0();
			mBondFsm.stopTick1();
			// A leave carrying a progress is passed to the target state's handler so it reports
			// the outcome it owns, such as the bond result.
			if(obj instanceof GeneralProgress) onBondState(mBondFsm.mFlag, what, flag, obj);
			break;
		default:
			if(isBondEvent(what)) return onBondState(mBondFsm.mFlag, what, flag, obj);
		}
		
		return 0;
	}
	
	/**
	 * Request being served; it is set in bs_idle and cleared each time bs_idle is entered again.
	 */
	private BondDeviceMessage mBondingMessage;
	
	protected int onBondState_bonding(int state,int what, int flag, Object obj){
		switch(what){
		case WhatBondDevice:
			if(obj instanceof BondDeviceMessage){
				BondDeviceMessage deviceMessage=(BondDeviceMessage)obj;
				// A repeated request for the same device is absorbed. Another device cancels this
				// pairing and is deferred.
				if(deviceMessage.mAddress.equals(mBondingMessage.mAddress))
					return 1;
				
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
				return 2;
			}
			return 4;
		case WhatCancel:
			if((flag&WhatBondDevice)!=0){
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
				return 1;
			}
			break;
		case WhatAdapterEnabling:
			return 1;
		case WhatAdapterDisabled:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
			return 1;
		case WhatDeviceBonded:
			if(obj instanceof BluetoothDevice){
				BluetoothDevice device=(BluetoothDevice)obj;
				if(mBondingMessage.mAddress.equals(device.getAddress())){
					
					// Success is applied after 100 ms, with flag 1 telling the main machine to go
					// on connecting.
					postRunnableDelayed(new Runnable() {
								
						@Override
						public void run() {
							mBondFsm.changeState(bs_idle, 1, GeneralProgress.Success);
						}
					}, 100);
						
					return 1;
				}
			}
			break;
		case WhatDeviceBonding:
			if(obj instanceof BluetoothDevice){
				BluetoothDevice device=(BluetoothDevice)obj;
				if(mBondingMessage.mAddress.equals(device.getAddress()))
					return 1;	//继续
			}
			break;
		case WhatDeviceUnbonded:
			if(obj instanceof BluetoothDevice){
				BluetoothDevice device=(BluetoothDevice)obj;
				if(mBondingMessage.mAddress.equals(device.getAddress())){
					mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
					return 1;
				}
			}
			break;
		
		case WhatDevicePairingRequest:
			if(obj instanceof BluetoothDevice){
				final BluetoothDevice device=(BluetoothDevice)obj;
				if(mBondingMessage.mAddress.equals(device.getAddress())){
					// The stored PIN is set 100 ms after the pairing request for this device
					// arrives.
					postRunnableDelayed(new Runnable() {
						
						@Override
						public void run() {
							BluetoothUtils.setPin(device, mBondingMessage.mPassword);
						}
					}, 100);

					return 1;
				}
			}
			break;
		case MiniFsm.WhatEnter:
			mBondFsm.startTick1(10);
			break;
		case MiniFsm.WhatTimer0:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Timeout);
			return 1;
		case MiniFsm.WhatTimer1:
			BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
			
			if(adapter==null){
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
				return 1;
			}
			
			BluetoothDevice device=BluetoothUtils.getRemoteDevice(adapter, mBondingMessage.mAddress.getAddr());
			
			if(device==null){
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
				return 1;
			}
			
			// A device already bonded finishes at once with Success2, and a bond in progress is
			// only watched. Otherwise createBond starts one and Start is reported. Every path that
			// keeps waiting has 60 s.
			switch(device.getBondState()){
			case BluetoothDevice.BOND_BONDED:
				mBondFsm.changeState(bs_idle, 1, GeneralProgress.Success2);
				return 1;
			case BluetoothDevice.BOND_BONDING:
				break;
			default:
				if(!BluetoothUtils.createBond(device)){
					mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
					return 1;
				}
				onBondProgress(mBondingMessage.mAddress, GeneralProgress.Start);
			}
			
			mBondFsm.startTick0(60000);
			
			return 1;
		case MiniFsm.WhatLeave:
			mBondFsm.stopTick0();
			mBondFsm.stopTick1();
			
			// Only a leave that carries a GeneralProgress reports. Its flag, 1 on success, goes to
			// the main machine as WhatDeviceBonded so ms___bonding knows whether to connect.
			if(!(obj instanceof GeneralProgress)) return 0;
			
			GeneralProgress progress=(GeneralProgress)obj;
			
			onBondProgress(mBondingMessage.mAddress, progress);
			mMainFsm.postEvent(WhatDeviceBonded, flag, obj);
			
			return 0;
		default:
			// Any other bond command cancels this pairing and is deferred.
			if(isBondEvent(what)){
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
				return 2;
			}
		}
		
		return 0;
	}
	

	protected BroadcastReceiver mDiscoveryReceiver;
	
	/**
	 * True only while the pairing in progress is for the device the main machine is connecting.
	 */
	protected boolean isMainBonding()
	{
		synchronized (LOCK) {
			if(mDevice==null) return false;
			if(mBondingMessage!=null && mDevice.equals(mBondingMessage.mAddress)) return true;
			return false;
		}
	}
	private DeviceDiscoverMessage mDeviceDiscoverMessage;
	
	/**
	 * True when every set bit lies in WhatBondFsmMask, as for 0x00010000 or 0x00020000; WhatCancel
	 * 0x2 gives false.
	 */
	private boolean isBondEvent(int what)
	{
		return (what&WhatBondFsmMask)==what;
	}
	
	protected int onBondState_sppDiscovery(int state,int what, int flag, Object obj){
		switch(what){
		case WhatCancel:
			if((flag&WhatSppDiscovery)==0) break;
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
			return 1;
		case WhatAdapterDisabled:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
			return 1;
		case WhatSppDiscovery:
			return 1;
		case MiniFsm.WhatEnter:
			mBondFsm.startTick1(10);
			break;
		case MiniFsm.WhatTimer1:
			// The receiver exists only while discovery runs. Found printers are reported as Info,
			// and the end of the scan finishes with Success.
			mDiscoveryReceiver=new BroadcastReceiver(){
				 @Override
				 public void onReceive(Context context, Intent intent) {
					 String action=intent.getAction();
					 if (action.equalsIgnoreCase(BluetoothDevice.ACTION_FOUND)) {
						 final BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						 
						 if(device!=null && BluetoothUtils.isPrinterDevice(device)){
							 onDeviceDiscovery(GeneralProgress.Info, getPrinterDevice(device.getName(), device.getAddress()));
						 }
					 }else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){
						 mBondFsm.changeState(bs_idle, 0, GeneralProgress.Success);
					 }
				 }
			};
			
			IntentFilter filter = new IntentFilter();
	        filter.addAction(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	        mContext.registerReceiver(mDiscoveryReceiver, filter);

			
			if(!BluetoothAdapter.getDefaultAdapter().startDiscovery()){
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
				return 1;
			}
			
			onDeviceDiscovery(GeneralProgress.Start, null);
			
			// A scan that runs 30 s ends with Timeout.
			mBondFsm.startTick0(30000);
			return 1;
		case MiniFsm.WhatTimer0:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Timeout);
			return 1;
		case MiniFsm.WhatLeave:
			mBondFsm.stopTick0();
			mBondFsm.stopTick1();
			
			// Cleanup runs on every exit, so the receiver and the scan never outlive the state.
			if(mDiscoveryReceiver!=null){
				mContext.unregisterReceiver(mDiscoveryReceiver);
				mDiscoveryReceiver=null;
			}
			
			BluetoothUtils.cancelDiscovery();
			
			if(!(obj instanceof GeneralProgress)) break;
			
			onDeviceDiscovery((GeneralProgress)obj, null);
			
			break;
		default:
			if(isBondEvent(what)){
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
				return 2;
			}
		}
		
		return 0;
	}
	
	/**
	 * Devices that already have a name are returned unchanged; otherwise a copy is built with the
	 * name Bluetooth reports for the address.
	 */
	protected static PrinterDevice getPrinterDevice(PrinterDevice address){
		if(address==null || address.getName()!=null) return address;
		String m=BluetoothUtils.getDeviceName(address.getAddr());
		return new PrinterDevice(m, address.getAddr(), address.getAddressType());
	}

	@Override
	public void onDeviceDiscovery(GeneralProgress progress, Object obj) {
		Log.v("onDeviceDiscovery(%s, %s)"
				, progress
				, obj
				);
		
		IKMPrinterCallback callback=getCallback();

		if(callback!=null){
			callback.onDeviceDiscovery(progress, obj);
		}
		
		// A discovered printer whose name equals the requested name is connected automatically.
		if(progress==GeneralProgress.Info && obj!=null && mDeviceDiscoverMessage!=null){
			PrinterDevice device=(PrinterDevice)obj;
			String name=device.getName();
			
			if(name!=null && name.equals(mDeviceDiscoverMessage.mDevid)){
				KMPrinterMsg.sendMsg("DEVICEDISCOVER:");
				this.do_connect(device);
			}
		}
	}
	
	public void onBondProgress(PrinterDevice address,GeneralProgress progress) {
		Log.v("onBondProgress(%s, %s)"
				, address
				, progress
				);
		KMPrinterMsg.sendMsg("BONDPROGRESS:");
		IKMPrinterCallback callback=getCallback();

		if(callback!=null){
			callback.onBondProgress(address, progress);
		}
	}

	public void onPrinterRespond(PrinterDevice device, PrinterRespond respond, Object obj) {
		Log.v("onPrinterRespond(%s, %s)"
				, device
				, String.valueOf(respond)
				);
		mStateEvent.wakeupAllIf();
		KMPrinterMsg.sendMsg("STATECHANGE:"+respond);
		IKMPrinterCallback callback=getCallback();

		if(callback!=null){
			callback.onPrinterRespond(device, respond, obj);
		}
	}

	protected void pushPendingMessage(Message msg)
	{
		pushPendingMessage(msg, false);
	}
	
	/**
	 * Stores a copy from KMMessage.obtain, since Android may recycle the original Message once
	 * handling returns. front puts it ahead of older entries.
	 */
	protected void pushPendingMessage(Message msg,boolean front)
	{
		msg=KMMessage.obtain(msg);
		if(msg==null) return;
		
		if(mPendingMessages==null) mPendingMessages=new ArrayList<>();
		
		if(front && mPendingMessages.size()>0){
			ArrayList<Message> messages=mPendingMessages;
			mPendingMessages=new ArrayList<>();
			mPendingMessages.add(msg);
			mPendingMessages.addAll(messages);
		}else{
			mPendingMessages.add(msg);
		}
	}
	
	protected int popPendingMessages(int mask)
	{
		if(mPendingMessages==null) return 0;
		
		int count=0;
		
		// Walks from the end, and each match goes to the front of the queue, so the original order
		// is kept. For a list A, B, C, the queue starts A, B, C.
		for(int i=mPendingMessages.size()-1;i>=0;i--){
			Message msg=mPendingMessages.get(i);
			
			if((msg.what&mask)!=0){
				mPendingMessages.remove(i);
				sendMessageAtFrontOfQueue(msg);
				count++;
			}
		}

		if(mPendingMessages.size()<=0){
			mPendingMessages=null;
		}

		return count;
	}
	
	protected boolean hasPendingMessages(int mask){
		if(mPendingMessages==null) return false;
		
		for(int i=mPendingMessages.size()-1;i>=0;i--){
			Message msg=mPendingMessages.get(i);
			
			if((msg.what&mask)!=0) return true;
		}
		
		return false;
	}
	
	protected void cancelPendingMessages(int mask)
	{
		if(mPendingMessages==null) return ;
		
		// Iterating backwards keeps indices valid while removing; each removed message is reported
		// through onCancelMessage.
		for(int i=mPendingMessages.size()-1;i>=0;i--){
			Message msg=mPendingMessages.get(i);
			
			if((msg.what&mask)!=0){
				mPendingMessages.remove(i);
				onCancelMessage(msg);
			}
		}

		if(mPendingMessages.size()<=0){
			mPendingMessages=null;
		}
	}

	/**
	 * Writes the used length of the buffer and flushes; any IOException becomes false.
	 */
	protected boolean writePackage(PackageBuffer buff)
	{
		try {
			if(Log.vEnabled())	Log.v("写包开始.字节数="+buff.length());
			mOutputStream.write(buff.mBuffer,0,buff.length());
			mOutputStream.flush();
			
			if(Log.vEnabled()) 	Log.v("写包结束.");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Builds the parameter request for the device's printer family and writes it.
	 */
	protected boolean act_RequestPrinterParamPkg() {
		PackageBuffer buff=new PackageBuffer();
		
		switch(mDevice.getType()){
		case T10:
			Log.v("发T10打印参数");
			if(!CommandT10.sendRequestPrinterParamPackage(buff) ) return false;
			break;
		default:
			Log.v("发T20打印参数");
			if(!CommandT20.sendRequestPrinterParamPackage(buff) ) return false;
			break;
		}
		
		return writePackage(buff);
	}

	protected boolean sendSetPrinterParamPackage(Bundle paramBundle) {
		PackageBuffer buff=new PackageBuffer();
		
		switch(mDevice.getType()){
		case T10:
			if(!CommandT10.sendSetPrinterParamPackage(paramBundle, buff) ) return false;
			break;
		default:
			if(!CommandT20.sendSetPrinterParamPackage(paramBundle, buff) ) return false;
			break;
		}
		
		return writePackage(buff);
	}
	
	protected boolean sendRequestBufferSizePackage() {
		PackageBuffer buff=new PackageBuffer();
		
		switch(mDevice.getType()){
		case T10:
			// T10 uses a one-byte query, and other types use CMD_ASK_BUFFER.
			if(!buff.push((byte)119)) return false;	//查询缓冲区大小
			break;
		default:
			if(!buff.push((byte)0, CommandT20.CMD_ASK_BUFFER)) return false;
			break;
		}

		return writePackage(buff);
	}
	
	protected boolean act_RequestIsPrintablePkg(boolean isPrintingReq){
		// Reset before sending, so a status from an earlier reply is not taken as the answer. The
		// packet also asks for the buffer size, so each reply that comes back wakes the machine.
		mIsPrintable=PrinterStatus.KMIP_ENVNOTREADY;
		
		PackageBuffer buff=new PackageBuffer();
		
		switch(mDevice.getType()){
		case T10:
			if(!buff.push((byte)112, (byte)(isPrintingReq?1:0))) return false;	//查询是否可打印
			if(!buff.push((byte)119)) return false;	//查询缓冲区大小
			break;
		default:
			if(!buff.push((byte)0, CommandT20.CMD_ASK_STATUS)) return false;
			if(!buff.push((byte)0, CommandT20.CMD_ASK_BUFFER)) return false;
			break;
		}
			
		return writePackage(buff);
	}
	
	/**
	 * Carries a pairing target and its PIN; a plain address string is taken as an SPP device.
	 */
	protected class BondDeviceMessage{
		public final PrinterDevice mAddress;
		public final String mPassword;

		public BondDeviceMessage(String address,String password)
		{
			this(new PrinterDevice(address, AddressType.SPP), password);
		}

		public BondDeviceMessage(PrinterDevice address,String password)
		{
			// An empty password becomes 0000.
			if(TextUtils.isEmpty(password)) password="0000";
			
			mAddress=address;
			mPassword=password;
		}
	}

	protected class DeviceDiscoverMessage{
		public final String mDevid;

		public DeviceDiscoverMessage(String devid)
		{
			mDevid=devid;
		}
	}

	/**
	 * Thrown by isAsyncActionCancelledWithException when an action's bits are marked cancelled.
	 */
	protected class CancelActionException extends Exception{
		private static final long serialVersionUID = 1L;

		public CancelActionException()
		{
			super("CancelActionException");
		}
	}

	//////////////////////////////////////////////////////////////////////
	///////////////////////  DEBUG HELPER
	private String bbstate2name(int state)
	{
		switch(state){
		case bs_idle: return "bs_idle";
		case bs_enableAdapter: return "bs_enableAdapter";
		case bs_bonding: return "bs_bonding";
		case bs_sppDiscovery: return "bs_sppDiscovery";
		}
		
		return "未知";
	}
	
	/**
	 * Used only to name main states in log lines.
	 */
	private String ccstate2name(int state)
	{
		switch(state){
		case ms_disconnected: return "ms_disconnected";
		case ms_connecting: return "ms_connecting";
		case ms___connecting: return "ms___connecting";
		case ms___initparam: return "ms___initparam";
		case ms_connected: return "ms_connected";
		case ms___idle: return "ms___idle";
		case ms_____checking: return "ms_____checking";
		case ms_____check_ok: return "msms_____check_ok_pending";
		case ms___check: return "ms___check";
		case ms___print: return "ms___print";
		case ms_____prt_prepare: return "ms_____prt_prepare";
		case ms_____prt_waitbuffer: return "ms_____prt_waitbuffer";
		case ms_____prt_send_data: return "ms_____prt_send_data";
		case ms_____prt_waitfinish: return "ms_____prt_waitfinish";
		case ms___getparam: return "ms___getparam";
		case ms___setparam: return "ms___setparam";
		case ms_pending: return "ms_pending";
		case ms___bonding: return "ms___bonding";
		}

		return "未知";
	}
	
}
