/*
 * Wraps a private SharedPreferences file, named by the app name for the lazily created shared
 * instance or by a given name, with chained typed puts and gets. Puts go to one Editor that is
 * made on first use and kept across calls. Nothing is saved until commit, which writes
 * synchronously and drops the Editor so the next put starts a new one. Gets read committed values
 * only, so an uncommitted put is not seen.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.content.Context;
import android.content.SharedPreferences;

public class KMini {
	private final SharedPreferences m_ref;
	private static KMini m_instance = null;

	/**
	 * [获取KMIni对象]
	 */
	public static KMini getInstance() {
		if (m_instance == null) {
			m_instance = new KMini();
		}
		return m_instance;
	}

	/**
	 * [构造内部存储]
	 */
	private KMini() {
		this(KMApplication.getAppName());
	}

	/**
	 * [构造磁盘存储器]
	 * 
	 * @param FileName 存储文件名
	 */
	public KMini(final String FileName) {
		// Opens the file through the application returned by KMApplication, in MODE_PRIVATE so
		// only this app can read it.
		m_ref = KMApplication.getApplication().getSharedPreferences(FileName,
				Context.MODE_PRIVATE);
	}

	/**
	 * 存储枚举类型数据。
	 */
	public <T extends Enum<T>> KMini putEnum(String key, T valueObj) {
		// Stores the enum's toString, the constant name unless overridden, which getEnum maps
		// back; a null enum stores null.
		return putStr(key, valueObj == null ? null : valueObj.toString());
	}

	/**
	 * 读取枚举类型数据。
	 */
	public <T extends Enum<T>> T getEnum(T[] all, String key, T def) {
		// Maps the stored text back through KMEnum.findEnum, falling back to def.
		return KMEnum.findEnum(all, getString(key, (def == null ? null : def
				.toString())), def);
	}

	/**
	 * [存储一个字符串]
	 */
	public KMini putStr(final String key, final String value) {
		enteredit().putString(key, value);
		return this;
	}

	public String getString(final String key, final String defValue) {
		return this.m_ref.getString(key, defValue);
	}

	/**
	 * [存放一个布尔数据]
	 */
	public KMini putBool(final String key, boolean value) {
		enteredit().putBoolean(key, value);
		return this;
	}

	/**
	 * [读取一个布尔数据]
	 */
	public boolean getBool(final String key, boolean defValue) {
		return this.m_ref.getBoolean(key, defValue);
	}

	/**
	 * [读取一个布尔数据，缺省为false]
	 */
	public boolean getBool(final String key) {
		return getBool(key, false);
	}

	/**
	 * [保存一个浮点数值变量的方法]
	 */
	public KMini putFloat(final String key, float value) {
		enteredit().putFloat(key, value);
		return this;
	}

	/**
	 * [读取一个浮点数值]
	 */
	public float getFloat(final String key, float defValue) {
		return this.m_ref.getFloat(key, defValue);
	}

	/**
	 * [保存一个整数数值]
	 */
	public KMini putInt(final String key, int value) {
		enteredit().putInt(key, value);
		return this;
	}

	/**
	 * [读取一个整数数据]
	 */
	public int getInt(final String key, int defValue) {
		return this.m_ref.getInt(key, defValue);
	}

	private SharedPreferences.Editor m_editor;

	/**
	 * [进入编辑]
	 */
	public SharedPreferences.Editor enteredit() {
		if (null == m_editor) {
			m_editor = this.m_ref.edit();
		}
		return m_editor;
	}

	/**
	 * [提交变量]
	 */
	public KMini commit() {
		if (null != m_editor) {
			m_editor.commit();
			m_editor = null;
		}
		return this;
	}
}
