// Stand-in for the lib.view.kit UI support library (not served by the registry): a list item tap.
package lib.view.kit.recycler.list.adapter.listener;

public interface OnItemClickListener<VH, DATA> {
    boolean onItemClick(VH viewHolder, DATA data, int position);
}
