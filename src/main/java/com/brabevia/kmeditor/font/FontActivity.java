/*
 * Runs a font management screen with two panels. The local panel lists four built-in typeface
 * names plus the files in the app font directory. The online panel lists fonts fetched as JSON
 * from the server, leaving out any whose name matches a local font. Two clickable header views
 * switch between the panels: one calls showLocalFonts and the other calls fetchOnlineFonts. When
 * FontListAdapter finishes a download it calls onFontDownloaded, which drops that font from the
 * online list and rebuilds the local one. When opened with a "from" extra of "labelinput", tapping
 * a local font returns its name as the activity result.
 */
package com.brabevia.kmeditor.font;

import com.brabevia.kmlib.kmapi.KMConfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.BaseActivity;

import app.AppPaths;
import app.net.http.HttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字体管理
 */
@SuppressLint("DefaultLocale")
public class FontActivity extends BaseActivity {

	/**
	 * Built by loadLocalFonts. While it is null, the next load always builds the list; once set, a
	 * load with freshen false does nothing.
	 */
	ListView localListView;
	ScrollView localScrollView;
	LinearLayout localListContainer;
	LinearLayout onlinePanel;

	LinearLayout fontListContent;
	LinearLayout categoryContainer;

	LinearLayout progressLayout;
	LinearLayout doingLayout;
	LinearLayout failedLayout;

	/**
	 * Holds the "from" intent extra, which onCreate turns into "" if absent. Only "labelinput"
	 * makes local rows selectable.
	 */
	String from = "";

	/**
	 * Static, so it is shared by every instance. It is passed as the freshen flag when the local
	 * header is clicked, and each rebuild clears it.
	 */
	static boolean localFontsChanged = false;
	/**
	 * Also read by fetchOnlineFonts to filter out installed fonts, so the local list must be
	 * loaded before a fetch. onCreate does this through showLocalFonts(false).
	 */
	List<FontEntry> localFonts = new ArrayList<>();
	/**
	 * Null until the first successful fetch, and replaced on each one. onFontDownloaded iterates
	 * it.
	 */
	static List<FontEntry> onlineFonts;
	static ListView onlineFontList;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_font;
	}


	@SuppressLint("DefaultLocale")
	void fetchOnlineFonts() {
		localScrollView.setVisibility(View.GONE);
		onlinePanel.setVisibility(View.VISIBLE);

		// The panel switch above runs even when this returns early, so the online panel still
		// appears.
		if (FontActivity.onlineFontList != null) {
			return;
		}

		HttpUtil httpClient = new HttpUtil();
		String url = KMConfig.serverUrl("http://203.0.113.10:8085/fonts/list?type=1");
		httpClient.get(url, new HttpUtil.DownloadCallback() {
			@Override
			public void onProgress(long downloadedBytes, long totalBytes) {
			}

			@Override
			public void onSuccess(String content) {
				progressLayout.setVisibility(View.GONE);
				fontListContent.setVisibility(View.VISIBLE);

				final String webPage = new String(content);

				try {
					JSONArray fontsArray = new JSONArray(webPage);
					int length = fontsArray.length();
					onlineFonts = new ArrayList<>();

					// Builds a FontEntry for each JSON object, keeping its name, id and url.
					for (int i = 0; i < length; i++) {
						JSONObject fontObj = fontsArray.getJSONObject(i);
						// getString throws JSONException when a key is missing. One bad object
						// therefore abandons the whole list and shows the failed state.
						String name = fontObj.getString("name");
						String id = fontObj.getString("id");
						String urlStr = fontObj.getString("url");
						boolean stop = false;

						// skip fonts that are already installed locally
						for (FontEntry font : localFonts) {
							String fontName = font.get("name");
							String fontSource = fontName.toString();
							// The match ignores case. For example, an online "Kai.ttf" is skipped
							// when a local file is named "kai.TTF".
							if (fontSource.equalsIgnoreCase(name)) {
								stop = true;
								break;
							}
						}

						if (!stop) {
							FontEntry fontEntry = new FontEntry();
							fontEntry.put("name", name);
							fontEntry.put("id", id);
							fontEntry.put("url", urlStr);
							onlineFonts.add(fontEntry);
						}
					}

					showOnlineFontList();
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure puts the progress area back and shows its failed view in
					// place of the in-progress view.
					fontListContent.setVisibility(View.GONE);
					progressLayout.setVisibility(View.VISIBLE);
					failedLayout.setVisibility(View.VISIBLE);
					doingLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(int statusCode, String message) {
				// A network error swaps only the in-progress view for the failed view;
				// progressLayout stays as it was.
				failedLayout.setVisibility(View.VISIBLE);
				doingLayout.setVisibility(View.GONE);
			}
		});
	}

	void showOnlineFontList() {
		// Binds name and id. Because each online entry has an id, the adapter draws these rows
		// with a download button.
		FontListAdapter font_listItemAdapter = new FontListAdapter(this,
				onlineFonts,
				R.layout.listview_fonts,
				new String[]{"name", "id"},
				new int[]{R.id.tvName, R.id.tvId});

		ListView list = new ListView(this);
		list.setAdapter(font_listItemAdapter);
		// Clearing first keeps repeated calls, such as the one after each download, from stacking
		// lists.
		categoryContainer.removeAllViews();
		categoryContainer.addView(list);

		fitListHeight(font_listItemAdapter, list);
	}

	public void onFontDownloaded(FontEntry font) {
		// online entries also carry id and url, so match them by name
		Iterator<FontEntry> iterator = onlineFonts.iterator();
		// Removes every entry whose name equals the downloaded one. This check is case-sensitive,
		// unlike the filter in fetchOnlineFonts.
		while (iterator.hasNext()) {
			String name = iterator.next().get("name");
			if (name != null && name.equals(font.get("name"))) {
				iterator.remove();
			}
		}
		// Passing the flag forces loadLocalFonts to rebuild, and the rebuild resets the flag to
		// false. The online panel stays visible.
		localFontsChanged = true;
		showOnlineFontList();
		loadLocalFonts(localFontsChanged);
	}

	void showLocalFonts(boolean freshen) {
		localScrollView.setVisibility(View.VISIBLE);
		onlinePanel.setVisibility(View.GONE);
		loadLocalFonts(freshen);
	}

	// rebuilds the local list without switching panels
	void loadLocalFonts(boolean freshen) {
		// With freshen true, or before the first build, execution continues and rebuilds
		// everything.
		if (localListView != null && !freshen) {
			return;
		}

		localFontsChanged = false;
		// Removes the previous list view so that a rebuild replaces it rather than adding a second
		// one.
		localListContainer.removeAllViews();
		localFonts = new ArrayList<>();

		// The four built-in names come first. The adapter maps them to system typefaces when no
		// file of that name exists.
		FontEntry entry = new FontEntry();
		entry.put("name", "NORMAL");
		localFonts.add(entry);

		entry = new FontEntry();
		entry.put("name", "SANS");
		localFonts.add(entry);

		entry = new FontEntry();
		entry.put("name", "SERIF");
		localFonts.add(entry);

		entry = new FontEntry();
		entry.put("name", "MONOSPACE");
		localFonts.add(entry);

		String baseDir = AppPaths.getFontDir();
		File fontDir = new File(baseDir);

		if (fontDir.exists()) {
			File[] files = fontDir.listFiles();
			for (File file : files) {
				entry = new FontEntry();
				String filename = file.getName();

				// Files ending in png, xml, .DOT or .bin are hidden. Every other file is listed
				// under its file name.
				if (filename.endsWith("png") || filename.endsWith("xml") || filename.endsWith(".DOT") || filename.endsWith(".bin")) {
					continue;
				}

				entry.put("name", filename);
				localFonts.add(entry);
			}
		}

		FontListAdapter font_listItemAdapter = new FontListAdapter(this,
				localFonts,
				R.layout.listview_fonts,
				new String[]{"name"},
				new int[]{R.id.tvName});

		// A new view is made on each rebuild. It is added to the container before fitListHeight,
		// which needs the layout params that addView supplies.
		localListView = new ListView(this);
		localListView.setAdapter(font_listItemAdapter);
		localListContainer.addView(localListView);

		fitListHeight(font_listItemAdapter, localListView);

		localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For any other "from" value a tap does nothing.
				if (from.equals("labelinput")) {
					// Reads the name from the row text, which the adapter sets to the entry's
					// name.
					TextView tvTitle = (TextView) view.findViewById(R.id.tvName);
					String text = tvTitle.getText().toString();
					Intent intent = new Intent();
					intent.putExtra("font", text);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
	}


	/**
	 * Gives the list an explicit height so that every row shows inside the surrounding container.
	 * The height is the sum of the rows' natural heights plus one divider between each pair. For
	 * example, 5 rows of 48px with a 1px divider give 240 + 4 = 244px.
	 */
	void fitListHeight(SimpleAdapter adapter, ListView fonts_list) {
		int totalHeight = 0;

		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is inflated fresh. measure(0, 0) uses unspecified specs, so the row reports
			// its natural size.
			View listItem = adapter.getView(i, null, fonts_list);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		// Relies on the list already being in a parent; both callers add it before calling this.
		ViewGroup.LayoutParams params = fonts_list.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = totalHeight + (fonts_list.getDividerHeight() * (adapter.getCount() - 1));
		fonts_list.setLayoutParams(params);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		from = getIntent().getStringExtra("from");
		from = from == null ? "" : from;

		// An empty "from" shows the header title. Otherwise the title text is set and
		// hideChainViews is called.
		if (TextUtils.isEmpty(from)) {
			setHeaderTitle("字体管理");
		} else {
			super.setTitleText("字体管理");
			hideChainViews();
		}
		findViewById(R.id.goback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		final LinearLayout registerContent = (LinearLayout) findViewById(R.id.registercontent);
		final TextView registerText = (TextView) registerContent.findViewById(R.id.textView1);

		final LinearLayout loginContent = (LinearLayout) findViewById(R.id.logincontent);
		final TextView loginText = (TextView) loginContent.findViewById(R.id.textViewprintname);

		// Clicking registerContent highlights it and shows the local panel.
		registerContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				loginContent.setBackgroundResource(R.color.pagebkgunselected);
				loginText.setTextColor(Color.WHITE);

				registerContent.setBackgroundResource(R.color.pagebkgselected);
				registerText.setTextColor(Color.parseColor("#333333"));

				// Passes localFontsChanged, so a download since the last build forces a rebuild.
				showLocalFonts(localFontsChanged);
			}
		});

		// Clicking loginContent highlights it and shows the online panel.
		loginContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				loginContent.setBackgroundResource(R.color.pagebkgselected);
				loginText.setTextColor(Color.parseColor("#333333"));

				registerContent.setBackgroundResource(R.color.pagebkgunselected);
				registerText.setTextColor(Color.WHITE);

				fetchOnlineFonts();
			}
		});


		// These lookups must run before showLocalFonts below, which uses the scroll view and the
		// container.
		localScrollView = (ScrollView) findViewById(R.id.scrollView1);
		localListContainer = (LinearLayout) findViewById(R.id.ll_locallist);

		onlinePanel = (LinearLayout) findViewById(R.id.layoutright);
		fontListContent = (LinearLayout) findViewById(R.id.fontlistcontent);
		categoryContainer = (LinearLayout) findViewById(R.id.fontcategorylist);

		progressLayout = (LinearLayout) findViewById(R.id.ll_progress);
		failedLayout = (LinearLayout) findViewById(R.id.ll_failed);
		doingLayout = (LinearLayout) findViewById(R.id.ll_doing);

		showLocalFonts(false);
	}
}
