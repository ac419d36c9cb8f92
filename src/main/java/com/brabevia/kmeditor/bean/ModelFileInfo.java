/*
 * Describes one model file as seen on both the server and the device, along with its label
 * details, and works out their sync state. The JSON constructor fills the cloud side from the keys
 * fileId, fileName, addTime, md5 and flag; the local side and the display details come in through
 * setters. CheckSync compares the two MD5 values and, when they differ, the two time strings, and
 * records the outcome in flag using the FILE_ constants.
 */
package com.brabevia.kmeditor.bean;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.Clog;

import org.json.JSONObject;

public class ModelFileInfo {
	/**
	 * Values stored in flag. CheckSync sets only FILE_SYNCED, FILE_LOCAL_NEWER and
	 * FILE_CLOUD_NEWER; the others come from setFlag or from the JSON flag key.
	 */
	final static public int FILE_LOCAL_ONLY = 0;
	final static public int FILE_CLOUD_ONLY = 1;
	final static public int FILE_LOCAL_NEWER = 2;
	final static public int FILE_CLOUD_NEWER = 3;
	final static public int FILE_CLOUD_DELETED = 4;
	final static public int FILE_SYNCED = 5;


	public boolean selected = false;
	/**
	 * 云端文件相关
	 */
	private String modelId;
	private String labelName;
	private String cloudTime;
	private String cloudMd5;
	/**
	 * 本地文件相关
	 */
	private String fileTime;
	private String localMd5;
	private String fileName;
	private String filePath;
	/**
	 * 同步状态 0本地有云端无，1本地无云端有，2本地较新，3云端较新，5相同
	 */
	private int flag;

	/**
	 * 文件大小
	 */
	private String fileSize;
	/**
	 * 模板尺寸
	 */
	private String labelsize;
	/**
	 * 模板价格
	 */
	private String price;
	/**
	 * 模版预览图url
	 */
	private String labelimgUrl;
	/**
	 * 模版预览图
	 */
	private Bitmap labelimg;
	/**
	 * 模版是否购买
	 */
	private int purchased;
	/**
	 * 模版幕布图
	 */
	private String mark;
	/**
	 * 模版描述
	 */
	private String description;

	public ModelFileInfo() {
	}

	public ModelFileInfo(JSONObject jsonobj) {
		// optString and optInt give an empty string and 0 for missing keys, so a reply without
		// flag starts as FILE_LOCAL_ONLY. cloudMd5 is set here directly, without the padding in
		// setCloudMd5.
		modelId = jsonobj.optString("fileId");
		labelName = jsonobj.optString("fileName");
		cloudTime  = jsonobj.optString("addTime");
		cloudMd5 = jsonobj.optString("md5");
		flag = jsonobj.optInt("flag");
	}

	public String getModelId() {
		return modelId;
	}

	public void setmodelId(String modelId) {
		this.modelId = modelId;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public String getCloudTime() {
		return cloudTime;
	}

	public void setCloudTime(String cloudTime) {
		this.cloudTime = cloudTime;
	}

	public String getCloudMd5() {
		return cloudMd5;
	}

	public void setCloudMd5(String cloudMd5) {
		// Left-pads with zeros to at least 32 characters so that the value matches a local MD5
		// that kept its leading zeros: abc becomes 29 zeros followed by abc, and null becomes 32
		// zeros. Longer values are kept as they are.
		if(cloudMd5 == null ) cloudMd5 = "0";
		while(cloudMd5.length()<32) cloudMd5= "0"+cloudMd5;
		this.cloudMd5 = cloudMd5;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getLocalMd5() {
		return localMd5;
	}

	public void setLocalMd5(String localMd5) {
		this.localMd5 = localMd5;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileTime() {
		return fileTime;
	}

	public void setFileTime(String fileTime) {
		this.fileTime = fileTime;
	}

	public String getLabelsize() {
		// Returns an empty string instead of null so the value can be shown directly.
		if(labelsize == null)
			return "";
		return labelsize;
	}

	public void setLabelsize(String labelsize) {
		this.labelsize = labelsize;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public Bitmap getLabelimg() {
		return labelimg;
	}

	public void setLabelimg(Bitmap labelimg) {
		this.labelimg = labelimg;
	}

	public int getPurchased() {
		return purchased;
	}

	public void setPurchased(int purchased) {
		this.purchased = purchased;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public void setLabelimgUrl(String labelimgUrl) {
		this.labelimgUrl = labelimgUrl;
	}

	public String getLabelimgUrl() {
		return labelimgUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	//取与本地的同步状态
	public boolean CheckSync(){
		// Returns true unless the MD5 values match. With no local MD5 or no file time, it returns
		// true without changing flag. MD5 values that match, ignoring case, set FILE_SYNCED and
		// return false.
		if(TextUtils.isEmpty(localMd5) || TextUtils.isEmpty(fileTime) )
			return true;
		if(localMd5.equalsIgnoreCase(cloudMd5)){
			setFlag(FILE_SYNCED);
			return false;
		}else{
			Clog.v("检查："+fileName+"-->"+localMd5+"("+fileTime+"),"+cloudMd5+"("+cloudTime+")");
		}
		// Times are compared as text, so both must share one fixed-width format: 120 against 119
		// gives FILE_LOCAL_NEWER, but 9 against 10 does too, because the character 9 sorts after
		// 1. Equal times also count as local newer.
		if(fileTime.compareTo(cloudTime)>=0)
			setFlag(FILE_LOCAL_NEWER);
		else
			setFlag(FILE_CLOUD_NEWER);
		return true;
	}
}
