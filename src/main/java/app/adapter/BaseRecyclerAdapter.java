/*
 * Holds a list of items for a RecyclerView, forwards row clicks to one listener and keeps a
 * selection of data positions. setChoiceMode decides whether selectItem does anything and whether
 * it keeps one position or many. onBindViewHolder passes each row's selected flag and the current
 * SelectionState to updateSelectView, which subclasses override using showSelected or showChecked.
 * setData neither clears the selection nor redraws.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lib.view.kit.recycler.list.adapter.listener.OnItemClickListener;
import lib.view.kit.recycler.list.adapter.listener.OnSelectChangeListener;
import lib.view.kit.recycler.list.adapter.option.ChoiceMode;
import lib.view.kit.recycler.list.adapter.option.SelectionState;
import lib.view.kit.recycler.list.model.SelectableItem;

/**
 * 数据列表的Adapter: 数据, 点击, 单选/多选. Positions here are data positions.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder, DATA> extends RecyclerView.Adapter<VH> {
    protected final LayoutInflater inflater;
    protected List<DATA> items = new ArrayList<>();
    /**
     * Selected data positions, in the order they were selected; SINGLE mode keeps at most one.
     */
    private final List<Integer> selected = new ArrayList<>();
    private ChoiceMode choiceMode = ChoiceMode.NONE;
    private SelectionState selectAction = SelectionState.NONE;
    private OnItemClickListener<VH, DATA> itemClickListener;
    private OnSelectChangeListener<VH, DATA> selectChangeListener;

    public BaseRecyclerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<DATA> data) {
        // A null list becomes an empty one, so getItemCount does not hit null after this call.
        items = data != null ? data : new ArrayList<>();
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void setChoiceMode(ChoiceMode mode) {
        choiceMode = mode;
    }

    public void setSelectAction(SelectionState action) {
        selectAction = action;
    }

    public void setOnItemClickListener(OnItemClickListener<VH, DATA> listener) {
        itemClickListener = listener;
    }

    public void setOnSelectChangeListener(OnSelectChangeListener<VH, DATA> listener) {
        selectChangeListener = listener;
    }

    /**
     * In SINGLE mode selecting an item clears the others; NONE selects nothing.
     */
    public void selectItem(int position, boolean select) {
        // Out-of-range positions and NONE mode are ignored, and the listener is not told.
        if (choiceMode == ChoiceMode.NONE || position < 0 || position >= items.size()) {
            return;
        }
        if (select && choiceMode == ChoiceMode.SINGLE) {
            selected.clear();
        }
        // Removing first keeps a position from being listed twice: outside SINGLE mode, selecting
        // 3 twice still leaves one 3, and deselecting removes it.
        selected.remove(Integer.valueOf(position));
        if (select) {
            selected.add(position);
        }
        notifyDataSetChanged();
        if (selectChangeListener != null) {
            // The listener gets a null holder and the item wrapped with its position, after the
            // views were told to redraw.
            selectChangeListener.onSelectChange(null, new SelectableItem<>(items.get(position), position), select);
        }
    }

    public List<SelectableItem<DATA>> getSelectedItems() {
        List<SelectableItem<DATA>> list = new ArrayList<>();
        // Items are looked up at call time, so each entry reflects whatever the current list holds
        // at the stored position.
        for (int position : selected) {
            list.add(new SelectableItem<>(items.get(position), position));
        }
        return list;
    }

    public void resetSelection() {
        // Does not redraw; rows keep showing the old state until notifyDataChanged.
        selected.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The click handler is attached again on each bind and reports the position given to that
        // bind.
        holder.itemView.setOnClickListener(view -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(holder, items.get(position), position);
            }
        });
        // Runs on every bind, so the state shown follows the selected list after each notify.
        updateSelectView(holder, position, selectAction, selected.contains(position));
    }

    /**
     * 显示选择状态 (子类按 state 选用 showSelected 或 showChecked).
     */
    public void updateSelectView(VH holder, int position, SelectionState state, boolean isCheck) {
    }

    public void showSelected(View view, boolean isCheck) {
        view.setSelected(isCheck);
    }

    public void showChecked(View view, boolean isCheck) {
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(isCheck);
        } else {
            // Views that are not Checkable show the state as activated instead.
            view.setActivated(isCheck);
        }
    }
}
