/*
 * Property page for a serial number element. It shows the current element's serial name and
 * formula, plus a position read from preferences for that serial name, all in editable fields the
 * host reads afterwards.
 */
package com.brabevia.kmeditor.property;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;

import app.util.PrefsHelper;

/**
 * 流水号
 */
public class SerialFragment extends Fragment {
    public EditText positionEdit;
    public EditText formatEdit;
    public EditText contentEdit;

    public SerialFragment() {
    }

    @SuppressLint("ValidFragment")
    public SerialFragment(Context context, String titleText) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frame_serial, null);
        contentEdit = (EditText) root.findViewById(R.id.editContent);
        formatEdit = (EditText) root.findViewById(R.id.editFormat);
        positionEdit = (EditText) root.findViewById(R.id.editPos);
        // AppState.currentElement must be set before the view is created. The serial name is both
        // shown and used as the suffix of the preferences key.
        String serialKey = AppState.currentElement.serialName;
        contentEdit.setText(serialKey);
        formatEdit.setText(AppState.currentElement.formula);
        // Each serial key keeps its own position under "SERIAL/" + key, e.g. "SERIAL/A1".
        // currentElement.serialPos is used when no value is stored.
        String posv = PrefsHelper.getInstance().getString("SERIAL/" + serialKey, String.valueOf(AppState.currentElement.serialPos));
        positionEdit.setText(posv);
        return root;
    }
}
