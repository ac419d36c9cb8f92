/*
 * Formats dates as text and parses text into dates, using either a pattern shared through a
 * TimeFormat constant or a pattern string given per call, and reads today's day of the month. Each
 * format or parse call returns null on null or empty input or on any exception, and logs the
 * failure rather than throwing. Calls without a format use TimeFormat.Second.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KMTime {

	public final static KMLog Log = KMLog.getLog("KMCommon");

	public enum TimeFormat {
		Year("yyyy"), Month("yyyy-MM"), Day("yyyy-MM-dd"), Minute(
				"yyyy-MM-dd HH:mm"), Second("yyyy-MM-dd HH:mm:ss"), MilliSecond(
				"yyyy-MM-dd HH:mm:ss.SSS");

		public final SimpleDateFormat timeFormat;

		TimeFormat(String pattern) {
			// Each constant builds one formatter with the default locale and time zone, and all
			// callers share it, which is why every use locks it.
			timeFormat = new SimpleDateFormat(pattern);
		}

		TimeFormat(SimpleDateFormat timeFormat) {
			this.timeFormat = timeFormat;
		}

		@Override
		public String toString() {
			return timeFormat.toPattern();
		}
	}

	/**
	 * True when today's day of month differs from the stored one, e.g. 31 then 1; the same day
	 * number a month later gives false.
	 */
	public static boolean hasChangeDay(int lastDay) {
		int day = getDay();
		return day != lastDay;
	}

	public static int getDay() {
		SimpleDateFormat formatter = new SimpleDateFormat("dd");
		java.util.Date curDate = new Date(System.currentTimeMillis());
		String date = formatter.format(curDate);
		return Integer.parseInt(date);
	}

	public static String getShownNowTime() {
		return getShownTime(new Date());
	}

	public static String getShownNowTime(TimeFormat eFormat) {
		return getShownTime(new Date(), eFormat);
	}

	public static String getShownTime(java.util.Date date) {
		return getShownTime(date, TimeFormat.Second);
	}

	public static String getShownTime(Date date, TimeFormat eFormat) {
		if (date == null)
			return null;
		try {
			// SimpleDateFormat keeps state while it works, so one instance shared across threads
			// needs this lock.
			synchronized (eFormat.timeFormat) {
				return eFormat.timeFormat.format(date);
			}
		} catch (Exception e) {
			Log.e("KMTime.getShownTime(%s, %s) failed for %s", date,
					eFormat.toString(), e.toString());
			return null;
		}
	}

	public static String getShownTime(long date) {
		return getShownTime(date, TimeFormat.Second);
	}

	public static String getShownTime(long date, TimeFormat eFormat) {
		return getShownTime(new Date(date), eFormat);
	}

	public static String getShownTime(java.util.Date date, String format) {
		if (date == null)
			return null;
		try {
			// A fresh formatter per call needs no lock; a bad pattern throws and is logged here
			// too.
			return new SimpleDateFormat(format).format(date);
		} catch (Exception e) {
			Log.e("KMTime.getShownTime(%s, %s) failed for %s", date, format,
					e.toString());
			return null;
		}
	}

	public static Date valueOf(String strTime) {
		return valueOf(strTime, TimeFormat.Second);
	}

	public static Date valueOf(String strTime, TimeFormat eFormat) {
		if (TextUtils.isEmpty(strTime))
			return null;
		try {
			synchronized (eFormat.timeFormat) {
				return eFormat.timeFormat.parse(strTime);
			}
		} catch (Exception e) {
			Log.e("KMTime.valueOf(%s, %s) failed for %s", strTime,
					eFormat.toString(), e.toString());
			return null;
		}
	}

	public static Date valueOf(String strTime, String format) {
		if (TextUtils.isEmpty(strTime))
			return null;
		try {
			return new SimpleDateFormat(format).parse(strTime);
		} catch (Exception e) {
			Log.e("KMTime.valueOf(%s, %s) failed for %s", strTime, format,
					e.toString());
			return null;
		}
	}
}
