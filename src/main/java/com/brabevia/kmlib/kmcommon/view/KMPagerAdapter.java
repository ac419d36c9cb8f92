/*
 * Base PagerAdapter for pagers whose page key object is the page View itself. isViewFromObject
 * compares by identity. destroyItem removes that view from the container, or logs a warning and
 * leaves the container unchanged when the object is not a View. Subclasses must return the added
 * view from instantiateItem.
 */
package com.brabevia.kmlib.kmcommon.view;

import androidx.viewpager.widget.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.brabevia.kmlib.kmcommon.common.KMLog;

public abstract class KMPagerAdapter extends PagerAdapter {
    public static final KMLog Log = KMLog.getLog("KMCommon");

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View) {
            Log.d("KMPagerAdapter.destroyItem(.., %d, ..)", position);

            container.removeView((View) object);
        } else {
            Log.w("KMPagerAdapter.destroyItem(.., %d, ..) failed for unknown object", position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
