/*
 * Serves a fixed list of prebuilt page views to a ViewPager. Each page view is its own key:
 * instantiateItem adds the view to the pager and returns it, and isViewFromObject compares by
 * identity. No paging state is saved or restored.
 */
package com.brabevia.kmeditor.adapter;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class PageViewAdapter extends PagerAdapter {
	/**
	 * Page views are reused across instantiate and destroy calls, so each view must not have
	 * another parent when it is added.
	 */
	private List<View> pages = null;

	public PageViewAdapter(List<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages.
		return (this.pages != null) ? this.pages.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView(pages.get(position));

	}


	@Override
	public Object instantiateItem(ViewGroup container, int position) {
         ((ViewPager) container).addView(pages.get(position), 0);
         // The view itself is returned as the key, which matches the identity test in
         // isViewFromObject.
         return pages.get(position);

	}
	@Override
	public void finishUpdate(ViewGroup container) {

	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		// Returning null means the pager saves nothing about the pages, and restoreState has
		// nothing to read back.
		return null;
	}

	@Override
	public void startUpdate(ViewGroup container) {

	}

}
