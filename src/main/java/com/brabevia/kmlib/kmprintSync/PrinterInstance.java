/*
 * Drives one shared printer connection over Bluetooth, USB, Wi-Fi or serial, turning drawing, text
 * and configuration calls into byte or text commands written through a single BasePrinterPort. A
 * static factory builds the one PrinterInstance on first use and later calls return it;
 * openConnection must succeed before writes go through, and a failed open or closeConnection
 * clears the singleton. Bluetooth instances also start one static background thread that reads
 * replies, reassembles framed packages and reports progress, status and query answers to an
 * IKMPrinterCallback, while syncGetT20PrinterState polls the status that thread stores. Text,
 * image and label commands end in sendBytesData, which writes in 512-byte chunks and honours the
 * static pause and stop flags. The TSPL methods validate coordinates against the page size fields
 * and turn write results -1 and -3 into exceptions.
 */
package com.brabevia.kmlib.kmprintSync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.brabevia.kmlib.exception.ParameterErrorException;
import com.brabevia.kmlib.exception.PrinterPortNullException;
import com.brabevia.kmlib.exception.ReadException;
import com.brabevia.kmlib.exception.WriteException;
import com.brabevia.kmlib.kmcommon.bluetooth.T20Package;
import com.brabevia.kmlib.kmcommon.bluetooth.T20Package.T20DataPackage;
import com.brabevia.kmlib.kmcommon.bluetooth.TaskDataT20;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMLog;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.device.BasePrinterPort;
import com.brabevia.kmlib.kmcommon.device.BluetoothPort;
import com.brabevia.kmlib.kmcommon.device.PrintUtils;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SerialPort;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.device.USBPort;
import com.brabevia.kmlib.kmcommon.device.WiFiPort;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.utils.Barcode;
import com.brabevia.kmlib.kmcommon.utils.Table;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmprintAsync.CommandT20;
import com.brabevia.kmlib.kmprintSync.LabelPrint.FontSize;
import com.brabevia.kmlib.kmprintSync.PrinterConstants.LableFontSize;
import com.brabevia.kmlib.kmprintSync.PrinterConstants.LablePaperType;
import com.brabevia.kmlib.kmprintSync.PrinterConstants.PAlign;
import com.brabevia.kmlib.kmprintSync.PrinterConstants.PBarcodeType;
import com.brabevia.kmlib.kmprintSync.PrinterConstants.PRotate;
import com.brabevia.kmlib.kmprintSync.PrinterConstants.TwoDarCodeType;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrinterInstance {
    /**
     * The port every read and write goes through; it stays null when the serial constructor fails,
     * and sendBytesData and readBytes then return -1.
     */
    private BasePrinterPort myPrinterPort;
    /**
     * Chunk size for sendBytesData: larger arrays are written in PACKSIZE-byte pieces with a 20 ms
     * pause between them.
     */
    private static final int PACKSIZE = 512;

    /**
     * Device object handed back unchanged as the first argument of every callback raised by the
     * reader thread; set by getBluetoothInstance and setPrinter.
     */
    private PrinterDevice m_pdev;
    private static int mcurrProgress;
    /**
     * Static so the reader thread can update it; syncGetT20PrinterState resets it to Other and
     * waits until a status package replaces that value.
     */
    private static PrinterStatus mcurrStatus;
    /**
     * Shared by every send in the process: pauseWrite holds chunked sends between pieces and
     * stopWrite makes them return -3; volatile because they are set from other threads while a
     * send loops.
     */
    public static volatile boolean ispausewritedata = false;
    public static volatile boolean isstopwritedata = false;
    /**
     * Gate for the reader thread: while false it sleeps in 100 ms steps instead of reading, so a
     * synchronous query can read its own reply.
     */
    private boolean bInAsyncRespond;
    /**
     * Receives progress, status and query results decoded by the reader thread; only the Bluetooth
     * path sets it, and chkPrinterStatusAsync sends nothing while it is null.
     */
    private IKMPrinterCallback receiveCallHandler = null;
    public static byte[] receiveData;
    public static int times2;
    public static byte[] data2 = new byte[10];
    private static final String TAG = "PrinterInstance";
    public static int len2;
    /**
     * Bytes carried between reads so a package split across two reads can still be parsed;
     * receiverlen counts the valid bytes and is reset on resume or when the buffer would pass 200
     * bytes.
     */
    private byte receiverbuf[];//用来保存数据包不足201的状态
    private int receiverlen = 0;
    /**
     * Monitor used by syncGetT20PrinterState while it resets the shared status before sending a
     * query.
     */
    protected final String Lock = "T1-20SynchronousLock2";

    public static synchronized PrinterInstance getInstance() {
        return mInstance;
    }

    /**
     * Drops the singleton reference without closing its port; the next factory call builds a new
     * instance.
     */
    public static synchronized void freeInstance() {
        mInstance = null;
    }

    /**
     * The single shared instance; the reader thread, the factories and the query methods read it,
     * and a failed openConnection or closeConnection sets it back to null.
     */
    private static PrinterInstance mInstance;

    /**
     * Static so at most one reader thread is started; checkReceiveData returns early once it is
     * set, and the running loop reads through whichever instance mInstance currently holds.
     */
    private static Thread thread;

    /**
     * Encoding used by printText; while it holds the initial empty string the platform default
     * encoding is used.
     */
    private String charsetName = "";
    /**
     * Chosen from the device name in getBluetoothInstance; when true, printBitmap sends through
     * KMPrintT10Sync instead of the T20 label path.
     */
    private boolean bUsingT10 = false;
    private int dataMode = 0;
    private int MAX_WIDTH_DOT = 384;

    /**
     * Of the constructors, only this Bluetooth one starts the asynchronous reader; USB, Wi-Fi and
     * serial instances are queried with the synchronous read methods.
     */
    private PrinterInstance(BluetoothDevice device, Handler handler,IKMPrinterCallback receiveCallHandler) {
        myPrinterPort = new BluetoothPort(device, handler);
        startAsyncRespond(receiveCallHandler);
    }

    private PrinterInstance(Context context, UsbDevice device, Handler handler) {
        myPrinterPort = new USBPort(context, device, handler);
    }

    /**
     * Public unlike the other constructors; if SerialPort creation throws, the exception is only
     * printed and myPrinterPort stays null, so openConnection then returns false.
     */
    public PrinterInstance(File device, int baudrate, int flags, Handler handler) {
        try {
            myPrinterPort = new SerialPort(device, baudrate, flags, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PrinterInstance(String ip, int port, Handler handler) {
        myPrinterPort = new WiFiPort(ip, port, handler);
    }

    public void pauseAsyncRespond() {
        // Stops the reader thread from taking incoming bytes so a caller can read a reply directly
        // with readBytes; pair it with resumeAsyncRespond.
        bInAsyncRespond = false;
        Clog.v("pauseAsyncRespond");
    }

    public void resumeAsyncRespond() {
        bInAsyncRespond = true;
        Clog.v("resumeAsyncRespond");
        // Discards any partial package buffered before the pause, since a synchronous reader may
        // have taken the rest of it and the leftovers would no longer line up with new data.
        receiverlen = 0;
    }

    private void startAsyncRespond(IKMPrinterCallback callback) {
        // The callback is stored before the flag is set and the thread started, so the first
        // decoded package already has a handler.
        receiveCallHandler = callback;
        bInAsyncRespond = true;
        checkReceiveData();
    }

    private void checkReceiveData() {
        // A second Bluetooth instance reuses the running loop instead of starting another one.
        if (thread != null) {
            return;
        }
        Clog.v("启动T20接收（checkReceiveData)!");
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] respData;
                while (true) {
                    try {
                        // Idle while paused or before a singleton exists; skipping the read leaves
                        // any reply for a synchronous caller.
                        if (!bInAsyncRespond || mInstance == null) {
                            KMTask.Sleep(100);
                            continue;
                        }
                        respData = new byte[100];
                        // Reads up to 100 bytes per pass; a zero or negative length (nothing read,
                        // no port, empty buffer) just loops again.
                        int datalen = mInstance.readBytes(respData);

                        if (datalen <= 0) {
                            continue;
                        }
                        // Caps reassembly: when buffered bytes plus the new read would exceed 200,
                        // the old bytes are dropped. Example: 150 buffered plus 60 read gives 210,
                        // so receiverlen becomes 0 and only the 60 new bytes are kept.
                        if (receiverlen + datalen > 200) {
                            receiverlen = 0;
                        }
                        // Builds a fresh array with the carried-over bytes followed by the new
                        // ones and makes it the current buffer.
                        byte[] tempbuf = new byte[receiverlen + datalen];
                        if (receiverlen > 0) {
                            System.arraycopy(receiverbuf, 0, tempbuf, 0, receiverlen);
                        }

                        if (datalen > 0) {
                            System.arraycopy(respData, 0, tempbuf, receiverlen, datalen);
                        }
                        receiverbuf = tempbuf;
                        receiverlen += datalen;
                        Clog.v("" + KMString.bytesToHexStr(receiverbuf, receiverlen));
                        // Extracts every complete package now buffered; the loop stops when no
                        // prefix is found or the bytes after the prefix do not yet form a whole
                        // package, leaving them for the next read.
                        while (true) {
                            int iOffs = T20Package.posPREFIX(receiverbuf, receiverlen);
                            if (iOffs < 0) {
                                break;
                            }
                            T20DataPackage pkg = T20Package.getPackage(receiverbuf, iOffs, receiverlen);
                            if (pkg == null) {
                                break;
                            }
                            // The consumed length comes from the static usedlen field filled by
                            // getPackage, so it has to be read before any other package is parsed.
                            int oldlen=T20Package.T20DataPackage.usedlen;
                            Clog.v("" + pkg.mCMD);


                            Bundle data2 = new Bundle();
                            data2.putByteArray("result", respData);
                            // Dispatch by command byte: 1 reports progress, 2 stores and reports
                            // status, 9 to 14 forward query answers, 4 and 5 are consumed without
                            // a callback, and any other command is reported as status Other.
                            switch (pkg.mCMD) {
                                case 1:
                                    // The first payload byte is the progress value, also kept in
                                    // the static mcurrProgress.
                                    mcurrProgress = pkg.mData[0];
                                    mInstance.receiveCallHandler.onPrintProgress(m_pdev, null,PrintProgress.Success,mcurrProgress);
                                    break;
                                case 2: {//获取状态
                                        // Storing mcurrStatus here is what ends the polling loop
                                        // in syncGetT20PrinterState.
                                        mcurrStatus = PrinterStatus.fromT20(pkg.mData[0]);
                                        Clog.v(""+mcurrStatus.toString());
                                        mInstance.receiveCallHandler.onPrinterStateChange(m_pdev, mcurrStatus,null);
                                    }
                                    break;
                                case 4:

                                case 5:
                                    break;
                                case 9: {
                                    // Battery answers pass the raw first byte; the version, speed,
                                    // gap-type and density answers below pass the whole payload
                                    // decoded as a string with the platform charset.
                                    mInstance.receiveCallHandler.onPrinterRespond(m_pdev, PrinterRespond.BATTERY, pkg.mData[0]);
                                }
                                break;
                                case 10:  {
                                    mInstance.receiveCallHandler.onPrinterRespond(m_pdev, PrinterRespond.VERSION, new String(pkg.mData));
                                }break;

                                case 11: {
                                    mInstance.receiveCallHandler.onPrinterRespond(m_pdev, PrinterRespond.SPEED, new String(pkg.mData));
                                }
                                break;
                                case 12: {
                                    mInstance.receiveCallHandler.onPrinterRespond(m_pdev, PrinterRespond.GAPTYPE, new String(pkg.mData));
                                }
                                break;
                                case 14: {
                                    mInstance.receiveCallHandler.onPrinterRespond(m_pdev, PrinterRespond.DENSITY, new String(pkg.mData));
                                }break;
                                default:
                                    mInstance.receiveCallHandler.onPrinterStateChange(m_pdev, PrinterStatus.Other,null);
                                    break;
                            }

                            // Removes everything up to the end of the handled package, including
                            // bytes before the prefix. Example: receiverlen 20, prefix at 3 and
                            // usedlen 8 give newpos 11 and keep the last 9 bytes.
                            int newpos=(iOffs+oldlen);
                            int newlen=(receiverlen-newpos);



                            tempbuf=new byte[newlen];
                            if(newlen>0) {
                                System.arraycopy(receiverbuf, newpos, tempbuf, 0, newlen);
                            }
                            receiverbuf=tempbuf;
                            receiverlen=newlen;
                           Clog.v(""+KMString.bytesToHexStr(receiverbuf));
                        }
                    } catch (Exception e) {
                        // Any exception, including a missing callback, ends only the current pass;
                        // the loop keeps running with the buffer as it was.
                        continue;
                    }

                }
            }
        });
        thread.start();
    }

    /**
     * Depends on the reader thread: it resets the shared status to Other, sends the status query
     * and polls every 50 ms until the thread stores a status or the timeout runs out. Example:
     * timeout 200 allows four polls; with no answer the result is Other.
     */
    public PrinterStatus syncGetT20PrinterState(int timeout) {
        if (mInstance == null) {
            return PrinterStatus.Fail;
        }
        synchronized (Lock) {
            mcurrStatus = PrinterStatus.Other;
        }
        sendBytesData(CommandT20.CMD_ASK_STATUS);
        while (mcurrStatus == PrinterStatus.Other && timeout > 0) {
            KMTask.Sleep(50);
            timeout -= 50;
        }
        Clog.v("时间到，返回！" + mcurrStatus.toString());
        return mcurrStatus;
    }

    public PrinterStatus syncGetT20PrinterState2(int timeout) {
        // Pauses the reader thread first so this loop, not the thread, reads the reply.
        pauseAsyncRespond();
        if (mInstance == null) {
            return PrinterStatus.Fail;
        }
        long timecost = System.currentTimeMillis();
        mInstance.sendBytesData(CommandT20.CMD_ASK_STATUS);
        byte[] respData;
        // Reads 10-byte chunks until one starts with 0x1e followed by 2, or until more than
        // timeout milliseconds have passed; each pass also spends whatever time readBytes takes.
        while (true) {
            respData = new byte[10];
            int rlen = readBytes(respData);
            if (rlen > 0 && respData[0] == 0x1e && respData[1] == 2)
            {
                break;
            }
            if ((System.currentTimeMillis() - timecost) > timeout) {
                break;
            }
        }
        resumeAsyncRespond();
        // After a timeout respData holds the last chunk read, so the header is tested again; only
        // a matching chunk yields a status decoded from its third byte, otherwise Fail.
        if (respData[0] == 0x1e && respData[1] == 2) {
            return PrinterStatus.fromT20(respData[2]);
        }
        return PrinterStatus.Fail;
    }



    /**
     * These static flags affect every running send; after stopWrite, startWrite is needed before a
     * chunked send can get past its first chunk, while sends shorter than one chunk are not
     * affected.
     */
    public static void resumeWrite() {
        ispausewritedata = false;
    }

    public static void pauseWrite() {
        ispausewritedata = true;
    }

    public static void startWrite() {
        isstopwritedata = false;
    }

    public static void stopWrite() {
        isstopwritedata = true;
    }

    public void chkPrinterStatusAsync() {
        // Only sends the query; the answer arrives through the reader thread and the callback,
        // which is why nothing is sent when no callback was registered.
        if (receiveCallHandler != null) {
            mInstance.sendBytesData(CommandT20.CMD_ASK_STATUS);
        }
    }

    public BasePrinterPort getConnectDevice() {
        return myPrinterPort;
    }

    /**
     * Builds the Bluetooth instance only on the first call; later calls keep the existing port but
     * still refresh m_pdev and, when the name is known, the T10 flag, so switching printers needs
     * closeConnection or freeInstance first.
     */
    public static synchronized PrinterInstance getBluetoothInstance(PrinterDevice pdev, Handler handler,IKMPrinterCallback receiveCallHandler) {
        if (mInstance == null) {
            // The device address is resolved through the default Bluetooth adapter.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pdev.getAddr());
            mInstance = new PrinterInstance(device, handler,receiveCallHandler);
        }
        if (pdev != null && pdev.getName() != null) {
            mInstance.bUsingT10 = SupportedPrinters.isT10Printer(pdev.getName(), "");
        }
        mInstance.m_pdev = pdev;
        return mInstance;
    }

    public static synchronized void setPrinter(PrinterDevice pdev) {
            // Replaces the device object passed to callbacks; requires an existing singleton.
            mInstance.m_pdev = pdev;
    }
    /**
     * As with the other factories, the arguments are used only when no instance exists; otherwise
     * the existing instance, of whatever port type, is returned.
     */
    public static synchronized PrinterInstance getUsbInstance(Context context, UsbDevice device, Handler handler) {
        if (mInstance == null) {
            mInstance = new PrinterInstance(context, device, handler);
        }
        return mInstance;
    }

    public static synchronized PrinterInstance getWifiInstance(String ip, int port, Handler handler) {
        if (mInstance == null) {
            mInstance = new PrinterInstance(ip, port, handler);
        }
        return mInstance;
    }

    public static synchronized PrinterInstance getSerialInstance(File device, int baudrate, int flags, Handler handler) {
        if (mInstance == null) {
            mInstance = new PrinterInstance(device, baudrate, flags, handler);
        }
        return mInstance;

    }

    /**
     * Returns the port's open result; on failure the singleton is cleared, so the caller must get
     * a new instance from a factory before retrying.
     */
    public boolean openConnection() {
        if (myPrinterPort == null) {
            Clog.e("printer", "no do_init the printer and myPrinterPort is null");
            return false;
        } else {
            boolean isConnect = myPrinterPort.open();
            if (!isConnect) {
                mInstance = null;
            }
            return isConnect;
        }
    }

    /**
     * Clears the singleton even when there was no port, so the next factory call creates a fresh
     * connection.
     */
    public void closeConnection() {
        if (myPrinterPort == null) {
            Clog.e("printer", "close failed! myPrinterPort is null");
        } else {
            myPrinterPort.close();
        }
        mInstance = null;
    }

    /**
     * 把多条数据合并成约512字节的包逐个发送
     *
     * @param srcData
     * @return
     */
    public int sendBytesDataBLE(ArrayList<byte[]> srcData) {
        // Pieces are joined into batches of at most 512 bytes and each batch is one write, so no
        // piece is split. Example: pieces of 300, 300 and 100 bytes give two writes, 300 then 400,
        // because 300 plus 300 would exceed 512; a single piece longer than 512 still goes out
        // whole in its own batch.
        if (myPrinterPort == null) {
            Clog.e(TAG, "sendBytesData failed! myPrinterPort is null");
            return -1;
        } else if (srcData == null || srcData.size() == 0) {
            Clog.w(TAG, "sendBytesData failed! srcData is null or srcData has no srcData!");
            return -2;
        } else {
            ArrayList<byte[]> bcpcon = new ArrayList<>();
            int count = 0;
            byte bcp[] = new byte[0];
            int len2 = 0;
            for (byte[] ba : srcData) {
                //发送命令超过512，必须重启发送
                if (ba.length + len2 > 512) {
                    bcpcon.add(bcp);
                    bcp = new byte[0];
                    len2 = 0;
                }
                len2 += ba.length;
                byte[] tmp = new byte[bcp.length + ba.length];
                System.arraycopy(bcp,0, tmp,0,bcp.length);
                System.arraycopy(ba, 0, tmp,bcp.length,ba.length);
                bcp = tmp;
            }

            if(bcp.length>0) {
                bcpcon.add(bcp);
            }
            // After each write the loop waits 20 ms, then returns -3 if stopWrite was called, or
            // spins without sleeping while paused until resumeWrite or stopWrite.
            for (byte[] a : bcpcon) {
                myPrinterPort.write(a);
                count++;
                Clog.v(""+String.valueOf(count)+"/"+bcpcon.size());
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isstopwritedata) {
                    return -3;
                } else {
                    while (ispausewritedata) {
                        if (isstopwritedata) {
                            return -3;
                        }
                    }
                }

            }

            // On success the result is the number of pieces passed in, not the number of bytes
            // written.
            return srcData.size();
        }
    }

    /**
     * @param srcData
     * @return >0 success 实际打印的长度 ,-1 没有初始化 ,-2 无数据 , -3 写失败
     */
    public int sendBytesData(byte[] srcData) {
        if (myPrinterPort == null) {
            Clog.e(TAG, "sendBytesData failed! myPrinterPort is null");
            return -1;
        } else if (srcData == null || srcData.length == 0) {
            Clog.w(TAG, "sendBytesData failed! srcData is null or srcData has no srcData!");
            return -2;
        } else {
            Log.d(TAG,"");
            // b counts full 512-byte chunks and temp holds the remainder. Example: 1300 bytes give
            // b 2, two 512-byte writes and a final 276-byte write; exactly 1024 bytes give two
            // chunks and a zero-length final write.
            int splitlength = PACKSIZE;
            int b = srcData.length / splitlength;
            byte[] mucu = new byte[splitlength];
            byte[] temp = new byte[srcData.length - b * splitlength];
            // A negative result from the port's write becomes -3 here and for the final remainder.
            if (b < 1)// 不足一包时直接发送
             {
                if (myPrinterPort.write(srcData) < 0) {
                    return -3;
                }
            } else {
                for (int i = 0; i <= b-1; i++) {
                        // The same mucu array is reused for every chunk, each copy overwriting the
                        // previous chunk's bytes.
                        System.arraycopy(srcData,i*splitlength,mucu,0,splitlength);
                        myPrinterPort.write(mucu);

                        try {
                    Thread.sleep(20);
                } catch (
                        InterruptedException e) {
                    e.printStackTrace();
                }
                // Pause and stop are checked only between full chunks; while paused the loop spins
                // without sleeping until resumeWrite or stopWrite.
                if (isstopwritedata == true) {
                    return -3;
                } else {
                    while (ispausewritedata) {
                        if (isstopwritedata == true) {
                            return -3;
                        }
                    }
                }


            }
                System.arraycopy(srcData,b * splitlength, temp, 0,srcData.length-b*splitlength);
                if (myPrinterPort.write(temp) < 0) {
                    return -3;
                }
            }
            // Success returns the input length, whatever the port reported for the individual
            // full-chunk writes.
            return srcData.length;
        }
    }

    /**
     * @param buffer 接收缓冲区
     * @return >0返回长度, -1 端口为空, -2 缓冲区为空
     */
    public int readBytes(byte[] buffer) {
        if (myPrinterPort == null) {
            Clog.v("sendBytesData failed! myPrinterPort is null");
            return -1;
        } else if (buffer == null || buffer.length == 0) {
            Clog.v("buffer is null");
            return -2;
        }

        // Hands the buffer and a fixed 2000 to the port and returns its result unchanged; the
        // reader thread and all synchronous queries read through here.
        return myPrinterPort.read(buffer, 2000);
    }

    public int printText(String text) {
        byte[] data = null;
        try {
            // With an unsupported charset the exception is only printed, data stays null and
            // sendBytesData returns -2.
            if (charsetName != "") {
                data = text.getBytes(charsetName);
            } else {
                data = text.getBytes();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return sendBytesData(data);
    }

    public void printImage(Bitmap bitmap, PAlign align, int maxWidth, boolean isZip) {
        // Both branches convert the bitmap to printer bytes using align and maxWidth; isZip
        // selects the compressed conversion.
        if (isZip)
            sendBytesData(Utils.compressBitmap2PrinterBytes(bitmap, align, maxWidth));
        else
            sendBytesData(Utils.bitmap2PrinterBytes(bitmap, align, maxWidth));
    }

    public void printColorImg2Gray(Bitmap bitmap, PAlign align, int maxWidth, boolean isZip) {
        sendBytesData(Utils.convertGreyImg(bitmap, align, maxWidth, isZip));

    }

    public void printImageStylus(Bitmap bitmap, int maxWidth) {
        sendBytesData(Utils.bitmap2PrinterBytes_stylus(bitmap, maxWidth, 0));
    }

    public void printImageStylus(Bitmap bitmap, int maxWidth, int threshold) {
        sendBytesData(Utils.bitmap2PrinterBytes_stylus(bitmap, maxWidth, threshold));
    }

    public void printTable(Table table) {
        // Tables go out as plain text in the current charset.
        printText(table.getTableText());
    }

    public int printBarCode(Barcode barcode) {
        return sendBytesData(barcode.getBarcodeData());
    }

    private int paperWidth = 576;
    private int mLineWidth = 0;

    public int getPaperWidth() {
        return paperWidth;
    }

    public void setPaperWidth(int paperWidth) {
        this.paperWidth = paperWidth;
    }

    /**
     * Only the three listed sizes change paperWidth, which later clips lines, borders and text
     * areas; any other type keeps the previous width, and the page command is built from width and
     * height either way.
     */
    public void pageSetup(LablePaperType paperType, int width, int height) {
        switch (paperType) {
            case Size_576:
                setPaperWidth(576);
                break;
            case Size_724:
                setPaperWidth(724);
                break;
            case Size_384:
                setPaperWidth(384);
                break;
            default:
                break;
        }

        String result = LabelPrint.label_set_page(width, height, 0);
        printText(result);
    }

    public void drawLine(int lineWidth, int startX, int startY, int xLength, int yLength, boolean dotted) {
        // Widths above 5 fall back to 1, not to 5.
        int width = lineWidth;
        if (width > 5) {
            width = 1;                                        //the max width = 5;
        }
        int xLength2 = xLength;
        // Clipping uses the requested lineWidth, before the fallback. Example: paperWidth 576,
        // lineWidth 3 and xLength 600 give 573.
        if ((xLength + lineWidth) > paperWidth) {
            xLength2 = paperWidth - lineWidth;
        }
        String result = LabelPrint.label_put_lines(width, startX, startY, xLength2, yLength, dotted);
        printText(result);
    }

    public void drawBorder(int lineWidth, int xStart, int yStart, int width, int height) {
        int y_width = lineWidth;
        int width2 = width;
        // The width is clipped before lineWidth is limited, and the limited value is saved in
        // mLineWidth for the area text methods, which subtract it from the area's right edge.
        if ((y_width + width) > paperWidth) {
            width2 = paperWidth - y_width;
        }
        if (y_width > 5) {
            y_width = 1;
        }
        mLineWidth = y_width;
        String result = LabelPrint.label_put_box(y_width, xStart, yStart, width2, height);
        printText(result);
    }

    public void drawText(int xStart, int yStart, String content, LableFontSize lablefontSize, PRotate direction,
                         int width, int height, int model) {
        FontSize fs = new FontSize();
        fs.getFontAndSize(lablefontSize);

        // Any model outside 0 to 2 is sent as 0.
        int model2 = model;
        if (model2 < 0 || model2 > 2) {
            model2 = 0;
        }
        String result = LabelPrint.label_put_text(xStart, yStart, content, fs.getFont(), fs.getSize(), direction, width, model2, height);
        printText(result);
    }

    /**
     * Lays text out inside a rectangle: the right edge is clipped to the paper, Utils.dealContent
     * splits the text into lines, and each line is placed by the two alignments and sent through
     * the single-position drawText.
     */
    public void drawText(int area_start_x, int area_start_y, int area_end_x, int area_end_y, PAlign text_Horice, PAlign text_verice, String text, LableFontSize lableFontSize, int width, int addtiem, int model, int height, PRotate rotate) {
        int area_end_x2 = area_end_x;
        if ((mLineWidth + area_end_x) > paperWidth) {
            area_end_x2 = paperWidth - mLineWidth;
        }

        // 算出区域总宽度，总高度
        int areaWidth = area_end_x2 - area_start_x;
        int areaHeight = area_end_y - area_start_y;
        // Line height in dots follows the font size, 24 for sizes not listed.
        int line_height = 24;
        switch (lableFontSize) {
            case Size_16:
                line_height = 16;
                break;
            case Size_32:
                line_height = 32;
                break;
            case Size_48:
                line_height = 48;
                break;
            case Size_64:
                line_height = 64;
                break;
            case Size_72:
                line_height = 72;
                break;
            case Size_96:
                line_height = 96;
                break;
            default:
                break;
        }

        Map<Integer, String[]> hashMap = Utils.dealContent(text, areaWidth, areaHeight, lableFontSize);


        //算出绘制的位置
        int text_x =0;
        int text_y =0;

            // Map entry i is line i: element 0 is that line's width as a decimal string and
            // element 1 its text.
            for (int i = 0; i < hashMap.size(); i++) {

            // Horizontal position per line. Example: areaWidth 300 and a 120-dot line give
            // area_start_x plus 90 for CENTER and plus 180 for END.
            if (text_Horice == PAlign.CENTER) {
                text_x = area_start_x +(areaWidth - (Integer.parseInt(hashMap.get(i)[0]))) / 2;
            } else if (text_Horice == PAlign.END) {
                text_x = area_start_x +(areaWidth - (Integer.parseInt(hashMap.get(i)[0])));
            } else {
                text_x = area_start_x;
            }

            // Vertical position of the whole block, from the line count times the line height.
            // Example: areaHeight 200 and three 24-dot lines give area_start_y plus 64 for CENTER.
            if (text_verice == PAlign.CENTER) {
                text_y = area_start_y + (areaHeight - (hashMap.size() * line_height)) / 2;
            } else if (text_verice == PAlign.END) {
                text_y = area_end_y - (hashMap.size() * line_height);
            } else {
                text_y = area_start_y;
            }



            Log.i(TAG,"area_start_x:"+area_start_x+""
                     +"area_end_x"+area_end_x2+""
                    +"areaWidth:"+areaWidth+""
                    +"text_x:"+text_x+""
                    + Integer.parseInt(hashMap.get(i)[0]));
            int offsethight;

            if(i==0) {
                offsethight = text_y;
            }else{
                offsethight=text_y+i * (line_height);
                offsethight+=i*3;
            }
            if (model < 0 || model > 2) {
                model = 0;
            }
            drawText(text_x, offsethight, hashMap.get(i)[1], lableFontSize, rotate, width, 0, model);
            // With addtiem 1 an INVERSE-LINE command follows each line; on every pass the right
            // edge shrinks and area_start_y moves down by mLineWidth, and these changes carry into
            // the positions of the following lines.
            if (addtiem == 1) {
                int area_end_x3 = area_end_x2;
                if ((mLineWidth + area_end_x2) > 576) {
                    area_end_x3 = 576 - mLineWidth;
                }
                area_end_x2 = area_end_x3 - mLineWidth;
                area_start_y += mLineWidth;
                String addline = "INVERSE-LINE " + area_start_x + " " + area_start_y + " " + area_end_x2 + " " + area_start_y + " " + (area_end_y - area_start_y) + "\r\n";
                printText(addline);
                Log.i("",addline);
            }
        }
    }

    /**
     * Maps the barcode type to the type string LabelPrint expects; CODE128 and unlisted types use
     * "128", and any rotation other than Rotate_0 is sent as 1.
     */
    public void drawBarCode(int xStart, int yStart, String content, PBarcodeType barcodeType, int width, int height, PRotate direction) {
        String pType = "128";
        switch (barcodeType) {
            case CODE39:
                pType = "39";
                break;
            case JAN8_EAN8:
                pType = "";
                break;
            case ITF:
                pType = "";
                break;
            case UPC_A:
                pType = "UPCA";
                break;
            case CODE93:
                pType = "93";
                break;
            case CODABAR:
                pType = "CODABAR";
                break;
            default:
                break;
        }
        String result = LabelPrint.label_put_barcode(xStart, yStart, content, pType, direction == PRotate.Rotate_0 ? 0 : 1, width, height);
        printText(result);
    }

    public void drawBarCode(int area_start_x, int area_start_y, int area_end_x, int area_end_y, PAlign text_Horice, PAlign text_vert, int paddingLeft, int paddingRight, String text, PBarcodeType type, int width, int height, PRotate rotate) {
        // horie encodes horizontal alignment as 0 for start, 1 for center and 2 for end, while
        // vertice is an absolute y. Example: area y from 100 to 300 with height 80 gives 160 for
        // CENTER and 220 for END.
        int horie = 0;
        int vertice = 0;

        if (text_Horice == PAlign.CENTER) {
            horie = 1;
        } else if (text_Horice == PAlign.END) {
            horie = 2;
        }
        if (text_vert == PAlign.CENTER) {
            vertice = area_start_y + (area_end_y - area_start_y - height) / 2;
        } else if (text_vert == PAlign.END) {
            vertice = area_end_y - height;
        } else {
            vertice = area_start_y;
        }
        String pType = "128";
        if (type == PBarcodeType.CODABAR) {
            pType = "CODABAR";
        } else if (type == PBarcodeType.CODE128) {
            pType = "128";
        } else if (type == PBarcodeType.CODE39) {
            pType = "39";
        } else if (type == PBarcodeType.CODE93) {
            pType = "93";
        } else if (type == PBarcodeType.JAN8_EAN8) {
            pType = "";
        } else if (type == PBarcodeType.JAN3_EAN13) {
            pType = "";
        } else if (type == PBarcodeType.UPC_A) {
            pType = "UPCA";
        } else if (type == PBarcodeType.UPC_E) {

            pType = "UPCE";
        }
        // Three strings are sent in order: the area with the alignment code, then the barcode with
        // its type, sizes, x and computed y, and then a third string.
        String result = "" + area_start_x + " " + area_start_y + " " + area_end_x + " " + area_end_y + " " + horie + "\r\n";
        Log.i("", result);
        printText(result);
        String re = "" + (rotate == PRotate.Rotate_0 ? "" : "") + " " + pType + " " + width + " " + 2 + " " + height + " " + area_start_x + " " + vertice + " " + text + "\r\n";
        printText(re);
        Log.i("", re);
        re = "";
        printText(re);
        Log.i("", re);
    }

    /**
     * The rotation, position, size, model selection and content are joined into one string and
     * sent; model values outside 0 to 3 keep the initial selection.
     */
    public void drawQrCode(int xStart, int yStart, String content, PRotate direction, int size, int model) {
        String pmodel = "";
        switch (model) {
            case 0:
                pmodel = "";
                break;
            case 1:
                pmodel = "";
                break;
            case 2:
                pmodel = "";
                break;
            case 3:
                pmodel = "";
                break;
            default:
                break;
        }
        String result = (direction == PRotate.Rotate_0 ? "" : "") + "" + xStart + " " + yStart + "" + size + "\r\n" + pmodel + "" + content + "";
        printText(result);
        Log.i("", result);
    }

    public void drawGraphic(int xStart, int yStart, int width, int height, Bitmap bitmap) {
        String result="";
                // Bytes per row are the bitmap width divided by 8, rounded up. Example: a
                // 50-pixel-wide bitmap gives 7. The start position is shifted by 12 and 32 dots
                // before it is written.
                if (bitmap.getWidth() % 8 == 0) {
            result = "" + (bitmap.getWidth() / 8) + " " + bitmap.getHeight() + " " + (xStart - 12) + " " + (yStart - 32) + " " + LabelPrint.bmp2str(bitmap);
        }else{
            result = "" + (bitmap.getWidth() / 8 + 1) + " " + bitmap.getHeight() + " " + (xStart - 12) + " " + (yStart - 32) + " " + LabelPrint.bmp2str(bitmap);
        }
        printText(result);
        Log.i("", result);
    }

    /**
     * Scales to width by height first, then positions by alignment: START keeps the area start,
     * END puts the image against the far edge, and CENTER uses half the free space. Example for
     * CENTER: area x from 100 to 400 and a 100-pixel image give x 100.
     */
    public void drawGraphic(int area_start_x, int area_start_y, int area_end_x, int area_end_y, PAlign text_Horice, PAlign text_vert, int width, int height, Bitmap bitmap) {
        //缩放
        Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, width, height, true);
        //得到图片的高宽
        int hm = bitmap1.getHeight();
        int wm = bitmap1.getWidth();

        //计算绘画的位置
        int text_x = area_start_x, text_y = area_start_y;
        if (text_Horice == PAlign.CENTER) {
            text_x =  0 + (area_end_x - area_start_x - wm) / 2;
        } else if (text_Horice == PAlign.END) {
            text_x = area_end_x - wm;
        }

        if (text_vert == PAlign.CENTER) {
            text_y =0+ (area_end_y - area_start_y - hm) / 2;
        } else if (text_vert == PAlign.END) {
            text_y = area_end_y - hm;
        }
        drawGraphic(text_x, text_y, bitmap1.getWidth(), bitmap1.getHeight(), bitmap1);
    }

    /**
     * Sends the print command LabelPrint builds from direction and number.
     */
    public void print(PRotate direction, int number) {
        String result = LabelPrint.label_print(direction, number);
        printText(result);
    }


    /**
     * Page size in dots used to validate the TSPL methods' coordinates; the height stays 1500 and
     * only the width changes, through pageSetupTSPL or setPaperWidthTSPL.
     */
    private int paperWidthTSPL = 440;
    private int paperHeightTSPL = 1500;

    public int getPaperWidthTSPL() {
        return paperWidthTSPL;
    }

    public void setPaperWidthTSPL(int paperWidth) {
        this.paperWidthTSPL = paperWidth;
    }

    public void pageSetupTSPL(int paperType, int width, int height) throws WriteException, PrinterPortNullException, ParameterErrorException {

        // Only type 0 sends a page-size command, built from width and height; types 1 and 2 change
        // only the width used for validation, and other types do nothing.
        switch (paperType) {
            case 0:
                setPaperWidthTSPL(448);
                int result1;
                result1 = printText(LabelPrint.label_set_pageTSPL(width, height));
                // The TSPL methods map printText results this way: -1 becomes
                // PrinterPortNullException, -3 becomes WriteException, and any other result,
                // including -2 for empty or unencodable text, counts as success.
                if (result1 == -1) {
                    throw new PrinterPortNullException("");
                } else if (result1 == -3) {
                    throw new WriteException("");
                } else {

                }
                break;
            case 1:
                setPaperWidthTSPL(640);
                break;
            case 2:
                setPaperWidthTSPL(800);
                break;
            default:
                break;
        }

    }

    public void drawLineTSPL(int startY, int startX, int xWidth, int lenght) throws WriteException, PrinterPortNullException, ParameterErrorException, Exception {
        int result;
        // Both start coordinates must lie inside the page and both sizes must be positive and
        // within it; startY is checked against the width and startX against the height.
        if (startY < 0 || startX < 0 || xWidth < 0 || xWidth == 0 || lenght < 0 || lenght == 0 || startY > paperWidthTSPL || startY == paperWidthTSPL || startX > paperHeightTSPL || startX == paperHeightTSPL || lenght > paperHeightTSPL || xWidth > paperWidthTSPL) {
            throw new ParameterErrorException("");
        } else if (xWidth > 5 && lenght > 5) {
            throw new ParameterErrorException("");
        } else {
            result = printText(LabelPrint.label_put_linesTSPL(startY, startX, xWidth, lenght));
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {

            }
        }

    }

    public void drawBorderTSPL(int lineWidth, int xStart, int yStart, int width, int height) throws WriteException, PrinterPortNullException, ParameterErrorException {
        int result;
        // The line width must be 1 to 5 and the box must start inside the page with positive size;
        // the accepted lineWidth is stored in mLineWidth, which the area text methods use.
        if (lineWidth < 0 || xStart < 0 || yStart < 0 || width < 0 || height < 0 || xStart > paperWidthTSPL || xStart == paperWidthTSPL || yStart > paperHeightTSPL || yStart == paperHeightTSPL || width > paperWidthTSPL || height > paperHeightTSPL || width == 0 || height == 0 || lineWidth < 0 || lineWidth == 0 || lineWidth > 5) {
            throw new ParameterErrorException("");
        } else {
            int y_width = lineWidth;
            mLineWidth = y_width;
            result = printText(LabelPrint.label_put_boxTSPL(y_width, xStart, yStart, width, height));
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {

            }
        }
    }

    public void drawCircleTSPL(int lineWidth, int xStart, int yStart, int xRadius) throws WriteException, PrinterPortNullException, ParameterErrorException {
        int result;
        // Here the start coordinates must be strictly positive, not just non-negative, and the
        // radius must be below the page height and no larger than the page width.
        if (lineWidth < 0 || lineWidth == 0 || xStart < 0 || xStart == 0 || yStart < 0 || yStart == 0 || xRadius < 0 || xRadius == 0 || xStart > paperWidthTSPL || xStart == paperWidthTSPL || yStart > paperHeightTSPL || yStart == paperHeightTSPL || xRadius > paperHeightTSPL || xRadius == paperHeightTSPL || xRadius > paperWidthTSPL || lineWidth > 5) {
            throw new ParameterErrorException("");
        } else {
            result = printText(LabelPrint.label_put_circleTSPL(xStart, yStart, xRadius, lineWidth));
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {

            }
        }

    }

    public void drawTextTSPL(int xStart, int yStart, boolean rev, int xMul, int yMul, PRotate direction, String content) throws WriteException, PrinterPortNullException, ParameterErrorException {
        int result;
        // Multipliers are limited to 1 to 4 in each direction.
        if (xStart < 0 || yStart < 0 || xMul < 1 || yMul < 1 || xStart > paperWidthTSPL || xStart == paperWidthTSPL || yStart > paperHeightTSPL || yStart == paperHeightTSPL || xMul > 4 || yMul > 4) {
            throw new ParameterErrorException("");
        } else {
            result = printText(LabelPrint.label_put_textTSPL(xStart, yStart, rev, xMul, yMul, direction, content));
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {

            }
        }

    }

    /**
     * Lays text out in a rectangle as the earlier area drawText does, but Utils.dealContentTL
     * sizes the lines by xMul and each line goes through the checked drawTextTSPL, so a line
     * placed outside the page throws after earlier lines were already sent.
     */
    public void drawTextTSPL(int area_start_x, int area_start_y, int area_end_x, int area_end_y, PAlign text_Horice, PAlign text_verice, boolean rev, int xMul, int yMul, PRotate direction, String content) throws WriteException, PrinterPortNullException, ParameterErrorException {

        if (area_start_x < 0 || area_start_y < 0 || area_end_x < 0 || area_end_x == 0 || area_end_y < 0 || area_end_y == 0 || area_start_x > paperWidthTSPL || area_start_x == paperWidthTSPL || area_start_y > paperHeightTSPL || area_start_y == paperHeightTSPL || area_end_x > paperWidthTSPL || area_end_y > paperHeightTSPL || xMul < 1 || xMul > 4 || yMul < 1 || yMul > 4 || content == null || content.equals("")) {
            throw new ParameterErrorException("");
        } else {

            //处理画的的区域大小避免越界
            int area_end_x2 = area_end_x;
            // Right-edge clipping uses paperWidth and mLineWidth, shared with the non-TSPL
            // methods, rather than paperWidthTSPL.
            if ((mLineWidth + area_end_x) > paperWidth) {
                area_end_x2 = paperWidth - mLineWidth;
            }
            // 算出区域总宽度，总高度
            int areaWidth = area_end_x2 - area_start_x;
            int areaHeight = area_end_y - area_start_y;

            Map<Integer, String[]> hashMap = Utils.dealContentTL(content, areaWidth, areaHeight, xMul);
            //算出绘制的位置
            int text_x = 0, text_y = 0;
            for (int i = 0; i < hashMap.size(); i++) {

                if (text_Horice == PAlign.CENTER) {
                    text_x =area_start_x + (areaWidth - (Integer.parseInt(hashMap.get(i)[0]))) / 2;
                } else if (text_Horice == PAlign.END) {
                    text_x = area_start_x + (areaWidth - (Integer.parseInt(hashMap.get(i)[0])));
                } else {
                    text_x = area_start_x;
                }

                // Line height is 24 dots times yMul. Example: yMul 3 gives 72, and three such
                // lines centred start (areaHeight - 216) / 2 below the area top.
                int line_height;
                switch (yMul) {
                case 1:
                line_height = 24;
                break;
                case 2:
                line_height = 48;
                break;
                case 3:
                line_height = 72;
                break;
                case 4:
                line_height = 96;
                break;
            default:
                line_height = 24;
                break;
            }

                if (text_verice == PAlign.CENTER) {
                    text_y = area_start_y + (areaHeight - (hashMap.size() * line_height)) / 2;
                } else if (text_verice == PAlign.END) {
                    text_y = area_end_y - (hashMap.size() * line_height);
                } else {
                    text_y = area_start_y;
                }

                Log.i("PrinterInstance","area_start_x:"+area_start_x+""
                        +"area_end_x"+area_end_x2+""
                        +"areaWidth:"+areaWidth+""
                        +"text_x:"+text_x+""
                        + Integer.parseInt(hashMap.get(i)[0]));
                int offsethight;
                // Both branches give text_y plus i times (line_height + 3); for the first line
                // that is just text_y.
                if (i == 0) {
                    offsethight = text_y + (i * (line_height));
                } else {
                    offsethight = text_y + (i * (line_height)) + i * 3;
                }

                drawTextTSPL(text_x, offsethight, rev, xMul, yMul, direction, hashMap.get(i)[1]);

            }
        }
    }

    public void drawBarCodeTSPL(int xStart, int yStart, PBarcodeType barcodeType, int height, boolean readable, PRotate direction, int narrow, int wide, String content) throws WriteException, PrinterPortNullException, ParameterErrorException {
        int result;
        if (xStart < 0 || yStart < 0 || xStart > paperWidthTSPL || xStart == paperWidthTSPL || yStart > paperHeightTSPL || yStart == paperHeightTSPL || height < 0 || height == 0 || height > paperHeightTSPL || narrow < 1 || narrow > 3 || wide < 1 || wide > 7 || content == null || content.equals("")) {
            throw new ParameterErrorException("");
        } else {
            String pType;
            // Barcode type string for LabelPrint; CODE128 and any unlisted type fall to "128".
            switch (barcodeType) {
                case UPC_E:
                    pType = "UPCE+5";
                    break;
                case JAN3_EAN13:
                    pType = "";
                    break;
                case CODE39:
                    pType = "39";
                    break;
                case JAN8_EAN8:
                    pType = "";
                    break;
                case ITF:
                    pType = "";
                    break;
                case UPC_A:
                    pType = "UPCA";
                    break;
                case CODE93:
                    pType = "93";
                    break;
                case CODABAR:
                    pType = "CODA";
                    break;
                default:
                    pType = "128";
                    break;
            }
            // Rotation is sent in degrees; Rotate_0 and any unlisted value give 0.
            int pmodel = 0;
            if (direction == PRotate.Rotate_90) {
                pmodel = 90;
            } else if (direction == PRotate.Rotate_180) {
                pmodel = 180;
            } else if (direction == PRotate.Rotate_270) {
                pmodel = 270;
            }

            int is_read;

            // Readable text under the bars is encoded as 1, none as 0.
            is_read = readable == true ? 1 : 0;

            result = printText(LabelPrint.label_put_drawBarcodeTSPL(xStart, yStart, pType, height, is_read, pmodel, narrow, wide, content));
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {

            }
        }

    }

    /**
     * The fourth parameter changes meaning with the code type: for QR it must be 0 to 3 and
     * selects the ecc string, with width_columnNum 1 to 6; for DMATRIX and PDF417 both values are
     * positive sizes bounded by the page height and width.
     */
    public void draw2DBarCodeTSPL(int xStart, int yStart, TwoDarCodeType model, int height_rowNum_mul_mod1M_2E, int width_columnNum, PRotate direction, String content) throws WriteException, PrinterPortNullException, ParameterErrorException {
        int pmodel = 0;
        if (direction == PRotate.Rotate_0) {
            pmodel = 0;
        } else if (direction == PRotate.Rotate_90) {
            pmodel = 90;
        } else if (direction == PRotate.Rotate_180) {
            pmodel = 180;
        } else if (direction == PRotate.Rotate_270) {
            pmodel = 270;
        }
        // The position checks apply to every type; a TwoDarCodeType other than the three handled
        // sends nothing.
        if (xStart < 0 || xStart > paperWidthTSPL || xStart == paperWidthTSPL || yStart < 0 || yStart > paperHeightTSPL || yStart == paperHeightTSPL) {
            throw new ParameterErrorException("");
        } else {
            if (model == TwoDarCodeType.QR) {
                if (height_rowNum_mul_mod1M_2E < 0 || height_rowNum_mul_mod1M_2E > 3 || width_columnNum < 1 || width_columnNum > 6) {
                    throw new ParameterErrorException("");
                } else {

                    String ecc = "";
                    switch (height_rowNum_mul_mod1M_2E) {
                        case 0:
                            ecc = "";
                            break;
                        case 1:
                            ecc = "";
                            break;
                        case 2:
                            ecc = "";
                            break;
                        case 3:
                            ecc = "";
                            break;
                        default:
                            ecc = "";
                            break;
                    }

                    printText(LabelPrint.label_put_drawQrcodeTSPL(xStart, yStart, ecc, width_columnNum, pmodel, content));
                }
            } else if (model == TwoDarCodeType.DMATRIX) {
                if (height_rowNum_mul_mod1M_2E < 0 || height_rowNum_mul_mod1M_2E == 0 || height_rowNum_mul_mod1M_2E > paperHeightTSPL || width_columnNum < 0 || width_columnNum == 0 || width_columnNum > paperWidthTSPL) {
                    throw new ParameterErrorException("");
                } else {

                    printText(LabelPrint.label_put_drawDataMatrixTSPL(xStart, yStart, width_columnNum, height_rowNum_mul_mod1M_2E, content));
                }
            } else if (model == TwoDarCodeType.PDF417) {
                if (height_rowNum_mul_mod1M_2E < 0 || height_rowNum_mul_mod1M_2E == 0 || height_rowNum_mul_mod1M_2E > paperHeightTSPL || width_columnNum < 0 || width_columnNum == 0 || width_columnNum > paperWidthTSPL) {
                    throw new ParameterErrorException("");
                } else {

                    // In this method only the PDF417 branch turns the write result into
                    // exceptions.
                    int result = printText(LabelPrint.label_put_drawPDF417TSPL(xStart, yStart, width_columnNum, height_rowNum_mul_mod1M_2E, direction, content));
                    if (result == -1) {
                        throw new PrinterPortNullException("");
                    } else if (result == -3) {
                        throw new WriteException("");
                    } else {
                    }
                }
            }
        }
    }


    public void drawBitmapTSPL(int xStart, int yStart, int model, Bitmap bitmap) throws WriteException, PrinterPortNullException, ParameterErrorException {
        int result;
        if (xStart < 0 || xStart > paperWidthTSPL || xStart == paperWidthTSPL || yStart < 0 || yStart > paperHeightTSPL || yStart == paperHeightTSPL || model < 0 || model > 2) {
            throw new ParameterErrorException("");
        } else {

            // The header gives the row length as the bitmap width divided by 8, truncated, and the
            // height in rows. Example: a 100 by 60 bitmap gives 12 bytes per row and 60 rows.
            result = printText(LabelPrint.label_put_drawGraphicTSPL(xStart, yStart, bitmap.getWidth() / 8, bitmap.getHeight(), model));

            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {
            }
            // The bitmap bytes go out as binary through sendBytesData rather than printText, so
            // the charset does not touch them; a CRLF follows.
            result = sendBytesData(LabelPrint.bitmap2PrinterBytes(bitmap, bitmap.getWidth() / 8, bitmap.getHeight(), 2));
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {
            }
            result = printText("\r\n");
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {
            }

        }

    }

    public void drawBitmapTSPL(int area_start_x, int area_start_y, int area_end_x, int area_end_y, PAlign text_Horice, PAlign text_vert, int model, Bitmap bitmap) throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (area_start_x < 0 || area_start_x > paperWidthTSPL || area_start_x == paperWidthTSPL || area_start_y < 0 || area_start_y > paperHeightTSPL || area_start_y == paperHeightTSPL || area_end_x < 0 || area_end_x == 0 || area_end_x > paperWidthTSPL || area_end_y < 0 || area_end_y == 0 || area_end_y > paperHeightTSPL || model < 0 || model > 2) {
            throw new ParameterErrorException("");
        } else {
            //缩放
            int img_width = bitmap.getWidth();
            int img_height = bitmap.getHeight();
            // Scaling to the bitmap's own size keeps its dimensions unchanged.
            Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, img_width, img_height, true);
            //得到图片的高宽
            int hm = bitmap1.getHeight();
            int wm = bitmap1.getWidth();

            //计算绘画的位置
            int text_x = 0, text_y = 0;
            if (text_Horice == PAlign.CENTER) {

                // Every horizontal mode adds 5 dots. Example: area x from 0 to 400 and a 200-pixel
                // image give 105 for CENTER, 205 for END and 5 for START.
                text_x = area_start_x + 5 + (area_end_x - area_start_x - wm) / 2;
                Log.i("", "" + area_start_x);
                Log.i("", "" + area_end_x);
                Log.i("", "" + area_start_y);
                Log.i("", "" + area_end_y);
                Log.i("", "" + wm);
                Log.i("", "" + text_x);
            } else if (text_Horice == PAlign.END) {
                text_x = area_end_x - wm + 5;
            } else {
                text_x = area_start_x + 5;
            }


            if (text_vert == PAlign.CENTER) {
                text_y = area_start_y + (area_end_y - area_start_y - hm) / 2;
                Log.i("", (text_y) + "yyy");
            } else if (text_vert == PAlign.END) {
                text_y = area_end_y - hm;
            } else {
                text_y = area_start_y;
            }

            // The single-position drawBitmapTSPL validates the computed start again and throws if
            // it lies outside the page.
            drawBitmapTSPL(text_x, text_y, model, bitmap1);

        }

    }

    public void printTSPL(int printNumber, int copyNumber) throws WriteException, PrinterPortNullException, ParameterErrorException {
        int result;
        // printNumber must be 1 to 65535; copyNumber may be 0.
        if (printNumber < 1 || copyNumber < 0 || printNumber > 65535) {
            throw new ParameterErrorException("");
        } else {
            result = printText(LabelPrint.label_printTSPL(printNumber, copyNumber));
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {
            }
        }
    }

    public int getPrinterStatusTSPL() throws WriteException, ReadException, PrinterPortNullException {

        //获取打印机状态时，先读一次，清空缓冲区内的数据;
        byte[] serialData = new byte[20];
        // A first read drains any reply still waiting, so the answer read below belongs to this
        // query.
        readBytes(serialData);

        int result1 = sendBytesData(new byte[]{});
        if (result1 == -1) {
            throw new PrinterPortNullException("");
        } else if (result1 == -3) {
            throw new WriteException("");
        } else {

        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        serialData = new byte[16];

        int readlen = -1;
        // Up to three reads; only a reply of exactly one byte ends the loop early, and only a -1
        // length throws ReadException.
        for (int i = 0; i < 3; i++) {
            readlen = readBytes(serialData);
            if (readlen == 1) {
                break;
            }
        }
        if (readlen == -1) {
            throw new ReadException("");
        } else {

            Byte charByte = serialData[0];
            byte[] bytes = new byte[1];
            bytes[0] = charByte;
            Log.i(TAG, "" + KMString.bytesToHexString(bytes, 1));
            Log.i(TAG, "查询到的byte值---------------------------------------------------------------------------++" + charByte);
            Log.i(TAG, "" + KMString.bytesToHexString(serialData, 16));

            // The first byte is compared as a signed value: 0 gives 0, -63 gives -2, -124 reaches
            // the final return of -1, and anything else gives -3.
            if (charByte == 0) {
                return 0;
            } else if (charByte == -63) {
                return -2;
            } else if (charByte == -124) {
            } else {
                return -3;
            }

        }
        return -1;
    }

    public void setCharsetNameTSPL(String charsetName) throws ParameterErrorException {
        // The name is stored only if it matches one of the accepted literals; otherwise
        // ParameterErrorException is thrown and the previous charset stays.
        if (charsetName.equals("") || charsetName.equals("") || charsetName.equals("") || charsetName.equals("")) {
        } else {
            throw new ParameterErrorException("");
        }
        this.charsetName = charsetName;
    }


    public void setPaperbackOrPaperFeedTSPL(boolean flag, int number) throws PrinterPortNullException, WriteException, ParameterErrorException {
        int result;
        // number must be 1 to 1000 even when flag is false, where FORMFEED does not use it.
        if (number > 1000 || number < 1) {
            throw new ParameterErrorException("");
        } else {
            if (flag == true) {
                result = printText("BACKFEED " + number + "\r\n");
                if (result == -1) {
                    throw new PrinterPortNullException("");
                } else if (result == -3) {
                    throw new WriteException("");
                } else {
                }
            } else {
                result = printText("FORMFEED" + "\r\n");
                if (result == -1) {
                    throw new PrinterPortNullException("");
                } else if (result == -3) {
                    throw new WriteException("");
                } else {
                }
            }
        }

    }

    public void reverseAreaTSPL(int reverse_area_start_x, int reverse_area_start_y, int reverse_area_end_x, int reverse_area_end_y) throws PrinterPortNullException, WriteException, ParameterErrorException {
        int result;
        // The start must lie inside the page and the end must be non-zero and within it; the
        // command carries comma-separated coordinates.
        if (reverse_area_start_x < 0 || reverse_area_start_x > paperWidthTSPL || reverse_area_start_x == paperWidthTSPL || reverse_area_start_y < 0 || reverse_area_start_y > paperHeightTSPL || reverse_area_start_y == paperHeightTSPL || reverse_area_end_x < 0 || reverse_area_end_x > paperWidthTSPL || reverse_area_end_x == 0 || reverse_area_end_y < 0 || reverse_area_end_y > paperHeightTSPL || reverse_area_end_y == 0) {
            throw new ParameterErrorException("");
        } else {
            result = printText("REVERSE " + reverse_area_start_x + "," + reverse_area_start_y + "," + reverse_area_end_x + "," + reverse_area_end_y + "\r\n");
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {
            }
        }


    }

    public void eraseAreaTSPL(int erase_area_start_x, int erase_area_start_y, int erase_area_end_x, int erase_area_end_y) throws PrinterPortNullException, WriteException, ParameterErrorException {
        int result;
        // Same bounds as reverseAreaTSPL, applied to the area to erase.
        if (erase_area_start_x < 0 || erase_area_start_x > paperWidthTSPL || erase_area_start_x == paperWidthTSPL || erase_area_start_y < 0 || erase_area_start_y > paperHeightTSPL || erase_area_start_y == paperHeightTSPL || erase_area_end_x < 0 || erase_area_end_x > paperWidthTSPL || erase_area_end_x == 0 || erase_area_end_y < 0 || erase_area_end_y > paperHeightTSPL || erase_area_end_y == 0) {
            throw new ParameterErrorException("");
        } else {
            result = printText("ERASE " + erase_area_start_x + "," + erase_area_start_y + "," + erase_area_end_x + "," + erase_area_end_y + "\r\n");
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {
            }
        }

    }

    public void setPrinterTSPL(int type, int para) throws PrinterPortNullException, WriteException, ParameterErrorException {
        int result;
        // type selects the setting and para is checked per type: 0, 2 and 9 to 13 accept only 0 or
        // 1, 1 takes 0 to 1000, 3 any non-negative value, 4 takes 0 to 15, and 5 and 6 take -203
        // to 203; 7 and 8 do not use para.
        if (type < 0 || type > 13) {
            throw new ParameterErrorException("");
        }
        switch (type) {
            case 0:
                if (para == 0 || para == 1) {
                } else {
                    throw new ParameterErrorException("");
                }
                result = printText("DIRECTION " + para + "\r\n");
                if (result == -1) {
                    throw new PrinterPortNullException("");
                } else if (result == -3) {
                    throw new WriteException("");
                } else {
                }
                break;
            case 1:
                if (para < 0 || para > 1000) {
                    throw new ParameterErrorException("");
                }
                result = printText("FEED " + para + "\r\n");
                if (result == -1) {
                    throw new PrinterPortNullException("");
                } else if (result == -3) {
                    throw new WriteException("");
                } else {
                }
                break;
            case 2:
                if (para == 0 || para == 1) {
                } else {
                    throw new ParameterErrorException("");
                }

                if (para == 0) {
                    result = printText("SET REPRINT OFF\r\n");
                    if (result == -1) {
                        throw new PrinterPortNullException("");
                    } else if (result == -3) {
                        throw new WriteException("");
                    } else {
                    }
                } else if (para == 1) {
                    result = printText("SET REPRINT ON\r\n");
                    if (result == -1) {
                        throw new PrinterPortNullException("");
                    } else if (result == -3) {
                        throw new WriteException("");
                    } else {
                    }

                }

                break;
            case 3:
                if (para < 0) {
                    throw new ParameterErrorException("");
                }
                result = printText("SPEED " + para + "\r\n");
                if (result == -1) {
                    throw new PrinterPortNullException("");
                } else if (result == -3) {
                    throw new WriteException("");
                } else {
                }
                Log.i("", "" + para);
                break;
            case 4:
                if (para < 0 || para > 15) {
                    throw new ParameterErrorException("");
                }
                result = printText("DENSITY " + para + "\r\n");
                if (result == -1) {
                    throw new PrinterPortNullException("");
                } else if (result == -3) {
                    throw new WriteException("");
                } else {
                }
                Log.i("", "" + para);
                break;
            case 5:
                if (para < -203 || para > 203) {
                    throw new ParameterErrorException("");
                }
                result = printText("SHIFT " + para + "\r\n");
                if (result == -1) {
                    throw new PrinterPortNullException("");
                } else if (result == -3) {
                    throw new WriteException("");
                } else {
                }
                Log.i("", "" + para);
                break;
            case 6:
                if (para < -203 || para > 203) {
                    throw new ParameterErrorException("");
                }
                // para is divided by 8.0 before sending. Example: 20 gives 2.5.
                result = printText("OFFSET " + (para / 8.0) + "");
                if (result == -1) {
                    throw new PrinterPortNullException("");
                } else if (result == -3) {
                    throw new WriteException("");
                } else {
                }
                break;
            case 7:
                result = printText("FORMFEED" + "\r\n");
                if (result == -1) {
                    throw new PrinterPortNullException("");
                } else if (result == -3) {
                    throw new WriteException("");
                } else {
                }
                break;
            case 8:
                result = printText("HOME" + "\r\n");
                if (result == -1) {
                    throw new PrinterPortNullException("");
                } else if (result == -3) {
                    throw new WriteException("");
                } else {
                }
                break;
            case 9:
                if (para == 0 || para == 1) {
                } else {
                    throw new ParameterErrorException("");
                }

                if (para == 0) {
                    result = printText("SET PRINTKEY OFF\r\n");
                    if (result == -1) {
                        throw new PrinterPortNullException("");
                    } else if (result == -3) {
                        throw new WriteException("");
                    } else {
                    }
                } else if (para == 1) {
                    result = printText("SET PRINTKEY ON\r\n");
                    if (result == -1) {
                        throw new PrinterPortNullException("");
                    } else if (result == -3) {
                        throw new WriteException("");
                    } else {
                    }

                }


                break;
            case 10:
                if (para == 0 || para == 1) {
                } else {
                    throw new ParameterErrorException("");
                }

                if (para == 0) {
                    result = printText("SET KEY1 OFF\r\n");
                    if (result == -1) {
                        throw new PrinterPortNullException("");
                    } else if (result == -3) {
                        throw new WriteException("");
                    } else {
                    }
                } else if (para == 1) {
                    result = printText("SET KEY1 ON\r\n");
                    if (result == -1) {
                        throw new PrinterPortNullException("");
                    } else if (result == -3) {
                        throw new WriteException("");
                    } else {
                    }

                }


                break;
            case 11:
                if (para == 0 || para == 1) {
                } else {
                    throw new ParameterErrorException("");
                }

                if (para == 0) {
                    result = printText("SET KEY2 OFF\r\n");

                    if (result == -1) {
                        throw new PrinterPortNullException("");
                    } else if (result == -3) {
                        throw new WriteException("");
                    } else {
                    }
                } else if (para == 1) {
                    result = printText("SET KEY2 ON\r\n");

                    if (result == -1) {
                        throw new PrinterPortNullException("");
                    } else if (result == -3) {
                        throw new WriteException("");
                    } else {
                    }

                }


                break;
            case 12:
                if (para == 0 || para == 1) {
                } else {
                    throw new ParameterErrorException("");
                }

                if (para == 0) {
                    result = printText("SET TEAR OFF\r\n");
                    if (result == -1) {
                        throw new PrinterPortNullException("");
                    } else if (result == -3) {
                        throw new WriteException("");
                    } else {
                    }
                } else if (para == 1) {
                    result = printText("SET TEAR ON\r\n");
                    if (result == -1) {
                        throw new PrinterPortNullException("");
                    } else if (result == -3) {
                        throw new WriteException("");
                    } else {
                    }

                }

                Log.i("", "PrinterInstance-----------------Tear---------" + para);
                break;
            case 13:
                if (para == 0 || para == 1) {
                } else {
                    throw new ParameterErrorException("");
                }

                if (para == 0) {
                    result = printText("SET PEEL OFF\r\n");
                    if (result == -1) {
                        throw new PrinterPortNullException("");
                    } else if (result == -3) {
                        throw new WriteException("");
                    } else {
                    }
                } else if (para == 1) {
                    result = printText("SET PEEL ON\r\n");
                    if (result == -1) {
                        throw new PrinterPortNullException("");
                    } else if (result == -3) {
                        throw new WriteException("");
                    } else {
                    }

                }

                Log.i("", "PrinterInstance-----------------PEEL----------" + para);
                break;
            default:
                break;
        }
    }

    public void openCashBoxTSPL(int start, int end) throws PrinterPortNullException, WriteException, ParameterErrorException {
        int result;
        // Both values must fit in one byte, 0 to 255.
        if (start < 0 || start > 255 || end < 0 || end > 255) {
            throw new ParameterErrorException("");
        } else {

            result = printText("CASHDRAWER 0," + start + "," + end + "\r\n");
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {
            }
        }
    }

    public String getPrinterNameTSPL() throws ReadException, PrinterPortNullException, WriteException {
        int result;
        //获取打印机前先清空缓冲区的数据
        byte[] per = new byte[20];
        // Drains any waiting reply first, then sends the query and waits 100 ms before reading.
        result = readBytes(per);
        result = printText("");
        if (result == -1) {
            throw new PrinterPortNullException("");
        } else if (result == -3) {
            throw new WriteException("");
        } else {
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] serialData;
        serialData = new byte[16];

        String a = null;
        int readLen = -1;
        // Up to three reads until one returns data; only a length of -1 throws ReadException.
        for (int i = 0; i < 3; i++) {
            readLen = readBytes(serialData);
            if (readLen > 0) {
                break;
            }
        }
        if (readLen == -1) {
            throw new ReadException("");
        } else {

            try {
                // The reply bytes are decoded with the platform charset, re-encoded as UTF-8 and
                // decoded as ASCII; if a charset is unsupported the exception is only logged and
                // null is returned.
                String str = new String(serialData);
                byte[] ba1 = str.getBytes("utf-8");
                a = new String(ba1, "ascii");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.i("", "返回的打印机的型号的字符串----------------------------------：" + a);
            }
        }

        return a;
    }

    public void setBlineTSPL(int in, int up) throws PrinterPortNullException, WriteException, ParameterErrorException {
        int result;
        if (in < 0 || in > 203 || up < 0 || up > paperHeightTSPL) {
            throw new ParameterErrorException("");
        } else {
            // Both values are integer-divided by 8 before being appended. Example: in 80 and up 16
            // give 10 and 2.
            result = printText("BLINE" + " " + in / 8 + "" + up / 8 + "");
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {
            }
        }

    }

    public void setGAPTSPL(int in, int up) throws PrinterPortNullException, WriteException, ParameterErrorException {
        int result;
        // in is limited to 25 and up to paperHeightTSPL / 8, which is 187 with the height of 1500.
        if (in < 0 || in > 25 || up < 0 || up > (paperHeightTSPL / 8)) {
            throw new ParameterErrorException("");
        } else {
            result = printText("GAP" + " " + in + "" + up + "");
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {
            }
            Log.i("", "" + in + "" + up);
        }

    }

    public void selectCodePageTSPL(int number) throws PrinterPortNullException, WriteException, ParameterErrorException {
        int result;
        // Negative numbers throw; any other number not in the list is replaced by 437 rather than
        // rejected.
        if (number < 0) {
            throw new ParameterErrorException("");
        } else if (number == 437 || number == 850 || number == 852 || number == 860 || number == 863 || number == 865 || number == 1250 || number == 1252 || number == 1253 || number == 1254) {
        } else {
            number = 437;
        }

        result = printText("CODEPAGE " + number + "\r\n");
        if (result == -1) {
            throw new PrinterPortNullException("");
        } else if (result == -3) {
            throw new WriteException("");
        } else {
        }
    }

    public void selectCountryTSPL(int n) throws PrinterPortNullException, WriteException, ParameterErrorException {
        int result;
        if (n < 0) {
            throw new ParameterErrorException("");
        } else {

            String countryCode = "001";
            // Unlisted non-negative codes fall back to "001".
            switch (n) {
                case 1:
                    countryCode = "001";
                    break;
                case 2:
                    countryCode = "002";
                    break;
                case 3:
                    countryCode = "003";
                    break;
                case 39:
                    countryCode = "039";
                    break;
                case 42:
                    countryCode = "042";
                    break;
                case 44:
                    countryCode = "044";
                    break;
                case 45:
                    countryCode = "045";
                    break;
                case 46:
                    countryCode = "046";
                    break;
                case 47:
                    countryCode = "047";
                    break;
                case 49:
                    countryCode = "049";
                    break;
                case 33:
                    countryCode = "033";
                    break;
                case 34:
                    countryCode = "034";
                    break;
                case 61:
                    countryCode = "061";
                    break;
                default:
                    break;
            }
            result = printText("COUNTRY " + countryCode + "\r\n");
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {
            }
        }
    }

    public void beepTSPL(int n, int Milli) throws PrinterPortNullException, WriteException, ParameterErrorException {
        int result;
        // n must be 1 to 9 and Milli 1 to 4095.
        if (n < 1 || n > 9 || Milli < 1 || Milli > 4095) {
            throw new ParameterErrorException("");
        } else {
            result = printText("SOUND " + n + "," + Milli + "");
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {
            }
        }

    }

    public void downloadBitmap2PrinterTSPL(boolean bitmapName, Bitmap bitmap, String bitmapName2, Context mctx) throws PrinterPortNullException, WriteException, ParameterErrorException {
        int result;
        if (bitmapName2.equals("")) {
            throw new ParameterErrorException("");
        } else {
            // Length is the width divided by 8, truncated, times the height. Example: a 200 by 100
            // bitmap gives 25 times 100, so 2500. bitmapName then selects which of two endings
            // follows the header.
            int width = bitmap.getWidth() / 8;
            int hight = bitmap.getHeight();
            int Length = (width * hight);

            result = printText("DOWNLOAD " + "\"" + bitmapName2 + "\"" + "," + Length + ",");
            Log.e("", "" + "------------------------DOWNLOAD " + "\"" + bitmapName2 + "\"" + "," + Length + ",");
            Log.e("", "" + bitmap.getWidth());
            Log.e("", "" + bitmap.getHeight());
            Log.e("", "" + "getByteCount()方法算下的字节数--------------------------------" + bitmap.getByteCount());
            Log.e("", "" + "getRowbyte()方法算下的字节数--------------------------------" + (bitmap.getRowBytes() * bitmap.getHeight()));
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {

                if (bitmapName == true) {
                    result = printText("");
                } else {
                    result = printText("\r\n");
                }

                if (result == -1) {
                    throw new PrinterPortNullException("");
                } else if (result == -3) {
                    throw new WriteException("");
                } else {
                }

            }
        }

    }

    public void putBitmapTSPL(String bitmapName, int xStart, int yStart) throws PrinterPortNullException, WriteException, ParameterErrorException {
        int result;
        // The bitmap name must be non-empty and the position inside the page.
        if (xStart < 0 || xStart > paperWidthTSPL || xStart == paperWidthTSPL || yStart < 0 || yStart > paperHeightTSPL || yStart == paperHeightTSPL || bitmapName.equals("")) {
            throw new ParameterErrorException("");
        } else {
            result = printText("PUTBMP " + xStart + "," + yStart + "," + "\"" + bitmapName + "\"" + "\r\n");
            Log.e("", "" + "--------------------------------PUTBMP " + xStart + "," + yStart + "," + "\"" + bitmapName + "\"" + "\r\n");
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {
            }
        }

    }

    public void sendStrToPrinterTSPL(String str) throws PrinterPortNullException, WriteException, ParameterErrorException {
        // Sends the string as it is through printText; null or empty strings are rejected before
        // any write.
        if (str == null || str.equals("")) {
            throw new ParameterErrorException("");
        } else {

            int actualNumberofBytesWritten = printText(str);
            if (actualNumberofBytesWritten == -1) {
                throw new PrinterPortNullException("");
            } else if (actualNumberofBytesWritten == -3) {
                throw new WriteException("");
            } else {

            }
        }
    }


    public void printSelfTestTSPL() throws WriteException, PrinterPortNullException {
        int actualNumberofBytesWritten = printText("SELFTEST" + "\r\n");
        if (actualNumberofBytesWritten == -1) {
            throw new PrinterPortNullException("");
        } else if (actualNumberofBytesWritten == -3) {
            throw new WriteException("");
        } else {

        }
    }

    public void setLabelReferenceTSPL(int xStart, int yStart) throws WriteException, PrinterPortNullException, ParameterErrorException {
        int result;
        // Coordinates are given in units of 8 dots and must stay below the page size divided by 8,
        // which is 55 for width 440. Example: 3 and 5 are sent as 24 and 40.
        if (xStart < 0 || xStart > (paperWidthTSPL / 8) || xStart == (paperWidthTSPL / 8) || yStart < 0 || yStart > (paperHeightTSPL / 8) || yStart == (paperHeightTSPL / 8)) {
            throw new ParameterErrorException("");
        } else {
            result = printText("REFERENCE " + xStart * 8 + "," + yStart * 8 + "" + "\r\n");
            if (result == -1) {
                throw new PrinterPortNullException("");
            } else if (result == -3) {
                throw new WriteException("");
            } else {
            }
        }

    }

    /**
     * 初始化打印机
     */
    public void initPrinter() {
        sendBytesData(new byte[]{});
    }

    /**
     * 设置打印机的左边界
     *
     * @param leftMargin
     */
    public void setLeftMargin(int leftMargin) {
        byte[] dataByte = new byte[4];
        dataByte[0] = 0x1D;
        dataByte[1] = 0x4C;
        // The margin is sent low byte first. Example: 300 gives 44 and then 1.
        dataByte[2] = (byte) (leftMargin % 256);
        dataByte[3] = (byte) (leftMargin / 256);

        sendBytesData(dataByte);
    }



    /**
     * 设置打印机字体样式
     *
     * @param font      0 或 1，超出范围按 0 处理
     * @param width     0-7，超出范围按 0 处理
     * @param height    0-7，超出范围按 0 处理
     * @param bold      0 或 1，超出范围按 0 处理
     * @param underline 0 或 1，超出范围按 0 处理
     */
    public void setFont(int font, int width, int height, int bold, int underline) {
        // Font, bold and underline go into bits 0, 3 and 7 of one style byte, and values other
        // than 0 or 1 add nothing. Example: all three set to 1 give 1 + 8 + 128 = 137.
        int style = 0;
        style |= (font == 0 || font == 1) ? font << 0 : 0;
        style |= (bold == 0 || bold == 1) ? bold << 3 : 0;
        style |= (underline == 0 || underline == 1) ? underline << 7 : 0;
        byte[] dataByte = new byte[3];
        dataByte[0] = (byte) 0x1B;
        dataByte[1] = (byte) 0x21;
        dataByte[2] = (byte) style;
        sendBytesData(dataByte);

        // Width goes in the high four bits and height in the low four bits. Example: width 2 and
        // height 3 give 0x23, which is 35.
        int size1 = 0;
        size1 |= (width < 0 || width > 7) ? 0 : width;
        size1 = size1 << 4 | ((height < 0 || height > 7) ? 0 : height);
        byte[] dataByte1 = new byte[3];
        dataByte1[0] = (byte) 0x1D;
        dataByte1[1] = (byte) 0x21;
        dataByte1[2] = (byte) size1;
        sendBytesData(dataByte1);
    }

    /**
     * 设置打印机的状态
     *
     * @param type
     * @param n
     */
    public void setPrinter(int type, int n) {
        // type selects the first two command bytes and n becomes the third; for type 13, n outside
        // 0 to 2 is sent as 0.
        byte[] dataByte = new byte[3];
        switch (type) {
            case 13:
                dataByte[0] = 0x1B;
                dataByte[1] = 0x61;
                if (n > 2 || n < 0) {
                    n = 0;
                }
                break;
            case 4:
                dataByte[0] = 0x1B;
                dataByte[1] = 0x56;
                break;
            case 1:
                dataByte[0] = 0x1B;
                dataByte[1] = 0x64;
                break;
            case 0:
                dataByte[0] = 0x1B;
                dataByte[1] = 0x4A;
                break;
            case 11:
                dataByte[0] = 0x1B;
                dataByte[1] = 0x20;
                break;
            default:
                break;
        }

        dataByte[2] = (byte) n;
        sendBytesData(dataByte);
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    /**
     * @param mode (48 / 65) : cut paper
     * (49 / 66) : half cut paper
     * @param n    提交并切割之前打印并送纸到切纸位置的距离
     */
    public void cutPaper(int mode, int n) {
        byte[] data = new byte[4];
        data[0] = (byte) 0x1d;
        data[1] = (byte) 0x56;
        data[2] = (byte) mode;
        // Modes 48 and 49 send 0 as the last byte whatever n was; other modes send n truncated to
        // one byte.
        if (mode == 48 || mode == 49) {
            n = 0;
        }
        data[3] = (byte) n;
        sendBytesData(data);
    }

    /**
     * 打印机响铃
     *
     * @param n 响铃 n 次
     */
    public void ringBuzzer(int n) {
        byte[] dataByte = new byte[3];
        dataByte[0] = (byte) 0x1d;
        dataByte[1] = (byte) 0x69;
        // n is truncated to one byte, so values above 255 wrap around.
        dataByte[2] = (byte) n;
        sendBytesData(dataByte);
    }

    /**
     * 是否缺纸/
     *
     * @return true 缺纸, false 有纸
     */
    public boolean isPaperOut() {
        // True only when getCurrentStatus reports -2; a failed query gives -1 and reads as false.
        int currentStatus = getCurrentStatus();
        return currentStatus == -2 ? true : false;
    }

    /**
     * 是否即将缺纸
     *
     * @return true 即将缺纸, false 有纸
     */
    public boolean isPaperWillOut() {
        // True only for -3; getCurrentStatus tests the -2 bits first, so a byte matching both
        // tests reports -2 and this returns false.
        int currentStatus = getCurrentStatus();
        return currentStatus == -3 ? true : false;
    }

    /**
     * 获取打印机的状态
     *
     * @return 打印机的状态
     */
    public int getCurrentStatus() {
        // Two query rounds: the first, after sending the paper-status command twice, tests the
        // out-of-paper and near-end bits; the second reads again and tests bit 0x04. Results are 0
        // for neither, -1 for no or failed reply, and -2, -3 or -4 for the three bit tests.
        int recvDatalen = -1;
        int timeout = 3;

        // send
        for (int i = 0; i < 2; i++) {
            sendBytesData(CommandT20.CMD_DEVICE_PAPERSTATUS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        byte pReadBytes = -1;
        // Up to three reads of 16 bytes: a multi-byte reply keeps its last non-zero byte, a single
        // non-zero byte ends the loop, a single zero byte tries again, and a length of 65535
        // aborts with -1.
        for (int i = 0; i < 3; i++) {
            byte[] pRead = new byte[16];
            recvDatalen = readBytes(pRead);

            Log.i("PrinterInstance", "readLen:" + recvDatalen);

            if (recvDatalen > 1 && recvDatalen < 65535) {
                for (int j = 0; j < recvDatalen; j++) {
                    Log.i("status1", "" + j + ":" + pRead[j]);
                    if (pRead[j] != 0) {
                        pReadBytes = pRead[j];
                    }
                }
                break;
            } else if (recvDatalen == 1) {
                pReadBytes = pRead[0];
                if (pRead[0] != 0) {
                    Log.i("status1", "" + pReadBytes);
                    pReadBytes = pRead[0];
                    break;
                } else {
                    Log.i("status1", "");
                }
            } else if (recvDatalen == 65535) {
                return -1;
            }
        }

        if (0 == recvDatalen) {
            return -1;
        }

        Log.e("PrinterInstance", "" + pReadBytes);

        // 是否无纸--(pReadBytes&0x60) = 60h
        if ((((pReadBytes & 0x60) == 0x60))) {// 无纸或者缺纸
            return -2;
        }
        if ((((pReadBytes & 0x0c) == 0x0c))) {// 纸将尽
            return -3;
        }

        // The second round sends an empty array twice with 100 ms pauses, then reads up to timeout
        // times with the same rules as the first round.
        for (int j1 = 0; j1 < 2; ++j1) {
            sendBytesData(new byte[0]);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        recvDatalen = -1;
        for (int j = 0; j < timeout; ++j) {
            byte[] pRead = new byte[16];
            recvDatalen = readBytes(pRead);
            Log.i("PrinterInstance", "readLen:" + recvDatalen);
            if (recvDatalen > 1 && recvDatalen < 65535) {
                for (int i = 0; i < recvDatalen; ++i) {
                    Log.i("status1", "" + i + ":" + pRead[i]);
                    if (pRead[i] != 0) {
                        pReadBytes = pRead[i];
                    }
                }
                break;
            }

            if (recvDatalen == 1) {
                pReadBytes = pRead[0];
                if (pRead[0] != 0) {
                    Log.i("status1", "" + pReadBytes);
                    pReadBytes = pRead[0];
                    break;
                }

                Log.i("status1", "");
            } else if (recvDatalen == 65535) {
                return -1;
            }
        }

        if (0 == recvDatalen) {
            return -1;
        }
        Log.e("PrinterInstance", "" + pReadBytes);
        // Only bit 0x04 is tested now. Example: 0x04 gives -4 and 0x00 gives 0.
        if ((pReadBytes & 0x04) == 0x04) {
            return -4;

        } else {
            return 0;
        }
    }

    /**
     * 获取打印标签的状态
     *
     * @param status
     * @param waitMills
     * @return
     */
    public int getPrintingStatus(StringBuffer status, int waitMills) {
        // Return codes: 0 printing finished, -1 write failure while a status is still readable or
        // any exception, -2 still printing, -3 out of paper, -4 cover open, -5 status unavailable,
        // -6 write failure without a status, -7 short or unexpected reply; the matching message is
        // appended to status.
        KMLog log = KMLog.getLog("");
        int writedatalen;
        int readdatalen;
        String errorInfo;
        try {
            byte[] pReadBytes = new byte[16];
            // Drains any old reply so bytes read later belong to this query.
            int oldreadlen = this.readBytes(pReadBytes);
            if (oldreadlen != 0) {
                log.e("read() old data this.tempReadBytes!=null!");
            }

            byte[] sendBytes = new byte[]{};
            log.i("");

            writedatalen = 0;
            // Up to three write attempts, stopping at the first positive result.
            for (int i = 0; i < 3; i++) {
                writedatalen = sendBytesData(sendBytes);
                if (writedatalen > 0) {
                    log.i("write ok!");
                    break;
                }
            }

            if (writedatalen < 0) {
                int printerStatus = getCurrentStatus();
                log.e("write failed! getPrinterStatus is:" + printerStatus);
                if (printerStatus != -1) {
                    errorInfo = "";
                    status.append(errorInfo);
                    return -1;
                } else {
                    errorInfo = "";
                    status.append(errorInfo);
                    return -6;
                }
            } else {
                Thread.sleep(100);

                readdatalen = 0;
                byte[] pRead = new byte[16];
                int n2readcount;
                // Read attempts come from the wait budget minus 300 ms, one per 500 ms. Example:
                // waitMills 2300 gives 4 attempts; 800 or less gives none, leaving readdatalen 0.
                n2readcount = (waitMills - 100 - 200) / 500;
                log.e("read count=" + n2readcount + "");
                while (n2readcount > 0) {
                    readdatalen = readBytes(pRead);
                    //当获取到数据了跳出
                    if (readdatalen != 0) {
                        log.d("read1" + "  is not null!");
                        break;
                    } else {
                        log.d("sleep(500)...");
                        KMTask.Sleep(500);
                        log.d("" + (waitMills / 500 - n2readcount) + "");
                        --n2readcount;
                    }

                }

                Log.i("PrinterInstance", "readLen0:" + readdatalen);
                for (int i = 0; i < readdatalen; i++) {
                }

                // With no reply the printer status picks the code; a status of -3 matches none of
                // these and reaches the length check, which returns -7.
                if (0 == readdatalen) {
                    Log.d("", "timeout and read pReadBytes is null!");
                    int printerStatus = getCurrentStatus();
                    Log.e("", "read failed! and getPrinterStatus is:" + printerStatus);
                    if (printerStatus == 0) {
                        errorInfo = "未打印完成，正在打印中！";
                        status.append(errorInfo);
                        return -2;
                    } else if (printerStatus == -2) {
                        errorInfo = "未打印完成，因为缺纸！";
                        status.append(errorInfo);
                        return -3;
                    } else if (printerStatus == -4) {
                        errorInfo = "打印未完成，纸舱盖开盖！";
                        status.append(errorInfo);
                        return -4;
                    } else if (printerStatus == -1) {
                        errorInfo = "";
                        status.append(errorInfo);
                        return -5;
                    }
                }

                if (readdatalen < 7) {
                    log.e("pReadBytes.length!=7 pReadBytes.length=" + pReadBytes.length);
                    return -7;
                } else {
                    log.i("读到7个以上数据是:" + KMString.bytesToHexString(pRead, oldreadlen));
                    // Success needs the first seven reply bytes to match this exact sequence, the
                    // last being 0.
                    if (pRead[0] == 55 && pRead[1] == 34 && pRead[2] == 49 && pRead[3] == 50 && pRead[4] == 51 && pRead[5] == 52 && pRead[6] == 0) {
                        log.i("恭喜。打印已经完成！");
                        status.append("当前打印已经完成");
                        return 0;
                    } else {
                        status.append("");
                        return -7;
                    }
                }
            }
        } catch (Exception e) {
            log.e("fdh at PrinterInstance.java getPrintingStatus() Exception! ex.getMessage()=" + e.getMessage());
            status.append("");
            return -1;
        }
    }

    /**
     * The settings methods below share one pattern: they need a singleton, check the level range
     * and then hand the level to PrintUtils, returning false otherwise. Density takes 0 to 14.
     */
    public boolean setPrintDesity(int nlevel) {
        if (mInstance == null) {
            return false;
        }
        if (nlevel >= 0 && nlevel <= 14) {
            PrintUtils.setPrintDesity(nlevel);
            return true;
        } else {
            return false;
        }
    }

    public boolean setPrintSpeed(int nlevel) {
        if (mInstance == null) {
            return false;
        }
        // Speed takes 0 to 4.
        if (nlevel >= 0 && nlevel <= 4) {
            PrintUtils.setPrintSpeed(nlevel);
            return true;
        } else {
            return false;
        }
    }

    public boolean setPrintQulity(int nlevel) {
        if (mInstance == null) {
            return false;
        }
        // Quality takes 0 to 2, as does page type below.
        if (nlevel <= 2 && nlevel >= 0) {
            PrintUtils.setPrintQulity(nlevel);
            return true;
        } else {
            return false;
        }
    }

    public boolean setPageType(int nlevel) {
        if (mInstance == null) {
            return false;
        }
        if (nlevel <= 2 && nlevel >= 0) {
            PrintUtils.setPageType(nlevel);
            return true;
        } else {
            return false;
        }
    }

    public int getPrinterStatus(int nlevel) {
        if (mInstance == null) {
            return -1;
        }
        // Only levels 1 to 4 are forwarded; -1 covers both a missing instance and an out-of-range
        // level, so it cannot be told apart from a PrintUtils result of -1.
        if (nlevel <= 4 && nlevel >= 1) {
            return PrintUtils.getPrinterStatus(nlevel);
        } else {
            return -1;
        }
    }


    public String findPrinterInfo(int nlevel) {
        if (mInstance == null) {
            return null;
        }
        // Only levels 65 to 70 are forwarded; null covers both a missing instance and a bad level.
        if (nlevel >= 65 && nlevel <= 70) {
            return PrintUtils.sendFindPrint(nlevel);
        } else {
            return null;
        }
    }

    public int queryPrintingStatus(int nlevel) {
        if (mInstance == null) {
            return -1;
        }
        // Only levels 1 and 2 are forwarded; otherwise -1.
        if (nlevel == 1 || nlevel == 2) {
            return PrintUtils.queryPrintingStatus(nlevel);
        } else {
            return -1;
        }
    }

    public boolean drawLine(int width, int state, int msec) {
        if (mInstance == null) {
            return false;
        }
        // Any negative argument is rejected before PrintUtils is called.
        if (width < 0 || state < 0 || msec < 0) {
            return false;
        }
        PrintUtils.drawVerticalLine(width, state, msec);
        return true;
    }

    /**
     * 打印机关机
     */
    public boolean powerOff() {
        if (mInstance == null) {
            return false;
        }
        PrintUtils.powerOff();
        return true;
    }

    public boolean onPrintDownPrinter(int type) {
        if (mInstance == null) {
            return false;
        }
        // type must be 0 to 7, the same range onDownImgIntoPrinter checks.
        if (type < 0 || type > 7) {
            return false;
        }
        PrintUtils.onPrintDownPrinter(type);
        return true;
    }

    public boolean onDownImgIntoPrinter(Bitmap bitmap, int type) {
        if (mInstance == null) {
            return false;
        }
        if (bitmap == null) {
            return false;
        }
        if (type < 0 || type > 7) {
            return false;
        }
        PrintUtils.onDownImgIntoPrinter(bitmap, type);
        return true;
    }

    public boolean printLabel(Bitmap bitmap, int speed, int Gap) {
        if (mInstance == null) {
            return false;
        }
        // Prints one copy of one set through TaskDataT20 with the given speed and gap values.
        TaskDataT20.printLabel(bitmap, speed, Gap, 1,1);
        return true;
    }
    public boolean printBitmap(Bitmap bitmap) {
        // Default arguments come from the image size, width / 8 and height / 8. Example: a 384 by
        // 240 bitmap passes 48 and 30.
        return printBitmap(bitmap, bitmap.getWidth() / 8, bitmap.getHeight() / 8, 1,1);
    }

    public boolean printBitmap(Bitmap bitmap, int speed, int Gaptype, int copies, int sets) {
        // For non-T10 printers the two numbers are ordered by image shape: a bitmap wider than
        // tall passes the larger of speed and Gaptype as the speed argument, any other passes the
        // smaller. Example: 48 and 30 for a 384 by 240 image send 48 as speed and 30 as gap.
        if (!bUsingT10) {
            if (speed < Gaptype) {
                if (bitmap.getHeight() < bitmap.getWidth())
                    mInstance.printT20Label(bitmap, Gaptype, speed, 1, 1,null);
                else
                    mInstance.printT20Label(bitmap, speed, Gaptype, 1, 1,null);
            } else {
                if (bitmap.getHeight() < bitmap.getWidth())
                    mInstance.printT20Label(bitmap, speed, Gaptype,1,1, null);
                else
                    mInstance.printT20Label(bitmap, Gaptype, speed, 1, 1,null);
            }
        } else {
            // T10 printers print through KMPrintT10Sync instead.
            new KMPrintT10Sync().doPrint(bitmap, null);
        }
        return true;
    }

    public boolean printT20Label(Bitmap bitmap, int speed, int Gap, List<byte[]> additionCommand) {
        // Convenience form printing one copy of one set.
        return printT20Label(bitmap,speed,Gap,1,1,additionCommand);
    }
        public boolean printT20Label(Bitmap bitmap, int speed, int Gap, int copies, int sets, List<byte[]> additionCommand){
            if (mInstance == null) {
                return false;
            }
            // Requires a singleton; the job itself is built and sent by TaskDataT20.
            TaskDataT20.printT20Label(bitmap, speed, Gap,copies, sets, additionCommand);
            return true;
        }

    public boolean isPrinterOpen() {
        return myPrinterPort.connected();
    }

    public String QueryStatus() {
        // The reader thread resumes right after the send, so the reply is left to that thread and
        // the callback; the method itself returns an empty string.
        pauseAsyncRespond();
        sendBytesData(CommandT20.CMD_ASK_STATUS);
        resumeAsyncRespond();
        return "";
    }

    public String QueryVersion() {
        // Here the reply is read synchronously with SyncReadPkg while the reader thread is paused,
        // so the thread does not take it; the method returns an empty string.
        pauseAsyncRespond();
        sendBytesData(CommandT20.CMD_DEVICE_VERSION);
        T20DataPackage pkg = SyncReadPkg(2000);
        resumeAsyncRespond();
        return "";
    }

    public int[] queryLen() {
        if (mInstance == null) {
            return null;
        }
        // Requires a singleton; the values come from PrintUtils.
        return PrintUtils.queryLen();
    }

    public int queryConnectStatus() {
        if (mInstance == null) {
            return -1;
        }
        return PrintUtils.queryConnectStatus();
    }

    /**
     * Repeats reads while the length is negative and no more than timeout milliseconds have
     * passed, then unpacks whatever the last read returned, which may still be a negative length.
     */
    private T20DataPackage SyncReadPkg(int timeout) {
        int rdlen;
        byte respData[] = new byte[100];
        long timecost = System.currentTimeMillis();
        rdlen = readBytes(respData);
        while (rdlen < 0 && (System.currentTimeMillis() - timecost) <= timeout) {
            rdlen = readBytes(respData);
        }
        return T20DataPackage.unpack(respData, rdlen);
    }
}
