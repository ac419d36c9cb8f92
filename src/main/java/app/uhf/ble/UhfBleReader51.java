/*
 * Sends UHF reader commands over a Transport and decodes the replies, with a ProtocolCodec
 * building each command frame and parsing each response. Every operation is a synchronous round
 * trip through transceive, so setSender must be called first or every reply comes back null. The
 * codec is picked once, when the single shared instance is built, from the static deviceModel
 * value. Continuous inventory is polled: startInventoryTag sends the start command and sets the
 * running flag, callers then call readTagFromBufferList repeatedly, and stopInventory or a
 * DISCONNECTED state change clears the flag.
 */
package app.uhf.ble;

import android.content.Context;
import android.text.TextUtils;

import app.uhf.log.LogUtil;
import com.rscja.team.qcom.deviceapi.BleProtocol;
import com.rscja.team.qcom.deviceapi.DefaultProtocol;
import reader.ReaderCore;
import api.Callback;
import api.ConnectionState;
import api.ExtendedReader;
import api.ProtocolCodec;
import api.ScanCallback2;
import api.Transport;
import model.TagData;
import util.HexUtil;

import java.util.List;

public class UhfBleReader51 extends ReaderCore implements ExtendedReader, Callback {

	private static UhfBleReader51 instance = null;
	protected ProtocolCodec protocol = null;
    /**
     * Volatile so that a write from one thread, such as the one in onStateChanged, is seen by
     * isInventorying on another.
     */
    private volatile boolean isRuning = false;
	/**
	 * Read only in the constructor: 1 selects BleProtocol and any other value selects
	 * DefaultProtocol, so it must be set before the first getInstance call to have any effect.
	 */
	public static int deviceModel = 0;
	/**
	 * Static, so setSender replaces the transport for all later commands on the shared instance.
	 */
	static Transport sender = null;
	public void setSender(Transport conn) {
		sender = conn;
	}

	/**
	 * Returns null when no transport is set; callers treat a null reply and an empty reply alike
	 * as failure.
	 */
	protected byte[] transceive(byte[] bs, int timeout) {
		if (sender != null) {

			return sender.encodeFrame(bs, timeout);
		} else {
			return null;
		}

	}

	public static synchronized UhfBleReader51 getInstance() {
		if (instance == null) {

			synchronized (UhfBleReader51.class) {
				if (instance == null) {
					instance = new UhfBleReader51();
				}
			}
		}
		return instance;

	}

	private UhfBleReader51() {
		if (deviceModel == 1) {
			protocol = BleProtocol.getInstance();
		} else {
			protocol = DefaultProtocol.getInstance();
		}

	}

	@Override
	public void connect(String tag, Callback<Object> callback) {

	}

	@Override
	public boolean init(Context context) {
		return false;
	}

	@Override
	public boolean startInventoryTag() {

		byte[] frame = protocol.buildStartInventoryCmd();
		// The reply to the start command is not checked, so this method returns true even when
		// nothing answered.
		transceive(frame, 10);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		isRuning = true;
		return true;
	}

	@Override
    public boolean isSupported() {
		return false;
    }

	@Override
	public boolean isInventorying() {
		return isRuning;
	}

	@Override
	public synchronized boolean stopInventory() {
		byte[] frame = protocol.buildStopInventoryCmd();
		// As with start, the reply is not checked and the flag is cleared regardless of the
		// outcome.
		transceive(frame, 1000);
		isRuning = false;
		return true;
	}

	@Override
	public void disconnect() {

	}

	@Override
	public void release() {

	}

	@Override
	public synchronized List<TagData> readTagFromBufferList() {
		byte[] frame = protocol.buildReadBufferCmd();
		byte[] resp = transceive(frame, 400);
		// Null is returned for no reply, for a reply that parses to no tags, or for a first tag
		// with an empty EPC; only the first tag's EPC is checked, so later tags in the list may
		// still have empty EPCs.
		if (resp != null && resp.length > 0) {
			if (LogUtil.isDebug()) {
				LogUtil.debug("RFIDWithUHFBLEN51", "readTagFromBufferList,原始数据:" + HexUtil.bytesToHex(resp, resp.length));
			}
			List<TagData> list = protocol.parseTagList(resp);
			if (list == null || list.size() == 0) {
				if (LogUtil.isDebug()) {
					LogUtil.debug("RFIDWithUHFBLEN51", "readTagFromBufferList 解析数据失败");
				}
				return null;
			} else {
				if (LogUtil.isDebug()) {
					LogUtil.debug("RFIDWithUHFBLEN51", "readTagFromBufferList list.size" + list.size());
				}
				if (TextUtils.isEmpty(list.get(0).getEpc())) {
					if (LogUtil.isDebug()) {
						LogUtil.debug("RFIDWithUHFBLEN51", "EPC is null");
					}
					return null;
				}
			}
			return list;
		} else {
			return null;
		}
		
	}

	@Override
	public TagData inventorySingleTag() {
		byte[] frame = protocol.buildSingleInventoryCmd();
		byte[] resp = transceive(frame, 1000);
		if (resp != null && resp.length > 0) {
			return protocol.parseSingleTag(resp);
		} else {
			return null;
		}
	
	}

	@Override
	public String readData(String power, int mem,
            int wordAddr, int cnt) {
		return readDataWithFilter(power, 0, 0, 0, "00", mem, wordAddr, cnt);
	}

	@Override
	public String getVersion() {
		byte[] frame = protocol.buildVersionCmd();
		byte[] resp = transceive(frame, 1000);
		if (resp != null && resp.length > 0) {
			return protocol.parseVersion(resp);
		} else {
			return null;
		}

	}

	@Override
	public void setScanCallback(ScanCallback2 callback) {

	}

	@Override
	public String readDataWithFilter(String accessPwd, int mem, int wordAddr, 
           int cnt, String data, int maskMem, int maskAddr, int maskLen) {
	    
		byte[] frame = protocol.buildReadDataCmd(accessPwd, mem, wordAddr, cnt, data, maskMem, maskAddr, maskLen);
		byte[] value = transceive(frame, 1000);
		if (value != null && value.length > 0) {
			return protocol.parseReadData(value);
		} else {
			return null;
		}
	
	}

	@Override
	public void onStateChanged(ConnectionState state, Object extra) {
		// Only DISCONNECTED changes state here; every other state is just logged.
		LogUtil.debug("RFIDWithUHFBLEN51", "getStatus  status=" + state);
		if (state == ConnectionState.DISCONNECTED) {
			isRuning = false;
		}
	}

	@Override
	public ConnectionState getConnectStatus() {
		return null;
	}

	@Override
	public int getErrorCode() {
		return 0;
	}

}
