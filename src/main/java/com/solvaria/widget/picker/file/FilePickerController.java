/*
 * Wires the file list into a RecyclerView and turns user actions into directory changes, reloads
 * and listener calls. setupRecyclerView creates the adapter and attaches the click and selection
 * handlers. It must run before refresh or navigateUp, which use the adapter without a null check.
 * Directory moves go through the shared config, whose setCurrentDir decides whether a reload
 * happens.
 */
package com.solvaria.widget.picker.file;

import android.app.Activity;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.zch.last.view.recycler.layout_manager.OpenLinearLayoutManager;

import lib.view.kit.host.ActivityHolder;
import lib.view.kit.recycler.list.adapter.listener.OnItemClickListener;
import lib.view.kit.recycler.list.adapter.listener.OnSelectChangeListener;
import lib.view.kit.recycler.list.decoration.DividerDecoration;
import lib.view.kit.recycler.list.model.SelectableItem;
import lib.view.kit.util.ResourceUtils;
import lib.widget.res.Colors;

import java.io.File;
import java.util.List;

public class FilePickerController extends ActivityHolder {
    private final FilePickerConfig config;
    private FilePickerAdapter adapter;
    private FilePickerListener listener;

    FilePickerController(Activity activity, FilePickerConfig config) {
        super(activity);
        this.config = config;
    }

    private void setUpListeners() {
        adapter.setOnItemClickListener(new OnItemClickListener<RecyclerView.ViewHolder, File>() {
            @Override
            public boolean onItemClick(RecyclerView.ViewHolder viewHolder, File data, int position) {
                // Tapping a file selects it; tapping a folder enters it, and tapping an unreadable
                // folder leaves everything as it was.
                if (data.isFile()) {
                    adapter.selectItem(position, true);
                } else {
                    if (!config.setCurrentDir(data)) return true;
                    refresh();
                    // The directory change is reported only when the selection is empty after the
                    // reload.
                    if (listener != null && adapter.getSelectedItems().size() == 0) {
                        listener.onDirectoryChanged(null);
                    }
                }
                return true;
            }
        });
        adapter.setOnSelectChangeListener(new OnSelectChangeListener<RecyclerView.ViewHolder, File>() {
            @Override
            public void onSelectChange(RecyclerView.ViewHolder viewHolder, SelectableItem<File> fileItem, boolean selectType) {
                // The full current selection is passed along with the item that changed, so the
                // listener need not track selections itself.
                List selectList = adapter.getSelectedItems();
                if (listener != null) {
                    listener.onSelectionChanged(selectList, fileItem, selectType);
                }
            }
        });
    }

    public void navigateUp() {
        File file = this.config.getCurrentDir().getParentFile();
        // getParentFile is null at the filesystem root, so going up from there falls back to
        // external storage.
        if (file == null) {
            file = Environment.getExternalStorageDirectory();
        }
        if (this.config.setCurrentDir(file)) {
            refresh();
            if (this.listener != null) {
                this.listener.onDirectoryChanged(null);
            }
        }
    }

    void filter(String text) {
        if (this.adapter != null) {
            this.adapter.filterByName(text);
        }
    }

    public void refresh() {
        adapter.reload();
    }

    void setListener(FilePickerListener listener) {
        this.listener = listener;
    }

    void setupRecyclerView(RecyclerView recyclerView) {
        Activity activity = activityRef.get();
        recyclerView.setLayoutManager(new OpenLinearLayoutManager(activity));
        // The adapter reads the config when it is built, so a directory set before this call is
        // the first one listed.
        recyclerView.setAdapter(adapter = new FilePickerAdapter(activity, config));
        recyclerView.addItemDecoration(new DividerDecoration(ResourceUtils.getColor(activity, Colors.line_gray), 1));
        setUpListeners();
    }
}
