/*
 * Shows a bottom-anchored dialog listing the four built-in font names and the files in the font
 * directory through FontListAdapter. Tapping a row passes the row's name to the InputCallback and
 * closes the dialog. The settings icon opens FontActivity for managing fonts. The list is built
 * once in onCreate.
 */
package com.brabevia.kmeditor.font;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import app.AppPaths;
import app.print.progress.InputCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FontSelectDialog extends Dialog {

	private Context context;
	private InputCallback callback;
	List<FontEntry> fontEntries = new ArrayList<>();
	private ListView fontListView;
	private ImageView settingButton;

	public FontSelectDialog(Context context, InputCallback callback) {
		super(context, R.style.RoundCornerDialog);

		this.context = context;
		this.callback = callback;
	}

	public static void show(Context context, InputCallback callback) {
		new FontSelectDialog(context, callback).show();
	}

	/**
	 * Rebuilds fontEntries from scratch on each call, then attaches a new adapter to fontListView.
	 */
	void loadFonts(boolean freshen) {
		fontEntries = new ArrayList<>();
		FontEntry entry = new FontEntry();
		entry.put("name", "NORMAL");
		fontEntries.add(entry);

		entry = new FontEntry();
		entry.put("name", "SANS");
		fontEntries.add(entry);

		entry = new FontEntry();
		entry.put("name", "SERIF");
		fontEntries.add(entry);

		entry = new FontEntry();
		entry.put("name", "MONOSPACE");
		fontEntries.add(entry);

		String fontPath = AppPaths.getFontDir();
		File fontDir = new File(fontPath);

		if (fontDir.exists()) {
			File[] fonts = fontDir.listFiles();
			for (File font : fonts) {
				entry = new FontEntry();
				String filename = font.getName();

				// Skips names ending in png, xml, bin or DOT. Every other file is listed by its
				// file name.
				if (filename.endsWith("png") || filename.endsWith("xml") || filename.endsWith("bin") || filename.endsWith("DOT")) {
					continue;
				}

				entry.put("name", filename);
				fontEntries.add(entry);
			}
		}

		// Entries have no id, so the adapter draws them as local rows. Delete buttons appear only
		// when the context is a FontActivity.
		FontListAdapter adapter = new FontListAdapter(context,
				fontEntries,
				R.layout.listview_fonts,
				new String[]{"name"},
				new int[]{R.id.tvName});

		fontListView.setAdapter(adapter);
		fontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With a null callback a tap does nothing and the dialog stays open.
				if (callback != null) {
					TextView tvTitle = (TextView) view.findViewById(R.id.tvName);
					String text = tvTitle.getText().toString();
					callback.onInput(text);
					dismiss();
				}
			}
		});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_font);

		fontListView = (ListView) findViewById(R.id.lv_list);
		settingButton = (ImageView) findViewById(R.id.imgsetting);

		// Must run after fontListView is looked up, since loadFonts sets its adapter.
		loadFonts(true);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismiss();
			}
		});

		// Places the dialog at the bottom centre, sized to its content, with the window slightly
		// transparent at alpha 0.89.
		Window dialogWindow = this.getWindow();
		if (dialogWindow != null) {
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			lp.x = 0;
			lp.y = 0;
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.alpha = 0.89f;
			dialogWindow.setAttributes(lp);
		}


		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing in this class reloads the list on return, so fonts changed in
				// FontActivity show up only in a dialog created afterwards.
				Intent intent = new Intent();
				intent.setClass(context, FontActivity.class);
				context.startActivity(intent);
			}
		});
	}

}
