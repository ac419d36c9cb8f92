/*
 * Copies the first length bytes of src to the start of dst when a receive buffer grows.
 */
package app.bluetooth.printer;

/**
 * 接收缓冲区扩容时的复制
 */
public class BufferUtils {
	public static void copy(byte[] src, byte[] dst, int length) {
		System.arraycopy(src, 0, dst, 0, length);
	}
}
