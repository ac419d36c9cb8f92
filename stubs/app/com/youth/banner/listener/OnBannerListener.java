// Stand-in for the youth banner carousel library 1.4.x (not served by the registry): page click callback.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
