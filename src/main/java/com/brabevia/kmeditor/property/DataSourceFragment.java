/*
 * Property page that binds an element to data columns. onCreateView shares
 * AppState.currentElement.bindings as selectedColumns and fills the column text and formula
 * fields. It then calls populateList, which builds one row per column of the current label's file
 * store and sizes the ListView to the full height of its rows. Tapping a row toggles that column
 * in the shared list, swaps its circle icon and rewrites the joined column text. context must be
 * set before populateList runs; onCreateView ensures this by falling back to the inflater's
 * context.
 */
package com.brabevia.kmeditor.property;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;

import app.util.StringUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据源
 */
public class DataSourceFragment extends Fragment {
    private Context context;
    /**
     * Text form of selectedColumns from StringUtils.joinStrings; it is rebuilt after each toggle.
     */
    String selectedText;
    public EditText colsEdit;

    public EditText formatEdit;
    public DataSourceFragment() {
    }

    @SuppressLint("ValidFragment")
    public DataSourceFragment(Context context, String titleText) {
        // The context passed here is kept. With the no-arg constructor it stays null until
        // onCreateView fills it in.
        this.context = context;
    }

    /**
     * buildColumnList reads this list, so it must be set before the rows are built.
     */
    public List<String> selectedColumns;

    /**
     * Each map holds a title such as "TEXT1(列 1)", the column index, the name and an icon id. The
     * icon is teal when the name is already selected and white otherwise.
     */
    List<Map<String, Object>> buildColumnList() throws JSONException {
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        String[] columns = AppState.getCurrentLabel().fileStore.getColumnNames();
        // When the file store gives no column names, the ten defaults CODE and TEXT1 to TEXT9 are
        // used, so CODE becomes column 0.
        if (columns == null) {// 默认列名
            columns = new String[]{"CODE", "TEXT1", "TEXT2", "TEXT3", "TEXT4", "TEXT5", "TEXT6", "TEXT7", "TEXT8", "TEXT9"};
        }
        for (int i = 0, len = columns.length; i < len; i++) {
            String fieldName = columns[i];
            Map<String, Object> map = new HashMap<>();
            map.put("title", fieldName + "(列 " + String.valueOf(i) + ")");
            map.put("index", i);
            map.put("name", fieldName);
            map.put("img", selectedColumns.contains(fieldName) ? R.drawable.pcircle_teal : R.drawable.pcircle_white);
            dataList.add(map);
        }
        return dataList;
    }

    void populateList(LinearLayout listLayout) {
        List<Map<String, Object>> data = null;
        try {
            data = buildColumnList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSON error data stays null and the method returns before clearing listLayout, so
        // its current contents stay.
        if (data == null) return;
        // The four keys map in order to each row's title, index, name and select-image views.
        SimpleAdapter adapter = new SimpleAdapter(context, data, R.layout.select_datasouce, new String[]{"title", "index", "name", "img"}, new int[]{R.id.textTitle, R.id.textIndex, R.id.textName, R.id.imageSelect});
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Only the image binding attaches the click handler. It reads the field name from
                // the row's name view, which is bound earlier in the from/to order. Returning
                // false still lets SimpleAdapter do its default binding.
                if (view instanceof ImageView) {
                    LinearLayout ll = (LinearLayout) view.getParent();
                    TextView fieldText = ll.findViewById(R.id.textName);
                    String fieldName = fieldText.getText().toString();
                    ImageView img = (ImageView) view;
                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View vv) {
                            // Example: with [CODE] selected, tapping TEXT1 gives [CODE, TEXT1] and
                            // a teal icon; tapping CODE then gives [TEXT1].
                            if (selectedColumns.contains(fieldName)) {
                                selectedColumns.remove(fieldName);
                                img.setImageResource(R.drawable.pcircle_white);
                            } else {
                                selectedColumns.add(fieldName);
                                img.setImageResource(R.drawable.pcircle_teal);
                            }
                            selectedText = StringUtils.joinStrings(selectedColumns);
                            colsEdit.setText(selectedText);
                            AppState.currentElement.bindings = selectedColumns;
                        }
                    });
                }
                return false;
            }
        });
        // A new ListView replaces whatever listLayout holds, so calling populateList again
        // rebuilds the whole list.
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        listLayout.removeAllViews();
        listLayout.addView(listView);
        //重新设置高度（根据LISTVIEW的item仔适配高度）
        int totalHeight = 0;
        // Each row is inflated and measured with unspecified specs (0, 0), and the natural heights
        // are summed. This lets the ListView show every row without scrolling inside its parent.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        // The layout params exist only because addView above assigned defaults. Reading them
        // before that call would return null.
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The divider height was set to 0 above, so the divider term adds nothing. For example,
        // ten rows of 48 px give 480 px.
        layoutParams.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(layoutParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frame_datasource, null);
        colsEdit = (EditText) root.findViewById(R.id.editCols);
        formatEdit = (EditText) root.findViewById(R.id.editFormat);
        LinearLayout ll_list = (LinearLayout) root.findViewById(R.id.ll_list);
        // selectedColumns is the same list object as AppState.currentElement.bindings, so toggles
        // change it directly.
        selectedColumns = AppState.currentElement.bindings;
        selectedText = StringUtils.joinStrings(selectedColumns);
        colsEdit.setText(selectedText);
        formatEdit.setText(AppState.currentElement.formula);
        // Needed when the fragment was built with the no-arg constructor, because populateList
        // uses context.
        if (context == null) context = inflater.getContext();
        populateList(ll_list);
        return root;
    }
}
