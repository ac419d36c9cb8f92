/*
 * ListView adapter over ItemBase objects, each of which builds its own row. prepareItemType
 * assigns view types once, at construction: one per distinct runtime class, in first-seen order.
 * ListView therefore hands a recycled row only to items of the same class.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemsAdapter extends BaseAdapter {
    public ItemsAdapter(List<ItemBase> items) {
        // The passed list is kept rather than copied, so later changes show through getItemList,
        // but type ids are not recomputed.
        itemList = items == null ? new ArrayList<>() : items;
        prepareItemType();
    }

    public <T> ItemsAdapter(Iterable<T> items) {
        itemList = new ArrayList<>();

        if (items != null) {
            // Nulls are kept as placeholders, and non-null elements that are not ItemBase are
            // dropped.
            for (T item : items) {
                if (item == null) {
                    itemList.add(null);
                } else {
                    if (item instanceof ItemBase) {
                        itemList.add((ItemBase) item);
                    }
                }
            }
        }

        prepareItemType();
    }

    public List<ItemBase> getItemList() {
        return itemList;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, itemType.size());
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        Class<?> clz = (item == null) ? null : item.getClass();

        // Classes not seen during construction fall back to type 0.
        return itemType.containsKey(clz) ? itemType.get(clz) : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return itemList.get(position).getView(position, convertView, parent);
    }

    protected void prepareItemType() {
        itemType = new HashMap<>();
        for (ItemBase item : itemList) {
            Class<?> clz = (item == null) ? null : item.getClass();
            if (!itemType.containsKey(clz)) {
                // For example, [A, B, A, null] gives A=0, B=1, null=2; HashMap accepts the null
                // key.
                itemType.put(clz, itemType.size());
            }
        }
    }

    protected final List<ItemBase> itemList;
    protected Map<Class<?>, Integer> itemType;
}
