// Stand-in for the SwipeMenuListView library (not served by the registry): a ListView whose rows
// scroll sideways to show the menu buttons that the creator gives; a button tap reports the row and
// the button index, a row tap or long press goes to the list's usual listeners.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private OnMenuStateChangeListener menuStateChangeListener;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
        this.menuItemClickListener = l;
    }

    public void setOnSwipeListener(OnSwipeListener l) {
        this.swipeListener = l;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener l) {
        this.menuStateChangeListener = l;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter inner;

        MenuAdapter(ListAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(new android.database.DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            final HorizontalScrollView row = new HorizontalScrollView(context);
            row.setHorizontalScrollBarEnabled(false);
            LinearLayout line = new LinearLayout(context);
            row.addView(line);
            // The stub passes null instead of the recycled view and builds a new row and menu on
            // every call. The SwipeMenuListView library instead reuses a recycled row and hands
            // the adapter that row's content view.
            View content = inner.getView(position, null, line);
            int rowWidth = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            line.addView(content, new LinearLayout.LayoutParams(rowWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.setOnClickListener(v -> performItemClick(row, position, getItemId(position)));
            content.setOnLongClickListener(v -> getOnItemLongClickListener() != null
                    && getOnItemLongClickListener().onItemLongClick(SwipeMenuListView.this, row, position, getItemId(position)));
            final SwipeMenu menu = new SwipeMenu(context);
            if (menuCreator != null) menuCreator.create(menu);
            int menuWidth = 0;
            for (int i = 0; i < menu.items.size(); i++) {
                SwipeMenuItem item = menu.items.get(i);
                TextView button = new TextView(context);
                button.setText(item.title);
                button.setTextSize(item.titleSize);
                button.setTextColor(item.titleColor);
                button.setBackground(item.background);
                if (item.icon != 0) button.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
                button.setGravity(Gravity.CENTER);
                final int index = i;
                button.setOnClickListener(v -> {
                    boolean keepOpen = menuItemClickListener != null && menuItemClickListener.onMenuItemClick(position, menu, index);
                    if (!keepOpen) row.smoothScrollTo(0, 0);
                });
                line.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
                menuWidth += item.width;
            }
            final int width = menuWidth;
            row.setOnTouchListener(new OnTouchListener() {
                boolean swiping;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_MOVE && !swiping) {
                        swiping = true;
                        if (swipeListener != null) swipeListener.onSwipeStart(position);
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        if (swiping && swipeListener != null) swipeListener.onSwipeEnd(position);
                        swiping = false;
                        boolean open = row.getScrollX() > width / 2;
                        row.post(() -> row.smoothScrollTo(open ? width : 0, 0));
                        if (menuStateChangeListener != null) {
                            if (open) menuStateChangeListener.onMenuOpen(position);
                            else menuStateChangeListener.onMenuClose(position);
                        }
                    }
                    return false;
                }
            });
            return row;
        }
    }
}
