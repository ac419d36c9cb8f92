/*
 * Shows an empty page and launches Activity_New each time the page becomes visible. The opened
 * flag stops the template screen from opening twice during one showing. The flag is set on each
 * launch, cleared when the page is hidden, and kept across recreation through the saved state.
 */
package com.brabevia.kmeditor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * 首页"新建"页:模板选择界面是 Activity_New,切到本页时打开它
 */
public class Fragment_New extends Fragment {

    private static final String KEY_OPENED = "opened";

    // 本页显示期间是否已打开过模板选择界面
    private boolean opened;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) opened = savedInstanceState.getBoolean(KEY_OPENED);
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_OPENED, opened);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart also runs when the user comes back from Activity_New, so the flag stops the
        // template screen from opening again while the page stays shown.
        if (!isHidden() && !opened) openNewLabel();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding resets the flag so that the next showing opens the screen again. Unhiding
        // launches the screen without checking the flag.
        if (hidden) opened = false;
        else openNewLabel();
    }

    private void openNewLabel() {
        opened = true;
        startActivity(new Intent(getActivity(), Activity_New.class));
    }
}
