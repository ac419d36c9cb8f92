/*
 * Upgrades the connected printer's firmware from a bundled asset file. startUpgrade works on a new
 * thread: it sets packet size by connection type, narrows the assets with findCompatibleFiles, and
 * lets the user choose and confirm. performUpgrade then authenticates with a DES-encrypted
 * challenge, clears status, announces the length, streams the file and ends with a CRC command.
 * All state is static and shared by these steps, including the listener, packet size, delay and
 * running CRC, which sendFirmware must build before sendFinishCheck reads it. Success reports
 * status 1 through onResult; the failure reports use 0.
 */
package app.crypto;

import android.content.Context;
import android.text.TextUtils;

import app.bluetooth.printer.BasePrinter;
import app.bluetooth.printer.PrinterConnectionFactory;
import app.print.barcode.ConnectionType;
import app.print.progress.ChoiceDialog;
import app.print.progress.ConfirmDialog;
import app.util.AssetUtils;
import app.util.MessageLog;
import app.util.Stopwatch;
import app.util.StringUtils;
import com.brabevia.kmlib.kmprintsdk.utils.AssetsReader;
import printer.bluetooth.BlePrinterManager;

import java.util.ArrayList;
import java.util.List;

public class FirmwareUpdater {
	/**
	 * When true, findCompatibleFiles also keeps older files, and performUpgrade shows extra
	 * confirmation dialogs that can stop the run silently.
	 */
	private static boolean verbose;

	/**
	 * onStart gets the total byte count, onProgress the bytes sent so far, and onResult a status
	 * plus a message.
	 */
	public interface UpdateListener {
		void onStart(int totalBytes, String message);
		void onProgress(int currentBytes, String message);
		void onResult(int status, String message);
	}

	/**
	 * Payload bytes per data packet, reset in startUpgrade; must stay at most 1019 to fit
	 * sendFirmware's 1024-byte buffer after the 5-byte header.
	 */
	private static int blockSize = 120;
	/**
	 * Pause in milliseconds after each data packet; 0 skips it.
	 */
	private static int delayMs;
	/**
	 * Running CRC, reset to 0xFFFFFFFF by sendFirmware and sent unmodified, with no final XOR, by
	 * sendFinishCheck.
	 */
	private static long crc;
	private static String currentFile;
	/**
	 * Checksum decoded from the file name, read only by sendStop.
	 */
	private static byte[] crcBytes;
	private static UpdateListener listener;
	private static boolean cancelled;
	
	/**
	 * The upgrade protocol runs on the connected T20-class printer.
	 */
	private static PrinterConnectionFactory printer() {
		// Any other connection type yields a new factory built with null arguments.
		BasePrinter connection = PrinterManager.getPrinter().connection;
		return connection instanceof PrinterConnectionFactory ? (PrinterConnectionFactory) connection
				: new PrinterConnectionFactory(null, null);
	}

	/**
	 * Returns null when the printer reports no firmware name. Otherwise it keeps assets whose base
	 * name and the current name both have six "_" fields, with fields 0 and 3 equal. Example:
	 * current "A_b_c_D_e_f" keeps "A_x_y_D_z_w.bin" but drops "B_x_y_D_z_w.bin".
	 */
	public static List<String> findCompatibleFiles() {
		currentFile = printer().getFirmwareName();
		if (TextUtils.isEmpty(currentFile)){
			return null;
		}
		String[] curNames = currentFile.split("_");
		ArrayList<String> list = AssetUtils.listAssetFiles("*.bin");
		int index = 0;
		while (index < list.size())
		{
			String name = list.get(index);
			// Only text before the first dot is compared; the returned list keeps the full names.
			name = name.split("\\.")[0];
			String[] names = name.split("_");
			if (names.length == 6 && curNames.length == 6 && names[0].equals(curNames[0]) && names[3].equals(curNames[3])) {
				// The identical version is always dropped; older ones, by case-insensitive string
				// order, are dropped unless verbose.
				if (name.compareToIgnoreCase(currentFile) != 0 && (verbose || name.compareToIgnoreCase(currentFile) >= 0)) {
					++index;
				} else {
					// The index is not advanced after removal because the next element shifts into
					// this slot.
					list.remove(index);
				}
			} else {
				list.remove(index);
			}
		}
		return list;
	}

	/**
	 * Returns at once; a later call replaces the static listener used by any run still in
	 * progress.
	 */
	public static void startUpgrade(final Context context, UpdateListener listener){
		FirmwareUpdater.listener =listener;
		cancelled = false;
		new Thread( ()->{
			if (!PrinterManager.getPrinter().isConnected()){
				if (FirmwareUpdater.listener != null) {
					FirmwareUpdater.listener.onResult( 0,"未联接打印机");
				}
				return;
			}
			if (PrinterManager.getInstance().getPrinterStatus().getConnectionType() == ConnectionType.BLE) {
				blockSize = BlePrinterManager.chunkSize - 8;
				delayMs = BlePrinterManager.maxWaitCount;
			} else {
				blockSize = 256;
				delayMs = 0;
			}

			// Always 0 here, so performUpgrade ends with sendStop rather than sendFinishCheck.
			int upgradeType = 0; //应用程序
			List<String> fileList = findCompatibleFiles();
			if (fileList == null || fileList.size() <= 0) {
				if (FirmwareUpdater.listener != null) {
					FirmwareUpdater.listener.onResult(upgradeType, "无需升级");
				}
				return;
			}
			String selected;
			if(fileList.size() > 1){
				String[] fileNames  = new String[fileList.size()];
				fileList.toArray(fileNames);
				// A negative index is treated as the user cancelling.
				int choiceIndex = ChoiceDialog.showBlockingSingleChoice("选择升级文件",fileNames,null,0);
				if (choiceIndex < 0) {
					if (FirmwareUpdater.listener != null) {
						FirmwareUpdater.listener.onResult(upgradeType, "取消选择固件升级文件");
					}
					return;
				}
				selected = fileNames[choiceIndex];
			}else{
				selected = fileList.get(0);
			}
			if (cancelled){
				return;
			}
			performUpgrade(context, selected, upgradeType);
		}).start();
	}

	/**
	 * Sends 64 zero bytes; the write result is ignored.
	 */
	private static void clearPrinterStatus() {
		byte[] data = new byte[64];
		MessageLog.logPlain("clear printer status");
		writeCommand(data, data.length, 2000);
	}

	/**
	 * 使用对应的文件升级
	 * @param fileName 升级文件名
	 * @param upgradeType 升级类型，0 = 应用程序，1 = ROOT程序
	 */
	private static void performUpgrade(final Context context, String fileName, int upgradeType){
		MessageLog.logFormatted("使用文件 %s 升级  %d", fileName,upgradeType);
		if (upgradeType != 0 && upgradeType != 1) {
			if (listener != null) {
				listener.onResult(0, "升级类型错误");
			}
			return;
		}
		byte[] bytes = AssetsReader.loadFile(context, fileName);
		if (bytes == null) {
			if (listener != null) {
				listener.onResult(0, "读固件升级文件错误");
			}
			MessageLog.logFormatted("读文件 %s 错误", fileName);
			return;
		}
		int length = bytes.length;  //文件长度
		MessageLog.logFormatted("文件长度为=%d",length);
		if (cancelled) {
			return;
		}

		// The name must contain "_CRC_" followed by at least 8 hex characters, or the upgrade is
		// refused.
		String[] fileNames = fileName.split("_CRC_");
		// Example: "V1_2_CRC_1A2B3C4D.bin" gives version "V1_2" and crcString "1A2B3C4D".
		if (fileNames.length < 2 || fileNames[1].length() < 8) {
			if (listener != null) {
				listener.onResult(0, "固件升级文件名错误");
			}
			return;
		}
		String version = fileNames[0];
		String crcString = fileNames[1].substring(0, 8);
		String message = "将升级" + upgradeTargetName(upgradeType) + "为版本：" + version + ",CRC=" + crcString;
		// Only a return of -1 continues; any other value counts as cancel.
		if (ConfirmDialog.confirm(message + "\n继续吗？") != -1){
			if (listener != null) {
				listener.onResult(0, "取消升级");
			}
			return;
		}

		if (cancelled || !PrinterManager.getPrinter().isConnected()) {
			if (listener != null) {
				listener.onResult(0,"打印机已关闭，不能继续升级");
			}
			return;
		}
		// Challenge-response: the printer's random bytes are encrypted after the cipher tables are
		// set up and sent back; ack 0 means accepted.
		byte[] random = printer().getRandomBytes();
		DesCipher.initTables();
		byte[] keyData = DesCipher.encrypt(random);
		printer().sendAuthCode(keyData);
		int ack = printer().waitForAck(3000);
		if (cancelled) {
			return;
		}
		if (verbose) {
			if (ConfirmDialog.confirm("随机数为：" + StringUtils.bytesToHex(random)
					+ "\n验证码为：" + StringUtils.bytesToHex(keyData)
					+ "\n验证结果为：" + ack + "\n继续吗？") != -1) {
				return;
			}
		}

		if (ack != 0) {
			if (listener != null) {
				listener.onResult(0, "升级密钥验证错误");
			}
			return;
		}
		if (cancelled || !PrinterManager.getPrinter().isConnected()) {
			if (listener != null) {
				listener.onResult(0,"打印机已关闭，不能继续升级");
			}
			return;
		}

		// Order matters: status clear, then start with the length, then data, then the closing CRC
		// command.
		clearPrinterStatus();
		if (sendStart(length) < 0) {
			if (listener != null) {
				listener.onResult(0, "打印机升级初始错误 !!!!");
			}
			return;
		}

		if (listener != null) {
			listener.onStart(length, "开始传输");
		}
		if (sendFirmware(bytes, length) < 0) {
			if (listener != null) {
				listener.onResult(0, "打印机升级文件传输错误 !!!!");
			}
			return;
		}
		MessageLog.logPlain("打印机升级文件传输 OK!");
		if (verbose) {
			if (ConfirmDialog.confirm("升级内容传输完毕\n继续吗？") != -1) {
				if (listener != null) {
					listener.onResult(0, "取消激活 !!!!");
				}
				return;
			}
		}

		if (!PrinterManager.getPrinter().isConnected()) {
			if (listener != null) {
				listener.onResult(0,"打印机已关闭，不能继续升级");
			}
			return;
		}
		// Must be set before sendStop, which reads the first four bytes.
		crcBytes = StringUtils.hexToBytes(crcString); //固件包提供检验密码
		// Type 0 sends the file name's CRC; type 1 sends the CRC computed during transfer.
		if ((upgradeType == 0 ? sendStop() : sendFinishCheck()) < 0) {
			if (listener != null) {
				listener.onResult(0, "完成升级动作错误 !!!!");
			}
			return;
		}
		if (listener != null) {
			listener.onResult(1, "升级动作完成OK! 打印机已关闭，需要重启动!!");
		}
	}


	/**
	 * Folds the first length bytes of data into the shared crc, in order.
	 */
	private static void updateCrc(byte[] data, int length) {
		int index = 0;

		while (index < length) {
			byte b = data[index];
			crc = Crc32.update(crc, b);
			++index;
		}
	}

	/**
	 * Each packet is 29,105,81, then a 2-byte little-endian payload length, then the payload.
	 * Example: 300 bytes with blockSize 256 gives 256 bytes (length 0x00,0x01), then 44
	 * (0x2C,0x00). Returns -1 on the first short write, leaving crc covering the bytes through
	 * that packet.
	 */
	private static int sendFirmware(byte[] data, int totalLength) {
		byte[] sendBuffer = new byte[1024];
		byte[] crcBuffer = new byte[1024];
		crc = 0xFFFFFFFFL;

		int sentSize;
		sendBuffer[0] = 29;
		sendBuffer[1] = 105;
		sendBuffer[2] = 81;

		// Used only as a countdown in the log: two packets log indexes 1 then 0.
		int packetCount = (int) Math.ceil((float) totalLength / blockSize);

		int writePosition = 0;
		int remainingBytes = totalLength;
		while (remainingBytes > 0) {
			int currentSize = remainingBytes > blockSize ? blockSize : remainingBytes;

			sendBuffer[3] = (byte)(currentSize & 0xff);
			sendBuffer[4] =(byte)((currentSize >> 8) & 0xff);
			// The CRC covers exactly the bytes copied into the packet.
			System.arraycopy(data, writePosition, crcBuffer, 0, currentSize);
			updateCrc(crcBuffer, currentSize);
			System.arraycopy(crcBuffer, 0, sendBuffer, 5, currentSize);
			sentSize = writeCommand(sendBuffer, currentSize + 5, 5000);
			MessageLog.logFormatted("WRITE [%d]= %d字节", --packetCount, currentSize);
			if (sentSize != 0) {
				return -1;
			}

			if (delayMs > 0) {
				Stopwatch.sleep(delayMs);
			}
			writePosition += currentSize;
			remainingBytes -= currentSize;
			if (listener != null) {
				listener.onProgress(writePosition, "");
			}
		}
		return 0;
	}

	/**
	 * Packet is GS i P plus the 4-byte little-endian size; 70000 (0x00011170) becomes
	 * 0x70,0x11,0x01,0x00. The write result is ignored, so success rests on the ack alone.
	 */
	private static int sendStart(int fileSize) {
		byte[] sendBuffer = new byte[12];

		sendBuffer[0] = 0x1D;  //GS
		sendBuffer[1] = 0x69;  //i
		sendBuffer[2] = 0x50;  //P
		sendBuffer[3] = (byte)(fileSize & 255);
		sendBuffer[4] =  (byte)((fileSize >> 8) & 255);
		sendBuffer[5] =  (byte)((fileSize >> 16) & 255);
		sendBuffer[6] =  (byte)((fileSize >> 24) & 255);

		writeCommand(sendBuffer, 7, 2000);
		int ack = printer().waitForAck(3000);
		if (ack != 0) {
			MessageLog.logPlain("printer_update_start data error\r\n");
			return -1;
		}
		return 0;
	}

	private static int sendStop() {
		byte[] sendBuffer = new byte[7];

		sendBuffer[0] = 0x1D;  //GS
		sendBuffer[1] = 0x69;  //i
		sendBuffer[2] = 0x52; //R
		sendBuffer[3] = (byte)(crc & 0xff);
		sendBuffer[4] = (byte)((crc >> 8) & 0xff);
		sendBuffer[5] = (byte)((crc >> 16) & 0xff);
		sendBuffer[6] = (byte)((crc >> 24) & 0xff);

		// Overwrites the computed CRC just written, so the printer receives the file name's
		// checksum bytes in hexToBytes order.
		sendBuffer[3] = (byte)(crcBytes[0] & 0xff);
		sendBuffer[4] = (byte)(crcBytes[1] & 0xff);
		sendBuffer[5] = (byte)(crcBytes[2] & 0xff);
		sendBuffer[6] = (byte)(crcBytes[3] & 0xff);

		writeCommand(sendBuffer, 7, 2000);
		int ack = printer().waitForAck(3000);
		if (ack != 0) {
			MessageLog.logPlain("printer_update_stop error");
			return -1;
		}
		MessageLog.logPlain("printer_update_stop OK\r\n");
		return 0;
	}


	/**
	 * Sends GS i S with the computed crc little-endian, then needs the 3-byte reply 30,32,0 within
	 * 8000 ms.
	 */
	private static int sendFinishCheck() {
		byte[] sendBuffer = new byte[12];
		sendBuffer[0] = 0x1D;  //GS
		sendBuffer[1] = 0x69;  //i
		sendBuffer[2] = 0x53; //S
		sendBuffer[3] = (byte)(crc & 0xff);
		sendBuffer[4] = (byte)((crc >> 8) & 0xff);
		sendBuffer[5] = (byte)((crc >> 16) & 0xff);
		sendBuffer[6] = (byte)((crc >> 24) & 0xff);

		writeCommand(sendBuffer, 7, 2000);
		byte[] receiveBuffer = new byte[12];
		int received = readResponse(receiveBuffer, 3, 8000);

		if (received != 3) {
			MessageLog.logPlain("printer_update_start len error");
			return -1;
		}
		if ((receiveBuffer[0] != 30) || (receiveBuffer[1] != 32)) {
			MessageLog.logPlain("printer_update_start data error\r\n");
			return -1;
		}
		if (receiveBuffer[2] != 0) {
			return -1;
		}
		return 0;
	}

	/**
	 * Returns length on a full read, otherwise -1.
	 */
	private static int readResponse(byte[] buffer, int length, long timeout) {
		int readLength =  printer().readData(buffer,length,timeout);
		if (readLength != length) {
			MessageLog.logFormatted("zzl_printer_write error %d", 2);
			return -1;
		}
		return length;
	}

	/**
	 * Returns 0 on a full write and -1 otherwise, unlike readResponse, which returns the length.
	 */
	private static int writeCommand(byte[] data, int length, long timeout) {
		int writeLength =  printer().writeData(data,length,timeout);
		if (writeLength != length) {
			MessageLog.logFormatted("zzl_printer_write error %d(%d)", 2, writeLength);
			return -1;
		}
		return 0;
	}

	/**
	 * Any type other than 0 gets the ROOT name.
	 */
	private static String upgradeTargetName(int type) {
		if (type == 0) {
			return "应用程序";
		} else {
			return "ROOT程序";
		}
	}
}
