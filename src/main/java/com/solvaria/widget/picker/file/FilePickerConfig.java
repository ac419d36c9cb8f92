/*
 * Holds the picker's settings, shared by the controller and the adapter: the item layout and view
 * ids, the icons, the directory being listed, the choice and select modes, and what may be picked.
 * Only the current directory notifies data binding observers when it changes, and it changes only
 * to a readable directory.
 */
package com.solvaria.widget.picker.file;

import android.os.Environment;

import androidx.databinding.BaseObservable;

import com.solvaria.widget.BR;

import lib.view.kit.recycler.list.adapter.option.ChoiceMode;
import lib.view.kit.recycler.list.adapter.option.SelectionState;
import lib.widget.res.Drawables;
import lib.widget.res.Ids;
import lib.widget.res.Layouts;

import java.io.File;
import java.io.Serializable;

public class FilePickerConfig extends BaseObservable implements Serializable {
    private int itemLayoutId = Layouts.recycler_item_file_picker;

    private int iconViewId = Ids.picker_recycler_item_icon;
    private int nameViewId = Ids.picker_recycler_item_name;
    private int descViewId = Ids.picker_recycler_item_desc;
    private int selectViewId = Ids.picker_recycler_item_select;

    private int fileIconRes = Drawables.icon_file;
    private int folderIconRes = Drawables.icon_folder;

    /**
     * Starts at external storage; setCurrentDir moves it, and each adapter reload lists whatever
     * it holds.
     */
    private File currentDir = Environment.getExternalStorageDirectory();
    private ChoiceMode choiceMode = ChoiceMode.SINGLE;
    private SelectionState selectAction = SelectionState.SELECT;

    /**
     * FILE and FILE_OR_FOLDER show item counts for folders; FOLDER hides plain files from the
     * listing.
     */
    private PickMode pickMode = PickMode.FILE;

    public enum PickMode {
        FILE, FOLDER, FILE_OR_FOLDER
    }

    public ChoiceMode getChoiceMode() {
        return choiceMode;
    }

    public SelectionState getSelectAction() {
        return selectAction;
    }

    public File getCurrentDir() {
        return currentDir;
    }

    public int getDescViewId() {
        return descViewId;
    }

    public int getIconViewId() {
        return iconViewId;
    }

    public int getNameViewId() {
        return nameViewId;
    }

    public int getSelectViewId() {
        return selectViewId;
    }

    public PickMode getPickMode() {
        return pickMode;
    }

    public int getFileIconRes() {
        return fileIconRes;
    }

    public int getFolderIconRes() {
        return folderIconRes;
    }

    public int getItemLayoutId() {
        return itemLayoutId;
    }

    public void setChoiceMode(ChoiceMode choiceMode) {
        this.choiceMode = choiceMode;
    }

    public boolean setCurrentDir(File currentDir) {
        // A false result leaves the directory and observers untouched, and callers use it to skip
        // the reload.
        if (!currentDir.canRead()) {
            return false;
        }
        this.currentDir = currentDir;
        // This fires only after the field is set, so observers read the new directory.
        notifyPropertyChanged(BR.currentDir);
        return true;
    }

    public void setPickMode(PickMode pickMode) {
        this.pickMode = pickMode;
    }
}
