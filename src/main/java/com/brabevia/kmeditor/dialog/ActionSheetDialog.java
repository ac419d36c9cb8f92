/*
 * Bottom-anchored grid dialog that shows icon-and-label choices and reports the id of the one
 * tapped. The constructor stores the title and the item list. onCreate turns that list into
 * adapter rows through buildItemData and binds them to the grid, and show stretches the window to
 * full width and a third of the screen height. A tap looks up the item at the tapped position,
 * passes its id to the listener if one is set, and always dismisses the dialog.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import app.screen.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图标对话框
 */

public class ActionSheetDialog extends Dialog
{

	/**
	 * 响应点击回调
	 */
	public interface ItemClickListener
	{
		void onItemSelected(int id);
	}
	private String title;
	private List<ActionSheetItem> actionItems;
	private ItemClickListener listener;
	private List<Map<String, Object>> items;

	public ActionSheetDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public ActionSheetDialog(Context context, String title, List<ActionSheetItem> actionItems)
	{
		this(context, R.style.ActionSheetDialogStyle);
		this.title = title;
		this.actionItems = actionItems;
	}

	/**
	 * Appends one row per item, in list order, to items, which onCreate creates just before
	 * calling this. Because the rows share that order, a grid position indexes straight back into
	 * actionItems. Each call adds rows and never clears the old ones.
	 */
	public List<Map<String, Object>> buildItemData()
	{

		for (int i = 0; i < actionItems.size(); i++)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", actionItems.get(i).iconRes);
			map.put("text", actionItems.get(i).text);
			items.add(map);
		}
		return items;
	}

	public ActionSheetDialog setItemClickListener(ItemClickListener l)
	{
		this.listener = l;
		return this;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_withicon);

		Window w = getWindow();
		if (w == null)
		{
			return;
		}

		TextView tvTitle = (TextView) this.findViewById(R.id.title);
		if (tvTitle != null)
		{
			tvTitle.setText(title);
		}
		GridView gridView = (GridView) this.findViewById(R.id.gridView);
		items = new ArrayList<>();
		buildItemData();
		// Keys and view ids pair up by position: the "image" value fills R.id.image and the "text"
		// value fills R.id.text in each itemicon cell.
		String[] data = new String[] { "image", "text" };
		int[] subIDS = { R.id.image,R.id.text };
		
		SimpleAdapter adapter =  new SimpleAdapter(this
                .getContext(), items,
				R.layout.itemicon, data, subIDS) ;
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				if (listener != null)
				{
					// i is the grid position, which equals the index in actionItems because the
					// rows were built in the same order.
					listener.onItemSelected(actionItems.get(i).id);
				}
				dismiss();
			}
		});
	}

	@Override
	public void show()
	{
		super.show();
		WindowManager.LayoutParams lp = null;
		// 设置窗口大小
		Window window = this.getWindow();
		if (window != null)
		{
			// Attributes are changed after super.show(); on a screen 1920 pixels high the sheet is
			// 640 pixels tall.
			lp = window.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = ScreenUtil.screenHeight / 3;
			window.setAttributes(lp);
			window.setGravity(Gravity.BOTTOM);
		}
		setCanceledOnTouchOutside(true);
	}


	public static class ActionSheetItem
	{

		/**
		 * Private, yet read by the outer class when a cell is tapped, which Java allows for a
		 * nested class.
		 */
		private int id;
		public String text;

		public int iconRes;

		public ActionSheetItem(int id, String text, int icon)
		{
			this.id = id;
			this.text = text;
			this.iconRes = icon;
		}

	}
}
