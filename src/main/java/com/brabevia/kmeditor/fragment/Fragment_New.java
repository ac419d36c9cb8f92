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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isHidden()) openNewLabel();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) openNewLabel();
    }

    private void openNewLabel() {
        startActivity(new Intent(getActivity(), Activity_New.class));
    }
}
