/*
 * Property page for a constant element. When its view is created it shows the current element's
 * content and formula in two editable fields, which the host reads back afterwards.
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

/**
 * 常量
 */
public class ConstantFragment extends Fragment {

    /**
     * These fields are public so the host can read the edits. They are filled from
     * AppState.currentElement when the view is created.
     */
    public EditText contentEdit;
    public EditText formatEdit;

    public ConstantFragment() {
    }

    @SuppressLint("ValidFragment")
    public ConstantFragment(Context context, String titleText) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frame_constant, null);
        contentEdit = (EditText) root.findViewById(R.id.editContent);
        formatEdit = (EditText) root.findViewById(R.id.editFormat);
        // AppState.currentElement must be set before the view is created. Its content and formula
        // are copied in once, and this fragment never writes edits back.
        contentEdit.setText(AppState.currentElement.content);
        formatEdit.setText(AppState.currentElement.formula);
        return root;
    }
}
