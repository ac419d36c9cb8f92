/*
 * Holds the fixed byte commands sent to this printer type.
 */
package app.printer.bitmap;

/**
 * T20类打印机的固定指令
 */
public class PrintCommands {
	// 走一行空白
	public static final byte[] EMPTY_LINE = {0x15, 0x01};
	// 页结束
	public static final byte[] PAGE_END = {0x0C};
	// 初始化打印机 (ESC @)
	public static final byte[] RESET = {0x1B, 0x40};
	// 取消打印
	public static final byte[] CANCEL_COMMAND = {0x10, 0x05, 0x01};
	/**
	 * This is the same array object as CANCEL_COMMAND, not a copy.
	 */
	public static final byte[] cancelCommand = CANCEL_COMMAND;
}
