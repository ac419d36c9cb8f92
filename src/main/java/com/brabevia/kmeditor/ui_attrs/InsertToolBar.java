/*
 * Builds the bottom "insert" panel of the label editor and turns taps on its buttons into new
 * elements on the current label. The constructor and refreshTools lay out the selected tool ids as
 * rows of buttons, each tagged with its numeric id. All buttons share one click listener, which
 * reads that tag back and either opens the tool manager, asks for storage permission, or calls
 * insertTool. insertTool uses the editor view's needsFullRedraw flag as a busy marker: it sets the
 * flag before inserting and clears it with a redraw afterwards, and the two template helpers clear
 * it themselves.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.brushdraw.BrushesActivity;
import com.brabevia.kmeditor.share.ImportDialog;
import com.brabevia.kmeditor.share.ImportQueue;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ResourceUtil;
import com.brabevia.kmlib.kmwidget.KMRTextView;
import com.brabevia.kmlib.scan.view.MipcaActivityCapture;

import app.permission.CameraPermission;
import app.permission.PermissionCallback;
import app.permission.StoragePermission;
import app.permission.StoragePermissionTip;
import app.permission.CameraPermissionTip;
import app.element.BarcodeElement1D;
import app.element.BarcodeElement2D;
import app.element.HotElement;
import app.element.Label;
import app.element.LineElement;
import app.element.ObjectElement;
import app.element.ParameterElement;
import app.element.PrintElement;
import app.element.RfidElement;
import app.element.RingElement;
import app.element.ShapeElement;
import app.element.TableElement;
import app.element.TextElement;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.screen.ScreenUtil;

import java.io.Serializable;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class InsertToolBar extends InflatedPanel {

    /**
     * Container for the generated button rows; refreshTools rebuilds into the same container.
     */
    private LinearLayout toolsLayout;

    public InsertToolBar(LabelEditActivity activity, LinearLayout layout) {
        super(activity, layout, R.layout.labeledit_bottomtoolinsert);

        // The tool tables must be ready before the id list is read and before buildToolRows looks
        // each id up.
        ManagerTools.ensureInitialized();
        toolsLayout = layout.findViewById(R.id.ll_inserttools);
        // onToolClickListener is already set here, because field initializers run after super()
        // returns and before the rest of the constructor body.
        buildToolRows(activity, toolsLayout, ManagerTools.insertSelectedIds);
    }

    /**
     * 添加一个工具控件
     */
    private void addToolButton(Context context, LinearLayout vRow, int id) {
        // Ids 99 and -1 fall through to the branches below when no tool entry is found; any id
        // that matches neither a tool nor 99 gives an empty, tagless, unclickable cell that only
        // takes up space.
        ManagerTools.ToolItem tool = ManagerTools.findToolById(ManagerTools.insertTools, id);
        KMRTextView view = new KMRTextView(context);
        // Every cell in a row has weight 1, so filler cells keep real buttons the same width as in
        // a full row.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ScreenUtil.dpToPx(90), LinearLayout.LayoutParams.MATCH_PARENT,
                1f);// 定义宽高与权重，实现均分工具条
        view.setLayoutParams(param); // 定义控件属性
        view.setPadding(0, ScreenUtil.dpToPx(10), 0, 0);// 定义控件内间补丁
        view.setTextColor(Color.WHITE);// 定义文字颜色
        view.setTextSize(12);//文字尺寸
        view.setIconPosition(2);// 定义图标显示
        view.setIconWidth(ScreenUtil.dpToPx(30));// 定好图标尺寸
        view.setIconHeight(ScreenUtil.dpToPx(30));
        view.setFocusable(true);
        view.setEnabled(true);
        view.setClickable(true);
        view.setSelectedTextColor(Color.WHITE);// 选中时的文字颜色
        if (tool != null) {
            view.setText(String.valueOf(tool.title));// 定义显示的文字
            // The tag is the only link between a button and its action: onToolClickListener parses
            // it back to an int.
            view.setTag(String.valueOf(id));// 通过tag定义控件动作ID，用于区分不同的动作
            view.setNormalIcon(ResourceUtil.getDrawable(tool.iconRes));// 图标
            view.setSelectedIcon(ResourceUtil.getDrawable(tool.iconRes)); // 选中时的图标
            view.setPressedIcon(ResourceUtil.getDrawable(tool.iconRes)); // 按下时候的颜色的图标
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(onToolClickListener);
        } else if (id == 99) {
            // 添加特殊的"...更多"按钮
            view.setText("更多");
            view.setTag(String.valueOf(id));
            view.setNormalIcon(ResourceUtil.getDrawable(R.drawable.n_more_white));
            view.setSelectedIcon(ResourceUtil.getDrawable(R.drawable.n_more_white));
            view.setPressedIcon(ResourceUtil.getDrawable(R.drawable.n_more_white));
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(onToolClickListener);
        }
        view.setGravity(Gravity.CENTER); // 居中
        vRow.addView(view);
    }

    /**
     * 构建工具行，每行5个工具
     */
    private void buildToolRows(Context context, LinearLayout layout, List<Integer> ids) {
        layout.removeAllViews();
        int toolsPerRow = 5;
        // 多留一个位置给"更多"按钮
        for (int i = 0; i < ids.size() + 1; i += toolsPerRow) {
            LinearLayout vRow = new LinearLayout(context);// 创建行容器
            vRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dpToPx(60)));
            vRow.setOrientation(LinearLayout.HORIZONTAL);// 水平排列
            vRow.setGravity(2);
            vRow.setVisibility(View.VISIBLE);
            for (int j = 0; j < toolsPerRow; j++) {
                int index = i + j;
                if (index < ids.size()) {
                    // 添加正常工具
                    addToolButton(context, vRow, ids.get(index));
                } else if (index == ids.size()) {
                    // 最后一个位置放"..."更多按钮
                    addToolButton(context, vRow, 99);
                } else {
                    // 用空白按钮填充
                    addToolButton(context, vRow, -1);
                }
            }
            layout.addView(vRow);
        }
    }

    /**
     * 侦听工具按钮的点击事件（所有功能在这里面一起侦听）
     */
    private View.OnClickListener onToolClickListener = v -> {
        // Only buttons built with a tag get this listener, so getTag() is set whenever this runs.
        int id = StringUtils.parseIntSafe(v.getTag().toString());
        switch (id) {
            case 99: // "..."更多扩展工具页面，可设置哪些工具在当前面板显示
                Intent intentTools = new Intent();
                intentTools.putExtra("group", "insert");
                intentTools.setClass(activity, ManagerTools.class);
                activity.startActivityForResult(intentTools, KMConfig.VV_MANAGETOOLS);
                break;
            case 98:// 替换字段
                // Inside the lambda, this is the InsertToolBar instance, not the listener.
                StoragePermission.request(activity, new SelectFieldAction(this));
                break;
            default:
                insertTool(id);
                break;
        }
    };

    private void insertTool(int id) {
        // 为了极致的效率，需要手动的控制刷新时机
        LabelEditView editorView = activity.editorView;
        // Stops a second insert while an earlier one has not yet cleared needsFullRedraw, for
        // example after a fast double tap.
        if (editorView == null) {
            return;
        }
        if (editorView.needsFullRedraw) {
            return;// 尚未处理完成时，不插入
        }
        // Every path below must clear this flag, or later inserts are refused. The fall-through at
        // the end clears it for the switch cases, and the two helpers clear it for the early
        // returns.
        editorView.needsFullRedraw = true;
        Label label = editorView.label;
        PrintElement newElement = null; // 待插入的元素
        switch (id) {
            // 基础
            case 1:// 文本
                newElement = TextElement.createConstant(label, activity.getString(R.string.newtext), 0);
                break;
            case 12:// 多行
                newElement = TextElement.createTextBox(label, activity.getString(R.string.label_top_text), 0);
                break;
            case 5:// 1D码
                newElement = BarcodeElement1D.create(label, AppConfig.defaultUserId, 0);
                break;
            case 6:// 2D码
                newElement = BarcodeElement2D.create(label, AppConfig.defaultToken, 0);
                break;
            case 4:// 图片
                // Cases that open a picker, permission request, dialog or other activity leave
                // newElement null. The code after the switch still clears the flag and redraws at
                // once; any element they produce is added through other code.
                activity.pickImage(0);
                break;
            case 41:
                newElement = ParameterElement.create(label, 0, null);
                break;
            case 31://RFID标签
                // At most one RFID field per label: a second request only shows a toast. An
                // existing RFID element is reused, and in both cases the label is marked as using
                // RFID.
                if (label.rfidUse) {
                    ToastUtil.showText("已有电子标签字段");
                    break;
                } else {
                    if (label.findRfidElement() == null) {
                        newElement = RfidElement.create(label, 0, "11111111111111", "PSWDPSWD");
                    }
                    label.rfidUse = true;
                }
                break;
            case 3:// 直线
                newElement = LineElement.create(label, 0);
                break;
            case 8:// 矩形
                newElement = ShapeElement.createShape(label, 0);
                break;
            case 42:// 图形
                newElement = HotElement.create(label, 0);
                break;
            case 17:// 文字环绕
                newElement = RingElement.create(label, activity.getString(R.string.newtext), 0);
                break;
            case 21:
                // 插入示例文字与方框，自行完成刷新
                addGridLines(label);
                return;
            case 22:
                // 插入课程表表格，自行完成刷新
                addWeekdayTable(label);
                return;
            case 11:// 扫码
                CameraPermission.request(activity, new CameraPermissionTip() {
                    @Override
                    public void onResult(boolean granted) {
                        Intent intent = new Intent();
                        intent.putExtra("from", "LabelEditActivity");
                        intent.putExtra("action", "edit");
                        intent.setClass(activity, MipcaActivityCapture.class);
                        activity.startActivityForResult(intent, KMConfig.VV_SCANCODE);
                    }
                });
                break;
            case 13:// 导入为元素
                StoragePermission.request(activity, new StoragePermissionTip() {
                    @Override
                    public void onResult(boolean granted) {
                        new ImportDialog().show(activity, ImportQueue.ImportType.ASELEMENT, false);
                    }
                });
                break;
            case 9:// 图片
                activity.pickImage(1);
                break;
            case 15:// OLE对象
                newElement = ObjectElement.create(label, 0);
                break;
            case 2:// 表格
                newElement = TableElement.createTable(label, 3, 3, 0);
                break;
            case 14:// 当前日时
                newElement = TextElement.createDateTime(label, activity.getString(R.string.dateformatdefault), 0);
                break;
            case 16:// 手写
                Intent mIntent = new Intent();
                mIntent.putExtra("from", "LabelEditActivity");
                mIntent.putExtra("action", "edit");
                mIntent.putExtra("image", (Serializable) null);
                mIntent.putExtra("trace", "");
                mIntent.setClass(activity, BrushesActivity.class);
                activity.startActivityForResult(mIntent, KMConfig.VV_NEWFREEDRAW);
                break;
            default:
                break;
        }

        // 插入成功后，恢复刷新状态
        if (newElement != null) {
            activity.editorView.insertElement(newElement);
        }
        // Runs even when nothing was inserted, so the RFID and parameter buttons match the label's
        // rfidUse after case 31.
        activity.updateRfidAndParamButtons();
        // 刷新画布显示
        LabelEditView currentEditorView = activity.editorView;
        currentEditorView.needsFullRedraw = false;
        currentEditorView.redrawLabel();
    }

    /**
     * Adds a locked text sample and nested squares to the label. Text lines of growing size fill
     * the left half, while four squares and two lines sit in the right half.
     */
    private void addGridLines(Label label) {
        float w = label.width;
        float h = label.height;
        // x = w / 2: the text column is narrower than this, and the squares start at this point.
        float x = w * 2 / 4f;
        float y = 3f;
        for (int i = 0; i < 16; i++) {
            // Sizes run from 2.216 in steps of 0.2. Each line's y moves down by size + 0.5, so y
            // goes 3, 5.716, 8.632, and so on, until the next line would pass h - 0.5 or 16 lines
            // are placed. The label text uses (int)(size * 8), for example 17 for the first line.
            float size = i * 0.2f + 2.216f; // pt
            if (y + size > h - 0.5f) {
                break;// 高度不够了
            }
            TextElement txt = new TextElement(label, "(" + (int) (size * 8) + "点)Fr:SY-湖南OA-RS2910_TGE0/28", 0.5f, y, x - 4f, size, 0, 0, label.scale);
            txt.useSize = 1;
            txt.fontSize = size; // pt 磅
            txt.familyName = "黑体";
            txt.autoHeight = false;
            txt.autoWidth = false;
            txt.breadth = x - 2f;
            txt.isLock = true;
            txt.evaluate(null, 0);
            activity.editorView.insertElement(txt);

            y = (float) (y + (size + 0.5));
        }
        // Example w = 40: x = 20 and cell = 16, so the squares are (20,2,16), (22,4,12), (24,6,8)
        // and (26,8,4). Each shrinks by 4 and shifts by 2, keeping a 2-unit gap on every side.
        float cell = w / 2f - 4;
        y = 2f;
        for (int i = 0; i < 4; ) {
            ShapeElement shape = new ShapeElement(label, x, y, cell, cell, 0.125f, 1f, label.scale);
            shape.isLock = true;
            activity.editorView.insertElement(shape);
            // The break on the fourth pass skips the last shrink, so x, y and cell still describe
            // the innermost square for the lines below.
            if (++i < 4) {
                cell -= 4f;
                x += 2f;
                y += 2f;
            } else {
                break;
            }
        }
        LineElement line = new LineElement(label, x, y, cell, cell, 0.125f, label.scale);
        line.lineType = 1;
        line.isLock = true;
        activity.editorView.insertElement(line);
        // Both lines span the innermost square's bounds; the second is rotated so the two differ.
        LineElement line1 = new LineElement(label, x, y, cell, cell, 0.125f, label.scale);
        line1.lineType = 1;
        line1.rotate();// 翻转
        line1.isLock = true;
        activity.editorView.insertElement(line1);
        activity.updateRfidAndParamButtons();
        // 刷新画布显示
        LabelEditView currentEditorView = activity.editorView;
        // Clears the busy flag set by insertTool, which returned without reaching its own reset.
        currentEditorView.needsFullRedraw = false;
        currentEditorView.redrawLabel();
    }

    private void addWeekdayTable(Label label) {
        // Fills the label with a 2-unit margin on each side, using the label's width - 4 and
        // height - 4.
        TableElement newElement = new TableElement(label, 6, 8, 2f, 2f, label.width - 4, label.height - 4, 1f, 0.2f, label.scale);

        // Cell (c, 0) with c from 1 to 5 gets the weekday headers. Cell (0, r) with r from 1 to 7
        // gets the period headers, and (0, 0) stays empty.
        newElement.setCellText(1, 0, "星期一");
        newElement.setCellText(2, 0, "星期二");
        newElement.setCellText(3, 0, "星期三");
        newElement.setCellText(4, 0, "星期四");
        newElement.setCellText(5, 0, "星期五");

        newElement.setCellText(0, 1, "第一节");
        newElement.setCellText(0, 2, "第二节");
        newElement.setCellText(0, 3, "第三节");
        newElement.setCellText(0, 4, "第四节");
        newElement.setCellText(0, 5, "第五节");
        newElement.setCellText(0, 6, "第六节");
        newElement.setCellText(0, 7, "第七节");

        activity.editorView.insertElement(newElement);
        activity.updateRfidAndParamButtons();
        // 恢复刷新状态
        activity.editorView.needsFullRedraw = false;
        activity.editorView.redrawLabel();
    }

    /**
     * 外部调用此方法刷新工具栏
     */
    public void refreshTools() {
        // Rebuilds every row from the current insertSelectedIds, replacing the old rows, because
        // buildToolRows removes all views first.
        buildToolRows(activity, toolsLayout, ManagerTools.insertSelectedIds);
    }

}
