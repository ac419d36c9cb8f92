/*
 * Keeps one static printer connection over a Bluetooth SPP port, plus a background thread that
 * parses the printer's replies. getInstance builds the instance from the device address. The
 * constructor's setCallback marks it running and starts the receive thread. That thread reads
 * through the current static instance, buffers partial data, extracts framed packets with
 * PacketCodec and maps each command code to a Listener callback. Outgoing data goes through
 * writeBytes, which splits it into 512-byte writes and checks the static paused and abort flags
 * between chunks. close and a failed open clear the static instance, so the thread idles and the
 * next getInstance builds a fresh connection.
 */
package app.printer.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.bluetooth.printer.PacketCodec;
import app.bluetooth.printer.PrintTask2;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterProperty;
import app.print.barcode.PrinterStatus2;
import app.loader.listener.Listener;
import app.printer.bitmap.PrintCommands;
import app.util.Logger;
import app.util.StringUtils;
import app.util.Stopwatch;
import printer.bluetooth.BluetoothSppPort;
import printer.bluetooth.PrinterDevice;
import printer.bluetooth.PrinterPort;
import printer.bluetooth.PrinterSupport;

import java.util.List;

public class PrinterInstance {
    /**
     * Holds the page number from the latest command-1 packet, which is passed to onImageLoaded.
     */
    private static int pageNumber;
    private static PrinterInstance instance;
    /**
     * Static flags polled by writeBytes between chunks. paused holds it in a loop, and abort makes
     * it return -3.
     */
    public static boolean paused = false;
    public static boolean abort = false;
    private static Thread receiveThread;
    private static PrinterStatus2 lastStatus;
    /**
     * Set by getInstance from PrinterSupport.isLegacyModel on the device name.
     */
    private boolean hasAddress;
    private PrinterDevice device;
    private boolean running;
    private PrinterPort port;

    private Listener callback=null;
    /**
     * Counts the bytes in receiveBuffer that are valid and not yet consumed. Together they carry
     * an incomplete packet over to the next read.
     */
    private int receiveLength =0;
    private byte[] receiveBuffer;

    private PrinterInstance(BluetoothDevice device, Handler handler, Listener callback2) {
        port=new BluetoothSppPort(device, handler);
        setCallback(callback2);
    }

    /**
     * Starts at most once per process, because receiveThread is never cleared; instances created
     * after close or resetInstance reuse it. Inside it, running belongs to the instance that
     * started it, while reads, callbacks and the reported device go through the current static
     * instance.
     */
    private void startReceiveThread() {
        if(receiveThread !=null)
            return ; //已经启动了

        Logger.logPlain("启动T20接收（checkReceiveData)!");
        receiveThread=new Thread(() -> {
            for (;;) {
                // Polls every 100 ms while the starting instance is not running or no static
                // instance exists, for example after close.
                if (!running || instance == null)
                    Stopwatch.sleep(100);
                else {
                    try {
                        byte[] tempBuffer = new byte[100];
                        // Reads up to 100 bytes, with readBytes passing a 2000 timeout to
                        // port.read. A zero or negative result skips this cycle.
                        int len = instance.readBytes(tempBuffer);
                        if (len <= 0)
                            continue;

                        // Limits buffered data to 200 bytes by dropping older leftovers. With 150
                        // buffered and 60 new, the buffer restarts with only the 60 new bytes.
                        if (receiveLength + len > 200)
                            receiveLength =0;
                        // 保留接收到的剩余数据
                        byte[] temp = new byte[receiveLength + len];
                        if (receiveLength >0)
                            System.arraycopy(receiveBuffer, 0, temp, 0, receiveLength);
                        System.arraycopy(tempBuffer, 0, temp, receiveLength, len);
                        receiveBuffer = temp;
                        receiveLength += len;

                        Logger.logPlain("接收数据:" + StringUtils.bytesToHexN(receiveBuffer, receiveLength));

                        // 1.解析数据包（循环处理多包）
                        while(true) {
                            // 找包头
                            int headerPosition = PacketCodec.findSeparator(receiveBuffer, receiveLength);
                            // With no separator in the buffer, the bytes are kept for the next
                            // read.
                            if (headerPosition < 0)
                                break;

                            // 解析
                            PacketCodec.DataPacket packet = PacketCodec.parseRange(receiveBuffer, headerPosition, receiveLength);
                            if (packet == null) { // 数据不完整，等下一次
                                break;
                            }
                            // The consumed length comes from the static DataPacket.consumedLength,
                            // not from the packet object.
                            int PacketLength = PacketCodec.DataPacket.consumedLength;

                            Logger.logPlain("接收一个包" + packet.cmd);

                            Bundle bundle = new Bundle();
                            bundle.putByteArray("result", tempBuffer);
                            PrinterDevice device = instance.device;
                            // Maps command codes to listener events. Code 1 reports a printed
                            // page, 2 a status, 9 the battery level, and 10, 11, 12 and 14 string
                            // properties. Codes 4 and 5 are ignored, and any other code reports
                            // PrinterStatus2.Other.
                            switch (packet.cmd) {

                                case 1: // 开始打印页
                                    pageNumber = packet.data[0];
                                    instance.callback.onImageLoaded(device, null, PrintStep.PrintPageSuccess, pageNumber);

                                    break;

                                case 2: // 状态上报
                                    lastStatus = PrinterStatus2.fromSimpleCode(packet.data[0]);
                                    Logger.logPlain("状态" + lastStatus.toString());
                                    instance.callback.onComplete(device, lastStatus, null);

                                    break;

                                case 4:
                                case 5:
                                    break;

                                case 9: // 电量上报
                                    instance.callback.onPrepared(device, PrinterProperty.BATTERY, packet.data[0]);

                                    break;
                                case 10: // 固件版本
                                    instance.callback.onPrepared(device, PrinterProperty.VERSION, new String(packet.data));

                                    break;
                                case 11: // 速度
                                    instance.callback.onPrepared(device, PrinterProperty.SPEED, new String(packet.data));

                                    break;
                                case 12: // 检测纸类型
                                    instance.callback.onPrepared(device, PrinterProperty.GAPTYPE, new String(packet.data));

                                    break;
                                case 14: // 浓度
                                    instance.callback.onPrepared(device, PrinterProperty.DENSITY, new String(packet.data));

                                    break;

                                default:
                                    instance.callback.onComplete(device, PrinterStatus2.Other, null);

                                    break;
                            }

                            // 2.内存搬运：处理粘包数据
                            int remainingLength = receiveLength - (headerPosition + PacketLength);
                            byte[] newBuffer = new byte[remainingLength];
                            if (remainingLength > 0) {
                                System.arraycopy(receiveBuffer, headerPosition + PacketLength, newBuffer, 0, remainingLength);
                            }
                            receiveBuffer = newBuffer;
                            receiveLength = remainingLength;

                            Logger.logPlain("剩余" + StringUtils.bytesToHex(receiveBuffer));
                        }


                    } catch (Exception ignored) {
                    }
                }
            }
        });
        receiveThread.start();
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * The first call builds the instance from the device address. Later calls ignore handler and
     * callback2 and only replace the device and the hasAddress flag.
     */
    public static synchronized PrinterInstance getInstance(PrinterDevice device, Handler handler, Listener callback2) {
        if (instance == null) {
            BluetoothAdapter myPrinterAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice targetDevice = myPrinterAdapter.getRemoteDevice(device.getAddress());
            instance = new PrinterInstance(targetDevice, handler, callback2);
        }
        if( device != null && device.getName() != null) {
            instance.hasAddress = PrinterSupport.isLegacyModel(device.getName(), "");
        }
        instance.device = device;
        return instance;
    }

    public static synchronized PrinterInstance peekInstance() {
        return instance;
    }

    public static void resume() {
        paused = false;
    }

    private void setCallback(Listener callback2) {
        callback = callback2;
        running = true;
        // 启动接收线程
        startReceiveThread();
    }

    public static void abort() {
        abort = true;
    }

    /**
     * Sends RESET only once a callback is set, and writes through the static instance rather than
     * this one.
     */
    public void sendReset() {
        if( callback != null) {
            instance.writeBytes(PrintCommands.RESET);
        }
    }


	/**
	 * Clears the static instance even when there is no port, so later calls need getInstance to
	 * reconnect.
	 */
	public void close() {
		if (port == null) {
			Logger.logErrorTagged("printer","close failed! myPrinterPort is null");
		} else {
			port.close();
		}
        instance = null;
	}

    public PrinterPort getPort() {
		return port;
    }

    public boolean isOpen() {
        return port.isConnected();
    }

    /**
     * A failed port open also clears the static instance, so the next getInstance retries with a
     * new port.
     */
    public boolean open() {
		if (port == null) {
			Logger.logErrorTagged("printer","no do_init the printer and myPrinterPort is null");
			return false;
		}

		if (port.open()) {
			return true;
		}

		instance = null;
		return false;
	}

    /**
     * Only checks that a static instance exists, then lets PrintTask2.sendRaster fill
     * printTaskqueze. It returns true without looking at that call's outcome.
     */
    public boolean sendBitmap(Bitmap bmp, int maxDotLength, int maxDotNum, int mode, int direction, List<byte[]> printTaskqueze) {
        if (instance == null) {
            return false;
        }
        PrintTask2.sendRaster(bmp, maxDotLength, maxDotNum, mode, direction, printTaskqueze);
        return true;
    }

    /**
     * Returns -1 with no port, -2 for a null or empty buffer, and otherwise whatever port.read
     * returns.
     */
    public int readBytes(byte[] buffer) {
		if (port == null) {
            Logger.logPlain("sendBytesData failed! myPrinterPort is null");
			return -1;
		} else if (buffer == null || buffer.length == 0) {
            Logger.logPlain ("buffer is null");
			return -2;
		}

		int length =  port.read(buffer, 2000);

		return length;
    }

    /**
     * Returns -1 with no port, -2 for empty data, -3 on abort or a failed tail write, and
     * otherwise the input length.
     */
    public int writeBytes(byte[] srcData) {

        if (port == null) {
            Logger.logErrorTagged("PrinterInstance","sendBytesData failed! myPrinterPort is null");
            return -1;
        }

        if (srcData == null || srcData.length == 0) {
            Logger.logWarning("PrinterInstance","sendBytesData failed! srcData is null or srcData has no srcData!");
            return -2;
        }

        // 分包发送
        final int MTU = 512;
        Log.d("PrinterInstance", "分包大小:" + MTU);
        // With 1100 bytes, sendNum is 2, so two 512-byte chunks go out through the reused
        // arrayOfByte1, followed by a 76-byte tail.
        int sendNum = srcData.length / MTU;// 计算数据包将被分成几份
        byte[] arrayOfByte1 = new byte[MTU];
        byte[] arrayOfByte2 = new byte[srcData.length - sendNum * MTU];
        if (sendNum >= 1) {
            for (int i = 0; i <= sendNum - 1; i++) {
                System.arraycopy(srcData, i * MTU, arrayOfByte1, 0, MTU);

                port.write(arrayOfByte1);

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (abort) {
                    return -3;
                }

                // Spins without sleeping while paused, and leaves only when resume clears the flag
                // or abort is set.
                while (paused) {
                    if (abort) {
                        return -3;
                    }
                }
            }

            // 合包尾部发送
            System.arraycopy(srcData, sendNum * MTU, arrayOfByte2, 0, srcData.length - sendNum * MTU);
            if (port.write(arrayOfByte2) < 0) {
                return -3;
            }
        } else {
            // Data shorter than 512 bytes goes out in one write.
            if (port.write(srcData) < 0) {
                return -3;
            }
        }

        return srcData.length;
    }
}
