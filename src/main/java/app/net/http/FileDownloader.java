/*
 * Copies the body of a URL into a file, truncating any existing content first, and reports success
 * as a boolean.
 */
package app.net.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

	private final static String TAG = "l";
	/**
	 * Static and never reset, so the logged size is the sum over every download since the class
	 * loaded, across all threads.
	 */
	private static int totalBytes;

	// 下载整个文件

	public static boolean downloadToFile(URL url, File file) {
		boolean result = true;
		BufferedInputStream in = null;
		RandomAccessFile out = null;
		try {
			URLConnection conn = url.openConnection();
			conn.setAllowUserInteraction(true);
			int bytesread = 0;
			byte[] buffer = new byte[4096];
			in = new BufferedInputStream(conn.getInputStream());
			// Mode rwd writes each chunk's content to storage synchronously. setLength(0) drops
			// the old bytes, so a shorter download leaves no tail from a previous file.
			out = new RandomAccessFile(file, "rwd");
			out.setLength(0);
			while ((bytesread = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesread);
				totalBytes += bytesread;
			}
			Log.d(TAG, "current thread task has finished,all size:"
					+ totalBytes);
		} catch (IOException ex) {
			// Only IOException sets false; both streams are still closed in finally.
			result = false;
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
