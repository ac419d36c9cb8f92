/*
 * Receives picker events from the controller, which passes null as the code on every directory
 * change.
 */
package com.solvaria.widget.picker.file;

import lib.view.kit.recycler.list.model.SelectableItem;

import java.io.File;
import java.util.List;

public interface FilePickerListener {
    void onDirectoryChanged(String code);

    void onSelectionChanged(List<SelectableItem<File>> list, SelectableItem<File> item, boolean selected);
}
