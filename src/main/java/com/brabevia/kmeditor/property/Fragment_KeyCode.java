/*
 * Shows the current element's key attribute and key server from g_ele in two public edit boxes
 * that the host reads after editing, with the attribute shown as its String.valueOf text. Nothing
 * here writes back to g_ele.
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

public class Fragment_KeyCode extends Fragment {
    private Context context;
    private String title;
    public EditText edKeyAttr, edKeyServer;

    public Fragment_KeyCode() {
    }

    public Fragment_KeyCode(Context context, final String title) {
        this.context = context;
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View theview = inflater.inflate(R.layout.frame_keycode, null);

        // Both fields are null until onCreateView has run.
        this.edKeyAttr = (EditText) theview.findViewById(R.id.editKeyAttr);
        this.edKeyServer = (EditText) theview.findViewById(R.id.editKeyServer);

        edKeyAttr.setText(String.valueOf(KMEditorGlobal.g_ele.keyAttr));
        edKeyServer.setText(KMEditorGlobal.g_ele.keyServer);

        return theview;
    }
}
