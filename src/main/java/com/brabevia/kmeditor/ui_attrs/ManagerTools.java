/*
 * Lets the user choose and order the tools of one of two groups: the top toolbar (group "top") or
 * the insert tools (any other group name). Each group's choice is stored as a comma-separated id
 * string under the preference key "KMTOOLS_" plus the group name. loadSelection splits that string
 * into selected ids and still-available ids, which are laid out as grids of ToolItemView in an
 * upper and a lower FrameLayout. Tapping an item's operation icon moves it between the two lists
 * and rebuilds both grids, while dragging inside the upper grid reorders it through onTouch.
 * Confirm writes the upper order back to preferences and into the static topSelectedIds or
 * insertSelectedIds lists, which ensureInitialized can also fill from preferences without opening
 * this screen.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmeditor.widget.ToolItemView;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.util.KMApplication;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util.StringUtils;
import app.screen.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 工具条设置
 */
public class ManagerTools extends BaseActivity implements View.OnTouchListener {

    /**
     * Group name taken from the launching intent; "top" selects topTools and the preference
     * defaults for the toolbar, and any other value selects insertTools.
     */
    String group;
    /**
     * Points at the static topTools or insertTools list, so the selected flags that loadSelection
     * sets land on the shared static items.
     */
    List<ToolItem> currentTools; //某个组的工具列表
    FrameLayout selectedLayout;//当前上部容器
    FrameLayout availableLayout;//当前下部容器
    /**
     * Grid cell size, in the same units as setX/setY; every item also gets a 10 offset from its
     * cell corner.
     */
    int itemWidth = 240, itemHeight = 160;
    /**
     * Row width used to wrap the grids; set from the screen width in onCreate before setupGroup
     * lays anything out.
     */
    int canvasWidth;

    int dragState; //0无操作状态，2拖动

    /**
     * Views of the upper grid in display order; this order, not selectedIds, is what saveSelection
     * writes and what onTouch hit-tests.
     */
    List<ToolItemView> selectedViews = new ArrayList<ToolItemView>();
    /**
     * Selected tool ids, possibly including ids with no matching tool; those stay in the list but
     * get no view.
     */
    List<Integer> selectedIds;

    List<ToolItemView> availableViews = new ArrayList<ToolItemView>();
    List<Integer> availableIds;

    /**
     * Last pointer position in selectedLayout coordinates; set on DOWN and MOVE only, so UP drops
     * at the last MOVE point.
     */
    int touchX, touchY;
    /**
     * Item picked up on ACTION_DOWN; it is hidden (alpha 0) while dragImage shows its bitmap under
     * the finger.
     */
    ToolItemView draggedView;
    /**
     * Item currently under the finger during a drag, dimmed to alpha 0.5; restored to full alpha
     * when another item is hovered or on release.
     */
    ToolItemView hoveredView;
    /**
     * Index of draggedView in selectedViews at the moment of ACTION_DOWN, used as the source index
     * on release.
     */
    int dragIndex;
    /**
     * Floating copy of the dragged item; recreated by every layoutSelectedItems call.
     */
    ImageView dragImage;


    /**
     * Static selection order per group, shared across instances; filled by loadDefaultSelections
     * and refreshed by saveSelection.
     */
    static List<Integer> topSelectedIds;
    static List<Integer> insertSelectedIds;

    /**
     * One tool entry: numeric id (the value stored in preferences), label and icon resource.
     */
    static class ToolItem {
        public int id;
        public String title;
        public int iconRes;
        /**
         * Set by loadSelection and never cleared, so it is only reset when buildToolLists creates
         * fresh items.
         */
        public boolean selected;

        public ToolItem(int id_, String title_, int iconRes_) {
            id = id_;
            title = title_;
            iconRes = iconRes_;
            selected = false;
        }
    }

    /**
     * Both catalogues are rebuilt as new objects on each buildToolLists call, replacing the
     * previous lists and their selected flags.
     */
    static List<ToolItem> insertTools;
    static List<ToolItem> topTools;
    /**
     * Guards ensureInitialized so the default selections are read from preferences only once per
     * process.
     */
    static boolean initialized;

    /**
     * Builds the fixed catalogue of tools for both groups; ids are what the preference strings
     * refer to, and the insert ids are not contiguous.
     */
    private static void buildToolLists() {
        Context ctx = KMApplication.getAppContext();
        topTools = new ArrayList<>();
        topTools.add(new ToolItem(1, "元素", R.drawable.f_attrs));
        topTools.add(new ToolItem(2, StringUtils.getResourceString(ctx, R.string.delete), R.drawable.n_delete));
        topTools.add(new ToolItem(3, StringUtils.getResourceString(ctx, R.string.save), R.drawable.n_save));
        topTools.add(new ToolItem(4, "另存为", R.drawable.n_saveas));
        topTools.add(new ToolItem(5, "放大", R.drawable.n_zoomin));
        topTools.add(new ToolItem(6, "缩小", R.drawable.n_zoomout));
        topTools.add(new ToolItem(7, "字体", R.drawable.n_font));
        topTools.add(new ToolItem(8, "对齐", R.drawable.n_top_align));
        topTools.add(new ToolItem(9, "旋转", R.drawable.n_rotate));
        topTools.add(new ToolItem(10, "撤销", R.drawable.n_undo));
        topTools.add(new ToolItem(11, "恢复", R.drawable.n_recover));
        topTools.add(new ToolItem(12, "多选", R.drawable.n_multi));
        topTools.add(new ToolItem(13, "复制", R.drawable.n_copy));
        topTools.add(new ToolItem(14, "加锁", R.drawable.n_top_lock));
        topTools.add(new ToolItem(15, "微调", R.drawable.n_top_possize));
        topTools.add(new ToolItem(17, "属性", R.drawable.labelattr));

        // Ids 16 and 18 exist only in this edition, so a saved "top" string containing them gets
        // no view for those ids otherwise.
        if(AppConfig.advancedEdition) {
            topTools.add(new ToolItem(16, "插入", R.drawable.n_movesize_bkg));
            topTools.add(new ToolItem(18, "组合", R.drawable.complete_operation));
        }

        insertTools = new ArrayList<ToolItem>();
        insertTools.add(new ToolItem(1, "文本", R.drawable.n_tool_text));
        insertTools.add(new ToolItem(2, "表格", R.drawable.n_tool_table));
        insertTools.add(new ToolItem(3, "线条", R.drawable.n_tool_line));
        insertTools.add(new ToolItem(4, "图片", R.drawable.n_tool_image));
        insertTools.add(new ToolItem(5, "一维码", R.drawable.n_tool_barcode1d));
        insertTools.add(new ToolItem(6, "二维码", R.drawable.n_tool_barcode2d));
        insertTools.add(new ToolItem(8, "形状", R.drawable.n_tool_shape));
        insertTools.add(new ToolItem(9, "徽标", R.drawable.n_tool_logo));
        insertTools.add(new ToolItem(11, "扫码", R.drawable.n_tool_scan));
        insertTools.add(new ToolItem(12, "流水号", R.drawable.n_tool_serial));
        insertTools.add(new ToolItem(13, "文件插入", R.drawable.n_tool_file));
        insertTools.add(new ToolItem(14, "日期", R.drawable.n_tool_time));
        insertTools.add(new ToolItem(17, "环形", R.drawable.n_tool_ring));

        insertTools.add(new ToolItem(31, "电子标签", R.drawable.n_tool_excel));
        insertTools.add(new ToolItem(98, "批量打印", R.drawable.n_tool_excel));

        if(AppConfig.advancedEdition) {
            insertTools.add(new ToolItem(41, "变量", R.drawable.n_tool_excel));
            insertTools.add(new ToolItem(42, "热点", R.drawable.n_appchain));
            insertTools.add(new ToolItem(15, "对象", R.drawable.home));
            insertTools.add(new ToolItem(16, "手绘", R.drawable.tool_handwriting));
            insertTools.add(new ToolItem(21, "测试图", R.drawable.text_esize));
            insertTools.add(new ToolItem(22, "课程表", R.drawable.n_tool_table));
            insertTools.add(new ToolItem(43, "统计图", R.drawable.n_appchain));
        }

    }

    /**
     * Rebuilds the whole screen for one group: fresh catalogue, selection split from preferences,
     * both grids, then positions.
     */
    private void setupGroup(String group_) {
        // Rebuilding here clears any selected flags left by an earlier loadSelection; without it,
        // a tool removed from the saved string would still count as selected and be missing from
        // availableIds.
        buildToolLists();
        String title;
        if ("top".equals(group_)) {
            title = "工具栏设置";
            currentTools = topTools;
        } else {
            title = "插入工具设置";
            currentTools = insertTools;
        }
        setTitleText(title);
        selectedIds = new ArrayList<Integer>();
        availableIds = new ArrayList<Integer>();

        // Must run before the layout calls, since they read selectedIds and availableIds.
        loadSelection(group_, currentTools, selectedIds, availableIds);

        selectedLayout = (FrameLayout) findViewById(R.id.u1);
        availableLayout = (FrameLayout) findViewById(R.id.u2);

        // selectedViews is refilled first, and relayoutViews then positions those views with the
        // same grid rule.
        layoutSelectedItems(selectedIds, selectedLayout);
        layoutAvailableItems(availableIds, availableLayout);
        relayoutViews();
    }

    /**
     * Linear search returning the first item with the given id, or null when none matches; the
     * layout methods rely on null to skip unknown ids.
     */
    public static ToolItem findToolById(List<ToolItem> d, int id) {
        int c = d.size();
        for (int i = 0; i < c; i++) {
            if (d.get(i).id == id)
                return d.get(i);
        }
        return null;
    }

    /**
     * Fills topSelectedIds and insertSelectedIds from preferences once, without any view; later
     * calls return at once.
     */
    public static void ensureInitialized() {
        if (initialized) return;
        buildToolLists();
        loadDefaultSelections();
        initialized = true;
    }

    /**
     * 通过组加载设置，标记已选中的工具，未选中的工具加入 availableIds_（可为 null）
     */
    public static void loadSelection(String group_, List<ToolItem> currentTools_, List<Integer> selectedIds_, List<Integer> availableIds_) {
        // When the preference is absent, the built-in default id string of the group is used; the
        // same strings appear in the reset button and must match.
        PrefsHelper prefsHelper = PrefsHelper.getInstance();
        String selItems;
        if (group_.equals("top")) {
            selItems = prefsHelper.getString("KMTOOLS_" + group_, "2,3,4,5,6,7,9,10,11,12,13,14,15");
        } else {
            selItems = prefsHelper.getString("KMTOOLS_" + group_, "1,4,5,6,11,12,2,13,3,8,9,14,17,98");
        }

        // Order of the tokens becomes the display order of the upper grid.
        String[] results = selItems.split(",");

        for (String result1 : results) {
            int id = StringUtils.parseIntSafe(result1);
            // Each token is kept even when no tool has that id, and a repeated id is added twice;
            // only matching tools are flagged as selected.
            selectedIds_.add(id);
            ToolItem item = findToolById(currentTools_, id);
            if (item != null)
                item.selected = true;
        }
        // Available ids follow catalogue order; loadDefaultSelections passes null because it only
        // needs the selected ids.
        if (availableIds_ != null) {
            for (int i = 0; i < currentTools_.size(); i++) {
                ToolItem toolItem = currentTools_.get(i);
                if (!toolItem.selected)
                    availableIds_.add(toolItem.id);
            }
        }
    }

    /**
     * Lays out one view per known selected id, row by row. For example, with canvasWidth 1080, xx
     * takes 0, 240, 480, 720; after 720, xx becomes 960 and 960+240 > 1080, so the fifth item
     * starts a new row at yy 160, giving four items per row.
     */
    private void layoutSelectedItems(List<Integer> selectedIds, FrameLayout container) {
        container.removeAllViews();
        selectedViews.clear();

        int xx = 0, yy = 0;

        for (int i = 0; i < selectedIds.size(); i++) {
            int id = selectedIds.get(i);
            ToolItem item = findToolById(currentTools, id);
            // Ids with no matching tool are skipped, so selectedViews can be shorter than
            // selectedIds and their indexes can differ.
            if (item == null) continue;
            String desc = item.title;
            String tag = String.valueOf(item.id);
            ToolItemView toolitem = new ToolItemView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.START;
            toolitem.setLayoutParams(layoutParams);
            // The tag holds the id as a string; the listeners and saveSelection parse it back to
            // find the tool.
            toolitem.setTag(tag);
            toolitem.setText(desc);
            toolitem.setIcon(item.iconRes);
            toolitem.setX(xx + 10);
            toolitem.setY(yy + 10);

            // Needed so onTouch can copy the item's rendered bitmap into dragImage when a drag
            // starts.
            toolitem.setDrawingCacheEnabled(true);

            toolitem.setOperation(R.drawable.decrease_white);
            // Tapping the minus icon moves the item from the upper grid to the lower one.
            toolitem.setAddDelListener(removeListener);
            container.addView(toolitem);

            selectedViews.add(toolitem);
            {
                xx += itemWidth;
                // Wraps when the next cell would pass the right edge; a canvas narrower than one
                // cell still gets one item per row.
                if (xx + itemWidth > canvasWidth) {
                    xx = 0;
                    yy += itemHeight;
                }
            }
        }

        //用于绘制 移动的图层
        dragImage = new ImageView(this);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.gravity = Gravity.START;
        dragImage.setLayoutParams(lp1);
        dragImage.setImageResource(R.drawable.n_lovered);
        // Added invisible (alpha 0) but still present, so a drag only needs to swap its bitmap and
        // raise its alpha.
        dragImage.setAlpha(0.0f);
        dragImage.setVisibility(View.VISIBLE);
        dragImage.setX(0);
        dragImage.setY(0);
        // Added after all items so the FrameLayout draws it above them.
        container.addView(dragImage);

    }

    /**
     * Same grid rule as the upper grid, but items carry a plus icon and addListener, and no drag
     * layer is added.
     */
    private void layoutAvailableItems(List<Integer> availableIds, FrameLayout container) {
        container.removeAllViews();
        availableViews.clear();

        int xx = 0, yy = 0;
        for (int i = 0; i < availableIds.size(); i++) {
            int id = availableIds.get(i);
            ToolItem item = findToolById(currentTools, id);
            if (item == null) continue;
            final String desc = item.title;
            final String tag = String.valueOf(item.id);
            final ToolItemView toolitem = new ToolItemView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.START;
            toolitem.setLayoutParams(layoutParams);
            toolitem.setTag(tag);
            toolitem.setText(desc);
            toolitem.setIcon(item.iconRes);
            toolitem.setX(xx + 10);
            toolitem.setY(yy + 10);
            toolitem.setDrawingCacheEnabled(true);

            toolitem.setOperation(R.drawable.increase_white);
            toolitem.setAddDelListener(addListener);
            container.addView(toolitem);

            availableViews.add(toolitem);
            {
                xx += itemWidth;
                if (xx + itemWidth > canvasWidth) {
                    xx = 0;
                    yy += itemHeight;
                }
            }
        }
    }

    /**
     * Repositions the existing upper views by their current order in selectedViews without
     * recreating them; used after a drag reorder.
     */
    private void relayoutViews() {
        int xx = 0, yy = 0;
        for (int i = 0; i < selectedViews.size(); i++) {
            ToolItemView toolitem = selectedViews.get(i);

            toolitem.setX(xx + 10);
            toolitem.setY(yy + 10);
            {
                xx += itemWidth;
                if (xx + itemWidth > canvasWidth) {
                    xx = 0;
                    yy += itemHeight;
                }
            }
        }
    }

    /**
     * Moves the first occurrence of the tapped id from selectedIds to the end of availableIds,
     * then rebuilds both grids; an id not found leaves everything unchanged.
     */
    private ToolItemView.OperationListener removeListener = new ToolItemView.OperationListener() {
        @Override
        public void onClick(View v1) {
            int id = StringUtils.parseIntSafe(v1.getTag().toString());
            for (int i = 0; i < selectedIds.size(); i++) {
                if (id == selectedIds.get(i)) {
                    selectedIds.remove(i);
                    availableIds.add(id);
                    // Rebuilding recreates every view and dragImage, so references held by the
                    // drag state are stale afterwards.
                    layoutSelectedItems(selectedIds, selectedLayout);
                    layoutAvailableItems(availableIds, availableLayout);
                    relayoutViews();
                    break;
                }
            }
        }
    };

    /**
     * Mirror of removeListener: the tapped id leaves availableIds and is appended to the end of
     * selectedIds.
     */
    private ToolItemView.OperationListener addListener = new ToolItemView.OperationListener() {

        @Override
        public void onClick(View v1) {
            int id = StringUtils.parseIntSafe(v1.getTag().toString());
            for (int i = 0; i < availableIds.size(); i++) {
                if (id == availableIds.get(i)) {
                    availableIds.remove(i);
                    selectedIds.add(id);
                    layoutSelectedItems(selectedIds, selectedLayout);
                    layoutAvailableItems(availableIds, availableLayout);
                    relayoutViews();
                    break;
                }
            }
        }
    };

    /**
     * Reads both saved selections into the static lists; relies on buildToolLists having created
     * the catalogues first.
     */
    private static void loadDefaultSelections() {
        insertSelectedIds = new ArrayList<Integer>();
        loadSelection("insert", insertTools, insertSelectedIds, null);

        topSelectedIds = new ArrayList<Integer>();
        loadSelection("top", topTools, topSelectedIds, null);
    }

    /**
     * Writes the ids in the order of the given views, so ids without a view (unknown tools) are
     * dropped from the saved string; the static list of the group must already exist.
     */
    private static void saveSelection(String group, List<ToolItemView> selectedViews) {
        StringBuilder ids = new StringBuilder();
        List<Integer> selIds;
        if ("top".equals(group)) {
            // The static list is cleared and refilled in place, so any holder of the same list
            // object sees the new order.
            topSelectedIds.clear();
            selIds = topSelectedIds;
        } else {
            insertSelectedIds.clear();
            selIds = insertSelectedIds;
        }

        for (int i = 0; i < selectedViews.size(); i++) {
            ToolItemView ll = selectedViews.get(i);
            // Separators go between ids only, e.g. views tagged 3, 5, 2 produce "3,5,2".
            if (i != 0) ids.append(",");
            ids.append(ll.getTag());

            selIds.add(StringUtils.parseIntSafe(ll.getTag().toString()));
        }
        PrefsHelper prefsHelper = PrefsHelper.getInstance();
        // The key is "KMTOOLS_" plus the group, the same key loadSelection reads.
        prefsHelper.putString2("KMTOOLS_" + group, ids.toString());
        prefsHelper.commit();
    }

    /**
     * Handles the reset, cancel and confirm buttons.
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_system://恢复系统设置
                    PrefsHelper prefsHelper = PrefsHelper.getInstance();
                    // Overwrites the stored string with the group default and rebuilds the screen
                    // from it; the reset is persisted at once, even if the user then cancels.
                    prefsHelper.putString2("KMTOOLS_" + group, "top".equals(group) ? "2,3,4,5,6,7,9,10,11,12,13,14,15" : "1,4,5,6,11,12,2,13,3,8,9,14,17,98");
                    prefsHelper.commit();
                    setupGroup(group);
                    break;
                case R.id.btn_cancel:
                    // Cancel leaves preferences and the static lists untouched.
                    setResult(RESULT_CANCELED, null);
                    finish();
                    break;
                case R.id.btn_confirm:
                    // Saves the upper grid's current view order, including any drag reorders.
                    saveSelection(group, selectedViews);

                    Intent result = new Intent();
                    // The group is returned so the caller can tell which list changed.
                    result.putExtra("group", group);
                    setResult(RESULT_OK, result);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_manager_tools;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle("工具编辑");

        // Must be set before setupGroup, since the grid wrap test reads canvasWidth.
        canvasWidth = ScreenUtil.screenWidth;
        int canvasHeight = ScreenUtil.screenHeight;
        // A missing extra makes group null; setupGroup then treats it as the insert group, but
        // loadSelection calls equals on it.
        group = getIntent().getStringExtra("group");

        ViewUtil.setOnClickListener(this, R.id.btn_system, buttonListener);
        ViewUtil.setOnClickListener(this, R.id.btn_cancel, buttonListener);
        ViewUtil.setOnClickListener(this, R.id.btn_confirm, buttonListener);

        setupGroup(group);

        // Only the upper container listens, so dragging is limited to the selected grid.
        selectedLayout.setOnTouchListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Coordinates come from the container's own events, matching the items' getX/getY, which
        // are positions inside that same container.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                // Hit-tests each upper item by its current bounds; the first item containing the
                // point is picked up.
                for (int i = 0; i < selectedViews.size(); i++) {
                    ToolItemView item = selectedViews.get(i);
                    Rect rr = new Rect((int) item.getX(), (int) item.getY(), (int) (item.getX() + item.getWidth()), (int) (item.getY() + item.getHeight()));
                    if (rr.contains(touchX, touchY)) {
                        dragState = 2;
                        draggedView = item;
                        hoveredView = null;
                        dragIndex = i;
                        // The original is hidden rather than removed, so indexes in selectedViews
                        // stay valid during the drag.
                        draggedView.setAlpha(0);
                        Bitmap dd = draggedView.getDrawingCache(false);//视图层 提取一个 位图层
                        Logger.logPlain("BM" + dd.getWidth() + "," + dd.getHeight());

                        dragImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        dragImage.setImageBitmap(dd);
                        // The floating copy starts with its top-left corner at the touch point.
                        dragImage.setX((int) event.getX());
                        dragImage.setY((int) event.getY());
                        dragImage.setAlpha(1.0f);
                        Logger.logPlain("选中:" + i);
                        // Consuming ACTION_DOWN keeps the MOVE and UP events of this gesture
                        // coming to this listener; a DOWN outside every item falls through to
                        // return false.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only ends a drag started by DOWN; otherwise the event is ignored.
                if (dragState == 2) {
                    dragImage.setAlpha(0.0f);
                    draggedView.setAlpha(1.0f);
                    if (hoveredView != null) hoveredView.setAlpha(1.0f);

                    dragState = 0;

                    // The drop target is the item containing the last recorded touch point;
                    // releasing outside every item leaves the order unchanged.
                    for (int i = 0; i < selectedViews.size(); i++) {
                        ToolItemView item = selectedViews.get(i);
                        Rect rr = new Rect((int) item.getX(), (int) item.getY(), (int) (item.getX() + item.getWidth()), (int) (item.getY() + item.getHeight()));
                        if (rr.contains(touchX, touchY)) {
                            if (item != draggedView) {
                                int srcIndex = dragIndex;
                                int dstIndex = i;

                                // The dragged view always lands just before the target. With
                                // [A,B,C,D], dragging A (0) onto C (2): remove gives [B,C,D],
                                // insert at 1 gives [B,A,C,D]; dragging D (3) onto B (1): remove
                                // gives [A,B,C], insert at 1 gives [A,D,B,C].
                                selectedViews.remove(srcIndex);
                                if (srcIndex > dstIndex)
                                    selectedViews.add(dstIndex, draggedView);
                                else
                                    selectedViews.add(dstIndex - 1, draggedView);

                                // selectedIds is reordered the same way, so a later rebuild keeps
                                // the order. saveSelection takes the order from the views' tags.
                                int srcId = StringUtils.parseIntSafe(draggedView.getTag().toString());
                                int dstId = StringUtils.parseIntSafe(item.getTag().toString());
                                // Integer.valueOf picks remove(Object), removing the id by value
                                // rather than by index; value lookup is required because
                                // selectedIds may hold unknown ids and so not line up with
                                // selectedViews.
                                selectedIds.remove(Integer.valueOf(srcId));
                                // Inserts before the target id, matching where the view was
                                // placed.
                                selectedIds.add(selectedIds.indexOf(dstId), srcId);
                                relayoutViews();
                            }
                            // Dropping on the dragged item itself also ends here, with no reorder.
                            return true;
                        }
                    }

                }
                break;
            case MotionEvent.ACTION_MOVE:
                float xx = event.getX();
                float yy = event.getY();


                // Moves the floating copy with the finger even when no drag is active; it is then
                // invisible at alpha 0.
                dragImage.setTranslationX((int) event.getX());
                dragImage.setTranslationY((int) event.getY());
                // touchX/touchY are event coordinates relative to the touched container, as on
                // DOWN.
                touchX = (int) event.getX();
                touchY = (int) event.getY();

                if (dragState == 2) {
                    for (int i = 0; i < selectedViews.size(); i++) {
                        ToolItemView item = selectedViews.get(i);
                        Rect rr = new Rect((int) item.getX(), (int) item.getY(), (int) (item.getX() + item.getWidth()), (int) (item.getY() + item.getHeight()));
                        Logger.logPlain("VV" + i + ":" + rr.toString());
                        // Only the first item containing the point is dimmed; the previously
                        // hovered item is restored first.
                        if (!rr.contains(touchX, touchY)) continue;
                        if (hoveredView != null) {
                            hoveredView.setAlpha(1.0f);
                        }
                        hoveredView = item;
                        hoveredView.setAlpha(0.5f);
                        return false;
                    }
                }
                break;
        }
        return false;
    }
}
