/*
 * Dialog listing a data table's field definitions, with the item's database path, type and add
 * mode shown above the list. Add appends a default field, Remove deletes the row clicked last, and
 * a long press opens FieldDefineDialog, whose result is copied into that field in place. Confirm
 * passes the adapter's current list to the listener. The list's window uses the same 4/5 by 3/5
 * centered sizing as the field dialog.
 */
package com.brabevia.kmeditor.appchain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.adapter.FieldListAdapter;
import com.brabevia.kmeditor.appchain.project.ChainItem;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.table.Settings2;
import app.util.Logger;

import java.util.List;

/**
 * 数据表字段定义对话框
 */
class TableDefineDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private List<Settings2> items;
    private ItemsConfirmListener confirmListener;
    /**
     * Only read in onCreate, for the connection labels.
     */
    ChainItem appItem;
    private FieldListAdapter itemAdapter;

    /**
     * A value of -1 means no row is selected. A row click sets it, and a removal resets it.
     */
    int selectedIndex = -1;

    private TextView pathView;
    private TextView styleView;
    private TextView modeView;

    public interface ItemsConfirmListener{
        void onConfirm(List<Settings2> items);
    }

    public TableDefineDialog(Context context, List<Settings2>items, ChainItem appItem, ItemsConfirmListener listener) {
        super(context);
        this.context = context;
        this.items = items;
        this.appItem = appItem;
        this.confirmListener = listener;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnCancel:
                this.cancel();
                break;
            case R.id.btnAdd:
                // The default size of 100 becomes the column width when the fragment builds its
                // header and rows from these definitions.
                Settings2 item = new Settings2("新增字段");
                item.alias = "新增";
                item.mode = "S";
                item.size = 100;
                itemAdapter.getItems().add(item);
                itemAdapter.notifyDataSetChanged();
                break;
            case R.id.btnRemove:
                // With no selection nothing is removed. Resetting after a removal stops a second
                // press from deleting the row that moved into the freed index.
                if (selectedIndex != -1) {
                    itemAdapter.getItems().remove(selectedIndex);
                    selectedIndex = -1;
                }
                itemAdapter.notifyDataSetChanged();
                break;
            case R.id.btnConfirm:
                if (confirmListener != null) {
                    // The adapter's list is passed on, with all adds, removals and in-place edits
                    // included.
                    confirmListener.onConfirm(itemAdapter.getItems());
                }
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_definetable);
        // 连接属性
        pathView = findViewById(R.id.tv_path);
        styleView = findViewById(R.id.tv_style);
        modeView = findViewById(R.id.tv_mode);

        pathView.setText(appItem.dbPath);
        styleView.setText(appItem.dbType);
        // A count of 1 shows automatic adding; any other value shows manual adding.
        modeView.setText(appItem.count == 1 ? "自动添加":"手动添加");

        ListView listView = findViewById(R.id.listvw);

        // 字段列表
        itemAdapter = new FieldListAdapter(context);
        itemAdapter.setItems(items);
        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                TableDefineDialog.this.selectedIndex = position;
                                                Logger.logPlain("KCLICK"+TableDefineDialog.this.selectedIndex);
                                            }
                                        }
        );
        listView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // 点击字段
                        final Settings2 item = itemAdapter.getItems().get(position);
                        final FieldDefineDialog fdlg = new FieldDefineDialog((Activity) context, item, new FieldDefineDialog.FieldConfirmListener() {
                            @Override
                            public void onConfirm(Settings2 items) {
                                item.title = items.title;
                                item.alias = items.alias;
                                item.mode = items.mode;
                                itemAdapter.notifyDataSetChanged();
                            }
                        });
                        fdlg.show();

                        return false;
                    }
                }
        );
        // The context must be an Activity for this cast and for the one in FieldDefineDialog.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Window w = this.getWindow();
        if (w != null) {
            w.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = w.getAttributes();
            Point size = new Point();
            display.getSize(size);
            Point resolution = new Point();
            display.getSize(resolution);
            // For a 1080×1920 display this gives an 864×1152 window.
            params.width = resolution.x * 4 / 5;
            params.height = resolution.y * 3 / 5;
            getWindow().setAttributes(params);

        }
        setCanceledOnTouchOutside(false);
        ViewUtil.setOnClickListener(this,R.id.btnCancel, this);
        ViewUtil.setOnClickListener(this,R.id.btnAdd, this);
        ViewUtil.setOnClickListener(this,R.id.btnRemove, this);
        ViewUtil.setOnClickListener(this,R.id.btnConfirm, this);
    }
}
