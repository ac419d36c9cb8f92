/*
 * Lists the entries of the configured directory as RecyclerView rows and binds each entry's icon,
 * name and item count into views found by ids from the shared config. The constructor and reload
 * both go through loadFiles, which reads the directory fresh, drops plain files in folder mode and
 * sorts the rest. filterByName reloads in the same way and then keeps only matching names.
 * Selection state lives in the parent adapter, and this class only maps its states onto the row's
 * select view.
 */
package com.solvaria.widget.picker.file;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HeaderFooterAdapter;
import lib.view.kit.recycler.list.adapter.option.SelectionState;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerAdapter extends HeaderFooterAdapter<FilePickerAdapter.FileViewHolder, File> {
    private final FilePickerConfig config;

    class FileViewHolder extends RecyclerView.ViewHolder {
        final View descView;
        final View iconView;
        final View nameView;
        final View selectView;

        /**
         * Any of the four views may be null when the item layout lacks that id, which is why every
         * bind step checks it first.
         */
        FileViewHolder(View itemView) {
            super(itemView);
            this.descView = itemView.findViewById(FilePickerAdapter.this.config.getDescViewId());
            this.iconView = itemView.findViewById(FilePickerAdapter.this.config.getIconViewId());
            this.nameView = itemView.findViewById(FilePickerAdapter.this.config.getNameViewId());
            this.selectView = itemView.findViewById(FilePickerAdapter.this.config.getSelectViewId());
        }
    }

    FilePickerAdapter(Context context, FilePickerConfig config) {
        super(context);
        this.config = config;
        setChoiceMode(config.getChoiceMode());
        setSelectAction(this.config.getSelectAction());
        // setData comes last because loadFiles reads the current directory and pick mode from the
        // config assigned above.
        setData(loadFiles());
    }

    private List<File> loadFiles() {
        File dir = this.config.getCurrentDir();
        File[] listed = dir.listFiles();
        // An unreadable directory or a failed listing yields an empty list, so the view shows no
        // rows instead of failing.
        if (!dir.canRead() || listed == null) {
            return new ArrayList<>();
        }
        List<File> files = new ArrayList<>(Arrays.asList(listed));
        switch (this.config.getPickMode()) {
            case FOLDER:
                // Walking from the end means remove(i) shifts only entries already checked; in the
                // other pick modes every entry stays.
                for (int i = files.size() - 1; i >= 0; i--) {
                    try {
                        if (files.get(i).isFile()) {
                            files.remove(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        // Directories first, then visible before hidden entries, then by path
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lfile, File rfile) {
                // For example, directory b, hidden directory .c and file a.txt sort as b, .c,
                // a.txt.
                boolean isLFile = lfile.isDirectory();
                boolean isRFile = rfile.isDirectory();
                if (isLFile && !isRFile) {
                    return -1;
                }
                if (!isLFile && isRFile) {
                    return 1;
                }
                isLFile = lfile.getName().startsWith(".");
                isRFile = rfile.getName().startsWith(".");
                if (!isLFile && isRFile) {
                    return -1;
                }
                if (isLFile && !isRFile) {
                    return 1;
                }
                // Ties fall to File.compareTo, which compares the path strings.
                return lfile.compareTo(rfile);
            }
        });
        return files;
    }

    @Override
    public void updateSelectView(RecyclerView.ViewHolder holder, int posi, SelectionState state, boolean isCheck) {
        if (holder instanceof FileViewHolder) {
            FileViewHolder viewHolder = (FileViewHolder) holder;
            if (viewHolder.selectView != null) {
                // SELECT and CHECKED change only their own indicator on the row, while NONE turns
                // both off.
                switch (state) {
                    case SELECT:
                        showSelected(viewHolder.selectView, isCheck);
                        break;
                    case CHECKED:
                        showChecked(viewHolder.selectView, isCheck);
                        break;
                    case NONE:
                        showSelected(viewHolder.selectView, false);
                        showChecked(viewHolder.selectView, false);
                        break;
                }
            }
        }
    }

    @Override
    public int getDataLayoutId(ViewGroup parent, int viewType) {
        return this.config.getItemLayoutId();
    }

    /**
     * Rereads the directory, so it picks up a new current directory after setCurrentDir; selection
     * is reset because old positions no longer match the same files.
     */
    void reload() {
        setData(loadFiles());
        resetSelection();
        notifyDataSetChanged();
    }

    /**
     * A null or empty name restores the full listing. Otherwise it keeps names containing the
     * text, case-sensitively, and clears the selection, since old positions would now point at
     * different files.
     */
    void filterByName(String name) {
        if (name == null || name.length() == 0) {
            reload();
        } else {
            // Each filter starts from a fresh listing, so typing a longer or shorter text never
            // narrows a list that was already filtered.
            List<File> files = loadFiles();
            for (int i = files.size() - 1; i >= 0; i--) {
                try {
                    if (!files.get(i).getName().contains(name)) {
                        files.remove(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setData(files);
            resetSelection();
            notifyDataChanged();
        }
    }

    @Override
    public void onBindDataViewHolder(FileViewHolder vh, int position) {
        File file = items.get(position);
        View itemView;
        // Files get the file icon and anything else gets the folder icon; a view that is not an
        // ImageView shows it as its background.
        if (vh.iconView != null) {
            itemView = vh.iconView;
            if (itemView instanceof ImageView) {
                ((ImageView) itemView).setImageResource(file.isFile() ? this.config.getFileIconRes() : this.config.getFolderIconRes());
            } else {
                itemView.setBackgroundResource(file.isFile() ? this.config.getFileIconRes() : this.config.getFolderIconRes());
            }
        }
        if (vh.nameView != null) {
            itemView = vh.nameView;
            if (itemView instanceof TextView) {
                ((TextView) itemView).setText(file.getName());
            }
        }
        if (vh.descView != null && (vh.descView instanceof TextView)) {
            // desc stays null for files and in folder mode, which also clears text left in a
            // recycled row.
            String desc = null;
            if (file.isDirectory()) {
                if (FilePickerConfig.PickMode.FILE.equals(this.config.getPickMode())
                        || FilePickerConfig.PickMode.FILE_OR_FOLDER.equals(this.config.getPickMode())) {
                    // list() can return null for an unreadable folder, which is shown as a count
                    // of 0; the count is followed by a fixed text suffix.
                    String[] tmp = file.list();
                    desc = (tmp == null ? 0 : tmp.length) + " 项";
                }
            }
            ((TextView) vh.descView).setText(desc);
        }
    }

    @Override
    public FileViewHolder createDataViewHolder(ViewGroup parent, View dataView, int viewType) {
        return new FileViewHolder(dataView);
    }
}
