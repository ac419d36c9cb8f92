/*
 * Base for second- and third-level menu panels. The constructor inflates the given layout and
 * makes it the only child of view_sub, clearing earlier panels; subclasses use it through myview
 * and _labelActivity.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.ui.LabelEditActivity;

/**
 * 通用对象界面View管理类（二, 三级菜单）
 */
public class SubFrameViews {

	/**
	 * 界面管理控件
	 */
	protected ViewGroup myview = null;

	/**
	 * 主LabelActivity实例
	 */
	protected LabelEditActivity _labelActivity = null;

	public SubFrameViews(LabelEditActivity labelActivity, LinearLayout view_sub, int layout_view) {
		super();
		_labelActivity = labelActivity;

		myview = (ViewGroup) LayoutInflater.from(_labelActivity).inflate(layout_view, null);

		view_sub.removeAllViews();
		view_sub.addView(myview);
	}
}
