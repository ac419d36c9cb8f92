// Stand-in for the vendor UHF RFID reader SDK (Chainway-style, not served by any registry): one simulated UHF reader, found
// by BLE scans and built into the phone as its module alike. It is present when the system property kmeditor.rfid.tags names
// a file; each line of that file is a tag in the field: EPC[,RSSI[,TID[,USER]]] (hex; '#' starts a comment). It answers
// connect, scan, inventory, read and light (a filtered read); the built-in module reads without a BLE link.
package com.rscja.team.qcom.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import api.Callback;
import api.ConnectionState;
import api.ExtendedReader;
import api.ScanCallback2;
import model.TagData;
import reader.ReaderStub;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class a extends ReaderStub implements ExtendedReader {
    public static final String TAGS_PROPERTY = "kmeditor.rfid.tags";
    public static final String ADDRESS = "00:15:83:52:46:49";
    /** EPCs of the tags that answered a filtered read (a light request), in order. */
    public static final List<String> lit = Collections.synchronizedList(new ArrayList<>());

    private static a instance;

    private ConnectionState state = ConnectionState.DISCONNECTED;
    private Callback<Object> callback;
    private boolean inventorying;
    private long lastRound;
    private int next;

    public static synchronized a F() {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    private static boolean present() {
        return System.getProperty(TAGS_PROPERTY) != null;
    }

    private static BluetoothDevice device() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getRemoteDevice(ADDRESS);
    }

    /** The tags in the field, read again from the file on every call. */
    private static List<TagData> tags() {
        List<TagData> list = new ArrayList<>();
        String path = System.getProperty(TAGS_PROPERTY);
        if (path == null) return list;
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split(",", -1);
                TagData tag = new TagData();
                tag.setEpc(f[0].trim().toUpperCase());
                tag.setRssi(f.length > 1 ? f[1].trim() : "-60.00");
                tag.setTid(f.length > 2 ? f[2].trim().toUpperCase() : "");
                tag.setUser(f.length > 3 ? f[3].trim().toUpperCase() : "");
                tag.setPc((tag.getEpc().length() / 4) << 11);
                list.add(tag);
            }
        } catch (IOException e) {
            return list;
        }
        return list;
    }

    /** Memory bank as hex: 0 reserved (passwords), 1 CRC + PC + EPC, 2 TID, 3 USER. */
    private static String bank(TagData tag, int bank) {
        switch (bank) {
            case 0:
                return "00000000000000000000000000000000";
            case 1:
                String pcEpc = String.format("%04X", tag.getPc()) + tag.getEpc();
                int crc = 0xFFFF;
                for (int i = 0; i + 2 <= pcEpc.length(); i += 2) {
                    crc ^= Integer.parseInt(pcEpc.substring(i, i + 2), 16) << 8;
                    for (int b = 0; b < 8; b++) {
                        crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
                    }
                }
                return String.format("%04X", ~crc & 0xFFFF) + pcEpc;
            case 2:
                return tag.getTid();
            default:
                return tag.getUser();
        }
    }

    private static String words(TagData tag, int bank, int ptr, int cnt) {
        String data = bank(tag, bank);
        if (ptr < 0 || cnt <= 0 || (ptr + cnt) * 4 > data.length()) return null;
        return data.substring(ptr * 4, (ptr + cnt) * 4);
    }

    private void notifyState(ConnectionState newState) {
        state = newState;
        if (callback != null) callback.onStateChanged(newState, device());
    }

    private boolean connected() {
        return state == ConnectionState.CONNECTED;
    }

    @Override
    public boolean init(Context context) {
        return true;
    }

    /** Starts a BLE scan; the simulated reader is reported at once when present. */
    @Override
    public void setScanCallback(ScanCallback2 scanCallback) {
        BluetoothDevice dev = device();
        if (scanCallback != null && present() && dev != null) {
            scanCallback.onDeviceFound(dev, -52, new byte[0]);
        }
    }

    /** Stops the BLE scan. */
    @Override
    public void disconnect() {
    }

    /** Connects to the reader at the address; the state arrives through the callback. */
    @Override
    public synchronized void registerCallback(String address, Callback<Object> cb) {
        callback = cb;
        notifyState(ConnectionState.CONNECTING);
        notifyState(present() && ADDRESS.equalsIgnoreCase(address) ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED);
    }

    /** Disconnects. */
    @Override
    public synchronized void connect() {
        inventorying = false;
        if (state != ConnectionState.DISCONNECTED) notifyState(ConnectionState.DISCONNECTED);
    }

    @Override
    public void release() {
        connect();
        callback = null;
        next = 0;
    }

    @Override
    public ConnectionState getState() {
        return state;
    }

    @Override
    public boolean isConnected() {
        return connected();
    }

    /** Battery level in percent, -1 without a connection. */
    @Override
    public int getCount() {
        return connected() ? 100 : -1;
    }

    @Override
    public String getVersion() {
        return connected() ? "UHF-R1 1.0" : null;
    }

    /** Starts continuous inventory. */
    @Override
    public synchronized boolean isOpen() {
        inventorying = present();
        lastRound = 0;
        return inventorying;
    }

    /** Stops continuous inventory. */
    @Override
    public synchronized boolean isReady() {
        inventorying = false;
        return present();
    }

    @Override
    public boolean resetInventory() {
        return isReady();
    }

    @Override
    public boolean isStarted() {
        return inventorying;
    }

    /** Drains the inventory buffer: every tag in the field once per 100 ms round. */
    @Override
    public synchronized List<TagData> getTagList() {
        long now = System.currentTimeMillis();
        if (!inventorying || now - lastRound < 100) return new ArrayList<>();
        lastRound = now;
        return tags();
    }

    /** Single inventory: the tags in the field answer in turn. */
    @Override
    public synchronized TagData getLastTag() {
        List<TagData> list = tags();
        if (!present() || list.isEmpty()) return null;
        return list.get(next++ % list.size());
    }

    /** Reads cnt words at ptr of a memory bank of the first tag in the field. */
    @Override
    public String readTag(String password, int bank, int ptr, int cnt) {
        List<TagData> list = tags();
        if (!present() || list.isEmpty()) return null;
        return words(list.get(0), bank, ptr, cnt);
    }

    /**
     * Reads cnt words at ptr of a bank of the tag whose filter bank holds filterData at filterPtr (bits, filterCnt
     * bits long). An LED tag lights when it answers, so each answering tag is added to {@link #lit}.
     */
    @Override
    public String writeTag(String password, int filterBank, int filterPtr, int filterCnt, String filterData, int bank, int ptr, int cnt) {
        if (!present() || filterData == null) return null;
        for (TagData tag : tags()) {
            String data = bank(tag, filterBank);
            int start = filterPtr / 4;
            int end = Math.min(start + Math.min(filterCnt / 4, filterData.length()), data.length());
            if (start < end && data.substring(start, end).equalsIgnoreCase(filterData.substring(0, end - start))) {
                String result = words(tag, bank, ptr, cnt);
                if (result != null) lit.add(tag.getEpc());
                return result;
            }
        }
        return null;
    }
}
