package com.brabevia.kmeditor.app;

import android.graphics.Bitmap;

import com.brabevia.kmeditor.ui_attrs.LabelEditView;

import app.util.PrefsHelper;
import app.element.Label;
import app.element.PrintElement;

/**
 * Process-wide static state; every value is lost when the process ends.
 */
public class AppState {

	private static Label account;
	public static String accountName = "";
    public static Bitmap previewImage;
	public static PrintElement currentElement;
	public static int pageNumber = 1;
	public static int mode;
	public static Bitmap imageData;

	public static Label getAccount() {
		return account;
	}

	public static int sortMode;
	public static String whereClause;
	public static int orderType;
	public static String keyword;
	public static LabelEditView filterState;

	/**
	 * Restores filter, order and keyword from prefs, defaulting to "", 0 and "".
	 */
	public static void loadMainSettings() {
		PrefsHelper prefs = PrefsHelper.getInstance();
		whereClause = prefs.getString("MAIN_WHERE", "");
		orderType = prefs.getInt("MAIN_ORDER", 0);
		keyword = prefs.getString("MAIN_KEY", "");
	}

    public static void setAccount(Label account) {
        // account must not be null.
        saveAccount(account, account.modelId, account.labelId);
    }

	/**
	 * accountName is set to the model id; mLabelId is not kept.
	 */
	public static void saveAccount(Label ac, String modelId, String mLabelId) {
		account = ac;
		accountName = modelId;
	}
	
}
