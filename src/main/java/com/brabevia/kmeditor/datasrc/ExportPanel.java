/*
 * Shows data files in an expandable list with two groups, the app's own data files and SD-card
 * files, each child built from a map with fileName, filePath, lastModified and fileSize entries.
 * The constructor builds every group and child view up front and stores them in tables keyed by
 * group and child index; the adapter only hands those stored views back and never uses
 * convertView. selectFileByName marks a file by name through a check image in its child view,
 * first forcing the other children of both groups to unchecked. Check state is kept as the tag
 * string 0 or 1 on that image.
 */
package com.brabevia.kmeditor.datasrc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import java.util.Hashtable;
import java.util.Map;

public class ExportPanel {
    /**
     * Replaced in the constructor by two resource strings, one per group.
     */
    String[] groupTitles = {};

    public Object[][] childData = new Object[2][]; //必须是两个子数组，依次对应组[0]主程序数据文件  和组[1]SD卡文件

    Context context = null;

    /**
     * 集合中存放的是group的视图.
     */
    Hashtable<Object, LinearLayout> groupViews = new Hashtable<Object, LinearLayout>();

    /**
     * 该集合中放的是 所有childView对象的值的集合
     */
    Hashtable<Object, Object> childViewTables = new Hashtable<Object, Object>();

    /**
     * Counts come straight from groupTitles and childData, so childData needs one sub-array per
     * title.
     */
    public ExpandableListAdapter adapter = new BaseExpandableListAdapter() {
        /**
         * 获取子组件的指定数据
         */
        public Object getChild(int _groupPosition, int _childPosition) {
            return childData[_groupPosition][_childPosition];
        }

        /**
         * 获取子组件的Id
         */
        public long getChildId(int _groupPosition, int _childPosition) {
            return _childPosition;
        }

        /**
         * 该方法返回一个View对象作为子组件的显示
         */
        public View getChildView(int _groupPosition, int _childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // Two-level lookup: the group index gives that group's table, then the child index
            // gives the stored row view; both were stored under the same boxed int keys.
            Hashtable<Object, LinearLayout> chview = (Hashtable<Object, LinearLayout>) childViewTables
                    .get(_groupPosition);
            return chview.get(_childPosition);
        }

        /**
         * 获取子组件的个数
         */
        public int getChildrenCount(int _groupPosition) {
            return childData[_groupPosition].length;
        }

        /**
         * 获取指定组中的数据
         */
        public Object getGroup(int _groupPosition) {
            return groupTitles[_groupPosition];
        }

        /**
         * 获取组的条目数量
         */
        public int getGroupCount() {
            return groupTitles.length;
        }

        /**
         * 获取组的Id
         */
        public long getGroupId(int _groupPosition) {
            return _groupPosition;
        }

        /**
         * 获取指定组的显示视图
         */
        public View getGroupView(int _groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            return groupViews.get(_groupPosition);
        }

        /**
         * 组和子项的ID是否稳定
         */
        public boolean hasStableIds() {
            // Ids are plain positions, and the views and data stay fixed once the panel is built.
            return true;
        }

        /**
         * 指定位置上的子项是否可选
         */
        public boolean isChildSelectable(int _groupPosition, int _childPosition) {
            return true;
        }
    };

    /**
     * 初始化
     *
     * @param context
     * @param data
     */
    public ExportPanel(Context context, Object[][] data) {
        // Replaces the field's default; data must hold two arrays of maps, group 0 then group 1.
        this.childData = data;
        this.context = context;

        // Exactly two groups, so the loop below reads only childData[0] and childData[1].
        groupTitles = new String[2];
        groupTitles[0] = context.getString(R.string.main_app_name);
        groupTitles[1] = context.getString(R.string.sd_card2);

        for (int gid = 0; gid < groupTitles.length; gid++) {
            LinearLayout topViewfather = new LinearLayout(this.context);
            topViewfather.setOrientation(LinearLayout.HORIZONTAL);
            LayoutInflater inflater = LayoutInflater.from(this.context);
            // The group header is inflated without a parent and wrapped in a horizontal
            // LinearLayout; lp is reused for every child view of this group.
            View v = inflater.inflate(R.layout.export_contentwindow_parent, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(lp);
            topViewfather.addView(v);// 以加载的方式创建一个view对象
            TextView textView = (TextView) v.findViewById(R.id.textView1);
            textView.setText(groupTitles[gid]);

            // The second text line gets a fixed label per group; other indexes would keep the
            // inflated text.
            switch (gid) {
                case 0:
                    textView = (TextView) v.findViewById(R.id.textView2);
                    textView.setText("e维护数据文件");
                    break;
                case 1:
                    textView = (TextView) v.findViewById(R.id.textView2);
                    textView.setText("SD卡文件");
                    break;
                default:

            }
            // Keyed by the boxed group index, matching the lookup in getGroupView.
            this.groupViews.put(gid, topViewfather);
            Hashtable<Object, LinearLayout> childViews = new Hashtable<Object, LinearLayout>();
            for (int cid = 0; cid < this.childData[gid].length; cid++) {
                // Each child must be a Map whose text values are CharSequences, since they are
                // cast before being shown.
                Map<String, Object> onedataMap = (Map<String, Object>) this.childData[gid][cid];
                LinearLayout subbottom = new LinearLayout(this.context);
                subbottom.setOrientation(LinearLayout.HORIZONTAL);
                LayoutInflater inflater1 = LayoutInflater.from(context);
                View childbackgru = inflater1.inflate(
                        R.layout.export_contentwindow_child, null);
                /**
                 * 添加到linerlayout对象中
                 */
                childbackgru.setLayoutParams(lp);
                subbottom.addView(childbackgru);// 以加载的方式创建一个view对象.

                /**
                 * 把数据设置进去
                 */
                textView = (TextView) childbackgru.findViewById(R.id.textView1);
                textView.setText((CharSequence) onedataMap.get("fileName"));
                // The file path is kept as the name view's tag rather than shown.
                textView.setTag(onedataMap.get("filePath"));

                textView = (TextView) childbackgru.findViewById(R.id.textViewprintname);
                textView.setText((CharSequence) onedataMap.get("lastModified"));

                textView = (TextView) childbackgru.findViewById(R.id.textView3);
                textView.setText((CharSequence) onedataMap.get("fileSize"));

                // Stored under the child index; the whole group table then goes into
                // childViewTables.
                childViews.put(cid, subbottom);
            }
            this.childViewTables.put(gid, childViews);
        }

    }

    /**
     * 根据 名称 选择某一个记录
     *
     * @param groupid
     * @param fn
     */
    public void selectFileByName(int groupid, String fn) {

        // 先找下要选定的那一条记录
        int recordID = 0;
        // Every child whose fileName equals fn is handled, not just the first; fn must not be null
        // because equals is called on it.
        for (; recordID < this.childData[groupid].length; recordID++) {
            Object topTitle = ((Map) this.childData[groupid][recordID]).get("fileName");
            if (fn.equals(topTitle)) {
                // 这就是找到的记录的位置 recordID
                // 取消所有的绿色
                clearOtherChecks(0, this.childData[0].length, groupid, recordID);
                clearOtherChecks(1, this.childData[1].length, groupid, recordID);
                // Fetches the stored view of the match through the adapter, passing no convertView
                // or parent.
                LinearLayout ll = (LinearLayout) adapter.getChildView(groupid,
                        recordID, false, null, null);
                ImageView iv = ((ImageView) ll.findViewById(R.id.mainlabelimageview));
                TextView textView = (TextView) ll.findViewById(R.id.textView1);
                this.toggleCheck(iv, 1, textView);
            }
        }
    }

    /**
     * oper 0 forces unchecked; any other value flips the state read from the image's tag.
     */
    void toggleCheck(ImageView imageView, int oper, TextView textView) {
        if (imageView != null) {
            if (oper == 0) {
                imageView.setImageResource(R.drawable.pcircle_white);
                imageView.setTag("0");
            } else {
                Object obj = imageView.getTag();
                // A null tag or 0 counts as unchecked, so the image turns teal and is tagged 1;
                // tag 1 turns white and back to 0.
                if (obj == null || Integer.parseInt(obj.toString()) == 0) {
                    // 从没有变成选定
                    imageView.setImageResource(R.drawable.pcircle_teal);
                    imageView.setTag("1");
                } else {
                    // 从选定变成未开启
                    imageView.setImageResource(R.drawable.pcircle_white);
                    imageView.setTag("0");
                }
            }
        }
    }

    /**
     * 清除除了 当前选中记录的其余当前记录
     *
     * @param num1         组号
     * @param num2         该组的记录数
     * @param groupidCurr  当前选中记录的组号
     * @param recordIDCurr 当前选中记录的位置
     */
    void clearOtherChecks(int num1, int num2, int groupidCurr, int recordIDCurr) {
        // n runs over the num2 children of group num1, skipping only the entry at groupidCurr and
        // recordIDCurr.
        for (int n = 0; n < num2; n++) {
            if (num1 == groupidCurr && n == recordIDCurr) {
                continue;
            }
            LinearLayout ll = (LinearLayout) adapter.getChildView(num1, n, false,
                    null, null);
            // A child without a stored view is skipped.
            if (ll != null) {
                ImageView iv = ((ImageView) ll.findViewById(R.id.mainlabelimageview));
                TextView textView = (TextView) ll.findViewById(R.id.textView1);
                toggleCheck(iv, 0, textView);
            }
        }
    }

}
