/*
 * Shows the current element's fixed text and its format string in two edit boxes, filled from the
 * shared KMEditorGlobal.g_ele when the view is built. The boxes are public so the hosting screen
 * can read the edited values back, and nothing here writes to g_ele.
 */
package com.brabevia.kmeditor.property;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;

/**
 * 固定文字
 */

public class Fragment_Constant extends Fragment {
    private Context context;
    private String title;
    public EditText edContent, edFormat;

    public Fragment_Constant() {
    }

    public Fragment_Constant(Context context, final String title) {
        this.context = context;
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View theview = inflater.inflate(R.layout.frame_constant, null);

        // Both fields stay null until onCreateView has run, so callers must read them only after
        // the view exists.
        this.edContent = (EditText) theview.findViewById(R.id.editContent);
        this.edFormat = (EditText) theview.findViewById(R.id.editFormat);

        edContent.setText(KMEditorGlobal.g_ele.content);
        edFormat.setText(KMEditorGlobal.g_ele.formatContent);

        return theview;
    }
}
