/*
 * Uploads one local file plus five text fields as a multipart/form-data POST in an AsyncTask.
 * doInBackground builds the body by hand on the worker thread and returns either the first line of
 * the server's reply or the exception message on any failure. onPostExecute then passes that
 * string to the callback on the main thread; cancelling delivers cancelled instead.
 */
package app.net.http;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import app.util.KMApplication;
import app.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UploadTask extends AsyncTask<String, Void, String> {
	/**
	 * Computed when the task is constructed, from the KMApplication instance.
	 */
	private String uploadUrl = KMApplication.getInstance().withSuffix("/UploadServlet");
	private StringCallback callback;
	// 要上传的文件的路径
	private String filePath;
	/**
	 * Sent as the text fields of the form; fileName is also the filename of the file part.
	 */
	private String tag, id, deviceId, fileName, userName;

	/**
	 * 构造方法
	 * 
	 * @param filePath
	 *            上传文件路径
	 * @param fileName
	 *            文件名称
	 * @param callback
	 *            回调
	 */
	public UploadTask(String filePath, String tag, String id, String deviceId, String fileName,
			String userName, StringCallback callback) {
		this.filePath = filePath;
		this.tag = tag;
		this.id = id;
		this.deviceId = deviceId;
		this.fileName = fileName;
		this.userName = userName;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {

	}

	/**
	 * 上传文件
	 */
	@SuppressLint("NewApi")
	@Override
	protected String doInBackground(String... arg0) {
		HttpURLConnection con = null;
		try {

			URL url = new URL(uploadUrl);
			con = (HttpURLConnection) url
					.openConnection();
			/* 允许Input、Output，不使用Cache */
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			/* 设置传送的method=POST */
			con.setRequestMethod("POST");
			/* setRequestProperty */
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			// Every separator below must use this boundary: each part is preceded by -- plus the
			// boundary, and the closing one adds a trailing --.
			con.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + "******");
			/* 设置DataOutputStream */
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			// Each text part is written as a separator line, a Content-Disposition line, a blank
			// line, then the value and CRLF. Fields t, i, d, b and u carry tag, id, deviceId,
			// fileName and userName. The values are written as UTF-8 bytes.
			ds.writeBytes("--" + "******" + "\r\n");
			ds.writeBytes("Content-Disposition: form-data; name=\"t\"" + "\r\n");
			ds.writeBytes("\r\n");
			ds.write((tag + "\r\n").getBytes(StandardCharsets.UTF_8));
			ds.writeBytes("--" + "******" + "\r\n");
			ds.writeBytes("Content-Disposition: form-data; name=\"i\"" + "\r\n");
			ds.writeBytes("\r\n");
			ds.write((id + "\r\n").getBytes(StandardCharsets.UTF_8));
			ds.writeBytes("--" + "******" + "\r\n");
			ds.writeBytes("Content-Disposition: form-data; name=\"d\"" + "\r\n");
			ds.writeBytes("\r\n");
			ds.write((deviceId + "\r\n").getBytes(StandardCharsets.UTF_8));
			ds.writeBytes("--" + "******" + "\r\n");
			ds.writeBytes("Content-Disposition: form-data; name=\"b\"" + "\r\n");
			ds.writeBytes("\r\n");
			ds.write((fileName + "\r\n").getBytes(StandardCharsets.UTF_8));
			ds.writeBytes("--" + "******" + "\r\n");
			ds.writeBytes("Content-Disposition: form-data; name=\"u\"" + "\r\n");
			ds.writeBytes("\r\n");
			ds.write((userName + "\r\n").getBytes(StandardCharsets.UTF_8));
			// Separator before the file part, which carries no Content-Type header of its own.
			ds.writeBytes("--" + "******" + "\r\n");
			 
			// Written as UTF-8 bytes, because writeBytes keeps only the low byte of each char and
			// would garble non-ASCII file names.
			ds.write(("Content-Disposition: form-data; "
					+ "name=\"file\"; filename=\"" + fileName + "\"" + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
			ds.writeBytes("\r\n");
			/* 取得文件的FileInputStream */
			FileInputStream fStream = new FileInputStream(filePath);
			/* 设置每次写入8192bytes */
			byte[] buf = new byte[8192];
			/* 从文件读取数据至缓冲区 */
			int len = 0;
			// The file stream is closed even when a write to the connection throws.
			try {
				while ((len = fStream.read(buf)) !=-1) {
					/* 将资料写入DataOutputStream中 */
					ds.write(buf, 0, len);
				}
			} finally {
				fStream.close();
			}
			// A CRLF ends the file data before the closing boundary.
			ds.writeBytes("\r\n");
			ds.writeBytes("--" + "******" + "--" + "\r\n");
			/* flush stream */
			ds.flush();
			// getInputStream sends the request and waits for the reply. Only the first line is
			// read, and readLine gives null for an empty body.
			InputStream is = con.getInputStream();
			InputStreamReader isr = new InputStreamReader(is,
					StandardCharsets.UTF_8);
			BufferedReader br = new BufferedReader(isr);
			String str = br.readLine();
			ds.close();
			is.close();
			return str;
		} catch (Exception e) {
			// Errors come back as ordinary results, so the callback cannot tell an exception
			// message from a server reply; the message may be null.
			return e.getMessage();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * 返回上传结果
	 */
	@Override
	protected void onPostExecute(String result) {
		// Without a callback, a fixed message is logged whatever the result.
		if(callback!=null){
			callback.onResult(result);
		}else {
			Logger.logPlain( "上传成功");
		}
	}
	
	@Override
	protected void onCancelled() {
		// onPostExecute does not run after cancellation, so this is the callback's only notice.
		if(callback!=null){
			callback.onResult("cancelled");
		}
	}
}
