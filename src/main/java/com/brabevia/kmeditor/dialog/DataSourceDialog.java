/*
 * Lets the user choose which data columns and other text elements feed a PrintElement; the choice
 * is kept in its bindings list and shown joined in an editable text box. The constructor copies
 * the current bindings into selectedItems and columnsText. onCreate fills the layout's ListView
 * through setupList, sizes the window and wires three buttons. Rows are the file store's column
 * names, or a fixed default set, followed by "$"-prefixed entries for the page's other text
 * elements. Tapping a row toggles its name in dataSource.bindings directly and refreshes the box;
 * OK passes the box text, including any hand edits, to the callback.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.print.progress.InputCallback;
import app.core.base.model.column.ColumnItem;
import app.element.Label;
import app.element.PrintElement;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceDialog extends Dialog {

    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnclear:

                    // Clear empties the selection, the text box and the element's bindings all at
                    // once, then asks the adapter to redraw.
                    selectedItems.clear();
                    columnsText = "";
                    columnEdit.setText(columnsText);
                    dataSource.bindings.clear();
                    columnAdapter.notifyDataSetChanged();
                    break;

                case R.id.btnok:
                    if (callback!=null) {
                        // The callback receives the text box contents, not the bindings list, so
                        // text typed into the box by hand is what gets returned.
                        String text = columnEdit.getText().toString();
                        // A false return breaks out and keeps the dialog open; otherwise control
                        // falls through into the Cancel case and dismisses.
                        if (!callback.onInput(text)) {
                            break;
                        }
                    }
                case R.id.btncancel:
                    dismiss();
                    break;
            }
        }
    };

    private SimpleAdapter columnAdapter;
    private EditText columnEdit;
    /**
     * The element whose bindings are being edited; its elementContext supplies the column names
     * and the sibling elements.
     */
    private PrintElement dataSource;
    private String columnsText;
    Activity activity;

    /**
     * ColumnItem wrappers of the bound names. They are used in the contains checks that pick each
     * row's icon and are rebuilt from bindings after every toggle.
     */
    private List<ColumnItem> selectedItems;
    private InputCallback callback;

    public DataSourceDialog(Activity ctx, PrintElement bind, InputCallback callback) {
        super(ctx, R.style.RoundCornerDialog);
        activity = ctx;
        dataSource = bind;
        selectedItems = new ArrayList<ColumnItem>();
        for (String name : bind.bindings) {
            ColumnItem item = new ColumnItem(name);
            selectedItems.add(item);
        }
        columnsText = StringUtils.joinStrings(bind.bindings);
        this.callback = callback;
    }

    /**
     * Column rows carry a zero-based "index" shown in its own view; the default list yields
     * "CODE(列 0)" through "TEXT9(列 9)".
     */
    private List<Map<String, Object>> buildItems() {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

        int idx = 0;
        String[] names = dataSource.elementContext.fileStore.getColumnNames();
        // When the file store reports no column names, ten fixed names are used instead.
        if (names == null) {
            names = new String[]{"CODE", "TEXT1", "TEXT2", "TEXT3", "TEXT4", "TEXT5",
                    "TEXT6", "TEXT7", "TEXT8", "TEXT9"};
        }
        for (String name : names) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", name + "(列 " + idx + ")");
            map.put("index", idx);
            map.put("name", name);

            int resid = R.drawable.pcircle_white;
            ColumnItem item = new ColumnItem(name);
            if (selectedItems.contains(item)) {
                resid = R.drawable.pcircle_teal;
            }
            map.put("img", resid);

            items.add(map);
            idx++;
        }
        return items;
    }

    /**
     * Appends one row for each other text element on the page after the column rows, then binds
     * all rows through columnAdapter.
     */
    private void setupList(Context ctx, LinearLayout listLayout, ListView listview) {
        List<Map<String, Object>> items = buildItems();

        Label page = dataSource.elementContext;
        if (page != null) {
            for (PrintElement element : page.elements) {
                // Skips elements that have no text, and skips the element being edited itself.
                if (!element.hasText() || element.elementId.equals(dataSource.elementId)) {
                    continue;
                }
                String name = element.elementId;
                // A non-empty title is used only when it differs from the type label, so an
                // element whose title equals its type label is listed by its id.
                if (!TextUtils.isEmpty(element.title)) {
                    if (!element.title.equals(element.type.label)) {
                        // 有自定义标题时使用标题名，否则使用id
                        name = element.title;
                    }
                }
                // Element keys carry a "$" prefix to set them apart from column names, while the
                // icon check below looks up the plain name.
                String key = "$" + name;

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", key);
                map.put("title", element.type.label + "(" + name + ")");

                int resid = R.drawable.pcircle_white;
                ColumnItem item = new ColumnItem(name);
                if (selectedItems.contains(item)) {
                    resid = R.drawable.pcircle_teal;
                }
                map.put("img", resid);

                items.add(map);
            }
        }

        columnAdapter = new SimpleAdapter(ctx, items, R.layout.select_datasouce,
                new String[]{"title", "index", "name", "img"},
                new int[]{R.id.textTitle, R.id.textIndex, R.id.textName, R.id.imageSelect});

        // SimpleAdapter binds views in the order of the to array, so textName already holds this
        // row's name when imageSelect is reached. The binder reads that name and puts a toggle
        // click listener on the row layout. Returning false lets SimpleAdapter still set the image
        // from "img". The image's parent must be a LinearLayout that contains textName.
        SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {


                if (view instanceof ImageView) {
                    LinearLayout layout = (LinearLayout)view.getParent();
                    TextView nameview = (TextView) layout.findViewById(R.id.textName);
                    final String item = nameview.getText().toString();
                    final ImageView imageView = (ImageView) view;
                    // A name already bound is removed and shows the white icon; otherwise it is
                    // appended and shows the teal one. Because names are appended, the bindings
                    // follow tap order. The text box and selectedItems are then rebuilt from
                    // bindings.
                    layout.setOnClickListener(v -> {
                        int resid = R.drawable.pcircle_white;
                        if (dataSource.bindings.contains(item)) {
                            dataSource.bindings.remove(item);
                        } else {
                            dataSource.bindings.add(item);
                            resid = R.drawable.pcircle_teal;
                        }
                        imageView.setImageResource(resid);
                        columnsText = StringUtils.joinStrings(dataSource.bindings);
                        columnEdit.setText(columnsText);
                        selectedItems = ColumnItem.fromNames(dataSource.bindings);
                    });

                    return false;
                }
                return false;
            }
        };

        columnAdapter.setViewBinder(viewBinder);

        // A new ListView is created and put into listLayout only when the layout provides no
        // R.id.listview.
        if (listview == null) {
            listview = new ListView(ctx);
            listview.setDividerHeight(0);
            listLayout.removeAllViews();
            listLayout.addView(listview);
        }

        listview.setAdapter(columnAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_databind);

        columnEdit = (EditText) findViewById(R.id.editCols);
        columnEdit.setText(columnsText);
        LinearLayout listLayout = (LinearLayout) findViewById(R.id.ll_list);
        ListView listview = (ListView) findViewById(R.id.listview);
        setupList(activity, listLayout, listview);

        Window mDialogWindow = getWindow();
        if (mDialogWindow != null) {
            mDialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // 获得窗体的宽高
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point mPoint = new Point();
            display.getSize(mPoint);

            // A 1080 × 1920 display gives a window of 972 × 768, docked at the bottom.
            WindowManager.LayoutParams layoutParams = mDialogWindow.getAttributes();
            // 设置窗体宽度
            layoutParams.width = (int) (mPoint.x * 0.9);
            // 设置窗体高度
            layoutParams.height = (int) (mPoint.y * 0.4);
            mDialogWindow.setAttributes(layoutParams);
        }

        ViewUtil.setOnClickListener(this, R.id.btnok, buttonListener);
        ViewUtil.setOnClickListener(this, R.id.btncancel, buttonListener);
        ViewUtil.setOnClickListener(this, R.id.btnclear, buttonListener);
        setCancelable(true);
        this.setCanceledOnTouchOutside(false);
    }
}
