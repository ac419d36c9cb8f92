/*
 * Shows the current element's serial name, format string and position in three public edit boxes.
 * The position is looked up through KMini under a key built from the serial name, with
 * g_ele.serialPos as text passed as the second argument.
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
import com.brabevia.kmlib.kmcommon.common.KMini;

/**
 * 流水号
 */

public class Fragment_Serial extends Fragment {
    private Context context;
    private String title;
    public EditText edSeqName, edFormat, edPos;

    public Fragment_Serial() {
    }

    public Fragment_Serial(Context context, final String title) {
        this.context = context;
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View theview = inflater.inflate(R.layout.frame_serial, null);

        this.edSeqName = (EditText) theview.findViewById(R.id.editContent);
        this.edFormat = (EditText) theview.findViewById(R.id.editFormat);
        this.edPos = (EditText) theview.findViewById(R.id.editPos);

        String name = KMEditorGlobal.g_ele.serialName;
        edSeqName.setText(KMEditorGlobal.g_ele.serialName);
        edFormat.setText(KMEditorGlobal.g_ele.formatContent);

        // The key joins SERIAL/ and the name, so a serial named A is looked up under SERIAL/A. The
        // name variable is then reused to hold the position text.
        name = KMini.getInstance().getString("SERIAL/" + name, String.valueOf(KMEditorGlobal.g_ele.serialPos));
        edPos.setText(name);

        return theview;
    }
}
