/*
 * Lets the user edit an ordered list of data field names for a Label and returns them joined into
 * one string. The constructor takes the label's field list. onCreate fills a ListView through
 * setupList and buildItems, sizes the window and wires four buttons to buttonListener. Add, Edit
 * and Delete change fieldItems in place and refresh fieldAdapter; Edit and Delete act on
 * selectedIndex, which is set by tapping a row. OK rebuilds the name list from the rows in order,
 * joins it with StringUtils.joinStrings and hands it to the callback, and the dialog closes only
 * when there is no callback or the callback returns true.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.print.progress.InputCallback;
import app.print.progress.InputDialog;
import app.element.Label;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataDefineDialog extends Dialog {

    /**
     * Add and Edit open an InputDialog whose callback returns true, so that input dialog accepts
     * every entry.
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnadd:
                    new InputDialog(activity, "字段", "", new InputCallback() {
                        @Override
                        public boolean onInput(String text) {
                            // A new row uses the entered text as both its title and its name, gets
                            // the teal icon and is appended at the end.
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("title", text);
                            map.put("name", text);
                            map.put("img", R.drawable.pcircle_teal);
                            fieldItems.add(map);
                            fieldAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }).show();
                    break;
                case R.id.btnedit: {

                    // With no row tapped, or right after a delete, Edit does nothing.
                    if (selectedIndex < 0) {
                        break;
                    }
                    String text = (String)(fieldItems.get(selectedIndex).get("title"));
                    new InputDialog(activity, "字段名", text, new InputCallback() {
                        @Override
                        public boolean onInput(String text) {
                            // Only the title changes here; "name", which OK collects, keeps its
                            // earlier value.
                            fieldItems.get(selectedIndex).put("title", text);
                            fieldAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }).show();
                    break;
                }
                case R.id.btndelete:
                    if (selectedIndex >= 0) {
                        fieldItems.remove(selectedIndex);
                        fieldAdapter.notifyDataSetChanged();
                    }
                    // Reset after every delete because removal shifts the positions, so the next
                    // Edit or Delete needs a fresh tap.
                    selectedIndex = -1;
                    break;

                case R.id.btnok:
                    if (callback != null) {
                        // selectedNames is the same list object as the label's dataFieldNames, so
                        // clearing and refilling it here rewrites the label's fields in row order
                        // before the callback sees the joined text.
                        selectedNames.clear();
                        for (int i = 0; i < fieldItems.size(); i++) {
                            String val = (String) fieldItems.get(i).get("name");
                            selectedNames.add(val);
                        }
                        String text = StringUtils.joinStrings(selectedNames);
                        // A false return leaves the dialog open so the user can keep editing.
                        if (!callback.onInput(text)) {
                            break;
                        }
                    }
                    dismiss();
                    break;
            }
        }
    };

    SimpleAdapter fieldAdapter;
    /**
     * Row maps with keys "title", "name" and "img"; this is the backing list of fieldAdapter, so
     * every change must be followed by notifyDataSetChanged.
     */
    List<Map<String,Object>> fieldItems;
    private EditText columnEdit;

    private Label dataSource;
    private String columnsText;
    Activity activity;

    private List<String> selectedNames;
    private InputCallback callback;
    /**
     * Position of the last tapped row, or -1 when none is chosen.
     */
    private int selectedIndex = -1;

    /**
     * Keeps the label's own field list as selectedNames and seeds an empty list with "PIC", so the
     * dialog starts with one field; columnsText is the joined form shown in the text box.
     */
    public DataDefineDialog(Activity ctx, Label bind, InputCallback callback) {
        super(ctx, R.style.RoundCornerDialog);
        activity = ctx;
        dataSource = bind;
        selectedNames = bind.dataFieldNames;
        if (selectedNames == null || selectedNames.size()==0) {
            selectedNames.add("PIC");
        }
        columnsText = StringUtils.joinStrings(selectedNames);
        this.callback = callback;
    }

    /**
     * Builds one row per label field name, in order. The title appends the zero-based column, so
     * "PIC" at position 0 becomes "PIC(列 0)". Names found in selectedNames get the teal icon and
     * all others get the white one.
     */
    private List<Map<String, Object>> buildItems() {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

        int total = dataSource.dataFieldNames.size();
        for (int i= 0; i < total; i++) {
            String name = dataSource.dataFieldNames.get(i);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", name + "(列 " + i + ")");
            map.put("name", name);
            int resid =  selectedNames.contains(name) ? R.drawable.pcircle_teal : R.drawable.pcircle_white;
            map.put("img", resid);

            items.add(map);
        }

        return items;
    }

    /**
     * Replaces the contents of listLayout with a new ListView bound to fieldAdapter; tapping a row
     * only records its position.
     */
    private void setupList(Context ctx, LinearLayout listLayout) {
        fieldItems = buildItems();
        if (fieldItems == null) return;

        fieldAdapter = new SimpleAdapter(ctx, fieldItems, R.layout.select_datadefine,
                new String[]{"title", "name", "img"},
                new int[]{R.id.textTitle, R.id.textName, R.id.imageSelect});

        ListView listview = new ListView(ctx);
        listview.setAdapter(fieldAdapter);
        listview.setDividerHeight(0);

        AdapterView.OnItemClickListener mIntemclickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
            }
        };

        listview.setOnItemClickListener(mIntemclickListener);
        listLayout.removeAllViews();
        listLayout.addView(listview);

        // 列表高度固定为四行
        View listItem = fieldAdapter.getView(0, null, listview);
        // measure(0, 0) passes UNSPECIFIED specs, so the row reports its natural height; measuring
        // row 0 needs at least one row. With a 48 px row and divider height 0, the list is 48 × 4
        // + 0 = 192 px tall.
        listItem.measure(0, 0);
        int totalHeight = listItem.getMeasuredHeight() * 4;
        ViewGroup.LayoutParams params2 = listview.getLayoutParams();
        params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params2.height = totalHeight + listview.getDividerHeight() * 4;
        listview.setLayoutParams(params2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_datadefine);

        // setContentView must run first, because columnEdit and ll_list are looked up in that
        // layout.
        columnEdit = (EditText) findViewById(R.id.editCols);
        columnEdit.setText(columnsText);
        LinearLayout listLayout = (LinearLayout) findViewById(R.id.ll_list);
        setupList(activity, listLayout);

        Window mDialogWindow = getWindow();
        if (mDialogWindow != null) {
            mDialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // 获得窗体的宽高
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point mPoint = new Point();
            display.getSize(mPoint);

            // Width and height are fractions of the display size; a 1080 × 1920 display gives 864
            // × 1152.
            WindowManager.LayoutParams layoutParams = mDialogWindow.getAttributes();
            // 设置窗体宽度
            layoutParams.width = (int) (mPoint.x * 0.8);
            // 设置窗体高度
            layoutParams.height = (int) (mPoint.y * 0.6);
            mDialogWindow.setAttributes(layoutParams);
        }

        ViewUtil.setOnClickListener(this, R.id.btnadd, buttonListener);
        ViewUtil.setOnClickListener(this, R.id.btnedit, buttonListener);
        ViewUtil.setOnClickListener(this, R.id.btndelete, buttonListener);
        ViewUtil.setOnClickListener(this, R.id.btnok, buttonListener);
        // Back cancels without calling the callback, and touches outside the dialog are ignored.
        setCancelable(true);
        this.setCanceledOnTouchOutside(false);
    }
}
