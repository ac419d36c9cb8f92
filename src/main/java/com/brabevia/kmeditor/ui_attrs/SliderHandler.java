/*
 * Receives a chosen barcode type in msg.arg1 and stores it on the owning panel's one-dimensional
 * barcode element, then refreshes the panel's type display and commits the change, in that order.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.os.Handler;
import android.os.Message;

import app.element.BarcodeElement1D;

class SliderHandler extends Handler {
	final BarcodeOneDAttrPanel owner;
	SliderHandler(BarcodeOneDAttrPanel p) { owner = p; }
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		((BarcodeElement1D) owner.element).barcodeType = msg.arg1;
		owner.updateTypeDisplay();
		owner.commitChange();
	}
}
