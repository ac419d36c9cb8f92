/*
 * Property page for key settings. When its view is created it copies the current element's key
 * attribute, as text, and its key server into two editable fields that the host reads afterwards.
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
 * 键码
 */
public class KeycodeFragment extends Fragment {

    public KeycodeFragment() {
    }

    @SuppressLint("ValidFragment")
    public KeycodeFragment(Context context, String titleText) {
    }

    /**
     * These fields are public so the host can read the edits. They are filled from
     * AppState.currentElement when the view is created.
     */
    public EditText attrEdit;
    public EditText serverEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frame_keycode, null);
        attrEdit = (EditText) root.findViewById(R.id.editKeyAttr);
        serverEdit = (EditText) root.findViewById(R.id.editKeyServer);
        // keyAttr goes through String.valueOf, so a value such as 3 shows as "3".
        // AppState.currentElement must be set before the view is created.
        attrEdit.setText(String.valueOf(AppState.currentElement.keyAttr));
        serverEdit.setText(AppState.currentElement.keyServer);
        return root;
    }
}
