/*
 * Manages one process-wide Bluetooth label printer connection and offers printing, raw byte
 * sending, status and setting queries, paired-device lookup and label drawing. getPrinterInstance
 * builds the single PrinterInstance_IMG, whose constructor replaces the shared port.
 * openConnection and closeConnection clear mPrinter on failure or close, so later calls guarded by
 * mPrinter == null report failure until a new instance is obtained. Raw bytes go out through
 * sendBytesData and sendBytesData2 in pieces of up to 512 bytes, which two volatile flags can
 * pause or abort; settings and queries go to PrintUtils and label printing to TaskDataT20. Drawing
 * needs startjob first, which creates the shared printdraw job that the load methods draw into
 * before commitjob. Every field is static, so all instances and callers share one port, one set of
 * handlers and one job.
 */
package com.brabevia.kmlib.kmprintSync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.bluetooth.TaskDataT20;
import com.brabevia.kmlib.kmcommon.device.BasePrinterPort;
import com.brabevia.kmlib.kmcommon.device.BluetoothPort;
import com.brabevia.kmlib.kmcommon.device.PrintUtils;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.utils.EAN13;
import com.brabevia.kmlib.kmprintAsync.CommandT20;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/********************************************************************************
 打印实例类。根据传入的BluetoothDevice连接系统的蓝牙打印机进行打印作业。
 通过getPrinterInstance获取单例对象：
 PrinterInstance_IMG(BluetoothDevice device, Handler mHandler, Handler callHandler)
 其中device表示系统蓝牙打印机设备，mHandler为处理打印机端口消息的Handler，
 callHandler为接收回调消息的Handler。
 *********************************************************************************/


public class PrinterInstance_IMG {
    private static final String TAG = "PrinterInstance";
    /**
     * Static, so each constructor call replaces the port for every holder of any instance. It is
     * null when the instance was built without a device, and then sendBytesData, read and
     * getPrintState report failure.
     */
    private static BasePrinterPort myPrinterPort;
    /**
     * Singleton slot. getPrinterInstance sets it, and a failed openConnection or closeConnection
     * clears it. Most print, setting and query methods return their failure value while it is
     * null, even when they are called on an existing object.
     */
    public static PrinterInstance_IMG mPrinter = null;
    /**
     * Port message handler kept from the last constructor that was given a device. openPrinter and
     * openPrintByAddress pass it on to the new instance they build.
     */
    public static Handler DeviceHandler = null;
    /**
     * Callback handler shared by all instances. The constructor and the handler overload of
     * printLabel replace it, getPrinterState sets it to null, and chkPrinterStatusAsync tests it.
     */
    public static Handler receiveCallHandler = null;
    /**
     * Current drawing job. Each startjob replaces it with a new printdraw, and every drawing
     * method returns false or 0 while it is null.
     */
    public static printdraw mDraw = null;
    /**
     * Volatile, so a value set on another thread is seen by the sending loops, which return -3
     * after the current chunk once it is true.
     */
    public static volatile boolean isstopwritedata = false;
    /**
     * While true, the sending loops spin between chunks without sleeping. They leave only when it
     * is cleared or when isstopwritedata is set.
     */
    public static volatile boolean ispausewritedata = false;
    static Thread thread = null;
    public static byte[] data2 = new byte[10];
    public static int len2 = 0;
    public static int times2 = 0;
    /**
     * Alignment codes limited to 0, 1 or 2 by the setters below; both start at 0.
     */
    public static int Horizontal = 0;
    public static int Vertical = 0;
    /**
    * PrinterInstance构造函数。使用系统BluetoothDevice建议连接对象。
    * */
    public PrinterInstance_IMG(BluetoothDevice CurrentPrinter, Handler mHandler, Handler callHandler) {
        // Without a device the port is cleared, so the instance cannot open, send or read, and
        // DeviceHandler keeps its previous value.
        if (CurrentPrinter != null) {
            myPrinterPort = new BluetoothPort(CurrentPrinter,mHandler);
            DeviceHandler = mHandler;
        } else {
            myPrinterPort = null;
        }
        // Assigned even when the device is null, so a null callHandler clears any handler set
        // earlier.
        receiveCallHandler = callHandler;
    }
    /**
     * Returns the existing instance whenever there is one and ignores the new arguments; the
     * device and handlers take effect only after mPrinter has been cleared. It is synchronized on
     * the class, so two threads cannot both see null and build two instances.
     */
    public static synchronized PrinterInstance_IMG getPrinterInstance(
            BluetoothDevice CurrentPrinter, Handler mHandler, Handler callHandler) {
        if (mPrinter == null) {
            // 不能确定此函数属于哪一个线程执行，必须对mPrinter加以保护防止重复创建对象
            mPrinter = new PrinterInstance_IMG(CurrentPrinter, mHandler,
                    callHandler);
        }
        return mPrinter;
    }
     /**
      * Same as the three-argument version. printerportType is accepted but not used, and the port
      * built is always a BluetoothPort.
      */
     public static synchronized PrinterInstance_IMG getPrinterInstance(
            BluetoothDevice CurrentPrinter, Handler mHandler,
            int printerportType, Handler callHandler) {
        if (mPrinter == null) {
            // 不能确定此函数属于哪一个线程执行，必须对mPrinter加以保护防止重复创建对象
            mPrinter = new PrinterInstance_IMG(CurrentPrinter, mHandler,
                    callHandler);
        }
        return mPrinter;
    }
    /*
    *连打开打印机，打开失败时释放打印机对象
    **/
    public boolean openConnection() {
        // Returns false without touching mPrinter when the instance has no port.
        if (myPrinterPort == null) {
            return false;
        }
        boolean openResult = myPrinterPort.open();
        // A failed open clears the singleton, so the next getPrinterInstance builds a fresh
        // instance and port instead of returning this one.
        if (!openResult) {
            mPrinter = null;
        }
        return openResult;
    }
    /*
    *断开打印机端口,释放打印机对象
    **/
    public void closeConnection() {
        // mPrinter is cleared even when there is no port. The static port object itself stays
        // until the next constructor replaces it.
        if (myPrinterPort != null) {
            myPrinterPort.close();
        }
        mPrinter = null;
    }
    /**
     * 打印标签。
     picturebitmap:设置一个Bitmap对象作为打印图片。
     verticalpixel：垂直偏移量。
    horizontalpixel：水平偏移量。
    densitylevel:密度。
    speedlevel：速度。
     * **/
    public boolean printLabel(Bitmap PictureBitmap, int verticalpixel ,int horizontalpixel,int densitylevel,int speedlevel) {
        // Only the singleton slot is checked, not the port or its connection, so this can return
        // true while nothing is connected.
        if (mPrinter == null)
            return false;
        TaskDataT20.printT20Label(PictureBitmap,verticalpixel,horizontalpixel,densitylevel,speedlevel,null);
        return true;
    }

     /**
     * 打印标签。
     picturebitmap:设置一个Bitmap对象作为打印图片。
     verticalpixel：垂直偏移量。
    horizontalpixel：水平偏移量。
    densitylevel:密度。
    speedlevel：速度。
     handler为接收打印机回调消息的Handler，可以通过getPrinterState接口查询状态
    **/
    public boolean printLabel(Bitmap PictureBitmap, int verticalpixel ,int horizontalpixel,int densitylevel,int speedlevel,Handler handler) {
        if (mPrinter == null)
            return false;
		// The given handler becomes the shared callback handler, yet TaskDataT20 still receives
		// null as its handler argument.
		receiveCallHandler = handler;
        TaskDataT20.printT20Label(PictureBitmap,verticalpixel,horizontalpixel,densitylevel,speedlevel,null);
        return true;
    }

    /**
     * 打印标签。
     picturebitmap:设置一个Bitmap对象作为打印图片。
     xpoint：垂直方向偏移量。
    ypoint：水平偏移量。
     */
    public boolean printT20Label(Bitmap PictureBitmap, int xpoint ,int ypoint) {
        if (mPrinter == null)
            return false;
        // Density and speed levels are fixed at 1, and the offsets go to TaskDataT20.printLabel
        // rather than printT20Label.
        TaskDataT20.printLabel(PictureBitmap,xpoint,ypoint,1,1);
	return true;
    }
    /**
    * 打印标签。
     picturebitmap:设置一个Bitmap对象作为打印图片。
     verticalpixel:水平方向偏移量，单位点(dot)。
     horizontalpixel:垂直方向偏移量，单位点(dot)。
     densitylevel:密度。
     speedlevel:速度。
    **/
    public boolean printT20Label(Bitmap PictureBitmap,int verticalpixel,int horizontalpixel,int densitylevel,int speedlevel) {
        if (mPrinter == null)
            return false;

        TaskDataT20.printT20Label(PictureBitmap,verticalpixel,horizontalpixel,densitylevel,speedlevel,null);
        return true;
    }
    /*
    发送数据个打印机
    printerCommand需要发送的字节流
    **/
    public int sendBytesData(byte[] printerCommand) {
        // Return codes: -1 means no port, -2 means null or empty input, -3 means stopped by
        // isstopwritedata or a failed final write, and otherwise it is the input length.
        if (myPrinterPort == null)
            return -1;
        if (printerCommand == null || printerCommand.length == 0) {
            return -2;
        }

        /**
         * 打印分包发送
         *
         * */
        int count = 512;
        Log.d("10000", "分包大小:" + count);
        // Splits the data into repetNum full 512-byte chunks plus a tail. For 1300 bytes, repetNum
        // is 2, the chunks cover bytes 0-511 and 512-1023, and bNew holds the remaining 276 bytes.
        int repetNum = printerCommand.length / count;
        // One buffer is reused for every full chunk and refilled by arraycopy before each write.
        byte[] b = new byte[count];
        byte[] bNew = new byte[printerCommand.length - (count * repetNum)];
        int a = 0;
        if (repetNum >= 1) {
            for (a = 0; a <= repetNum - 1; a++) {
                System.arraycopy(printerCommand, a * count, b, 0, count);
                myPrinterPort.write(b);
                try {
                    // A 20 ms gap follows each full chunk, so 1300 bytes incur two sleeps, about
                    // 40 ms. An interrupt only prints the stack trace, and sending continues.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The stop flag is checked only after a chunk has been written, so a chunk already
                // sent still reaches the port.
                if (isstopwritedata) {
                    return -3;
                }
                // Busy-waits without sleeping while paused; only the stop flag ends the wait
                // early, with -3.
                while (ispausewritedata) {
                    if (isstopwritedata) {
                        return -3;
                    }
                }
            }

            // After the loop a equals repetNum, so the tail starts at offset repetNum * 512.
            System.arraycopy(printerCommand, a * count, bNew, 0, printerCommand.length - repetNum * count);
            if (myPrinterPort.write(bNew) < 0) {
                return -3;
            }
        } else {
            // Input shorter than 512 bytes goes out in a single write, with no sleep and no flag
            // check.
            if (myPrinterPort.write(printerCommand) < 0) {
                return -3;
            }
        }

        return printerCommand.length;
    }
    /**
     * Packs the given arrays into batches without splitting any array, then writes each batch with
     * the same 20 ms pause and the same stop and pause checks as sendBytesData. It returns -1, -2
     * or -3 like sendBytesData, but on success it returns the number of input arrays rather than
     * bytes.
     */
    public int sendBytesData2(ArrayList<byte[]> printerCommand) {
        if (myPrinterPort == null)
            return -1;
        if (printerCommand == null || printerCommand.size() == 0) {
            return -2;
        }

        /**
         * 打印分包发送
         *
         * */
        int count = 512;
        ArrayList<byte[]> data = new ArrayList<byte[]>();
        byte[] temp = new byte[0];
        int datasize = 0;
        // Arrays are appended to temp until the next one would push the running total past 512.
        // Then temp becomes a batch and the total restarts at that array's length. For arrays of
        // 300, 300 and 100 bytes the batches are 300 and 400 bytes, and an array longer than 512
        // ends up alone in its batch.
        for (byte[] a : printerCommand) {
            datasize += a.length;
            if (datasize > count) {
                data.add(temp);
                temp = new byte[0];
                datasize = a.length;
            }
            // temp grows by copying into a new array on every append rather than into a
            // preallocated buffer.
            byte[] bb = new byte[temp.length + a.length];
            System.arraycopy(temp, 0, bb, 0, temp.length);
            System.arraycopy(a, 0, bb, temp.length, a.length);
            temp = bb;
        }
        // Adds the last partial batch, which the loop itself never flushes.
        if (temp.length > 0) {
            data.add(temp);
        }

        for (byte[] b : data) {
            // Here -3 comes only from the stop flag; the batch writes are made without inspecting
            // their return value.
            myPrinterPort.write(b);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (isstopwritedata) {
                    return -3;
                }
            while (ispausewritedata) {
                    if (isstopwritedata) {
                        return -3;
                    }
                }
        }

        return printerCommand.size();
    }
    /**
     * True only when a port exists and reports itself connected. It does not depend on mPrinter.
     */
    public boolean getPrintState(){
        if (myPrinterPort == null) {
            return false;
        }
        return myPrinterPort.connected();
    }

    /**
     * Returns -1 without a port, -2 for a null or empty buffer, and otherwise whatever the port's
     * read returns; getPrinterState treats zero or below as no data yet.
     */
    public int read(byte [] result) {
        int readCounts = 0;
        if (myPrinterPort == null) {
            return -1;
        }
        if (result == null || result.length == 0){
            return -2;
        }
        readCounts =  myPrinterPort.read(result);
        return readCounts;
    }

    public PrinterStatus getPrinterState(int timeout){
        // Clears the callback handler first. Status then arrives by polling here, and
        // chkPrinterStatusAsync sends nothing until a handler is set again.
        receiveCallHandler = null;
        if (mPrinter == null)
            return PrinterStatus.Fail;
        long Nowtime = System.currentTimeMillis();
        int l = 0;
        byte[] Status;

        // The send result is ignored; a missing port shows up only as reads returning -1 until the
        // timeout.
        byte[] cmd = CommandT20.CMD_ASK_STATUS;
        mPrinter.sendBytesData(cmd);
        // Polls with a fresh 10-byte buffer each pass until read returns a positive count or more
        // than timeout milliseconds have passed. The body runs at least once even for a timeout of
        // 0.
        do {
            Status = new byte[10];
            l = read(Status);
        } while (l<=0&&(System.currentTimeMillis()-Nowtime <= timeout));
        // A valid reply starts with 0x1E and then 0x02, and carries the state in byte 2. After a
        // timeout the last buffer holds only its default zeros, so this check yields Fail.
        if (Status[0] != (byte) (0x1E) || Status[1] != (byte) (0x02))
            return PrinterStatus.Fail;
        return PrinterStatus.fromT20(Status[2]);
    }
    /**
     * 设置打印浓度
     *
     *  @param density int
     *        0~14
     *  @return ture/false
     *  */

    public boolean setPrintDesity(int density) {
        if (mPrinter == null)
            return false;
        // Only 0 to 14 inclusive reach PrintUtils; anything else returns false and sends nothing.
        if (density < 0 || density > 14)
            return false;
        PrintUtils.setPrintDesity(density);
        return true;
    }

    /**
     * 设置打印速度
     *
     *  @param speed int
     *        0~4
     *
     *  @return ture/false
     *        true: 表示打印速度设置成功；
     *        false：表示打印速度设置失败。
     *  */
    public boolean setPrintSpeed(int speed) {
        if (mPrinter == null)
            return false;
        // Only 0 to 4 inclusive reach PrintUtils; anything else returns false and sends nothing.
        if (speed < 0 || speed > 4)
            return false;
        PrintUtils.setPrintSpeed(speed);
        return true;
    }

    /**
     * 设置热敏纸打印质量
     *
     *	@param type int
     * 	0=低精度 1=中等精度 2=高精度
     *
     *  @return ture/false
     *        true: 表示设置成功！
     *        false: 表示设置失败！
     *  */
    public boolean setPrintQulity(int type) {
        if (mPrinter == null)
            return false;
        // Anything outside 0 to 2 is rejected before delegating.
        if (type > 2 || type < 0) {
            return false;
        }
        PrintUtils.setPrintQulity(type);
        return true;
    }

    /**
     * 设置打印纸类型
     *
     *	@param type int
     * 	0=间隙纸 1=连续纸 2=黑标纸
     *
     *  @return ture/false
     *        true: 表示设置成功！
     *        false: 表示设置失败！
     *  */
    public boolean setPageType(int type) {
        if (mPrinter == null)
            return false;
        // Same 0 to 2 range check as setPrintQulity, applied before PrintUtils is called.
        if (type > 2 || type < 0) {
            return false;
        }
        PrintUtils.setPageType(type);
        return true;
    }

    /**
     * 查询打印机状态
     *
     *  @param type int
     * 	1=查询打印机是否双色 		return 0:单色, 1:双色
     * 	2=查询打印机页状态 		return 0:缺纸   1:有纸
     * 	3=查询打印机打印头状态 	return 0:关闭   1:打开
     * 	4=查询盖子状态 			return 0:关闭   1:打开
     *
     *  @return 返回整数
     *  */
    public int  getPrinterStatus(int type) {
        if (mPrinter == null)
            return -1;
        // -1 is returned both when there is no instance and when type is outside 1 to 4.
        if (type > 4 || type < 1)
            return -1;
        return PrintUtils.getPrinterStatus(type);
    }

    /**
     * 查寻打印机参数
     *
     *  @param type int
     * 	65=查询打印机 SN 					return 打印机完整SN
     * 	66=查询打印机名称					return 打印机型号
     * 	67=查询BootLoader版本				return 打印机BootLoader版本
     * 	68=查询固件版本						return 打印机固件版本
     *	69=查询打印机品牌					return 打印机品牌
     *	70=查询打印机当前設定的浓度、速度	return 打印机当前設定的浓度、速度
     *
     *  @return 返回查询结果
     *  */
    public String findPrinterInfo(int type) {
        if (mPrinter == null)
            return null;
        // Accepts only the six codes 65 to 70; null means either no instance or an unknown code.
        if (type > 70 || type < 65) {
            return null;
        }
        return PrintUtils.sendFindPrint(type);
    }

    /**
     * 獲取打印机打印状态
     *
     *  @param type 1 或 2
     *  @return -1:不能連接打印機或参数无效
     *  */
    public int  queryPrintingStatus(int type) {
        if (mPrinter == null)
            return -1;
        // Only types 1 and 2 are passed on.
        if (type != 1 && type != 2) {
            return -1;
        }

        return PrintUtils.queryPrintingStatus(type);
    }

    /**
     * 獲取标签宽度和间隙
     *
     *  @return int[] 宽度和间隙
     *  */
    public int  [] queryLen() {
        if (mPrinter == null)
            return null;

        return PrintUtils.queryLen();
    }

    /**
     * 獲取打印机电量信息
     *
     *  @return byte[]
     *  */
    public byte[] getPrintV(){
        if (mPrinter == null)
            return null;

        return PrintUtils.queryBattery();
    }

    /**
     * 查询打印机连接状态
     *
     *  @return 1 已连接 0 断线  -1 未连接
     *  */
    public int queryConnectStatus() {
        if (mPrinter == null)
            return -1;

        return PrintUtils.queryConnectStatus();
    }

    /**
     * 关机
     *
     *  @return ture/false
     *        true: 表示设置成功！
     *        false: 表示设置失败！
     *  */
    public boolean powerOff() {
        if (mPrinter == null)
            return false;

        // Returns true once the request has been handed to PrintUtils; nothing here confirms that
        // the printer turned off.
        PrintUtils.powerOff();
        return true;
    }

    public static BluetoothDevice getFirstPrinter() {
        // getDefaultAdapter is used without a null check here and in the lookups below, so these
        // methods need a device with Bluetooth hardware.
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter
                .getDefaultAdapter().getBondedDevices();
        BluetoothDevice printerdevice = null;
        if (pairedDevices != null) {
            if (pairedDevices.iterator() != null) {
                if (pairedDevices.iterator().hasNext()) {
                    // Takes whichever bonded device the set's iterator yields first; the choice is
                    // not made by name. Returns null when nothing is bonded.
                    printerdevice = pairedDevices.iterator().next();
                }
            }
        }
        return printerdevice;
    }

    public static String getAllPrinters(String searchWord) {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter
                .getDefaultAdapter().getBondedDevices();
        StringBuilder sb = new StringBuilder();
        // A null searchWord becomes empty, and contains with an empty string matches every name,
        // so null lists every bonded device.
        if (searchWord == null) {
            searchWord = "";
        }
        if (pairedDevices != null) {
            Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
            while (iterator.hasNext()) {
                BluetoothDevice targetDevice =  iterator.next();
                if (targetDevice.getName().contains(searchWord)) {
                    // Each match is followed by a comma, so matches A and B give "A,B," and no
                    // match gives an empty string.
                    sb.append(targetDevice.getAddress());
                    sb.append(",");
                }
            }

        }
        return sb.toString();
    }

    /**
     * 根据传入的打印机名称，返回匹配的打印机蓝牙地址列表
     * */
    public static List<String> getAllPrinterAddress(String searchWord) {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        List<String> PrinterAddress = new ArrayList<String>();
        if (pairedDevices != null) {
            Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
            while (iterator.hasNext()) {
                BluetoothDevice targetDevice = iterator.next();
                // searchWord is not defaulted here, so it must be non-null, because
                // String.contains throws NullPointerException on null. The match is a
                // case-sensitive substring test on the name.
                if (targetDevice.getName().contains(searchWord)) {
                    PrinterAddress.add(targetDevice.getAddress());
                }
            }

        }
        return PrinterAddress;
    }

    /**
    * 根据打印机名称返回BluetoothDevice
    **/
    public static List<BluetoothDevice> getDevicebyName(String searchWord) {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        List<BluetoothDevice> PrinterAddress = new ArrayList<BluetoothDevice>();
        if (pairedDevices != null) {
            Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
            while (iterator.hasNext()) {
                BluetoothDevice targetDevice = iterator.next();
                // Case-sensitive substring match on the device name, so a short word can return
                // several devices.
                if (targetDevice.getName().contains(searchWord)) {
                    PrinterAddress.add(targetDevice);
                }
            }

        }
        return PrinterAddress;
    }

    public static List<BluetoothDevice> getDevicebyAddress(String searchWord) {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        List<BluetoothDevice> PrinterAddress = new ArrayList<BluetoothDevice>();
        if (pairedDevices != null) {
            Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
            while (iterator.hasNext()) {
                BluetoothDevice targetDevice =  iterator.next();
                // Matches any address that contains searchWord, so a partial address can return
                // several devices.
                if (targetDevice.getAddress().contains(searchWord)) {
                    PrinterAddress.add(targetDevice);
                }
            }

        }
        return PrinterAddress;
    }

    /**
     * 根据打印机名称打开第一台打印机
     **/
    public static boolean openPrinter(String prnname) {
        Set<BluetoothDevice> devices = BluetoothAdapter
                .getDefaultAdapter().getBondedDevices();
        boolean opened = false;
        if (devices != null) {
            Iterator<BluetoothDevice> it = devices.iterator();
            while (it.hasNext()) {
                BluetoothDevice device = it.next();
                // Once a device opens, opened stays true and later matches are skipped. If opening
                // fails, openConnection has cleared mPrinter, so the next matching device gets a
                // fresh instance. Returns false when no name matches or every match fails.
                if (!opened && device.getName().contains(prnname)) {
                    // Closing clears mPrinter, which lets getPrinterInstance below build an
                    // instance for this device instead of returning the old one.
                    if (mPrinter != null) {
                        mPrinter.closeConnection();
                    }

                    // The previous instance's handlers carry over through the static fields.
                    getPrinterInstance(device, DeviceHandler,receiveCallHandler);
                    opened = mPrinter.openConnection();
                }
            }
        }

        return opened;
    }

    /**
     * 根据打印机地址打开打印机
     **/

    public static boolean openPrintByAddress(String bluetoothAddress) {
        boolean isSucess = false;
        // getRemoteDevice returns an object for any valid address, even one that is not bonded or
        // in range, so such a failure appears only as openConnection returning false.
        BluetoothDevice curDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothAddress);
        // Any open connection is closed first, so the instance below is built for curDevice.
        if (mPrinter != null) {
            mPrinter.closeConnection();
        }
        getPrinterInstance(curDevice, DeviceHandler,receiveCallHandler);
        isSucess = mPrinter.openConnection();
        return isSucess;
    }
    /**
     * Each call discards any job in progress and starts a new printdraw of the given size; the
     * static two-argument form does the same without an orientation.
     */
    public void startjob(int width, int height,int orientation) {
        mDraw = new printdraw();
        mDraw.startjob(width, height, orientation);
    }
    public static void startjob(int width, int height) {
        mDraw = new printdraw();
        mDraw.startjob(width, height);
    }
    public boolean commitjob() {
        // mDraw is not cleared here, so drawing calls after commitjob still go to the same job
        // until startjob replaces it.
        if (mDraw == null)
            return false;

        return mDraw.commitjob();
    }
    /**
     * 设置绘图字体大小，*有下列函数需要 设置后才可以使用
     *
     *  @param textsize float
     *        单位 mm
     *
     *  @return ture/false
     *        true: 表示设置成功；
     *        false: 表示失败。
     *  */
    public static boolean setTextsize(float textsize) {
        // Before startjob this returns false, and the size is not stored anywhere in this class.
        if (mDraw == null)
            return false;

        mDraw.setTextsize(textsize);
        return true;
    }

    /**
     * 获取绘图字体大小
     *
     *  @return  float
     *        单位 mm，未开始作业时返回0
     *  */
    public static float getTextsize() {
        // 0 is returned before any job starts, which callers cannot tell apart from a job whose
        // size is 0.
        if (mDraw == null)
            return 0;

        return mDraw.getTextsize();
    }

    /**
     * 绘图字符串
     *
     *  @param strcontent 需要绘图的字符内容
     *        xpoint：横向偏移
     *        ypoint：纵向偏移
     *        width 宽度
     *        height 高度
     *
     *  @return true or false
     *        true: 表示成功；
     *        false: 表示失败。
     *  */
    public static boolean loadText(String strcontent, int xpoint,
                                   int ypoint, int width, int height) {
        if (mDraw == null)
            return false;
        // The drawing wrappers all follow this shape: false only when no job exists, otherwise
        // true without checking what printdraw did with the call.
        mDraw.drawText(strcontent, xpoint,ypoint, width, height);
        return true;
    }

    public static boolean loadText(String strcontent, int xpoint,
                                   int ypoint, int width, int height, float textsize) {
        if (mDraw == null)
            return false;
        mDraw.drawText(strcontent, xpoint,ypoint, width, height, textsize);
        return true;
    }
    /**
     * 绘图字符串
     *
     *  @param strcontent 需要绘图的字符内容
     *        xpoint：横向偏移
     *        ypoint：纵向偏移
     *        width 宽度
     *        height 高度
     *        rotation  選轉角度 0 / 90 / 180 / 270
     *
     *  @return true or false
     *        true: 表示成功；
     *        false: 表示失败。
     *  */
    public static boolean loadText(String strcontent, int xpoint, int ypoint, int width, int height,int rotation) {
        if (mDraw == null)
            return false;

        // The last int goes to printdraw as a rotation. This overload differs from the float
        // overload above only by parameter type, so passing 90 selects rotation and 90f selects
        // text size.
        mDraw.drawText(strcontent, xpoint, ypoint, width, height, rotation);
        return true;
    }

    /**
     * Unlike the other loadText overloads this is an instance method, though it uses the same
     * static job.
     */
    public boolean loadText(String strcontent, int xpoint, int ypoint, int width, int height, float textsize, int rotation) {
        if (mDraw == null)
            return false;

        mDraw.drawText(strcontent, xpoint, ypoint, width, height, textsize, rotation);
        return true;
    }

    /**
     * 绘图条形码
     *
     *  @param strcontent 需要绘图的字符内容
     *        barcodetype 條碼類型
     *        xpoint：横向偏移
     *        ypoint：纵向偏移
     *        width 宽度
     *        height 高度
     *        rotation  選轉角度 0 / 90 / 180 / 270
     *
     *  @return true or false
     *        true: 表示成功；
     *        false: 表示失败。
     *  */
    public static boolean loadbarcode(String strcontent, int barcodetype,
                                      int xpoint, int ypoint, int width, int height) {
        if (mDraw == null)
            return false;

        // The barcode type moves to the end of the argument list for printdraw.drawbarcode.
        mDraw.drawbarcode(strcontent, xpoint, ypoint, width, height, barcodetype);
        return true;
    }

    public static boolean loadbarcode(String strcontent, int barcodetype,
                                      int xpoint, int ypoint, int width, int height,int rotation) {
        if (mDraw == null)
            return false;

        mDraw.drawbarcode(strcontent, xpoint, ypoint, width, height, barcodetype, rotation);
        return true;
    }

    public boolean drawEAN13C(String barcode, String textstring, int x, int y, int width,
                              int height, int rotation)
    {
        boolean reuslt = false;
        if (mDraw == null)
            return reuslt;

        EAN13 barInstance = null;
        try{
            barInstance = new EAN13();
            // The bar size and the bitmap size are the inputs divided by 12.5 and truncated.
            // Rotation 90 gives a bar size of 7, and a 250 by 100 area asks EAN13 for a 20 by 8
            // bitmap, which drawimage then receives with the original width and height.
            int barsize = (int)(rotation/12.5);
            barInstance.setData(barcode, textstring, barsize, barsize);
            Bitmap barBitmap = barInstance.getBitmap((int)(width/12.5), (int)(height/12.5));
            mDraw.drawimage(barBitmap, x, y, width, height);
            reuslt = true;
        }catch(Exception ex){
            ex.printStackTrace();
            reuslt = false;
        }
        return reuslt;
    }

    /**
     * 绘图二维码
     *
     *  @param strcontent 需要绘图的字符内容
     *        xpoint：横向偏移
     *        ypoint：纵向偏移
     *        qrcodesize 二维码模块大小
     *
     *  @return true or false
     *        true: 表示成功；
     *        false: 表示失败。
     *  */
    public boolean loadqrcode(String strcontent, int xpoint, int ypoint,
                              int qrcodesize) {
        if (mDraw == null)
            return false;
        // An instance method, but it draws into the same shared static job as the static wrappers.
        mDraw.drawqrcode(strcontent, xpoint, ypoint, qrcodesize);
        return true;
    }

    /**
     * 设置绘图线条宽度，*有下列函数需要 设置后才可以使用
     *
     *  @param linesize float
     *        单位 mm
     *
     *  @return ture/false
     *        true: 表示设置成功；
     *        false: 表示失败。
     *  */
    public static boolean setLinesize(float linesize) {
        if (mDraw == null)
            return false;
        mDraw.setLinesize(linesize);
        return true;
    }

    /**
     * 获取绘图线条宽度
     *
     *  @return  float
     *        单位 mm，未开始作业时返回0
     *  */
    public static float getLinesize() {
        if (mDraw == null)
            return 0;

        return mDraw.getLinesize();
    }

    /**
     * 绘图线条
     *
     *  @param xStart x起始位置
     *         yStart y起始位置
     *         xEnd x结束位置
     *         yEnd y结束位置
     *  @return true or false
     *        true: 表示成功；
     *        false: 表示失败。
     *  */
    public static boolean loadline(int xStart, int yStart, int xEnd,int yEnd, int pixel) {
        if (mDraw == null)
            return false;
        mDraw.drawline(xStart, yStart, xEnd, yEnd, pixel);
        return true;
    }

    public static boolean loadline(int xStart, int yStart, int xEnd,int yEnd, int pixel, float linesize) {
        if (mDraw == null)
            return false;
        mDraw.drawline(xStart, yStart, xEnd, yEnd, pixel, linesize);
        return true;
    }

    /**
     * Overloads share a parameter position: an int argument there selects rotation, a float
     * selects line size.
     */
    public static boolean loadline(int xStart, int yStart, int xEnd,int yEnd, int pixel, int rotation) {
        if (mDraw == null)
            return false;
        mDraw.drawline(xStart, yStart, xEnd, yEnd, pixel, rotation);
        return true;
    }

    public static boolean loadline(int xStart, int yStart, int xEnd,int yEnd, int pixel, int rotation, float linesize) {
        if (mDraw == null)
            return false;
        // Here linesize goes to drawline ahead of pixel and rotation, an order unlike the other
        // loadline overloads.
        mDraw.drawline(xStart, yStart, xEnd, yEnd, linesize, pixel, rotation);
        return true;
    }
    /**
     * 绘图圆形
     *
     *  @param x x起始位置
     *         y y起始位置
     *         rp 半径
     *         pixel 线条像素
     *  @return true or false
     *        true: 表示成功；
     *        false: 表示失败。
     *  */
    public static boolean loadcircular(int x, int y, int rp, int pixel) {
        if (mDraw == null)
            return false;
        mDraw.drawcircular(x, y, rp, pixel);
        return true;
    }

    public static boolean loadcircular(int x, int y, int rp, int pixel, float rotation) {
        if (mDraw == null)
            return false;
        mDraw.drawcircular(x, y, rp, pixel, rotation);
        return true;
    }

    /**
     * 绘图橢圓
     *
     *  @param x x起始位置
     *         y y起始位置
     *        linewidth 线条宽度
     *        pixel 线条像素
     *  */
    public static boolean loadellipse(int x, int y, int rpANDfp, int linewidth, int pixel) {
        if (mDraw == null)
            return false;

        // rpANDfp is passed through as one value; the six-argument overload uses that position for
        // fillpercent.
        mDraw.drawellipse(x, y, rpANDfp, linewidth, pixel);
        return true;
    }

    public static boolean loadellipse(int xStart, int yStart, int fillpercent,int linewidth, int pixel, float rotation) {
        if (mDraw == null)
            return false;
        mDraw.drawellipse(xStart, yStart, fillpercent, linewidth, pixel, rotation);
        return true;
    }

    /**
     * 绘图矩形
     *
     *  @param xStart x起始位置
     *         yStart y起始位置
     *         xEnd x结束位置
     *         yEnd y结束位置
     *         linewidth 线条宽度
     *        pixel 线条像素
     *  @return true or false
     *        true: 表示成功；
     *        false: 表示失败。
     *  */
    public static boolean loadrectangle(int xStart, int yStart, int xEnd,int yEnd, int linewidth, int pixel) {
        if (mDraw == null)
            return false;
        mDraw.drawrectangle(xStart, yStart, xEnd, yEnd, linewidth, pixel);
        return true;
    }

    public static boolean loadrectangle(int xStart, int yStart, int xEnd,int yEnd,  int linewidth, int pixel, float rotation) {
        if (mDraw == null)
            return false;
        mDraw.drawrectangle(xStart, yStart, xEnd, yEnd, linewidth, pixel, rotation);
        return true;
    }

    /**
     *
     * @param bmp  对应的位图
     * @param x   起始X轴的位置
     * @param y   起始Y轴的位置
     * @param width 宽度
     * @param height 高度
     * @return true or false
     *
     */
    public static boolean loadimage(Bitmap bmp,int x,int y,int width,int height) {
        if (mDraw == null)
            return false;
        mDraw.drawimage(bmp, x, y, width, height);
        return true;
    }
    /**
     * 获取上传图像位图
     *
     *  @return  Bitmap 当前上传图像
     *  */
    public static Bitmap getprintbitmap() {
        if (mDraw == null)
            return null;
        // Returns null before any job starts; otherwise, the bitmap printdraw currently holds.
        return mDraw.getprintbitmap();
    }

    /** 设置水平对齐方式，只接受0、1、2，其他值忽略 */
    public void setItemHorizontalAlignment(int value) {
        // Values outside 0 to 2 leave the previous alignment unchanged rather than resetting it.
        // The setter is an instance method but writes the shared static field.
        switch(value){
            case 0:
                Horizontal = value;
                break;
            case 1:
                Horizontal = value;
                break;
            case 2:
                Horizontal = value;
                break;
        }

    }

    public static int getItemHorizontalAlignment() {
        return Horizontal;
    }

    /** 设置垂直对齐方式，只接受0、1、2，其他值忽略 */
    public void setItemVerticalAlignment(int value) {
        // Same rule as the horizontal setter: only 0, 1 or 2 replace the stored value.
        switch(value){
            case 0:
                Vertical = value;
                break;
            case 1:
                Vertical = value;
                break;
            case 2:
                Vertical = value;
                break;
        }

    }
    public static int getItemVerticalAlignment() {
        return Vertical;
    }
    public void chkPrinterStatusAsync() {
        // Sends the status request only while a callback handler is set. The reply is not read
        // here, unlike in getPrinterState, and the call goes through mPrinter, which must be
        // non-null.
        if (receiveCallHandler != null) {
            byte[] cmd = CommandT20.CMD_ASK_STATUS;
            mPrinter.sendBytesData(cmd);
        }
    }
}
