/*
 * Builds the label editor's top toolbar from the tool ids in ManagerTools.topSelectedIds, with one
 * icon button per id. A shared listener reads each clicked button's tag back as an integer and
 * dispatches it to an action. Most actions work on the elements of activity.editorView.label whose
 * selected flag is set: resizing, duplicating, locking, grouping, deleting or rotating them. Other
 * actions open a sub-panel in subPanelContainer and switch the activity's edit state.
 * Element-changing actions finish by refreshing the element panel and redrawing the label, and
 * most also call saveSnapshot. refreshToolButtons rebuilds the buttons from the current id list.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanElement;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity.EditState;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ResourceUtil;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KMRTextView;

import app.screen.ScreenUtil;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.print.progress.ChoiceDialog;
import app.element.CompositeElement;
import app.element.FontElement;
import app.element.PrintElement;
import app.text.render.TextImageBase;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
public class TopToolbar
{
    /**
     * 上部工具条
     */
    private LinearLayout toolHeaderLayout;

    /**
     * 多选
     */
    public KMRTextView multiSelectButton;


    /**
     * 撤销
     */
    public KMRTextView undoButton;

    /**
     * 重做
     */
    public KMRTextView redoButton;
    private LabelEditActivity activity;


    // Host for the sub-panels opened from this toolbar (insert, align, move/size, font). Each one
    // is constructed with this container.
    private LinearLayout subPanelContainer;

    // ManagerTools.ensureInitialized must run before topSelectedIds is read to build the buttons.
    // The root is appended to the container, not swapped in. The more view shares clickListener,
    // so it is dispatched by its tag like any button.
    public TopToolbar(LabelEditActivity editor, LinearLayout subcontainer, LinearLayout container) {
        activity = editor;
        subPanelContainer = subcontainer;
        LayoutInflater inflater = LayoutInflater.from(editor);
        View root = inflater.inflate(R.layout.labeledit_toptool, null);
        container.addView(root);
        toolHeaderLayout = root.findViewById(R.id.toolheader);
        ManagerTools.ensureInitialized();
        buildToolButtons(editor, toolHeaderLayout, ManagerTools.topSelectedIds);
        ViewUtil.setOnClickListener(root, R.id.more, clickListener);
    }

    // Looks up the tool item for the id. When the id is unknown, titem is null and a blank button
    // is still added, with no tag and no click listener.
    private void addToolButton(Context mcontext, LinearLayout container, int id) {
        ManagerTools.ToolItem titem = ManagerTools.findToolById(ManagerTools.topTools, id);
        KMRTextView button = new KMRTextView(mcontext);
        button.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.dpToPx(50.0f), ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        button.setPadding(0, ScreenUtil.dpToPx(2.0f), 0,0);
        button.setTextColor(Color.WHITE);
        button.setTextSize(12f);
        button.setIconMode(2);
        button.setIconWidth(ScreenUtil.dpToPx(30.0f)); // 图标宽
        button.setIconHeight(ScreenUtil.dpToPx(30.0f)); // 图标高

        button.setFocusable(true);
        button.setEnabled(true);
        button.setClickable(true);
        button.setMaskColor(-1);


        if (titem != null) {
            button.setText(String.valueOf(titem.title));
            // The id is stored as a string tag, and clickListener parses it back into the switch
            // key.
            button.setTag(String.valueOf(id));

            // The same drawable is used for the normal, pressed and disabled states, so the icon
            // does not change when pressed or disabled.
            button.setIcon(ResourceUtil.getDrawable(titem.iconRes));
            button.setPressedIcon(ResourceUtil.getDrawable(titem.iconRes));
            button.setDisabledIcon(ResourceUtil.getDrawable(titem.iconRes));
            
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(clickListener);
        }
        // Ids 12, 10 and 11 keep their buttons in fields for later updates. If an id is absent
        // from the list, its field keeps whatever it held before, which is null on first build.
        if (id == 12) {
            multiSelectButton = button;
        } else if (id == 10) {
            undoButton = button;
        } else if (id == 11) {
            redoButton = button;
        }
        button.setGravity(Gravity.CENTER);
        container.addView(button);
    }

    private void buildToolButtons(Context mcontext, LinearLayout container, List<Integer> list) {
        // Clearing first lets a rebuild replace the old buttons instead of appending duplicates.
        // The list order sets the left-to-right button order.
        container.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            addToolButton(mcontext, container, list.get(i));
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View p1) {
            // Ids that match no case in handleToolClick reach its default branch and do nothing.
            String stag = p1.getTag().toString();
            int id = StringUtils.parseIntSafe(stag);
            handleToolClick(id);
        }
    };

    // Set only when the font panel is opened, and kept afterwards. shrinkSelected and
    // enlargeSelected use it to show the new font info.
    FontToolPanel fonttoolpanel;

    // Does nothing without an editor view, and turns attribute editing off before any action. The
    // lint suppression covers the anonymous Handler used by the element chooser.
    @SuppressLint("HandlerLeak")
    private void handleToolClick(int id) {
        LabelEditView editor = activity.editorView;
        if (editor == null) return;
        editor.setAttrEdit(false);
        List<PrintElement> list;
        switch (id) {
            case 10:
                activity.editorView.undo();
                break;
            case 11:
                activity.editorView.redo();
                break;
            case 8:
                openLayerPanel();
                break;
            case 5:
                shrinkSelected();
                break;
            case 6:
                enlargeSelected();
                break;
            case 7:
                openFontPanel();
                break;
            case 3:
                activity.saveWithPermission();
                break;
            case 4:
                activity.saveAsWithPermission();
                break;
            case 9:
                resetSelectedElements();
                break;
            case 13:
                duplicateSelected();
                break;
            case 14:
                toggleLockSelected();
                break;
            case 12:
                // The button text names the mode a click would switch to. Leaving multi-select
                // clears checked and selected on every element, so nothing stays selected.
                editor.multiSelect = !editor.multiSelect;
                multiSelectButton.setText(editor.multiSelect?"单选":"多选");
                if (!editor.multiSelect) {
                    for (PrintElement e : editor.label.elements) {
                        e.checked = false;
                        e.selected = false;
                    }
                }
                editor.redrawLabel();
                break;
            case 15:
                openBarcodePanel();
                break;
            case 2:
                deleteSelectedElements();
                break;
            case 17:
                activity.openAttrs(false);
                break;
            case 16:
                // The insert bar is built into the sub-panel container before the state switch.
                new InsertToolBar(activity, subPanelContainer);
                activity.switchState(EditState.BS_TOOLS, true);
                break;
            case 18:
                groupSelected();
                break;
            case 1:
                list = editor.label.elements;
                // The items array is sized to the element list, so the index the dialog returns
                // matches a position in editor.label.elements. The initial checked item is 0.
                final String[] items = new String[list.size()];
                final List<BeanElement> templist = new ArrayList<>();
                for(int i=0;i<list.size();i++){
                    BeanElement item = new BeanElement();
                    PrintElement e = list.get(i);
                    item.typename = String.valueOf(e.type);
                    item.name = e.title;
                    item.name = e.elementId;
                    item.idx = i;
                    templist.add(item);
                    items[i] = item.typename+e.elementId;
                }
                ChoiceDialog.showSingleChoiceOnTop("选择元素", items, null, 0, new Handler(){

                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // The chosen index arrives in msg.arg1. The element at that index is
                            // selected, brought to front with the current multi-select flag,
                            // redrawn, and passed to the activity as the selection.
                            int idx = msg.arg1;
                            PrintElement e = editor.label.elements.get(idx);
                            if(e!=null){
                                e.selected = true;
                                editor.label.bringToFront(e, editor.multiSelect);
                                editor.redrawLabel();
                                activity.selectElement(e, false);
                                }
                            }
                }
                );
                break;
            case 99:
                // 打开工具条管理页
                Intent iManager = new Intent();
                // The "group" extra tells ManagerTools which toolbar's tool list to edit. The
                // result returns under request code VV_MANAGETOOLS.
                iManager.putExtra("group","top");
                iManager.setClass(activity, ManagerTools.class);
                activity.startActivityForResult(iManager, KMConfig.VV_MANAGETOOLS);
                break;
            default:
        }

    }

    // Calls rotate on every selected element and redraws after each one. saveSnapshot and the
    // panel refresh run once, and only if at least one element was selected.
    private void resetSelectedElements() {
        if (activity.editorView.label.elements.isEmpty()) return;
        boolean modified = false;
        for (PrintElement e : activity.editorView.label.elements) {
            if (e.selected) {
                e.pendingRedraws = 0;
                e.rotate();
                activity.editorView.redrawLabel();
                modified = true;
            }
        }
        if (modified) {
            activity.editorView.saveSnapshot();
            activity.refreshElementPanel();
        }
    }

    private void openLayerPanel() {
        new AlignToolPanel(activity, subPanelContainer);
        activity.switchState(EditState.BS_TOOLSNOBOTTOM, true);
    }

    private void openBarcodePanel() {
        new MoveSizeToolBar(activity, subPanelContainer);
        activity.switchState(EditState.BS_TOOLSNOBOTTOM, true);
    }

    // Opens only when label.getSelected() is a FontElement; otherwise it shows a toast. The panel
    // is kept so later resize clicks can update it.
    private void openFontPanel() {
        if (activity.editorView.label.getSelected() instanceof FontElement) {
            fonttoolpanel = new FontToolPanel(activity, subPanelContainer);
            activity.switchState(EditState.BS_TOOLSNOBOTTOM, true);
        } else {
            ToastUtil.showText("当前元素不支持字体");
        }
    }

    // For each selected element, applies a type-specific nudge or font step, then rebuilds its
    // bitmap, refreshes and redraws. A single snapshot follows the loop, and only if something
    // changed.
    private void shrinkSelected() {
        if (activity.editorView.label.elements.isEmpty()) return;
        boolean modified = false;
        for (PrintElement e : activity.editorView.label.elements) {
            if (!e.selected) continue;
            e.pendingRedraws = 0;
            switch (e.type) {
                case BARCODE1D:
                case LINE:
                    // One-dimensional barcodes and lines move by 8 on one axis only. A vertical
                    // element gets it in the second argument, a horizontal one in the first.
                    if (e.isVertical()) {
                        e.nudge(0, 8.0f);
                    } else {
                        e.nudge(8.0f, 0);
                    }
                    break;
                case RING:
                case TEXT:
                    // RING and TEXT elements must be FontElement instances, or this cast throws
                    // ClassCastException.
                    FontElement fe = (FontElement) e;
                    // The font index steps down by one and stops at 0. fontSize is re-derived from
                    // the index only when useSize is 0; otherwise it is left as set.
                    if (fe.fontIndex > 0) {
                        fe.fontIndex--;
                        if (fe.useSize == 0) {
                            fe.fontSize = TextImageBase.sizeForIndex(fe.fontIndex);
                        }
                    }
                    if (fonttoolpanel != null) {
                        fonttoolpanel.showFontInfo(fe);
                    }
                    break;
                case BARCODE2D:
                case IMAGE:
                    // Steps by a tenth of the screen size. The first argument uses height and the
                    // second width: with height 200 and width 100 the call is nudge(20, 10).
                    e.nudge((e.getScreenHeight()) / 10.0f, (e.getScreenWidth()) / 10.0f);
                    break;
                default:
                    e.nudge(4.0f, 4.0f);
                    break;
            }
            e.buildBitmap();
            activity.refreshElementPanel();
            activity.editorView.redrawLabel();
            modified = true;
        }
        if (modified) {
            activity.editorView.saveSnapshot();
        }
    }

    // Mirrors shrinkSelected with negated nudge amounts.
    private void enlargeSelected() {
        if (activity.editorView.label.elements.isEmpty()) return;
        boolean modified = false;
        for (PrintElement e : activity.editorView.label.elements) {
            if (!e.selected) continue;
            e.pendingRedraws = 0;
            switch (e.type) {
                case BARCODE1D:
                case LINE:
                    if (e.isVertical()) {
                        e.nudge(0, -8.0f);
                    } else {
                        e.nudge(-8.0f, 0);
                    }
                    break;
                case RING:
                case TEXT:
                    FontElement fe = (FontElement) e;
                    // The index grows by one up to sizeCount() - 1. With 10 sizes it stops at 9.
                    if (fe.fontIndex < TextImageBase.sizeCount() - 1) {
                        fe.fontIndex++;
                        if (fe.useSize == 0) {
                            fe.fontSize = TextImageBase.sizeForIndex(fe.fontIndex);
                        }
                    }
                    if (fonttoolpanel != null) {
                        fonttoolpanel.showFontInfo(fe);
                    }
                    break;
                case BARCODE2D:
                case IMAGE:
                    // Height 200 and width 100 give nudge(-20, -10).
                    e.nudge(-(e.getScreenHeight()) / 10.0f, -(e.getScreenWidth()) / 10.0f);
                    break;
                default:
                    e.nudge(-4.0f, -4.0f);
                    break;
            }
            e.buildBitmap();
            activity.refreshElementPanel();
            activity.editorView.redrawLabel();
            modified = true;
        }
        if (modified) {
            activity.editorView.saveSnapshot();
        }
    }

    // The edit lock is held while clones are appended to the element list.
    void duplicateSelected() {
        activity.editLock.lock();
        List<PrintElement> elements = activity.editorView.label.getElements();
        // count is taken before the loop, so clones appended at the end are not visited and
        // duplicated again.
        int count = elements.size();
        for (int i = 0; i < count; i++) {
            PrintElement orig = elements.get(i);
            if (orig.selected) {
                // Each clone is offset by 4 on both axes, unlocked, rendered, and then given its
                // own id. The original is deselected, and the clone is handed to onElementClicked
                // as the new selection.
                PrintElement dup = orig.clone();
                dup.left += 4.0f;
                dup.top += 4.0f;
                dup.isLock = false;
                dup.buildBitmap();
                elements.add(dup);
                orig.selected = false;
                dup.assignId();
                activity.onElementClicked(dup, false, 0, 0);
            }
        }
        activity.editorView.label.elements = elements;
        activity.editLock.unlock();
        // Redraw and saveSnapshot run after unlocking, even when no element was selected.
        activity.editorView.redrawLabel();
        activity.editorView.saveSnapshot();
    }

    void toggleLockSelected() {
        // The direction depends on the whole label, not only the selection. If every element is
        // already locked, the selected ones are unlocked; otherwise they are locked. The toast
        // text is picked before the loop, and no snapshot is saved.
        boolean shouldLock = !activity.editorView.label.isAllLocked();
        String msg = activity.getString(shouldLock ? R.string.Lock_success : R.string.unLock_success);
        List<PrintElement> elements = activity.editorView.label.getElements();
        int count = elements.size();
        for (int i = 0; i < count; i++) {
            PrintElement el = elements.get(i);
            if (el.selected) {
                el.isLock = shouldLock;
            }
        }
        activity.refreshElementPanel();
        activity.editorView.redrawLabel();
        ToastUtil.showText(msg);
    }

    // Counts the selected elements and finds the one selected composite. A second selected
    // composite aborts with a toast before anything changes.
    void groupSelected() {
        // 组合：选中两个或多个元素
        // 解组：选择了一个组合元素
        if (activity.editorView.label.elements.isEmpty()) {
            return;
        }
        List<PrintElement> list = activity.editorView.label.getElements();
        int size = list.size();
        int selectedCount = 0;
        CompositeElement composite = null;
        for (int i = 0; i < size; i++) {
            PrintElement e = list.get(i);
            if (e.selected) {
                selectedCount++;
                if (e.type == PrintElement.ElementType2.COMPOSITE) {
                    if (composite != null) {
                        ToastUtil.showText("选择了多个组合元素，无法组合");
                        return;
                    }
                    composite = (CompositeElement) e;
                }
            }
        }
        // With two or more selected, a selected composite is reused; otherwise a new one takes the
        // label's scale and is appended. Every other selected element is added to it, walking from
        // the end of the list. The list size is read after the append, so the composite itself is
        // reached and skipped by the identity check.
        if (selectedCount > 1) {
            if (composite == null) {
                // create composite element
                composite = new CompositeElement(activity.editorView.label);
                composite.assignId();
                composite.setScale(activity.editorView.label.scale);
                list.add(composite);
            }
            for (int i = list.size() - 1; i >= 0; i--) {
                PrintElement e = list.get(i);
                if (e.selected && e != composite) {
                    composite.addMember(e);
                }
            }
            // Bounds are fitted to the members before the composite's bitmap is built.
            composite.fitToMembers();
            composite.buildBitmap();
        } else {
            // With zero or one selected, only a selected composite can be ungrouped. One selected
            // plain element ends with a toast.
            if (composite == null) {
                ToastUtil.showText("未选择组合元素，无法取消组合");
                return;
            }
            // Walks memberIds from the end, so indices still to visit stay valid if removeMember
            // shrinks the list. Ids with no matching element are skipped, and each freed member
            // gets a fresh bitmap before the composite leaves the list.
            for (int i = composite.memberIds.size() - 1; i >= 0; i--) {
                String id = composite.memberIds.get(i);
                PrintElement e = activity.editorView.label.findElementById(id);
                if (e != null) {
                    composite.removeMember(e);
                    e.buildBitmap();
                }
            }
            list.remove(composite);
        }
        activity.refreshElementPanel();
        activity.editorView.redrawLabel();
        activity.editorView.saveSnapshot();
    }

    /**
     * 刷新工具条按钮
     */
    public void refreshToolButtons() {
        // Reads topSelectedIds again, so changes to that list appear only after this call.
        buildToolButtons(activity, toolHeaderLayout, ManagerTools.topSelectedIds);
    }

    // Builds a new list of the unselected elements and installs it as label.elements under the
    // edit lock. The first remaining element is then selected, so something stays selected unless
    // the label is empty. The snapshot is taken after unlocking, and the editor returns to the
    // BS_TOOLS state.
    void deleteSelectedElements() {
        activity.editLock.lock();
        List<PrintElement> elements = activity.editorView.label.getElements();
        List<PrintElement> remaining = new ArrayList<>();
        for (PrintElement e : elements) {
            if (!e.selected) {
                remaining.add(e);
            }
        }
        activity.editorView.label.elements = remaining;
        if (remaining.size() > 0) {
            remaining.get(0).selected = true;
        }
        activity.updateRfidAndParamButtons();
        activity.editorView.redrawLabel();
        activity.editLock.unlock();
        activity.editorView.saveSnapshot();
        activity.switchState(EditState.BS_TOOLS, true);
    }

}
