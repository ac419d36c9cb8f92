/*
 * Lets the user pick an .xlsd file: the open-file button shows a managed dialog, onCreateDialog
 * builds a FileDialogs chooser for that id, and a selection returns the path to the caller as
 * RESULT_OK with the extra "file", then closes the screen.
 */
package com.brabevia.kmeditor.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.dialog.FileDialogs;

import java.util.HashMap;
import java.util.Map;

public class KMLabelImportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_import);

        findViewById(R.id.button_openfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showDialog creates the dialog through onCreateDialog on first use and reuses it
                // for later calls with the same id.
                showDialog(fileDialogId);
            }
        });

    }

    private static int fileDialogId = 0;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == fileDialogId) {

            // Icon resources keyed by the root path, "..", ".", the xlsd extension and the empty
            // string, handed to the chooser.
            Map<String, Integer> pathIconMap = new HashMap<String, Integer>();
            pathIconMap.put(FileDialogs.DEFAULT_PATH, R.drawable.filedialog_root);
            pathIconMap.put("..", R.drawable.filedialog_folder_up);
            pathIconMap.put(".", R.drawable.filedialog_folder);
            pathIconMap.put("xlsd", R.drawable.filedialog_wavfile);
            pathIconMap.put("", R.drawable.filedialog_root);

            dialog = FileDialogs.createFileDialog(id,
                    this,
                    "打开文件",
                    new FileDialogs.FileSelectListener() {
                        @Override
                        public void onFileSelected(Bundle bundle) {
                            // The bundle's "path" string is shown as the title and passed back
                            // unchanged.
                            String filePath = bundle.getString("path");
                            KMLabelImportActivity.this.setTitle(filePath);

                            Intent _intent = new Intent();
                            _intent.putExtra("file", filePath);
                            KMLabelImportActivity.this.setResult(RESULT_OK, _intent);
                            finish();
                        }
                    },
                    ".xlsd;",
                    pathIconMap);

        }
        // Any other id yields null.
        return dialog;
    }

}
