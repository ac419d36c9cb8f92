/*
 * Feeds a list with table rows. Each row shows a row number, a hidden code label and a
 * horizontally scrolling line of single-line text cells, whose count and widths come from setData.
 * Items are either Record or DataRow objects, and asRecord wraps each DataRow into a Record once
 * so its selection count survives redraws. A recycled row view keeps its cells in a RowHolder, so
 * every getView call rebinds listeners, text, badge and highlights that still belong to the row it
 * showed before. When a row is first inflated, its scroll view is linked to the scroll views of
 * the layouts passed to the constructor. setData has to be called before any row view is
 * requested.
 */
package com.brabevia.kmeditor.datasrc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmwidget.ImageNumView;
import com.brabevia.kmlib.kmwidget.hiscroll.MyHScrollView;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;

import app.table.Record;
import app.util.Logger;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据源列表适配器
 */
public class DataSourceAdapter extends BaseAdapter {

    private LayoutInflater inflaterObject;
    /**
     * Row layout inflated for each new row; getView expects it to contain the namelabel, code,
     * ll_cnscroll, kmSelect, mhscroll and mhsbody views.
     */
    private int itemLayoutResId;
    private Context context;

    private List<?> listData;
    private String[] headerCaptions;
    /**
     * One pixel width per caption, indexed with the same counter as headerCaptions, so it needs at
     * least as many entries.
     */
    private int[] headerWidths;

    /**
     * Position whose number label is painted red; -1 matches no position because positions start
     * at 0.
     */
    public int blinkRowIndex = -1;
    /**
     * Position whose whole row is painted gray; like blinkRowIndex it is only read in getView, so
     * a change shows after the list redraws.
     */
    public int chooseRowIndex = -1;

    /**
     * True only when the constructor's action is exactly SELECT_RECORD; a null action gives false
     * because equals is called on the literal.
     */
    private boolean multiSelectMode;

    /**
     * Records shown for kmprintsdk rows, kept per row so the badge count survives redraws.
     */
    private final Map<Object, Record> wrappedRows = new IdentityHashMap<Object, Record>();

    /**
     * Layouts each holding an mhscroll view, any of which may be null; only hscroll1 is linked in
     * both directions with each row.
     */
    LinearLayout hscroll1;
    LinearLayout hscroll2;
    LinearLayout hscroll3;
    LinearLayout hscroll4;

    /**
     * Receives row taps and long presses by position; when null, touches are only logged.
     */
    private RowActionListener multiSelectClick;


    /**
     * 初始化
     *
     * @param _context
     * @param _mh1
     * @param _mh2
     * @param _mh3
     * @param _mh4
     * @param action
     * @param multiSelectClick
     */
    public DataSourceAdapter(Context _context, LinearLayout _mh1, LinearLayout _mh2,
                             LinearLayout _mh3, LinearLayout _mh4, String action) {
        // Delegates with no row listener.
        this(_context, _mh1, _mh2, _mh3, _mh4, action, null);
    }

    public DataSourceAdapter(Context _context, LinearLayout _mh1, LinearLayout _mh2,
                             LinearLayout _mh3, LinearLayout _mh4, String action, RowActionListener multiSelectClick) {
        this.inflaterObject = LayoutInflater.from(_context);
        this.itemLayoutResId = R.layout.view_datasource_row;

        this.context = _context;
        this.hscroll1 = _mh1;
        this.hscroll2 = _mh2;
        this.hscroll3 = _mh3;
        this.hscroll4 = _mh4;
        this.multiSelectClick = multiSelectClick;

        multiSelectMode = "SELECT_RECORD".equals(action);
    }

    /**
     * Only stores the references and does not refresh the list; rows already inflated keep the
     * cell count they were created with.
     */
    public void setData(List<?> items, String[] captions, int[] widths) {
        listData = items;
        headerCaptions = captions;
        headerWidths = widths;
    }


    public int getCount() {
        return listData == null ? 0 : listData.size();
    }


    public Object getItem(int position) {
        return listData.get(position);
    }


    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }


    public View getView(final int position, View convertView, ViewGroup parent) {
        RowHolder holder = null;
        if (convertView == null) {
            synchronized (context) {
                // Inflated without a parent, so the root's layout_ attributes are not applied.
                convertView = inflaterObject.inflate(itemLayoutResId, null);
                holder = new RowHolder();
                //创建时，把所有的UI控件放入holder变量中。以便后续getView的时候直接从holder变量获取使用
                holder.nameLabel = (TextView) convertView.findViewById(R.id.namelabel);
                holder.codeLabel = (TextView) convertView.findViewById(R.id.code);
                holder.clickArea = convertView.findViewById(R.id.ll_cnscroll);
                holder.selectButton = (ImageNumView) convertView.findViewById(R.id.kmSelect);
                holder.scrollView = (MyHScrollView) convertView.findViewById(R.id.mhscroll);
                // One TextView per caption, made once here; the array length fixes the column
                // count for as long as this view is recycled.
                holder.cellViews = new TextView[headerCaptions.length];
                convertView.setTag(holder);

                LinearLayout rowLayout = (LinearLayout) convertView.findViewById(R.id.mhsbody);
                // The code label is hidden but is still filled with value 0 below.
                holder.codeLabel.setVisibility(View.GONE);

                for (int i = 0; i < headerCaptions.length; i++) {
                    TextView cellView = new TextView(context);
                    cellView.setSingleLine(true);
                    cellView.setTextColor(Color.WHITE);
                    // Cell widths follow headerWidths so columns line up with the header, e.g.
                    // widths {120, 80} give cells 120 and 80 pixels wide.
                    cellView.setLayoutParams(new LinearLayout.LayoutParams(headerWidths[i], LinearLayout.LayoutParams.WRAP_CONTENT));
                    cellView.setFocusable(false);
                    cellView.setPadding(0, 0, 5, 0);
                    rowLayout.addView(cellView);
                    holder.cellViews[i] = cellView;
                }

                // 表头与各行的横向滚动互相同步
                if (hscroll1 != null) {
                    ((MyHScrollView) hscroll1.findViewById(R.id.mhscroll)).addOnScrollChangedListener(new ScrollSyncListener(holder.scrollView));
                    // Only hscroll1 is also registered on the row, so a scroll started in the row
                    // is forwarded to hscroll1; each header scroll view gains one more listener
                    // per inflated row.
                    holder.scrollView.addOnScrollChangedListener(new ScrollSyncListener((MyHScrollView) hscroll1.findViewById(R.id.mhscroll)));
                }

                if (hscroll2 != null) {
                    ((MyHScrollView) hscroll2.findViewById(R.id.mhscroll)).addOnScrollChangedListener(new ScrollSyncListener(holder.scrollView));
                }

                if (hscroll3 != null) {
                    ((MyHScrollView) hscroll3.findViewById(R.id.mhscroll)).addOnScrollChangedListener(new ScrollSyncListener(holder.scrollView));
                }

                if (hscroll4 != null) {
                    ((MyHScrollView) hscroll4.findViewById(R.id.mhscroll)).addOnScrollChangedListener(new ScrollSyncListener(holder.scrollView));
                }
            }
        } else {
            // Recycled view: reuse its holder and cells instead of looking them up again.
            holder = (RowHolder) convertView.getTag();
        }

        // An empty Record is used when no list is set; otherwise asRecord gives the Record the
        // listeners below capture.
        final Record record = listData == null ? new Record() : asRecord(listData.get(position));
        // Set on every call because a recycled view would otherwise report the position and record
        // of its previous row.
        holder.clickArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.logPlain("III_CLICK" + position + "->" + record.getValue(0));

                if (multiSelectClick != null) {
                    //单击记录时
                    multiSelectClick.onRowClick(position);
                }
            }
        });

        holder.clickArea.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Logger.logPlain("III_LONG_CLICK" + position + "->" + record.getValue(0));

                if (multiSelectClick != null) {
                    //长按记录时
                    multiSelectClick.onRowLongClick(position);
                }
                // Returning true consumes the long press so no click follows it.
                return true;
            }
        });

        if (holder.selectButton != null) {
            if (!multiSelectMode) {
                // Outside multi-select mode the badge is hidden.
                holder.selectButton.setVisibility(View.GONE);
            } else {
                holder.selectButton.setOnClickListener(new View.OnClickListener() {
                    /**
                     * 当前行的选择框被单击时
                     * @param v 单击到的按钮
                     */
                    public void onClick(View v) {
                        Logger.logPlain("III_SELECT" + position + "->" + record.getValue(0));
                        // Each tap raises the record's version by one and shows it on a teal
                        // badge, e.g. three taps show 3; the count lives in the Record, so it
                        // comes back when the row is redrawn.
                        record.setVersion(record.getVersion() + 1);
                        ((ImageNumView) v).setNum(record.getVersion());
                        ((ImageNumView) v).setImageResource(R.drawable.pcircle_teal);
                    }
                });

                holder.selectButton.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // A long press resets the count to 0 and the badge to white.
                        record.setVersion(0);
                        ((ImageNumView) v).setNum(0);
                        ((ImageNumView) v).setImageResource(R.drawable.pcircle_white);
                        return true;
                    }
                });
            }
        }

        // The row number is 1-based: position 0 shows 1.
        holder.nameLabel.setText(String.valueOf(position + 1));
        holder.codeLabel.setText(record.getValue(0));

        int col = 0;
        for (; col < headerCaptions.length; col++) {
            // Cell i shows value i of the record.
            holder.cellViews[col].setText(record.getValue(col));
        }

        if (holder.selectButton != null) {
            // Both branches set image and number because a recycled badge may still show another
            // row's count.
            int version = record.getVersion();
            if (version == 0) {
                holder.selectButton.setImageResource(R.drawable.pcircle_white);
                holder.selectButton.setNum(version);
            } else {
                holder.selectButton.setImageResource(R.drawable.pcircle_teal);
                holder.selectButton.setNum(version);
            }
        }

        if (blinkRowIndex == position) {
            holder.nameLabel.setBackgroundColor(Color.RED);
        } else {
            // Highlights are cleared in the else branches for the same recycling reason.
            holder.nameLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        if (chooseRowIndex == position) {
            convertView.setBackgroundColor(Color.GRAY);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    /**
     * Rows of the older kmprintsdk tables are shown through a Record holding the same value list,
     * made once per row and then reused from wrappedRows.
     */
    private Record asRecord(Object item) {
        // Anything that is not a DataRow is taken to be a Record; any other type fails the cast.
        if (!(item instanceof DataRow)) {
            return (Record) item;
        }
        // Lookup is by identity, so two equal DataRow objects still get separate Records and
        // counters.
        Record record = wrappedRows.get(item);
        if (record == null) {
            record = new Record();
            // The Record is given the DataRow's own data reference, so both refer to the same
            // values.
            record.values = ((DataRow) item).data;
            wrappedRows.put(item, record);
        }
        return record;
    }

    /**
     * Views of one row, looked up once at inflation and kept as the row view's tag.
     */
    class RowHolder {
        TextView nameLabel;
        TextView codeLabel;
        TextView[] cellViews;
        ImageNumView selectButton;
        View clickArea;
        MyHScrollView scrollView;
    }

    /**
     * Copies one scroll view's position onto its target with a smooth scroll to the same x and y.
     */
    static class ScrollSyncListener implements MyHScrollView.OnScrollChangedListener {
        MyHScrollView target;

        public ScrollSyncListener(MyHScrollView target) {
            this.target = target;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            target.smoothScrollTo(l, t);
        }
    }
}
