// Stand-in for the lib.view.kit UI support library (not served by the registry): a list item selected or cleared.
package lib.view.kit.recycler.list.adapter.listener;

import lib.view.kit.recycler.list.model.SelectableItem;

public interface OnSelectChangeListener<VH, DATA> {
    void onSelectChange(VH viewHolder, SelectableItem<DATA> item, boolean selected);
}
