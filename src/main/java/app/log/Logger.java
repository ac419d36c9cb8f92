/*
 * Sends tagged messages to the Android log and, when file logging is on, appends timestamped lines
 * to a text file on external storage. Verbose and error messages always reach the log, while debug
 * and info need debugEnabled; both flags start false.
 */
package app.log;

import android.os.Environment;
import android.util.Log;

import app.util.FileUtility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	static File logFile = new File(Environment.getExternalStorageDirectory()
			+ File.separator +  "DeviceAPI_Log.txt");
	private static boolean fileLogEnabled = false;
	    
	private static boolean debugEnabled = false;

	private static String tagPrefix = "CW_API_";

	/**
	 * Creating a new formatter on each call means no SimpleDateFormat instance is shared across
	 * threads.
	 */
	private static String getTimestamp()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}
	
	/**
	 * Prefixes the tag and cuts the result to 23 characters; a null or empty tag gives the bare
	 * prefix. "BLEService" becomes CW_API_BLEService, which at 17 characters is left whole.
	 */
	private static String generateTag(String tag)
	{
		String tmpTag = null;
		if(tag != null && tag.length() > 0)
			tmpTag = tagPrefix + tag;
		else
			tmpTag = tagPrefix;
		
		if(tmpTag.length() > 23)
			tmpTag = tmpTag.substring(0, 23);
		
		return tmpTag;
	}
	
	public static void verbose(String tag, String msg)
	{
		Log.v(generateTag(tag), tag+"==>"+msg);
		if(fileLogEnabled) writeToFile(tag, msg);
	}

	public static void debug(String tag, String msg)
	{
		if(debugEnabled) Log.d( generateTag(tag), tag+"==>"+msg);
		if(fileLogEnabled) writeToFile(tag, msg);
	}

	public static void info(String tag, String msg)
	{
		if(debugEnabled) Log.i( generateTag(tag), tag+"==>"+msg);
		if(fileLogEnabled) writeToFile(tag, msg);
	}

	public static void error(String tag, String msg)
	{
		Log.e( generateTag(tag), tag+"==>"+msg);
		if(fileLogEnabled) writeToFile(tag, msg);
	}

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	/**
	 * Synchronized so that lines from different threads are written one at a time. Each line is
	 * the timestamp, three spaces, then tag==>msg.
	 */
	private synchronized static void writeToFile(String tag, String msg){
		String timeStamp = getTimestamp();
		msg = timeStamp + "   " + tag+"==>"+msg;
        FileUtility.writeFile(logFile, msg, true);
	}
}
