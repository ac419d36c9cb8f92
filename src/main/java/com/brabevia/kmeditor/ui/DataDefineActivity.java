/*
 * Lets the user choose where an element's text comes from and set that source's options, one tab
 * per source. setupViews builds seven titled pages, wires them to a ViewPager and a TabLayout, and
 * opens the tab that matches the element's current data type. onPageSelected tracks which tab is
 * on screen. On back or confirm, saveSettings writes only that tab's values into
 * AppState.currentElement and calls evaluate on it, and the activity then finishes with result 1.
 */
package com.brabevia.kmeditor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmeditor.property.ConstantFragment;
import com.brabevia.kmeditor.property.DataSourceFragment;
import com.brabevia.kmeditor.property.DateTimeFragment;
import com.brabevia.kmeditor.property.DeviceInfoFragment;
import com.brabevia.kmeditor.property.KeycodeFragment;
import com.brabevia.kmeditor.property.SerialFragment;
import com.brabevia.kmeditor.property.UserInfoFragment;

import app.element.TextSourceType;
import app.util.PrefsHelper;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import android.text.TextUtils;

public class DataDefineActivity extends FragmentActivity {

	private ViewPager viewPager;
	private TabLayout tabLayout;
	private ImageView backButton;
	private Button confirmButton;
	/**
	 * fragments and titles are filled in step in setupViews. Index i of each belongs to the same
	 * tab and to the same TextSourceType.
	 */
	private List<Fragment> fragments;
	private List<String> titles;
	/**
	 * This is the index of the tab on screen. It starts at 0, changes only in onPageSelected, and
	 * also picks the data type that saveSettings stores.
	 */
	private int currentPage;

	ConstantFragment textPage;
	DataSourceFragment sourcePage;
	SerialFragment serialPage;
	UserInfoFragment userPage;
	DeviceInfoFragment devicePage;
	KeycodeFragment passwordPage;

	public DataDefineActivity() {
		fragments = new ArrayList<>();
		titles = new ArrayList<>();
		currentPage = 0;
	}

	View.OnClickListener clickListener = (View v) -> {
		// Back and confirm behave the same: both save before finishing, so these buttons never
		// leave without saving.
		if (v.getId() == R.id.goback || v.getId() == R.id.btnConfirm) {
			saveSettings();

			Intent data = new Intent();
			data.putExtra("result", 1);
			setResult(RESULT_OK, data);

			finish();
		}
	};

	class DataPagerAdapter extends FragmentPagerAdapter {
		public DataPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}

	// After a turn or a restore the fragment manager brings back the pages that the pager had made,
	// and the pager shows those without asking getItem again, so the fields take them where they exist.
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T page(T created) {
		// The tag has the form FragmentPagerAdapter gives its pages, built from the pager's view
		// id and the position. The position used is fragments.size() before the add, so each call
		// must come right before its fragments.add, in tab order. For example, the serial page is
		// looked up while the list holds one item, which is position 1.
		Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + fragments.size());
		return restored != null ? (T) restored : created;
	}

	private void setupViews() {
		titles.add("文字");
		titles.add("序列号");
		titles.add("数据源");
		titles.add("时间");
		titles.add("用户");
		titles.add("设备");
		titles.add("密码");

		fragments.add(textPage = page(new ConstantFragment(this, titles.get(0))));
		fragments.add(serialPage = page(new SerialFragment(this, titles.get(1))));
		fragments.add(sourcePage = page(new DataSourceFragment(this, titles.get(2))));

		fragments.add(new DateTimeFragment(this, titles.get(3)));
		fragments.add(userPage = page(new UserInfoFragment(this, titles.get(4))));
		fragments.add(devicePage = page(new DeviceInfoFragment(this, titles.get(5))));

		fragments.add(passwordPage = page(new KeycodeFragment(this, titles.get(6))));

		viewPager = findViewById(R.id.viewPager);
		viewPager.setAdapter(new DataPagerAdapter(getSupportFragmentManager()));
		// The listener is added before the setCurrentItem call at the end of setupViews, so that
		// jump also updates currentPage.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				viewPager.setTag(viewPager.getCurrentItem());
				currentPage = position;
			}

		});

		tabLayout = findViewById(R.id.tabLayout);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		tabLayout.setupWithViewPager(viewPager);

		backButton = findViewById(R.id.goback);
		backButton.setOnClickListener(clickListener);

		confirmButton = findViewById(R.id.btnConfirm);
		confirmButton.setOnClickListener(clickListener);

		// With index 0 the pager is already on that tab and onPageSelected does not fire, which
		// matches currentPage's starting 0. With index 4 it fires, and currentPage becomes 4, the
		// user tab.
		int index = AppState.currentElement.getDataTypeIndex();
		viewPager.setCurrentItem(index);
	}

	// Stores the values of the selected page into the current location info
	private void saveSettings() {
		// The tab index is used directly as an index into TextSourceType.values(). The enum's
		// declaration order must therefore match the tab order built in setupViews.
		TextSourceType[] types = TextSourceType.values();

		AppState.currentElement.dataType = types[currentPage];

		// Only the shown tab's fields are written. Values typed into other tabs are not saved.
		switch (currentPage) {
		case 0:
			AppState.currentElement.content = textPage.contentEdit.getText().toString();
			AppState.currentElement.formula = textPage.formatEdit.getText().toString();
			break;
		case 2:
			AppState.currentElement.bindings = this.sourcePage.selectedColumns;
			break;
		case 1:
			String posStr = this.serialPage.positionEdit.getText().toString();
			String name = this.serialPage.contentEdit.getText().toString();

			// A blank serial name gets a random UUID, so the stored key is never the bare
			// "SERIAL/". The position text is saved both under that key in preferences and on the
			// element.
			if (TextUtils.isEmpty(name)) {
				name = StringUtils.randomUuid();
			}

			AppState.currentElement.serialName = name;
			AppState.currentElement.serialPos = posStr;

			PrefsHelper helper = PrefsHelper.getInstance();
			helper.putString2("SERIAL/" + name, posStr);
			helper.commit();

			break;
		case 3:
			// The date tab stores an empty format, and nothing is read from its page.
			AppState.currentElement.dateFormat = "";
			break;
		case 4:
			AppState.currentElement.userInfoAttr = userPage.selectedIndex;
			break;
		case 5:
			AppState.currentElement.deviceInfoAttr = devicePage.selectedIndex;
			break;
		case 6:
			// An empty or non-numeric attribute field is saved as 0, the attribute's default.
			AppState.currentElement.keyAttr = StringUtils.toInt(passwordPage.attrEdit.getText().toString());
			AppState.currentElement.keyServer = passwordPage.serverEdit.getText().toString();
			break;
		default:
			break;
		}

		// evaluate runs whichever tab was saved, including the default branch.
		AppState.currentElement.evaluate(null, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_data_define);

		RelativeLayout header = findViewById(R.id.header);

		TextView title = header.findViewById(R.id.title);
		title.setText("数据设置");

		setupViews();
	}
}
