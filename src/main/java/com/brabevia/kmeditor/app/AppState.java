/*
 * Keeps editor-wide state in static fields shared across screens. This includes the current label
 * and its id, preview and image bitmaps, the selected print element and page number, and the main
 * list's filter and sort settings loaded from prefs. The current label is only changed through
 * setCurrentLabel or saveCurrentLabel, which update the label and its id together.
 */
package com.brabevia.kmeditor.app;

import android.graphics.Bitmap;

import com.brabevia.kmeditor.ui_attrs.LabelEditView;

import app.util.PrefsHelper;
import app.element.Label;
import app.element.PrintElement;

public class AppState {

	private static Label currentLabel;
	/**
	 * Holds the model id of the current label, not its label id.
	 */
	public static String currentLabelId = "";
    public static Bitmap previewImage;
	public static PrintElement currentElement;
	/**
	 * Starts at 1, so page numbers count from 1.
	 */
	public static int pageNumber = 1;
	public static int mode;
	public static Bitmap imageData;

	public static Label getCurrentLabel() {
		return currentLabel;
	}

	public static int sortMode;
	public static String whereClause;
	public static int orderType;
	public static String keyword;
	public static LabelEditView editorView;

	public static void loadMainSettings() {
		PrefsHelper prefs = PrefsHelper.getInstance();
		// Missing prefs fall back to an empty filter, order 0 and an empty keyword.
		whereClause = prefs.getString("MAIN_WHERE", "");
		orderType = prefs.getInt("MAIN_ORDER", 0);
		keyword = prefs.getString("MAIN_KEY", "");
	}

    public static void setCurrentLabel(Label label) {
        // label must not be null.
        saveCurrentLabel(label, label.modelId, label.labelId);
    }

	/**
	 * currentLabelId is set to the model id; mLabelId is not kept.
	 */
	public static void saveCurrentLabel(Label label, String modelId, String mLabelId) {
		currentLabel = label;
		currentLabelId = modelId;
	}
	
}
