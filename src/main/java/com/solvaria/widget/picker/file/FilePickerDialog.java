/*
 * Builds the picker's layout in code and keeps one chosen file for the OK button. open() either
 * shows the dialog at once or, on API 30 and up without all-files access, parks this instance in
 * the static pending field and starts the settings screen with requestCode. FilePickerHelper later
 * matches that code before calling show(). In show(), a FilePickerController drives the
 * RecyclerView over the shared config, and its directory and selection events, together with the
 * filter text, keep the selected field current for the OK button.
 */
package com.solvaria.widget.picker.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lib.view.kit.recycler.list.model.SelectableItem;

import java.io.File;
import java.util.List;

/**
 * File picker dialog: browse from a start directory, pick one file (or the current folder) and hand
 * it to the callback. Without all-files access it first asks for it, and shows itself when the
 * activity forwards the result to FilePickerHelper.
 */
public class FilePickerDialog {
    public interface Callback {
        /** The picker was closed without a choice. */
        void onCancel();

        /** The chosen file, or the current folder when no file is selected in a folder mode. */
        void onPick(File file);
    }

    /**
     * Only one picker can wait for the permission result at a time; a second open() during the
     * wait replaces the first, and FilePickerHelper clears it once read.
     */
    static FilePickerDialog pending;

    private final Activity activity;
    /**
     * Package-visible so FilePickerHelper can match an activity result to this picker; it is also
     * the request code of the settings intent.
     */
    final int requestCode;
    /**
     * Shared with the FilePickerController built in show(), so the directory and mode it works on
     * are the ones pathView and the OK button read.
     */
    private final FilePickerConfig config = new FilePickerConfig();
    private Callback callback;
    /**
     * Null after a directory change or filter edit, and whenever the selection list becomes empty.
     */
    private File selected;

    private FilePickerDialog(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /**
     * Nothing is shown until open() is called after the setters.
     */
    public static FilePickerDialog create(Activity activity, int requestCode) {
        return new FilePickerDialog(activity, requestCode);
    }

    /** Start directory; one that cannot be read is ignored. */
    public FilePickerDialog setStartDir(File dir) {
        config.setCurrentDir(dir);
        return this;
    }

    public FilePickerDialog setPickMode(FilePickerConfig.PickMode mode) {
        config.setPickMode(mode);
        return this;
    }

    public FilePickerDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void open() {
        // Below API 30, or when access is already granted, the dialog shows at once.
        if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) {
            // Set before the settings screen starts so the result handler can find this picker.
            pending = this;
            // The package: URI opens the access setting for this app only.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
            // The dialog appears only from FilePickerHelper.onActivityResult once access is
            // granted; if access is refused, neither show() nor the callback runs.
            return;
        }
        show();
    }

    void show() {
        final Dialog dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        final TextView pathView = new TextView(activity);
        // Starts at the configured directory and is updated on each directory change.
        pathView.setText(config.getCurrentDir().getAbsolutePath());
        root.addView(pathView);

        final FilePickerController controller = new FilePickerController(activity, config);
        LinearLayout bar = new LinearLayout(activity);
        Button upButton = new Button(activity);
        upButton.setText("上一级");
        bar.addView(upButton);
        EditText filterEdit = new EditText(activity);
        filterEdit.setHint("搜索");
        // Zero width with weight 1 gives the filter field the bar's remaining width beside the up
        // button.
        bar.addView(filterEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);

        RecyclerView recyclerView = new RecyclerView(activity);
        // Zero height with weight 1 lets the list fill the space between the upper rows and the
        // buttons.
        root.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        controller.setupRecyclerView(recyclerView);
        controller.setListener(new FilePickerListener() {
            @Override
            public void onDirectoryChanged(String code) {
                // A choice from the previous folder must not be picked after navigating.
                selected = null;
                pathView.setText(config.getCurrentDir().getAbsolutePath());
            }

            @Override
            public void onSelectionChanged(List<SelectableItem<File>> list, SelectableItem<File> item, boolean isSelected) {
                // The last entry of the selection list becomes the pick; an empty list clears it.
                selected = list.isEmpty() ? null : list.get(list.size() - 1).getData();
            }
        });
        upButton.setOnClickListener(v -> controller.navigateUp());
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering can hide the chosen item, so the choice is dropped before the list
                // changes.
                selected = null;
                controller.filter(s.toString());
            }
        });

        LinearLayout buttons = new LinearLayout(activity);
        Button cancelButton = new Button(activity);
        cancelButton.setText("取消");
        Button okButton = new Button(activity);
        okButton.setText("确定");
        buttons.addView(cancelButton);
        buttons.addView(okButton);
        root.addView(buttons);
        // dismiss() does not fire the cancel listener below, so onCancel runs once here.
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (callback != null) callback.onCancel();
        });
        // Reports onCancel when the dialog is cancelled rather than dismissed, such as by a back
        // press.
        dialog.setOnCancelListener(d -> { if (callback != null) callback.onCancel(); });
        okButton.setOnClickListener(v -> {
            File file = selected;
            // In a folder mode, no selection picks the folder on show.
            if (file == null && config.getPickMode() != FilePickerConfig.PickMode.FILE) {
                file = config.getCurrentDir();
            }
            // In FILE mode with nothing chosen, OK does nothing and the dialog stays open.
            if (file == null) return;
            dialog.dismiss();
            if (callback != null) callback.onPick(file);
        });
        // Match-parent params make the content fill the dialog window.
        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }
}
