package com.solvaria.widget.picker.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

/**
 * Activities that open the file picker forward onActivityResult here: when the user comes back
 * from granting all-files access, the picker that asked for it is shown.
 */
public class FilePickerHelper {
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        FilePickerDialog picker = FilePickerDialog.pending;
        if (picker == null || picker.requestCode != requestCode) {
            return;
        }
        FilePickerDialog.pending = null;
        if (Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager()) {
            picker.show();
        }
    }
}
