/*
 * Binds the alignment toolbar's buttons to operations on the label's selected elements. Each
 * clickable child carries an integer tag, and onAlignTool routes that tag to one of three kinds of
 * action: a multi-select toggle, a quarter-turn rotation, or one of eight align and distribute
 * methods. The align and distribute methods share one pattern. A first pass over label.elements
 * records each selected element's list position and one edge in an AlignItem, and gathers a
 * minimum, a maximum or a size total. A second pass looks elements up by the recorded index and
 * writes new left or top values through toDesignUnits. A single selected element is placed against
 * the label instead of against the group, and each change ends with redrawLabel.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.element.PrintElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 底部工具条 -> 对齐工具
 */
public class AlignToolPanel extends InflatedPanel {

    /**
     * Only direct children of the aligntool row that are themselves LinearLayouts get a listener.
     * The button code comes from the view's tag through ViewUtil.getTagInt, and a tag read as -1
     * never reaches onAlignTool. Every click is dropped while activity.isNewLabel is set.
     */
    public AlignToolPanel(LabelEditActivity activity, LinearLayout contentLl) {
        super(activity, contentLl, R.layout.labeledit_bottomtoolalign);

        LinearLayout ll = contentLl.findViewById(R.id.aligntool);
        int childCount = ll.getChildCount();
        if (childCount != 0) {
            for (int i = 0; i < childCount; i++) {
                View child = ll.getChildAt(i);
                if (child instanceof LinearLayout) {
                    child.setOnClickListener(v -> {
                        if (activity.isNewLabel) {
                            return;//新建标签时，不允许操作
                        }
                        int tag = ViewUtil.getTagInt(v);
                        if (tag == -1) {
                            return;
                        }
                        onAlignTool(tag);
                    });
                }
            }
        }
    }

    //---------------------------------------------------------------------BEGIN: 底部工具条(对齐按钮响应)
    /**
     * 处理对齐、多选工具按钮点击
     */
    @SuppressLint("ShowToast")
    void onAlignTool(int btn_id) {
        // Codes 9 and 10 are handled before the empty-list and locked checks. The multi-select
        // toggle therefore works even on a locked label, while rotation checks the lock itself.
        if (btn_id == 9) {//多选按钮
            boolean ret = !activity.editorView.multiSelect;
            activity.editorView.multiSelect = ret;
            // Leaving multi-select clears both checked and selected on every element, so no
            // element stays selected for the align tools afterwards. Entering it touches no
            // element, and the label is redrawn in both cases.
            if (!ret) {//取消多选
                for (PrintElement one : activity.editorView.label.elements) {
                    one.checked = false;// 选中的元素，全部取消
                    one.selected = false;
                }
            }
            activity.editorView.redrawLabel();
            return;
        } else if (btn_id == 10) {   //旋转
            if (activity.editorView.label.isLocked()) {
                return;
            }
            // Each selected element turns by 90 degrees and wraps at 360, so 270 becomes 0 rather
            // than 360. pendingRedraws is reset and the bitmap rebuilt per element. The single
            // redraw is skipped when no element was selected.
            int count = 0;
            for (PrintElement one : activity.editorView.label.elements) {
                if (one.selected) {
                    one.pendingRedraws = 0;
                    one.rotation += 90;
                    if (one.rotation >= 360) {
                        one.rotation = 0;
                    }
                    one.buildBitmap();//旋转绘制标签
                    count++;
                }
            }
            if (count > 0) {
                activity.editorView.redrawLabel();
            }
            return;
        }

        // The remaining codes need at least one element and an unlocked label. A code matching
        // none of the switch cases does nothing.
        if (activity.editorView.label.elements.size() == 0)//列表没有控件的时候，显示提示及工具不可用
            return;
        if (activity.editorView.label.isLocked()) {
            return;
        }

        // Code 4 calls distributeVertically and code 8 calls distributeHorizontally. Both space
        // the selection evenly within its own span.
        switch (btn_id) {
            case 3://底对齐
                alignBottom();
                return;
            case 5://左对齐
                alignLeft();
                return;
            case 7://右对齐
                alignRight();
                return;
            case 1://顶对齐
                alignTop();
                return;

            case 2://垂直居中
                alignMiddleVertical();
                return;
            case 6://水平居中
                alignMiddleHorizontal();
                return;
            case 4://水平等分布局
                distributeVertically();
                return;
            case 8://垂直等分布局
                distributeHorizontally();
                return;
        }
    }


    /**
     * Top alignment moves the design left field. Throughout these methods, left pairs with
     * getLeft, heights and the label width, while top pairs with widths and the label height. The smallest
     * getLeft among the selection is shared, so 30, 12 and 50 all become 12.
     */
    private void alignTop() {
        List<AlignItem> items = new ArrayList<AlignItem>();
        List<PrintElement> list = activity.editorView.label.elements;
        // left starts at Float.MAX_VALUE so the first selected edge always replaces it. With no
        // selection the method returns before the value is used.
        float left = Float.MAX_VALUE;
        float top = 0;//获取最外层的左边
        int index = -1;
        int selecteds = 0;
        AlignItem item;
        for (PrintElement one : list) {
            index++;
            if (!one.selected)//没有被选中的忽略
                continue;
            item = new AlignItem(index, one.getLeft());
            if (item.extent > top) {
                top = item.extent;
            }
            if (item.extent < left) {
                left = item.extent;
            }
            items.add(item);
            selecteds++;
        }
        if (selecteds == 0) {
            return;
        }

        // A lone selection goes to design left 0 rather than keeping its own edge.
        if (selecteds == 1)// 只有一个时，left设置为0
        {
            item = items.get(0);
            PrintElement one = list.get(item.index);
            one.left = 0;
        } else {

            // selecteds always equals items.size(), so items.get(i) stays in range.
            // list.get(item.index) relies on label.elements keeping its order between the two
            // passes.
            for (int i = 0; i < selecteds; i++) {
                item = items.get(i);
                PrintElement one = list.get(item.index);
                // The shared minimum is a getLeft value, and each element converts it with its own
                // toDesignUnits.
                one.left = one.toDesignUnits(left);
            }
        }

        activity.editorView.redrawLabel();
    }

    /**
     * Uses the largest getRight among the selection as a shared far edge. Each left becomes that
     * edge minus the element's screen height, so the element ends exactly on the edge. A lone
     * element is instead placed so its height ends at the label width.
     */
    private void alignBottom() {
        List<AlignItem> items = new ArrayList<AlignItem>();
        List<PrintElement> list = activity.editorView.label.elements;
        float left = Float.MAX_VALUE;
        float top = 0;//获取最外层的右边
        int index = -1;
        int selecteds = 0;
        AlignItem item;
        for (PrintElement one : list) {
            index++;
            if (!one.selected)//没有被选中的忽略
                continue;
            item = new AlignItem(index, one.getRight());
            if (item.extent > top) {
                top = item.extent;
            }
            if (item.extent < left) {
                left = item.extent;
            }
            items.add(item);
            selecteds++;
        }
        if (selecteds == 0) {
            return;
        }

        if (selecteds == 1) {
            item = items.get(0);
            PrintElement one = list.get(item.index);
            // The label width is used as is, and only the element height is converted to design units.
            one.left = activity.editorView.label.getWidth() - one.toDesignUnits(one.getScreenHeight());
        } else {
            for (int i = 0; i < selecteds; i++) {
                item = items.get(i);
                PrintElement one = list.get(item.index);
                // Example: right edges 80 and 120 with heights 30 and 50 give a shared edge of
                // 120. The screen lefts become 90 and 70, and both are converted before being
                // stored.
                one.left = one.toDesignUnits(top - one.getScreenHeight());
            }
        }
        activity.editorView.redrawLabel();
    }

    /**
     * Each selected top becomes half the space left after subtracting the element's screen width
     * from the label width. For example, a 100-wide element on a 400-wide label gets 150 before
     * conversion. The single and multiple branches apply the same formula, so elements are centred
     * on the label, not on each other.
     */
    private void alignMiddleHorizontal() {
        if (activity.editorView.label.isLocked()) {
            return;
        }
        List<AlignItem> items = new ArrayList<AlignItem>();
        List<PrintElement> list = activity.editorView.label.elements;
        float left = Float.MAX_VALUE;
        float top = 0;//将底部作为top边，计算
        int index = -1;
        int selecteds = 0;
        AlignItem item;
        for (PrintElement one : list) {
            index++;
            if (!one.selected)//没有被选中的忽略
                continue;
            item = new AlignItem(index, one.getBottom());
            if (item.extent > top) {
                top = item.extent;
            }
            if (item.extent < left) {
                left = item.extent;
            }
            items.add(item);
            selecteds++;
        }
        if (selecteds == 0) {
            return;
        }

        if (selecteds == 1) {
            item = items.get(0);
            PrintElement one = list.get(item.index);
            float labelWidth = activity.editorView.label.getWidth();
            float w = one.getScreenWidth();
            float space = labelWidth - w;
            one.top = one.toDesignUnits(space / 2);
        } else {
            float labelWidth = activity.editorView.label.getWidth();


            for (PrintElement one : list) {
                if (!one.selected)//没有被选中的忽略
                    continue;

                float w = one.getScreenWidth();
                float space = labelWidth - w;
                one.top = one.toDesignUnits(space / 2);
            }
        }
        activity.editorView.redrawLabel();
    }

    /**
     * Centres on the left field the way alignMiddleHorizontal does on top. Each left becomes half
     * of the label height minus the element's screen height, so a height of 60 on a 300-high label
     * gives 120 before conversion. This applies to one element or many.
     */
    private void alignMiddleVertical() {
        List<AlignItem> items = new ArrayList<AlignItem>();
        List<PrintElement> list = activity.editorView.label.elements;
        float left = Float.MAX_VALUE;
        float top = 0;//将底部作为top边，计算
        int index = -1;
        int selecteds = 0;
        AlignItem item;
        for (PrintElement one : list) {
            index++;
            if (!one.selected)//没有被选中的忽略
                continue;
            item = new AlignItem(index, one.getBottom());
            if (item.extent > top) {
                top = item.extent;
            }
            if (item.extent < left) {
                left = item.extent;
            }
            items.add(item);
            selecteds++;
        }
        if (selecteds == 0) {
            return;
        }
        if (selecteds == 1)// 只有一个时，左边设置居中。
        {
            item = items.get(0);
            PrintElement one = list.get(item.index);
            float labelHeight = activity.editorView.label.getHeight();
            float h = one.getScreenHeight();
            float space = labelHeight - h;
            one.left = one.toDesignUnits(space / 2);
        } else {
            float labelHeight = activity.editorView.label.getHeight();

            for (PrintElement one : list) {
                if (!one.selected)//没有被选中的忽略
                    continue;
                float h = one.getScreenHeight();
                float space = labelHeight - h;
                one.left = one.toDesignUnits(space / 2);
            }
        }
        activity.editorView.redrawLabel();
    }

    /**
     * Works like alignTop but on the top field. The smallest getTop among the selection is
     * converted and written to every selected top, so tops 40, 25 and 90 all become 25. A lone
     * element goes to top 0.
     */
    private void alignLeft() {
        List<AlignItem> items = new ArrayList<AlignItem>();
        List<PrintElement> list = activity.editorView.label.elements;
        float left = Float.MAX_VALUE;
        float top = 0;//获取最外层的顶边
        int index = -1;
        int selecteds = 0;
        AlignItem item;
        for (PrintElement one : list) {
            index++;
            if (!one.selected)//没有被选中的忽略
                continue;
            item = new AlignItem(index, one.getTop());
            if (item.extent > top) {
                top = item.extent;
            }
            if (item.extent < left) {
                left = item.extent;
            }
            items.add(item);
            selecteds++;
        }
        if (selecteds == 0) {
            return;
        }

        if (selecteds == 1)// 只有一个时，top设置为0
        {
            item = items.get(0);
            PrintElement one = list.get(item.index);
            one.top = 0;
        } else {
            for (int i = 0; i < selecteds; i++) {
                item = items.get(i);
                PrintElement one = list.get(item.index);
                one.top = one.toDesignUnits(left);
            }
        }


        activity.editorView.redrawLabel();
    }

    /**
     * Right alignment shares the largest getBottom. Each top becomes that edge minus the element's
     * own width, and a lone selection is placed against the label height.
     */
    private void alignRight() {
        List<AlignItem> items = new ArrayList<AlignItem>();
        List<PrintElement> list = activity.editorView.label.elements;
        float left = Float.MAX_VALUE;
        float top = 0;//获取最外层的底
        int index = -1;
        int selecteds = 0;
        AlignItem item;
        for (PrintElement one : list) {
            index++;
            if (!one.selected)//没有被选中的忽略
                continue;
            item = new AlignItem(index, one.getBottom());
            if (item.extent > top) {
                top = item.extent;
            }
            if (item.extent < left) {
                left = item.extent;
            }
            items.add(item);
            selecteds++;
        }
        if (selecteds == 0) {
            return;
        }

        if (selecteds == 1)
        {
            item = items.get(0);
            PrintElement one = list.get(item.index);
            // The label height is used as is, and only the element's screen width is converted.
            one.top = activity.editorView.label.getHeight() - one.toDesignUnits(one.getScreenWidth());
        } else {
            for (int i = 0; i < selecteds; i++) {
                item = items.get(i);
                PrintElement one = list.get(item.index);
                // Example: bottoms 100 and 140 with widths 20 and 60 give a shared edge of 140.
                // The new screen tops are 120 and 80, and both elements end at 140.
                one.top = one.toDesignUnits(top - one.getScreenWidth());
            }
        }
        activity.editorView.redrawLabel();
    }

    /**
     * Spreads the selection along the top field. Elements are sorted by getTop, the first stays at
     * the smallest top, and each next top follows the previous element's width plus a constant
     * gap. The last element therefore ends at the largest top plus width. An overlapping selection
     * gives a negative gap.
     */
    private void distributeHorizontally() {
        List<AlignItem> items = new ArrayList<AlignItem>();
        List<PrintElement> list = activity.editorView.label.elements;
        float right = 0;//获取最外层的底
        float top = Float.MAX_VALUE;//获取最外层的顶边
        float totalOfWidth = 0;
        int index = -1;
        int selecteds = 0;
        AlignItem item;
        for (PrintElement one : list) {
            index++;
            if (!one.selected)//没有被选中的忽略
                continue;
            item = new AlignItem(index, one.getTop());
            if (item.extent + one.getScreenWidth() > right) {
                right = item.extent + one.getScreenWidth();
            }
            if (item.extent < top) {
                top = item.extent;
            }
            items.add(item);
            selecteds++;
            totalOfWidth += one.getScreenWidth();
        }
        if (selecteds < 1) {
            return;
        }
        // A lone element moves to top 0 and is resized to the label width with setVisualWidth. Its
        // bitmap is rebuilt because its size changed, while the multiple branch only moves
        // elements.
        if (selecteds == 1)// 只有一个时，top设置为0
        {
            item = items.get(0);
            PrintElement one = list.get(item.index);
            one.top = 0;
            one.setVisualWidth(activity.editorView.label.getWidth());

            one.buildBitmap();
        } else {
            Collections.sort(items, new ItemComparator());
            // Here selecteds is at least 2, so the divisor is never zero. Example: tops 0, 50 and
            // 200, each 40 wide, give a far end of 240 and a total of 120. The gap is (240 - 0 -
            // 120) / 2 = 60, and the new tops are 0, 100 and 200.
            float fill = (right - top - totalOfWidth) / (selecteds - 1);
            for (int i = 0; i < selecteds; i++) {
                item = items.get(i);
                PrintElement one = list.get(item.index);
                float sz = one.getScreenWidth();
                one.top = one.toDesignUnits(top);
                // top is reused as the running screen position. It is read before it advances, so
                // each element starts where the previous element and the gap ended.
                top += (sz + fill);
            }
        }
        activity.editorView.redrawLabel();
    }

    /**
     * Applies the same spacing to the left field. getLeft gives the order and the start, the
     * largest getRight gives the far end, and screen heights are the sizes. top starts at
     * -Float.MAX_VALUE so any getRight, even a negative one, can become the maximum.
     */
    private void distributeVertically() {
        List<AlignItem> items = new ArrayList<AlignItem>();
        List<PrintElement> list = activity.editorView.label.elements;
        float left = Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;//获取最外层的左边
        int index = -1;
        int selecteds = 0;
        AlignItem item;
        float totalOfSize = 0;
        for (PrintElement one : list) {
            index++;
            if (!one.selected)//没有被选中的忽略
                continue;
            item = new AlignItem(index, one.getLeft());
            if (one.getRight() > top) {
                top = one.getRight();
            }
            if (one.getLeft() < left) {
                left = one.getLeft();
            }
            items.add(item);
            selecteds++;
            totalOfSize += one.getScreenHeight();
        }
        if (selecteds < 1) {
            return;
        }
        // With one element, left goes to 0 and setVisualHeight stretches it to the label height.
        // The bitmap is then rebuilt because the size changed.
        if (selecteds == 1) {
            item = items.get(0);
            PrintElement one = list.get(item.index);
            one.left = 0;
            one.setVisualHeight(activity.editorView.label.getHeight());
            one.buildBitmap();
        } else {
            Collections.sort(items, new ItemComparator());
            // Example: lefts 10, 30 and 100 with heights of 20 and a largest right edge of 120
            // give a total of 60. The gap is (120 - 10 - 60) / 2 = 25, and the new lefts are 10,
            // 55 and 100.
            float fill = (top - left - totalOfSize) / (selecteds - 1);//计算填充的间隙值
            for (int i = 0; i < selecteds; i++) {
                item = items.get(i);
                PrintElement one = list.get(item.index);
                float sz = one.getScreenHeight();//记录高度，供填充使用
                one.left = one.toDesignUnits(left);//首先定位在最左侧
                left += (sz + fill);
            }
        }
        activity.editorView.redrawLabel();
    }



    /**
     * 按布局触角值，比较大小
     */
    private static class ItemComparator implements Comparator<AlignItem> {
        @Override
        public int compare(AlignItem one, AlignItem two) {
            // Sorts in ascending order of extent. Collections.sort is stable, so equal extents
            // keep their order from label.elements.
            return Float.compare(one.extent, two.extent);
        }
    }

    /**
     * Pairs a position in label.elements with the edge value read for that element. The index is
     * valid only while that list is unchanged.
     */
    private static class AlignItem {
        public int index;
        public float extent;//扩展(边)值

        public AlignItem(int i, float v) {
            index = i;
            extent = v;
        }
    }

}
