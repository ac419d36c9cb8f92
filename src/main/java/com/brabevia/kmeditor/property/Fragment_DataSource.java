/*
 * Lets the user pick which data-source columns the current element uses. onCreateView fills the
 * names box and the format box, then builds one list row per column of the label's data source.
 * Tapping a row toggles that column in collist, which is the same list object as
 * g_ele.dataSourceColName. The global selection therefore changes at once, and the row icon and
 * the names box are refreshed to match.
 */
package com.brabevia.kmeditor.property;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmlib.kmcommon.common.KMString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 数据源
 */

public class Fragment_DataSource extends Fragment {
    private Context context;
    private String title;
    public EditText edContent, edFormat;

    public List<String> collist;
    String colnames;

    public Fragment_DataSource() {
    }

    /**
     * Android recreates fragments through the no-argument constructor, so context and title set
     * here can be absent, and onCreateView then falls back to the inflater's context.
     */
    public Fragment_DataSource(Context context, final String title) {
        this.context = context;
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View theview = inflater.inflate(R.layout.frame_datasource, null);
        if (this.context == null) this.context = inflater.getContext();

        this.edContent = (EditText) theview.findViewById(R.id.editCols);
        this.edFormat = (EditText) theview.findViewById(R.id.editFormat);
        final LinearLayout ll_list = (LinearLayout) theview.findViewById(R.id.ll_list);

        this.collist = KMEditorGlobal.g_ele.dataSourceColName;
        this.colnames = KMString.ListStrToStr(collist);

        edContent.setText(colnames);
        edFormat.setText(KMEditorGlobal.g_ele.formatContent);

        loadDataFieldList(ll_list);
        return theview;
    }

    void loadDataFieldList(final LinearLayout linearLayout) {
        List<Map<String, Object>> list = null;
        try {
            list = getDataFields();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException from getDataFields leaves list null, and the column list is then simply
        // not shown.
        if (list == null) return;
        SimpleAdapter adapter = new SimpleAdapter(context, list, R.layout.select_datasouce,
                new String[]{"title", "index", "name", "img"},
                new int[]{R.id.textTitle, R.id.textIndex, R.id.textName, R.id.imageSelect});

        // SimpleAdapter binds views in the order of the to array, so textName already holds this
        // row's column name when the ImageView is reached. Returning false lets the adapter still
        // do its default binding, which sets the icon from the resource id stored under img.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view instanceof ImageView) {
                    final LinearLayout line = (LinearLayout) view.getParent();
                    TextView tvname = (TextView) line.findViewById(R.id.textName);
                    final String colName = tvname.getText().toString();
                    final ImageView colImg = (ImageView) view;
                    line.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (collist.contains(colName)) {
                                collist.remove(colName);
                                colImg.setImageResource(R.drawable.pcircle_white);
                            } else {
                                collist.add(colName);
                                colImg.setImageResource(R.drawable.pcircle_teal);
                            }

                            colnames = KMString.ListStrToStr(collist);
                            edContent.setText(colnames);

                            KMEditorGlobal.g_ele.dataSourceColName = collist;
                        }
                    });


                }
                return false;
            }
        });
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        linearLayout.removeAllViews();
        linearLayout.addView(listView);

        // Sums each row's height, measured with unspecified specs, so the ListView is as tall as
        // all its rows and never scrolls by itself; for example, ten rows of 48 px give 480 px.
        // With divider height 0, the divider term adds nothing, even for an empty list.
        int totalHeight = 0;
        for (int i = 0, len = adapter.getCount(); i < len; i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        // getLayoutParams is non-null here only because the ListView was added to the layout just
        // above.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    List<Map<String, Object>> getDataFields() throws JSONException {
        List<Map<String, Object>> list = new ArrayList<>();

        // When the data source reports no field names, ten fixed column names are used instead.
        String[] cols = KMEditorGlobal.getLabel().datasrc.FieldNames();

        if (cols == null) {
            cols = new String[]{"CODE", "TEXT1", "TEXT2", "TEXT3", "TEXT4", "TEXT5", "TEXT6", "TEXT7", "TEXT8", "TEXT9"};
        }

        int cnt = cols.length;
        for (int i = 0; i < cnt; i++) {
            String coltit = cols[i];

            Map<String, Object> map = new HashMap<>();
            // The title shows the name with its zero-based position, for example CODE(列 0) for the
            // first default column.
            map.put("title", coltit + "(列 " + String.valueOf(i) + ")");
            map.put("index", i);
            map.put("name", coltit);

            // 初始化图片
            if (collist.contains(coltit)) {
                // Columns already in collist start with the teal icon, and the others start with
                // the white one.
                map.put("img", R.drawable.pcircle_teal);
            } else {
                map.put("img", R.drawable.pcircle_white);
            }
            list.add(map);
        }
        return list;
    }

    /**
     * A ListView that measures its height with AT_MOST and a very large size, so inside a scroll
     * container it takes the height of all its rows. The size is shifted right by two because the
     * top two bits of a measure spec hold the mode.
     */
    class ListViewForScrollView extends ListView {

        public ListViewForScrollView(Context context) {
            super(context);
        }

        public ListViewForScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ListViewForScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int expandSpec = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }
}
