/*
 * Builds and drives the attribute panel shown while a single label element is being edited.
 * buildAttrPages inflates a container holding attribute, content, font, format and position pages,
 * wires shared click, touch and value listeners, lets a subclass add widgets through
 * initExtraAttrs, and then refreshAttrs copies the element's fields into the widgets. User edits
 * flow the other way through applyViewValues, which reads the widgets back into the element,
 * rebuilds the bitmap of the element or of its parent table, and redraws the editor. Table cells
 * reach their table through parentId, and results from the scanner, data-definition and
 * data-source screens come back through onActivityResult.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmeditor.datasrc.KMDatasourceElementActivity;
import com.brabevia.kmeditor.dialog.DataSourceDialog;
import com.brabevia.kmeditor.font.FontSelectDialog;
import com.brabevia.kmeditor.share.ImportDialog;
import com.brabevia.kmeditor.share.ImportQueue;
import com.brabevia.kmeditor.ui.DataDefineActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.ImageCheckView;
import com.brabevia.kmlib.kmwidget.KMLongClickImageView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityStrView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;
import com.brabevia.kmlib.kmwidget.KMSelectView;
import com.brabevia.kmlib.kmwidget.KeyboardUtils;
import com.brabevia.kmlib.kmwidget.OnMultiCheckChangedListener;
import com.brabevia.kmlib.scan.view.MipcaActivityCapture;

import app.print.progress.ChoiceDialog;
import app.print.progress.InputDialog;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.element.BarcodeElement1D;
import app.element.BarcodeElement2D;
import app.element.FontElement;
import app.element.ImageElement;
import app.element.PrintElement;
import app.element.TableElement;
import app.element.TextElement;
import app.element.TextSourceType;
import app.element.CellSpan;
import app.text.render.TextImageBase;
import app.table.DataTable;
import app.table.Record;
import app.screen.ScreenUtil;

import java.util.List;

/**
 * Subclasses supply the layout that fills the format page and populate it in initExtraAttrs. The
 * constructor only stores references, so buildAttrPages must run before any widget field is used.
 */
public abstract class ElementAttrPage  {
    /**
     * Host activity. Its editorView holds the label being drawn, and its inputEdit is the shared
     * text box that setContentText and appendContentText keep in step with contentTextView.
     */
    public LabelEditActivity activity;
    /**
     * Element whose attributes are shown. Every handler reads and writes this object directly, and
     * a cell element reaches its table through parentId.
     */
    public PrintElement element;
    /**
     * Container that belongs to the activity. buildAttrPages clears it and adds attrPageView as
     * its only child.
     */
    protected LinearLayout parentLayout;
    protected LinearLayout attrPageView;
    /**
     * Assigned only by initPositionPage, so both stay null for RFID and PARAMETER elements.
     * saveLockState tests lockCheck before reading either of them.
     */
    ImageCheckView lockCheck, printCheck;
    /**
     * Listener for the width and height fields. For a 2D barcode, only the bitmap is rebuilt after
     * the side change. For every other element type, applyViewValues reads all widgets back into
     * the element.
     */
    protected OnMultiCheckChangedListener sizeListener = new OnMultiCheckChangedListener() {

        @Override
        public void onValueChanged(View v, Object oldValue, Object newValue, boolean userInput) {
            if (userInput) {
                if (element.type == PrintElement.ElementType2.BARCODE2D) {
                    int id = v.getId();
                    // 2D barcodes stay square: the edited side sets both dimensions
                    if (id == R.id.qvwidth) {
                        element.breadth = widthQuantity.getQuantity();
                        element.height = widthQuantity.getQuantity();
                    } else {
                        element.breadth = heightQuantity.getQuantity();
                        element.height = heightQuantity.getQuantity();
                    }
                    // Rebuild and redraw first, then call refreshPosition so the field that was
                    // not edited shows the copied value. For example, typing 15 into width makes
                    // the height field read 15 as well.
                    element.buildBitmap();
                    activity.editorView.redrawLabel();
                    refreshPosition();
                } else {
                    applyViewValues();
                }
            }
        }

        @Override
        public void onTouchStart(View v) {

        }
    };
    /**
     * Shared by the position, rotation, mirror, lock, print and font widgets. Only changes
     * reported with userInput true are written back; calls with userInput false are dropped.
     */
    protected OnMultiCheckChangedListener valueListener = new OnMultiCheckChangedListener() {
        @Override
        public void onValueChanged(View v, Object oldValue, Object newValue, boolean userInput) {
            if (userInput) {
                applyViewValues();
            }
        }

        @Override
        public void onTouchStart(View v) {

        }
    };
    protected LinearLayout fontContentLayout;
    private LinearLayout fontTipLayout;
    private Animation fontTipAnimation;
    protected TextView fontNameText;
    protected KMMultiCheckView useSizeCheck;
    protected KMSelectView fontIndexSelect;
    protected KMQuantityEdit fontSizeQuantity;
    protected ImageCheckView boldCheck, italicCheck, underlineCheck, hollowCheck, dotFontCheck;
    protected LinearLayout underlineLayout;
    private TextView elementNameText, infoText, joinText, splitText;
    TextView contentText;
    private KMQuantityEdit leftQuantity, topQuantity;
    protected KMQuantityEdit widthQuantity, heightQuantity;
    private KMMultiCheckView rotationCheck, mirrorCheck;
    private KMMultiCheckView cellTypeView;
    protected int pageLayoutRes;
    /**
     * Tag index of the font-strip or function-strip row currently held down, or -1 when none is
     * held. Both strips share it, so only one row reacts during a press.
     */
    private int lastTouchedIndex = -1;
    public boolean updating = true;
    // 被标签属性窗遮住,下次选中时重建
    public boolean hidden;
    private TextView dateFormatText, dateOffsetText;
    TextView dataTypeText;
    KMMultiCheckView inputTypeCheck;
    public TextView dataText;
    private LinearLayout dataLayout, constantLayout;
    public TextView contentTextView;
    private LinearLayout dataSourceLayout;
    private TextView colNamesText, formatText;
    private LinearLayout serialLayout;
    private TextView serialNameText, serialFormatText;
    private KMQuantityEdit serialStepQuantity;
    public KMQuantityStrView serialPosQuantity;
    private LinearLayout dateLayout;
    /**
     * Only stores its arguments and logs the element id. No view is inflated until buildAttrPages
     * runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    ElementAttrPage(LabelEditActivity p, LinearLayout parentLayout, int pageLayoutRes, PrintElement ele) {
        Logger.logPlain("*****************: 编辑属性 " + ele.elementId);
        activity = p;
        element = ele;
        this.parentLayout = parentLayout;
        this.pageLayoutRes = pageLayoutRes;
    }

    /**
     * Runs repeatedly while a move or size button is held down. Each repeat shifts left or top, or
     * changes breadth or height, by 0.5. Size changes rebuild the bitmap before redrawing, while
     * moves only redraw. The info line is updated directly rather than through refreshPosition, so
     * the position fields are not rewritten on each repeat.
     */
    KMLongClickImageView.RepeatListener moveListener = new KMLongClickImageView.RepeatListener() {

        @Override
        public void onRepeat(View v) {
            // A repeat can arrive without a view; it is ignored instead of dereferencing it.
            if (v == null) {
                return;
            }
            int id = v.getId();
            // The outer test passes only move ids, so the switch below never sees a size id. For
            // example, ten repeats of move_right add 5.0 to left.
            if (id == R.id.move_left || id == R.id.move_right || id == R.id.move_up || id == R.id.move_down) {
                switch (id) {
                    case R.id.move_left:
                        element.left -= 0.5;
                        break;
                    case R.id.move_right:
                        element.left += 0.5;
                        break;
                    case R.id.move_up:
                        element.top -= 0.5;
                        break;
                    case R.id.move_down:
                        element.top += 0.5;
                        break;
                }
                activity.editorView.redrawLabel();
                if (infoText != null) {
                    infoText.setText(element.describe());
                }
            } else if (id == R.id.sizeup_horz || id == R.id.sizedn_horz || id == R.id.sizeup_vert || id == R.id.sizedn_vert) {
                switch (id) {
                    case R.id.sizeup_horz:
                        element.breadth += 0.5;
                        break;
                    case R.id.sizedn_horz:
                        element.breadth -= 0.5;
                        break;
                    case R.id.sizeup_vert:
                        element.height += 0.5;
                        break;
                    case R.id.sizedn_vert:
                        element.height -= 0.5;
                        break;
                }
                element.buildBitmap();
                activity.editorView.redrawLabel();
                if (infoText != null) {
                    infoText.setText(element.describe());
                }
            }
        }
    };
    /**
     * Single-click dispatcher keyed by view id and shared by most buttons on the page. The cell_*
     * and ib_parent branches cast whatever findElement returns for parentId to TableElement, so
     * they assume the element is a table cell.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_content) {
                activity.switchState(LabelEditActivity.EditState.BS_EDITINPUT, true);
            } else if (id == R.id.cell_insertcol) {
                ToastUtil.showText("在列前插入" + element.parentCol);
                TableElement table = (TableElement) element.elementContext.findElement(element.parentId);
                // Inserting a column before the current one pushes this cell one column to the
                // right. parentCol is therefore increased to keep pointing at the same cell: a
                // cell at column 2 ends up at column 3.
                if (table.insertColumnAt(element.parentCol)) {
                    element.parentCol++;
                    table.buildBitmap();
                    activity.editorView.redrawLabel();
                }
            } else if (id == R.id.cell_appendcol) {
                ToastUtil.showText("后插入列" + element.parentCol);
                TableElement table = (TableElement) element.elementContext.findElement(element.parentId);
                // Appending after the current column leaves this cell's column unchanged, so
                // parentCol is not touched.
                if (table.insertColumnAfter(element.parentCol)) {
                    table.buildBitmap();
                    activity.editorView.redrawLabel();
                }
            } else if (id == R.id.cell_deletecol) {
                ToastUtil.showText("删除列" + element.parentCol);
                TableElement table = (TableElement) element.elementContext.findElement(element.parentId);
                if (table.removeColumn(element.parentCol)) {
                    table.buildBitmap();
                    activity.editorView.redrawLabel();
                    // The removed column may have contained this cell, so selection moves to the
                    // table itself.
                    activity.onElementClicked(table, false, 0, 0);
                }
            } else if (id == R.id.cell_insertrow) {
                ToastUtil.showText("前插入行" + element.parentRow);
                TableElement table = (TableElement) element.elementContext.findElement(element.parentId);
                if (table.insertRowAt(element.parentRow)) {
                    // Same shift as for columns: a row inserted before the current one moves this
                    // cell down by one, so parentRow follows it.
                    element.parentRow++;
                    table.buildBitmap();
                    activity.editorView.redrawLabel();
                }
            } else if (id == R.id.cell_appendrow) {
                ToastUtil.showText("后插入行" + element.parentRow);
                TableElement table = (TableElement) element.elementContext.findElement(element.parentId);
                if (table.insertRowAfter(element.parentRow)) {
                    table.buildBitmap();
                    activity.editorView.redrawLabel();
                }
            } else if (id == R.id.cell_deleterow) {
                ToastUtil.showText("删除行" + element.parentRow);
                TableElement table = (TableElement) element.elementContext.findElement(element.parentId);
                if (table.removeRow(element.parentRow)) {
                    table.buildBitmap();
                    activity.editorView.redrawLabel();
                    // After a row is deleted, the table is selected instead of the possibly
                    // removed cell. A failed removal is only logged.
                    activity.onElementClicked(table, false, 0, 0);
                } else {
                    Logger.logPlain("删除行失败");
                }
            } else if (id == R.id.cell_join) {
                ToastUtil.showText("合并单元格");
                joinCells();
            } else if (id == R.id.cell_split) {
                ToastUtil.showText("拆分单元格");
                splitCells();
            } else if (id == R.id.rotate_element) {
                rotateElement();
            } else if (id == R.id.sizeup_horz || id == R.id.sizedn_horz || id == R.id.sizeup_vert || id == R.id.sizedn_vert) {
                sizeElement(id);
            } else if (id == R.id.move_left || id == R.id.move_right || id == R.id.move_up || id == R.id.move_down) {
                moveElement(id);
            } else if (id == R.id.img_content) {
                showContentPage(false);
            } else if (id == R.id.img_font) {
                showFontPage();
            } else if (id == R.id.img_hide) {
                // The keyboard is closed before the activity switches to the tools state.
                KeyboardUtils.hidekeyboard(activity.inputEdit);
                activity.switchState(LabelEditActivity.EditState.BS_TOOLS, true);
            } else if (id == R.id.img_attrs) {
                showAttrPage();
            } else if (id == R.id.img_format) {
                showFormatPage();
            } else if (id == R.id.img_possize) {
                showPositionPage();
            } else if (id == R.id.pg_tvcontent) {
                onContentClick();
            } else if (id == R.id.ib_fieldname) {
                showFieldNameDialog();
            } else if (id == R.id.ib_parent) {
                // A top-level element has no parent, so this button opens the label's own
                // attributes; a cell opens its table instead.
                if (TextUtils.isEmpty(element.parentId)) {
                    activity.openLabelAttrs();
                } else {
                    TableElement table = (TableElement) element.elementContext.findElement(element.parentId);
                    activity.onElementClicked(table, false, 0, 0);
                }
            } else if (id == R.id.ib_scan) {
                // Starts the scanner. The scanned text returns through onActivityResult under
                // VV_SCANCODE_CONTENT, where it replaces element.content.
                Intent intent = new Intent();
                intent.putExtra("from", "MainActivity");
                intent.putExtra("action", "edit");
                intent.setClass(activity, MipcaActivityCapture.class);
                activity.startActivityForResult(intent, KMConfig.VV_SCANCODE_CONTENT);
            } else if (id == R.id.ib_format) {
                // The formula is stored on the element at once, and refreshElement re-evaluates it
                // against the current data row so the preview updates immediately.
                InputDialog dlg = new InputDialog(activity, "格式", element.formula, resultStr -> {
                    element.formula = resultStr;
                    formatText.setText(resultStr);
                    refreshElement(element);
                    return true;
                });
                dlg.show();
            } else if (id == R.id.ib_dateformat) {
                Resources resources = activity.getResources();
                String[] formats = resources.getStringArray(R.array.timeformat);
                // Blocking choice. A negative result means the user cancelled and nothing changes.
                // Entry 0 opens a free-form input instead. Any other entry copies that array
                // string into the date field and applies it; for example, choosing entry 3 writes
                // formats[3] into dateFormatText.
                int ret = ChoiceDialog.showBlockingSingleChoice("选择日期格式", formats, null, 0);
                if (ret < 0) return;
                if (ret != 0) {
                    dateFormatText.setText(formats[ret]);
                    applyViewValues();
                    return;
                }
                // Free-form pattern entry. The typed text goes to dateFormatText, applyViewValues
                // copies it into element.dateFormat when the type is DATETIME, and the
                // re-evaluated display text is then shown in the content view.
                InputDialog dlg = new InputDialog(activity, "时间格式", element.dateFormat, "YYYY年MM月DD日 " + "HH:mm:SS", 1, resultStr -> {
                    dateFormatText.setText(resultStr);
                    applyViewValues();
                    contentTextView.setText(element.displayText);
                    return true;
                });
                dlg.show();
            } else if (id == R.id.ib_serialname) {
                // The serial name is only put into its text view here. applyViewValues copies it
                // into the element, and only when the active type is SERIAL.
                InputDialog dlg = new InputDialog(activity, "增量名", element.serialName, resultStr -> {
                    serialNameText.setText(resultStr);
                    applyViewValues();
                    return true;
                });
                dlg.show();
            } else if (id == R.id.ib_serialformat) {
                // The serial format follows the same path as the name, after which the content
                // view shows the re-evaluated display text.
                InputDialog dlg = new InputDialog(activity, "增量格式", element.serialFormat, resultStr -> {
                    serialFormatText.setText(resultStr);
                    applyViewValues();
                    contentTextView.setText(element.displayText);
                    return true;
                });
                dlg.show();
            } else if (id == R.id.ib_dateoffset) {
                // The typed offset goes to dateOffsetText and reaches element.dateOffset through
                // applyViewValues when the type is DATETIME.
                InputDialog dlg = new InputDialog(activity, "时间偏移", element.dateOffset, "1Y|1M|1D", 1, resultStr -> {
                    dateOffsetText.setText(resultStr);
                    applyViewValues();
                    return true;
                });
                dlg.show();
            } else if (id == R.id.ll_input_confirm) {
                // ll_input_confirm and ll_input_import are looked up in the activity's own layout
                // rather than in attrPageView, which is why buildAttrPages registers them through
                // the activity.
                activity.switchState(LabelEditActivity.EditState.BS_ELEMENTATTRS, false);
            } else if (id == R.id.ll_input_import) {
                new ImportDialog().show(activity, ImportQueue.ImportType.ASTEXTCONTENT, false);
            }
        }
    };

    /**
     * Fills the identity section with the element's title, index and id. View.findViewById checks
     * the view itself first, so rootLayout is the same identifycontent container, and the lookups
     * reach into its newly added child. Tapping the name opens an input dialog that updates both
     * the text and element.title; applyViewValues also reads the title back from that text.
     */
    private void initIdentifyPage() {
        LinearLayout identifyPageLayout = (LinearLayout) attrPageView.findViewById(R.id.identifycontent);
        View pageView = LayoutInflater.from(activity).inflate(R.layout.view_element_identify, null);
        identifyPageLayout.addView(pageView);
        pageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout rootLayout = (LinearLayout) identifyPageLayout.findViewById(R.id.identifycontent);
        elementNameText = (TextView) rootLayout.findViewById(R.id.tv_elename);
        elementNameText.setOnClickListener((v) -> {
            InputDialog dlg = new InputDialog(activity, "元素名", element.title, resultStr -> {
                elementNameText.setText(resultStr);
                element.title = resultStr;
                return true;
            });
            dlg.show();
        });
        elementNameText.setText(element.title);
        TextView tvSeqNo = (TextView) rootLayout.findViewById(R.id.tv_eleseqno);
        tvSeqNo.setText(String.valueOf(element.index));
        TextView tvEleId = (TextView) rootLayout.findViewById(R.id.tv_eleid);
        tvEleId.setText(element.elementId);
    }

    /**
     * Inflates the position section and binds its fields. Width and height use sizeListener so 2D
     * barcodes stay square, and the other fields use valueListener. This method runs only for
     * types other than RFID and PARAMETER. Later uses of these fields are guarded by the same type
     * test or by a null check on leftQuantity.
     */
    private void initPositionPage() {
        LinearLayout positionPageLayout = (LinearLayout) attrPageView.findViewById(R.id.positioncontent);
        View pageView = LayoutInflater.from(activity).inflate(R.layout.view_element_postion, null);
        positionPageLayout.addView(pageView);
        pageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout rootLayout = (LinearLayout) positionPageLayout.findViewById(R.id.positioncontent);
        leftQuantity = (KMQuantityEdit) rootLayout.findViewById(R.id.qvleft);
        topQuantity = (KMQuantityEdit) rootLayout.findViewById(R.id.qvtop);
        widthQuantity = (KMQuantityEdit) rootLayout.findViewById(R.id.qvwidth);
        heightQuantity = (KMQuantityEdit) rootLayout.findViewById(R.id.qvheight);
        rotationCheck = (KMMultiCheckView) rootLayout.findViewById(R.id.mcRotation);
        mirrorCheck = (KMMultiCheckView) rootLayout.findViewById(R.id.mcMirror);
        leftQuantity.setOnValueChangedListener(valueListener);
        topQuantity.setOnValueChangedListener(valueListener);
        widthQuantity.setOnValueChangedListener(sizeListener);
        heightQuantity.setOnValueChangedListener(sizeListener);
        rotationCheck.setOnValueChangedListener(valueListener);
        mirrorCheck.setOnValueChangedListener(valueListener);
        lockCheck = (ImageCheckView) rootLayout.findViewById(R.id.kc_lock);
        lockCheck.setOnValueChangedListener(valueListener);
        printCheck = (ImageCheckView) rootLayout.findViewById(R.id.kc_print);
        printCheck.setOnValueChangedListener(valueListener);
    }

    /**
     * Each show*Page method makes one pg_* section visible and hides the others. The font, format
     * and position pages also show the header, while the attribute and content pages hide it.
     */
    private void showFontPage() {
        ViewUtil.setVisibility(attrPageView, R.id.ll_attrheader, View.VISIBLE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_fonts, View.VISIBLE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_content, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_possize, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_attrs, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_format, View.GONE);
        KeyboardUtils.hidekeyboard(activity.inputEdit);
    }

    /**
     * Hook for subclass widgets. It is called after the shared pages are built and before
     * initIdentifyPage and refreshAttrs, so widgets created here are filled by the first refresh.
     */
    protected abstract void initExtraAttrs();

    /**
     * Rebuilds the whole panel from layouts on every call, replacing whatever parentLayout held.
     * Every widget field must be assigned before refreshAttrs reads the element into them, and
     * showAttrPage runs last so the attribute page is the one left visible.
     */
    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    public void buildAttrPages() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        attrPageView = (LinearLayout) inflater.inflate(R.layout.labeledit_attrpages, null);
        parentLayout.removeAllViews();
        parentLayout.addView(attrPageView);
        contentText = (TextView) attrPageView.findViewById(R.id.pg_tvcontent);
        ViewUtil.setOnClickListener(attrPageView, R.id.pg_tvcontent, clickListener);
        ViewUtil.setOnClickListener(activity, R.id.ll_input_import, clickListener);
        ViewUtil.setOnClickListener(activity, R.id.ll_input_confirm, clickListener);
        infoText = (TextView) attrPageView.findViewById(R.id.pg_tvinfo);
        LinearLayout fontParent = attrPageView.findViewById(R.id.pg_fonts);
        if (fontParent != null) {
            int childCount = fontParent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = fontParent.getChildAt(i);
                if (!(view instanceof LinearLayout)) {
                    continue;
                }
                // Each row of the font strip reacts to press and release. A row responds only when
                // no other row is held (lastTouchedIndex is -1) or when it is the held row. Down
                // marks the row and changes its background. Up restores the background and calls
                // onFontTouched with the row's tag. Cancel only restores the background. Every
                // event is consumed, and nothing happens while the label has no selected element.
                view.setOnTouchListener(
                        (v, event) -> {
                            if (activity.editorView.label.getSelected() == null) {
                                return true;
                            }
                            int index = ViewUtil.getTagInt(v);
                            if (index == lastTouchedIndex || lastTouchedIndex == -1) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    lastTouchedIndex = index;
                                    v.setBackgroundColor(0xFF3C3F4C);
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    lastTouchedIndex = -1;
                                    v.setBackgroundColor(0xFF252E42);
                                    onFontTouched(index);
                                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    lastTouchedIndex = -1;
                                    v.setBackgroundColor(0xFF252E42);
                                }
                            }
                            return true;
                        });
            }
        }
        LinearLayout formatLayout = (LinearLayout) attrPageView.findViewById(R.id.pg_format);
        // The layout resource passed to the constructor becomes the only content of the format
        // page.
        View formatPageView = LayoutInflater.from(activity).inflate(pageLayoutRes, null);
        formatLayout.removeAllViews();
        formatLayout.addView(formatPageView);
        LinearLayout funcsLayout = attrPageView.findViewById(R.id.ll_funcs);
        if (funcsLayout != null) {
            int funcCount = funcsLayout.getChildCount();
            for (int i = 0; i < funcCount; i++) {
                View view = funcsLayout.getChildAt(i);
                if (!(view instanceof LinearLayout)) {
                    continue;
                }
                // Same press tracking for the function strip, dispatching to onFuncTouched. It
                // shares lastTouchedIndex with the font strip, so a row held in one strip blocks
                // rows in the other.
                view.setOnTouchListener(
                        (v, event) -> {
                            if (activity.editorView.label.getSelected() == null) {
                                return true;
                            }
                            int index = ViewUtil.getTagInt(v);
                            if (index == lastTouchedIndex || lastTouchedIndex == -1) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    lastTouchedIndex = index;
                                    v.setBackgroundColor(0xFF3C3F4C);
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    lastTouchedIndex = -1;
                                    v.setBackgroundColor(0xFF252E42);
                                    onFuncTouched(index);
                                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    lastTouchedIndex = -1;
                                    v.setBackgroundColor(0xFF252E42);
                                }
                            }
                            return true;
                        });
            }
        }
        // These buttons get both a plain click listener and a long-click repeat listener. A tap
        // goes through clickListener once, and holding a button keeps calling
        // moveListener.onRepeat.
        ViewUtil.setOnClickListener(attrPageView, R.id.move_left, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.move_up, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.move_right, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.move_down, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.sizeup_horz, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.sizeup_vert, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.sizedn_horz, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.sizedn_vert, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.rotate_element, clickListener);
        ViewUtil.setLongClickRepeatListener(attrPageView, R.id.move_left, moveListener, 50);
        ViewUtil.setLongClickRepeatListener(attrPageView, R.id.move_up, moveListener, 50);
        ViewUtil.setLongClickRepeatListener(attrPageView, R.id.move_right, moveListener, 50);
        ViewUtil.setLongClickRepeatListener(attrPageView, R.id.move_down, moveListener, 50);
        ViewUtil.setLongClickRepeatListener(attrPageView, R.id.sizeup_horz, moveListener, 50);
        ViewUtil.setLongClickRepeatListener(attrPageView, R.id.sizedn_horz, moveListener, 50);
        ViewUtil.setLongClickRepeatListener(attrPageView, R.id.sizeup_vert, moveListener, 50);
        ViewUtil.setLongClickRepeatListener(attrPageView, R.id.sizedn_vert, moveListener, 50);
        LinearLayout attrBodyLayout = (LinearLayout) attrPageView.findViewById(R.id.ll_attrbody);
        // The base attribute body replaces anything already in ll_attrbody, so calling
        // buildAttrPages again does not stack copies.
        View view = LayoutInflater.from(activity).inflate(R.layout.labeledit_attrbasebody, null);
        attrBodyLayout.removeAllViews();
        attrBodyLayout.addView(view);
        ViewUtil.setOnClickListener(attrPageView, R.id.ib_parent, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.cell_insertcol, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.cell_appendcol, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.cell_deletecol, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.cell_insertrow, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.cell_appendrow, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.cell_deleterow, clickListener);
        joinText = (TextView) ViewUtil.setOnClickListener(attrPageView, R.id.cell_join, clickListener);
        splitText = (TextView) ViewUtil.setOnClickListener(attrPageView, R.id.cell_split, clickListener);
        cellTypeView = (KMMultiCheckView) attrPageView.findViewById(R.id.mcCellType);
        // Changing a cell's type builds a fresh element of the chosen kind and swaps it into the
        // table. Values 0 to 3 map to text, 1D barcode, 2D barcode and image, the same mapping
        // refreshAttrs uses to show the current type. Any other value leaves the cell alone. The
        // current content carries over, and a fixed digit string is used when the content is
        // empty.
        cellTypeView.setOnValueChangedListener(new OnMultiCheckChangedListener() {

            @Override
            public void onValueChanged(View v, Object oldValue, Object newValue, boolean userInput) {
                if (!userInput) {
                    return;
                }
                String text = element.content;
                if (TextUtils.isEmpty(text)) {
                    text = "1234567890";
                }
                PrintElement target = null;
                switch ((int) newValue) {
                    case 0:
                        target = new TextElement(activity.editorView.label, text, 0, 0, 10, 5, 0, 0, 1);
                        break;
                    case 1: {
                        BarcodeElement1D ele = new BarcodeElement1D(activity.editorView.label, text, 0, 0f, 0f, 10f, 5f, 1f);
                        ele.textPlace = 2;
                        ele.textOffset = 8;
                        ele.fontSize = 18;
                        target = ele;
                        break;
                    }
                    case 2:
                        target = new BarcodeElement2D(activity.editorView.label, text, 0f, 0f, 10f, 5f, 1f);
                        break;
                    case 3:
                        target = new ImageElement(activity.editorView.label, null, 0f, 0f, 10f, 5f, 1f);
                        break;
                    default:
                        return;
                }

                // The new element keeps the old id, or gets a new one when that id is empty, and
                // takes over the parent id and cell coordinates. The span at that cell is then
                // pointed at the new id, and the table is rebuilt with the replacement.
                target.elementId = element.elementId;
                if (TextUtils.isEmpty(target.elementId)) {
                    target.assignId();
                }
                target.parentId = element.parentId;
                target.parentRow = element.parentRow;
                target.parentCol = element.parentCol;
                activity.editorView.label.replaceBottomElement(element.elementId, target);
                TableElement table = (TableElement) activity.editorView.label.findElement(target.parentId);
                table.cells.getSpanAt(target.parentCol, target.parentRow).elementId = target.elementId;
                table.buildBitmap();
                activity.editorView.redrawLabel();
                // Selection moves to the replacement element, while this page's element field
                // still refers to the old one.
                activity.selectElement(target, false);
            }

            @Override
            public void onTouchStart(View view1) {

            }
        });
        // The edit content and the font panel start hidden. setFontPanelVisible(false) does not
        // build the font widgets, so fontNameText and the related fields stay null until something
        // calls it with true.
        setEditContentVisible(false);
        setFontPanelVisible(false);
        ViewUtil.setOnClickListener(attrPageView, R.id.img_hide, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.img_content, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.img_font, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.img_possize, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.img_format, clickListener);
        ViewUtil.setOnClickListener(attrPageView, R.id.img_attrs, clickListener);
        // Elements that can hold text get the data section: data type, constant content, serial,
        // data source and date widgets. For other elements these fields stay null, and
        // applyViewValues and refreshAttrs touch them only under the same hasText test.
        if (element.hasText()) {
            dataTypeText = (TextView) attrPageView.findViewById(R.id.tv_datatype);
            dataTypeText.setText(element.getTypeName());
            inputTypeCheck = attrPageView.findViewById(R.id.mcinputtype);
            dataLayout = (LinearLayout) attrPageView.findViewById(R.id.ll_data);
            dataText = (TextView) attrPageView.findViewById(R.id.tv_data);
            constantLayout = (LinearLayout) attrPageView.findViewById(R.id.ll_constant);
            contentTextView = (TextView) attrPageView.findViewById(R.id.tv_content);
            serialLayout = (LinearLayout) attrPageView.findViewById(R.id.ll_serial);
            serialStepQuantity = attrPageView.findViewById(R.id.qv_serialstep);
            serialPosQuantity = (KMQuantityStrView) attrPageView.findViewById(R.id.qv_serialpos);
            serialNameText = (TextView) attrPageView.findViewById(R.id.tv_serialname);
            serialFormatText = (TextView) attrPageView.findViewById(R.id.tv_serialformat);
            ViewUtil.setOnClickListener(attrPageView, R.id.ib_serialname, clickListener);
            ViewUtil.setOnClickListener(attrPageView, R.id.ib_serialformat, clickListener);
            // A serial step change calls resetSerial before applyViewValues. The float from the
            // quantity view is truncated to int, so 2.7 becomes a step of 2.
            serialStepQuantity.setOnValueChangedListener(new OnMultiCheckChangedListener() {
                @Override
                public void onValueChanged(View v, Object oldValue, Object newValue, boolean userInput) {
                    if (userInput) {
                        element.serialStep = (int) (float) newValue;
                        element.resetSerial();
                        applyViewValues();
                    }
                }

                @Override
                public void onTouchStart(View v) {

                }
            });
            // A changed serial position string is stored and the serial reset, just as for the
            // step.
            serialPosQuantity.setOnValueChangedListener(new OnMultiCheckChangedListener() {
                @Override
                public void onValueChanged(View v, Object oldValue, Object newValue, boolean userInput) {
                    if (userInput) {
                        element.serialPos = (String) newValue;
                        element.resetSerial();
                        applyViewValues();
                    }
                }

                @Override
                public void onTouchStart(View v) {

                }
            });
            dataSourceLayout = (LinearLayout) attrPageView.findViewById(R.id.ll_datasource);
            colNamesText = (TextView) attrPageView.findViewById(R.id.tv_colnames);
            formatText = (TextView) attrPageView.findViewById(R.id.tv_format);
            ImageView dataDefineBtn = (ImageView) attrPageView.findViewById(R.id.imgBtnDataDefine);
            dataDefineBtn.setOnClickListener(v -> {
                // The element is handed to DataDefineActivity through AppState.currentElement.
                // Request code 5 is handled in onActivityResult.
                AppState.currentElement = element;
                Intent intent = new Intent();
                intent.putExtra("value", StringUtils.joinStrings(element.bindings));
                intent.setClass(activity, DataDefineActivity.class);
                activity.startActivityForResult(intent, KMConfig.VV_DATADEFINE);
            });
            dateLayout = (LinearLayout) attrPageView.findViewById(R.id.ll_date);
            dateFormatText = (TextView) attrPageView.findViewById(R.id.tv_dateformat);
            dateOffsetText = (TextView) attrPageView.findViewById(R.id.tv_dateoffset);
            ViewUtil.setOnClickListener(attrPageView, R.id.ib_dateformat, clickListener);
            ViewUtil.setOnClickListener(attrPageView, R.id.ib_dateoffset, clickListener);
            // The data type widget may be missing from the layout. Its listener updates the
            // visible sections on every change but stores the type only on user input. setDataType
            // also writes the type, so the shown choice and element.dataType match either way.
            if (inputTypeCheck != null) {
                inputTypeCheck.setOnValueChangedListener(new OnMultiCheckChangedListener() {
                    @Override
                    public void onValueChanged(View v, Object oldValue, Object newValue, boolean userInput) {
                        TextSourceType type = TextSourceType.fromCode((int) newValue);
                        if (userInput) {
                            element.dataType = type;
                        }
                        setDataType(type);
                    }

                    @Override
                    public void onTouchStart(View v) {

                    }
                });
            }
            ViewUtil.setOnClickListener(attrPageView, R.id.tv_content, clickListener);
            ViewUtil.setOnClickListener(attrPageView, R.id.ib_scan, clickListener);
            ViewUtil.setOnClickListener(attrPageView, R.id.ib_fieldname, clickListener);
            ViewUtil.setOnClickListener(attrPageView, R.id.ib_format, clickListener);
        }
        // RFID and PARAMETER elements get no position page. The position fields then stay null,
        // which is why applyViewValues and refreshAttrs repeat this test.
        if (element.type != PrintElement.ElementType2.RFID
                && element.type != PrintElement.ElementType2.PARAMETER
        ) {
            initPositionPage();
        }
        initExtraAttrs();
        initIdentifyPage();
        refreshAttrs();
        showAttrPage();
    }

    /**
     * Shows the sections for the given source type and records that type on the element. It then
     * evaluates the element against the current data row and rebuilds either the element or, for a
     * cell, its table. CONSTANT shows only the constant content. SERIAL, DATASOURCE and DATETIME
     * show the data preview plus their own section. Any other type shows only the preview.
     */
    private void setDataType(TextSourceType type) {
        switch (type) {
            case CONSTANT:
                dataLayout.setVisibility(View.GONE);
                dataSourceLayout.setVisibility(View.GONE);
                serialLayout.setVisibility(View.GONE);
                dateLayout.setVisibility(View.GONE);
                constantLayout.setVisibility(View.VISIBLE);
                element.dataType = TextSourceType.CONSTANT;
                break;
            case SERIAL:
                dataLayout.setVisibility(View.VISIBLE);
                constantLayout.setVisibility(View.GONE);
                dataSourceLayout.setVisibility(View.GONE);
                dateLayout.setVisibility(View.GONE);
                serialLayout.setVisibility(View.VISIBLE);
                // A serial with no name has not been set up yet, so initSerial fills it and
                // refreshAttrs copies the values into the widgets. refreshAttrs calls setDataType
                // again, so this branch is entered a second time and stops there only if
                // initSerial left serialName non-empty.
                if (TextUtils.isEmpty(element.serialName)) {
                    element.initSerial();
                    refreshAttrs();
                }
                serialPosQuantity.setQuantity(element.serialPos);
                serialStepQuantity.setQuantity(element.serialStep);
                element.dataType = TextSourceType.SERIAL;
                break;
            case DATASOURCE:
                dataLayout.setVisibility(View.VISIBLE);
                constantLayout.setVisibility(View.GONE);
                serialLayout.setVisibility(View.GONE);
                dataSourceLayout.setVisibility(View.VISIBLE);
                dateLayout.setVisibility(View.GONE);
                List<String> columns = element.bindings;
                // A data source with no bound columns is only logged. The type is still switched
                // to DATASOURCE.
                if (columns == null || columns.size() == 0) {
                    Logger.logPlain("未绑定");
                }
                element.dataType = TextSourceType.DATASOURCE;
                break;
            case DATETIME:
                dataLayout.setVisibility(View.VISIBLE);
                // The date section appears only when the element was already DATETIME before this
                // call. The test runs before element.dataType is overwritten below, and when it
                // fails the other sections keep their previous visibility.
                if (element.dataType == TextSourceType.DATETIME) {
                    constantLayout.setVisibility(View.GONE);
                    dataSourceLayout.setVisibility(View.GONE);
                    serialLayout.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.VISIBLE);
                } else {
                    dateLayout.setVisibility(View.GONE);
                }
                element.dataType = TextSourceType.DATETIME;
                break;
            default:
                dataLayout.setVisibility(View.VISIBLE);
                constantLayout.setVisibility(View.GONE);
                dataSourceLayout.setVisibility(View.GONE);
                serialLayout.setVisibility(View.GONE);
                dateLayout.setVisibility(View.GONE);
                element.dataType = type;
                break;
        }
        // Evaluation uses the current row of the data table held by the element's context.
        DataTable table = element.elementContext.fileStore;
        element.evaluate(table.getCurrentRow(), 0);
        // A top-level element rebuilds itself and shows its display text in dataText. A cell
        // rebuilds its table instead, and dataText is left unchanged.
        if (TextUtils.isEmpty(element.parentId)) {
            element.buildBitmap();
            dataText.setText(element.displayText);
        } else {
            TableElement te = (TableElement) element.elementContext.findElement(element.parentId);
            if (te != null) {
                te.buildBitmap();
            }
        }
        activity.editorView.redrawLabel();
    }

    /**
     * Single-tap move by 0.5 in the chosen direction. Unlike the repeat listener, it asks the
     * activity to refresh the whole element panel afterwards.
     */
    private void moveElement(int id) {
        if (id == R.id.move_left) {
            element.left -= 0.5;
        } else if (id == R.id.move_right) {
            element.left += 0.5;
        } else if (id == R.id.move_up) {
            element.top -= 0.5;
        } else if (id == R.id.move_down) {
            element.top += 0.5;
        }
        activity.editorView.redrawLabel();
        activity.refreshElementPanel();
    }

    private void sizeElement(int id) {
        element.buildBitmap();
        activity.editorView.redrawLabel();
        activity.refreshElementPanel();
    }

    /**
     * A locked element is not rotated. pendingRedraws is reset before each rotate.
     */
    private void rotateElement() {
        if (element.isLock) {
            return;
        }
        element.pendingRedraws = 0;
        element.rotate();
        activity.editorView.redrawLabel();
        activity.editorView.rebuildCanvas(true);
    }

    /**
     * Picks the bound column names. The result string is split into element.bindings and shown as
     * typed, and refreshElement re-evaluates the element so the preview shows the bound value.
     */
    private void showFieldNameDialog() {
        DataSourceDialog dlg = new DataSourceDialog(activity, element, resultStr -> {
            element.bindings = StringUtils.splitToList(resultStr);
            colNamesText.setText(resultStr);
            refreshElement(element);
            return true;
        });
        dlg.show();
    }

    /**
     * Re-evaluates an element against the current data row, passing null when the context has no
     * data table, and shows the result in dataText. It rebuilds the parent table when one is found
     * by parentId and otherwise rebuilds the element itself. dataText is written unconditionally,
     * so this suits only elements whose data section was built.
     */
    protected void refreshElement(PrintElement ele) {
        DataTable table = ele.elementContext.fileStore;
        Record record = null;
        if (table != null) {
            record = table.getCurrentRow();
        }
        ele.evaluate(record, 0);
        dataText.setText(ele.displayText);
        TableElement tableEle;
        if (!TextUtils.isEmpty(ele.parentId)
                && (tableEle = (TableElement) ele.elementContext.findElement(ele.parentId)) != null) {
            tableEle.buildBitmap();
        } else {
            ele.buildBitmap();
        }
        activity.editorView.redrawLabel();
    }

    /**
     * Rebuilds and redraws without reading any widget. Used where the model has already been
     * changed directly, such as after a font family is picked.
     */
    protected void commitChange() {
        element.buildBitmap();
        activity.editorView.redrawLabel();
    }

    /**
     * Copies every widget's value into the element, then rebuilds and redraws. Font settings are
     * read only when the font panel exists, data settings only for text elements, and position
     * settings only when the position page was built. It finishes with refreshPosition so the
     * fields show the values the element now holds, and it returns true on every path.
     */
    protected boolean applyViewValues() {
        if (element instanceof FontElement && useSizeCheck != null) {
            FontElement textElement = (FontElement) element;
            textElement.useSize = useSizeCheck.getSelection();
            // useSize 1 means an explicit size typed into fontSizeQuantity. Any other value uses
            // the preset list in fontIndexSelect, and only the matching control is shown.
            if (textElement.useSize == 1) {
                fontIndexSelect.setVisibility(View.GONE);
                fontSizeQuantity.setVisibility(View.VISIBLE);
            } else {
                fontIndexSelect.setVisibility(View.VISIBLE);
                fontSizeQuantity.setVisibility(View.GONE);
            }
            if (fontIndexSelect != null) {
                int value = fontIndexSelect.getSelection();
                // The chosen preset is clamped into 0..sizeCount()-1. A selection of -1 (nothing
                // chosen) becomes 0, and a value past the end becomes the last index.
                if (value < 0) {
                    value = 0;
                }
                if (value >= TextImageBase.sizeCount()) {
                    value = TextImageBase.sizeCount() - 1;
                }
                textElement.fontIndex = value;
            }
            // In preset mode the size is derived from the index and pushed into the numeric field,
            // so switching to explicit size starts from the same value.
            if (textElement.useSize == 0) {
                textElement.fontSize = TextImageBase.sizeForIndex(textElement.fontIndex);
                fontSizeQuantity.setQuantity(textElement.fontSize);
            } else if (fontSizeQuantity != null) {
                textElement.fontSize = fontSizeQuantity.getQuantity();
            }
            if (boldCheck != null) {
                textElement.fontBold = boldCheck.isChecked() ? 1 : 0;
                textElement.fontItalic = italicCheck.isChecked() ? 1 : 0;
                textElement.fontUnderline = underlineCheck.isChecked() ? 1 : 0;
                textElement.fontHollow = hollowCheck.isChecked();
                textElement.useDot = dotFontCheck.isChecked() ? 1 : 0;
            }
        }
        if (element.hasText()) {
            element.formula = ViewUtil.getTextString(formatText);
            String content = ViewUtil.getTextString(contentTextView);
            // An empty content field is replaced by the newtext string resource rather than stored
            // as empty.
            if (TextUtils.isEmpty(content)) {
                content = StringUtils.getResourceString(activity, R.string.newtext);
            }
            element.content = content;
            // Only the fields of the active source type are read back. Serial values also call
            // resetSerial, and the other types read nothing extra here.
            switch (element.dataType) {
                case SERIAL:
                    element.serialName = serialNameText.getText().toString();
                    element.serialPos = serialPosQuantity.getQuantity();
                    element.serialStep = (int) serialStepQuantity.getQuantity();
                    element.serialFormat = serialFormatText.getText().toString();
                    element.resetSerial();
                    break;
                case DATETIME:
                    element.dateFormat = dateFormatText.getText().toString();
                    element.dateOffset = dateOffsetText.getText().toString();
                    break;
            }
            // The preview is evaluated here with no data row, whereas refreshElement and
            // setDataType pass the table's current row.
            element.evaluate(null, 0);
            dataText.setText(element.displayText);
        }
        if (element.type != PrintElement.ElementType2.RFID
                && element.type != PrintElement.ElementType2.PARAMETER
        ) {
            element.mirror = mirrorCheck.getSelection();
            element.rotation = rotationCheck.getSelection();
            element.left = leftQuantity.getQuantity();
            element.top = topQuantity.getQuantity();
            float width = widthQuantity.getQuantity();
            float height = heightQuantity.getQuantity();
            // The size is applied only when either side differs by more than 0.01, so small
            // rounding in the quantity fields does not call setSize. For example, a breadth of
            // 20.0 against a field value of 20.004 is left alone. A table also refreshes all its
            // attributes after being resized.
            if (Math.abs(element.breadth - width) > 0.01 || Math.abs(element.height - height) > 0.01) {
                element.setSize(width, height);
                if (element.type == PrintElement.ElementType2.TABLE) {
                    refreshAttrs();
                }
            }
        }
        // The title is read from the identity section, so initIdentifyPage must have run before
        // this method is called.
        element.title = elementNameText.getText().toString();
        // When no table is found for parentId, the element is treated as top-level and rebuilds
        // itself; otherwise the whole table is rebuilt.
        TableElement table = (TableElement) element.elementContext.findElement(element.parentId);
        if (table != null) {
            table.buildBitmap();
        } else {
            element.buildBitmap();
        }
        activity.editorView.redrawLabel();
        refreshPosition();
        return true;
    }

    /**
     * Keeps the page's content view and the activity's input box showing the same text. Either one
     * may be absent, and each is set only if present.
     */
    public void setContentText(String content) {
        if (contentTextView != null) {
            contentTextView.setText(content);
        }
        EditText et = activity.inputEdit;
        if (et != null) {
            et.setText(content);
        }
    }

    /**
     * Shows or hides both the value section and the edit section together.
     */
    protected void setEditContentVisible(boolean visible) {
        ViewUtil.setVisibility(attrPageView, R.id.valuecontent, visible ? View.VISIBLE : View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.editContent, visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Showing the font panel is what builds it: initFontTip and initFontPanel run each time this
     * is called with true.
     */
    protected void setFontPanelVisible(boolean visible) {
        ViewUtil.setVisibility(attrPageView, R.id.fontcontent, visible ? View.VISIBLE : View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.img_font, visible ? View.VISIBLE : View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_fonts, visible ? View.VISIBLE : View.GONE);
        if (visible) {
            initFontTip();
            initFontPanel();
        }
    }

    /**
     * Looks up the tip overlay in the activity's layout and returns early when it is absent. The
     * fade-in animation's listener keeps the overlay visible while the animation runs and hides it
     * when the animation ends.
     */
    protected void initFontTip() {
        fontTipLayout = activity.findViewById(R.id.ll_fonttip);
        if (fontTipLayout == null) {
            return;
        }
        TextView fontTipText = fontTipLayout.findViewById(R.id.ll_fonttip_text);
        fontTipAnimation = AnimationUtils.loadAnimation(
                activity, android.R.anim.fade_in);
        fontTipAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                fontTipLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                fontTipLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fontTipLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Inflates the font property rows into fontcontent and binds each control to valueListener, so
     * any change goes through applyViewValues. Rows whose tag is not -1 open the font picker on
     * click. The chosen family is stored, its typeface is resolved, and the rest of the widgets
     * are applied. A non-font element ignores the click.
     */
    protected void initFontPanel() {
        fontContentLayout = (LinearLayout) attrPageView.findViewById(R.id.fontcontent);
        View view = LayoutInflater.from(activity).inflate(R.layout.view_txtelement_fontproperty, null);
        fontContentLayout.addView(view);
        LinearLayout rootLayout = (LinearLayout) view;
        fontNameText = (TextView) rootLayout.findViewById(R.id.tvfontname);
        useSizeCheck = (KMMultiCheckView) rootLayout.findViewById(R.id.mcUseSize);
        useSizeCheck.setOnValueChangedListener(valueListener);
        fontIndexSelect = (KMSelectView) rootLayout.findViewById(R.id.tvFontIndex);
        fontIndexSelect.setLabelList(TextImageBase.fontSizeNames);
        fontIndexSelect.setOnValueChangedListener(valueListener);
        fontSizeQuantity = (KMQuantityEdit) rootLayout.findViewById(R.id.qvFontSiz);
        fontSizeQuantity.setOnValueChangedListener(valueListener);
        boldCheck = (ImageCheckView) rootLayout.findViewById(R.id.imgchkBold);
        italicCheck = (ImageCheckView) rootLayout.findViewById(R.id.imgchkItalic);
        underlineCheck = (ImageCheckView) rootLayout.findViewById(R.id.imgchkUnderline);
        hollowCheck = (ImageCheckView) rootLayout.findViewById(R.id.imgchkHollow);
        dotFontCheck = (ImageCheckView) rootLayout.findViewById(R.id.imgchkDotFont);
        underlineLayout = (LinearLayout) rootLayout.findViewById(R.id.ll_underline);
        boldCheck.setOnValueChangedListener(valueListener);
        italicCheck.setOnValueChangedListener(valueListener);
        underlineCheck.setOnValueChangedListener(valueListener);
        hollowCheck.setOnValueChangedListener(valueListener);
        dotFontCheck.setOnValueChangedListener(valueListener);
        useSizeCheck.setOnValueChangedListener(valueListener);
        int childCount = rootLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = rootLayout.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout line = (LinearLayout) child;
                int tag = ViewUtil.getTagInt(line);
                if (tag != -1) {
                    line.setOnClickListener((v) -> {
                        if (!(element instanceof FontElement)) {
                            return;
                        }
                        FontSelectDialog.show(activity, (resultStr) -> {
                            ((FontElement) element).familyName = resultStr;
                            ((FontElement) element).resolveTypeface();
                            fontNameText.setText(resultStr);
                            applyViewValues();
                            return true;
                        });
                    });
                }
            }
        }
    }

    /**
     * Besides switching sections, it hides the keyboard and reloads element.content into both text
     * views.
     */
    public void showAttrPage() {
        ViewUtil.setVisibility(attrPageView, R.id.ll_attrheader, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_content, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_fonts, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_possize, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_format, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_attrs, View.VISIBLE);
        KeyboardUtils.hidekeyboard(activity.inputEdit);
        setContentText(element.content);
    }
    /**
     * With quick, it opens the content editor and the keyboard. If the input holds the placeholder
     * prompt, all text is selected so typing replaces it; otherwise the caret goes to the end.
     * Without quick, it shows the attribute page instead.
     */
    public void showContentPage(boolean quick) {
        ViewUtil.setVisibility(attrPageView, R.id.pg_fonts, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_possize, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_format, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.ll_attrheader, View.GONE);
        if (quick) {
            ViewUtil.setVisibility(attrPageView, R.id.pg_content, View.VISIBLE);
            ViewUtil.setVisibility(attrPageView, R.id.pg_attrs, View.GONE);
            String editValue = activity.inputEdit.getText().toString();
            if (!TextUtils.isEmpty(editValue) && editValue.equals("双击编辑文本")) {
                activity.inputEdit.selectAll();
            } else {
                activity.inputEdit.setSelection(editValue.length());
            }
            KeyboardUtils.showkeyboard(activity.inputEdit);
        } else {
            ViewUtil.setVisibility(attrPageView, R.id.pg_content, View.GONE);
            ViewUtil.setVisibility(attrPageView, R.id.pg_attrs, View.VISIBLE);
        }
    }

    /**
     * 显示格式页
     */
    protected void showFormatPage() {
        ViewUtil.setVisibility(attrPageView, R.id.ll_attrheader, View.VISIBLE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_format, View.VISIBLE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_content, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_fonts, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_possize, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_attrs, View.GONE);
        KeyboardUtils.hidekeyboard(activity.inputEdit);
    }

    public void showPositionPage() {
        ViewUtil.setVisibility(attrPageView, R.id.pg_content, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_fonts, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_attrs, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_format, View.GONE);
        ViewUtil.setVisibility(attrPageView, R.id.pg_possize, View.VISIBLE);
        ViewUtil.setVisibility(attrPageView, R.id.ll_attrheader, View.VISIBLE);
        KeyboardUtils.hidekeyboard(activity.inputEdit);
    }

    /**
     * Called by onFontTouched with the new preset name after a size step. It does nothing here
     * unless a subclass overrides it.
     */
    protected void onFontSizeChanged(String fontSize) {
    }

    /**
     * Copies the element into the widgets, the reverse of applyViewValues. Font widgets are filled
     * only if the font panel was built, and data widgets only for text elements. A top-level
     * element shows its position section and description. A cell hides that section and shows the
     * cell controls instead, with join and split set from the table's state and the cell type
     * chosen from the element type.
     */
    public void refreshAttrs() {
        updating = false;
        if (element == null) {
            return;
        }
        if (element instanceof FontElement) {
            FontElement textElement = (FontElement) element;
            if (fontNameText != null) {
                String str = textElement.familyName;
                fontNameText.setText(str);

                useSizeCheck.setSelection(textElement.useSize);
                fontIndexSelect.setSelection(textElement.fontIndex);
                fontSizeQuantity.setQuantity(textElement.fontSize);
                if (textElement.useSize == 1) {
                    fontIndexSelect.setVisibility(View.GONE);
                    fontSizeQuantity.setVisibility(View.VISIBLE);
                } else {
                    fontIndexSelect.setVisibility(View.VISIBLE);
                    fontSizeQuantity.setVisibility(View.GONE);
                }
                dotFontCheck.setChecked(textElement.useDot == 1);
                boldCheck.setChecked(textElement.fontBold == 1);
                italicCheck.setChecked(textElement.fontItalic == 1);
                underlineCheck.setChecked(textElement.fontUnderline == 1);
                hollowCheck.setChecked(textElement.fontHollow);
                if (element.type == PrintElement.ElementType2.RING) {
                    underlineLayout.setVisibility(View.GONE);
                }
            }
        }
        if (element.hasText()) {
            if (dataTypeText != null) {
                dataTypeText.setText(element.getTypeName());
            }
            // The preview is evaluated against the label's current data row before the widgets are
            // filled, so dataText shows live data.
            element.evaluate(activity.editorView.label.fileStore.getCurrentRow(), 0);
            inputTypeCheck.setSelectionValue(element.dataType.getCode());
            // setDataType also sets section visibility and rebuilds the bitmap, so the panel
            // reflects the stored type even if no user change follows.
            setDataType(element.dataType);
            dataText.setText(element.displayText);
            contentTextView.setText(element.content);
            colNamesText.setText(element.bindings == null ? "" : element.bindings.toString());
            formatText.setText(element.formula);
            serialStepQuantity.setQuantity(element.serialStep);
            serialPosQuantity.setQuantity(element.serialPos);
            serialNameText.setText(element.serialName);
            serialFormatText.setText(element.serialFormat);
            dateFormatText.setText(element.dateFormat);
            dateOffsetText.setText(element.dateOffset);
        }
        if (TextUtils.isEmpty(element.parentId)) {
            ViewUtil.setVisibility(attrPageView, R.id.parentcontent, View.GONE);
            ViewUtil.setVisibility(attrPageView, R.id.positioncontent, View.VISIBLE);
            ViewUtil.setVisibility(attrPageView, R.id.tv_parentid, View.INVISIBLE);
            ViewUtil.setTextOfView2(attrPageView, R.id.tv_elementid, element.describe());
            ViewUtil.setTextOfView2(attrPageView, R.id.tv_elementtype, "元素");
        } else {
            ViewUtil.setVisibility(attrPageView, R.id.parentcontent, View.VISIBLE);
            ViewUtil.setVisibility(attrPageView, R.id.positioncontent, View.GONE);
            ViewUtil.setVisibility(attrPageView, R.id.tv_parentid, View.VISIBLE);
            ViewUtil.setTextOfView2(attrPageView, R.id.tv_elementtype, "单元");
            // The cell label reads type_id(col,row). For example, a text cell with id abc in
            // column 2, row 1 shows TEXT_abc(2,1).
            String info = element.type.toString() + "_" + element.elementId + "(" + element.parentCol + "," + element.parentRow + ")";
            ViewUtil.setTextOfView2(attrPageView, R.id.tv_elementid, info);
            ViewUtil.setTextOfView2(attrPageView, R.id.tv_parentid, element.parentId);
            ViewUtil.setVisibility(attrPageView, R.id.othercontent, View.GONE);
            TableElement table = (TableElement) activity.editorView.label.findElement(element.parentId);
            if (table != null) {
                int rows = table.rowCount;
                // Join is offered only when the table has more than one row. Split is shown only
                // when the span at this cell is not single.
                joinText.setVisibility(rows > 1 ? View.VISIBLE : View.INVISIBLE);
                CellSpan span = table.cells.getSpanAt(element.parentCol, element.parentRow);
                if (span != null) {
                    splitText.setVisibility(span.isSingle() ? View.INVISIBLE : View.VISIBLE);
                }
            }
            // maps the element type to the cell type choice
            switch (element.type) {
                case TEXT:
                    cellTypeView.setSelection(0);
                    break;
                case BARCODE1D:
                    cellTypeView.setSelection(1);
                    break;
                case BARCODE2D:
                    cellTypeView.setSelection(2);
                    break;
                case IMAGE:
                    cellTypeView.setSelection(3);
                    break;
                // Any other element type clears the cell-type choice.
                default:
                    cellTypeView.setSelection(-1);
            }
        }
        if (element.type != PrintElement.ElementType2.RFID
                && element.type != PrintElement.ElementType2.PARAMETER
        ) {
            refreshPosition();
        }
    }

    /**
     * Pushes position, size, rotation index, mirror, lock and print state into the position
     * fields. leftQuantity stands in for the whole set because initPositionPage assigns all of
     * them together.
     */
    public void refreshPosition() {
        if (infoText != null) {
            infoText.setText(element.describe());
        }
        if (leftQuantity != null) {
            leftQuantity.setQuantity(element.left);
            topQuantity.setQuantity(element.top);
            widthQuantity.setQuantity(element.breadth);
            heightQuantity.setQuantity(element.height);
            rotationCheck.setSelection(ScreenUtil.rotationToIndex(element.rotation));
            mirrorCheck.setSelection(element.mirror);
            lockCheck.setChecked(element.isLock);
            printCheck.setChecked(element.isPrint);
        }
    }

    /**
     * Appends the text to both text views. If the activity's input still holds the placeholder
     * prompt, the text replaces the prompt instead of being added after it.
     */
    public void appendContentText(String text) {
        if (contentTextView != null) {
            contentTextView.append(text);
        }
        EditText et = activity.inputEdit;
        if (et != null) {
            String editValue = et.getText().toString();
            if (!"双击编辑文本".equals(editValue)) {
                activity.inputEdit.append(text);
            } else {
                activity.inputEdit.setText(text);
            }
        }
    }

    /**
     * Separate handler from clickListener for views routed here by id. The data-define button
     * hands the element over through AppState.currentElement and opens DataDefineActivity with the
     * current bindings joined into one string.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.imgBtnDataDefine) {
            AppState.currentElement = element;
            Intent intent = new Intent();
            intent.putExtra("value", StringUtils.joinStrings(element.bindings));
            intent.setClass(activity, DataDefineActivity.class);
            activity.startActivityForResult(intent, KMConfig.VV_DATADEFINE);
        } else if (id == R.id.ImageView05) {
            contentTextView.setInputType(InputType.TYPE_CLASS_TEXT);
            element.bindings.clear();
        } else {
            // Other views are routed by their integer tag; a negative tag is ignored. Tag 1 opens
            // the data-source column picker only when the label has a data URL, and the pick
            // returns under VV_DATASOURCESEL.
            int resid = ViewUtil.getTagInt(view);
            if (resid < 0) {
                return;
            }
            switch (resid) {
                case 1:
                    if (TextUtils.isEmpty(activity.editorView.label.dataUrl)) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("value", StringUtils.joinStrings(element.bindings));
                    intent.setClass(activity, KMDatasourceElementActivity.class);
                    activity.startActivityForResult(intent, KMConfig.VV_DATASOURCESEL);
                    break;
            }
        }
    }

    /**
     * Copies the lock and print checks into the element when the position page exists, then
     * refreshes all attributes if the element is locked. It returns the resulting lock state.
     */
    protected boolean saveLockState() {
        if (lockCheck != null) {
            element.isLock = lockCheck.isChecked();
            element.isPrint = printCheck.isChecked();
        }
        if (element.isLock) {
            refreshAttrs();
        }
        return element.isLock;
    }

    /**
     * Returns true when a result was handled here. A data-source pick sets the bindings and
     * evaluates them against the current row. A data definition refreshes only the type name and
     * preview, since the element itself was handed over through AppState.currentElement. A font
     * result updates the shown name and returns false. A scan replaces the content.
     */
    public boolean onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Any result other than RESULT_OK is ignored and false is returned.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case KMConfig.VV_DATASOURCESEL: {
                    String columnName = data.getStringExtra("name");
                    element.bindings = StringUtils.splitToList(columnName);
                    Record row = element.elementContext.fileStore.getCurrentRow();
                    element.evaluate(row, 0);
                }
                // setContentText sits after the block but still inside this case, so it runs for
                // every data-source result.
                setContentText(element.displayText);
                return true;
                case KMConfig.VV_DATADEFINE: {
                    dataTypeText.setText(element.getTypeName());
                    element.evaluate(null, 0);
                    setContentText(element.displayText);
                }
                return true;
                case KMConfig.VV_SELECTFONT: {
                    String font = data.getStringExtra("font");
                    fontNameText.setText(font);
                }
                return false;
                case KMConfig.VV_SCANCODE_CONTENT: {
                    Bundle bundle = data.getExtras();
                    // A scan result without extras counts as handled but changes nothing.
                    if (bundle == null) {
                        return true;
                    }
                    String resultString = bundle.getString("result");
                    element.content = resultString;
                    element.evaluate(null, 0);
                    setContentText(element.displayText);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Called when the content text on the page is tapped. It does nothing here unless a subclass
     * overrides it.
     */
    protected void onContentClick() {

    }

    /**
     * Receives the tag index of a released function-strip row. It does nothing unless a subclass
     * overrides it.
     */
    protected void onFuncTouched(int index) {
    }

    /**
     * Handles font-strip rows by tag. Tag 6 opens the font picker and commits the chosen family.
     * Tag 1 steps the preset index down, but not below 0. Tag 2 steps it up, but not above 18.
     * Indexes above 8 and non-font elements are ignored, and any other index up to 8 only rebuilds
     * and redraws. For example, row 2 pressed at fontIndex 18 leaves it at 18.
     */
    protected void onFontTouched(int index) {
        if (index > 8) {
            return;
        }
        if (!(element instanceof FontElement)) {
            return;
        }
        if (activity.editorView.label.getSelected() == null) {
            return;
        }
        String desc;
        if (index == 6) {
            FontSelectDialog.show(activity, (resultStr) -> {
                ((FontElement) element).familyName = resultStr;
                commitChange();
                fontNameText.setText(resultStr);
                return true;
            });
            return;
        }
        FontElement textElement = (FontElement) element;
        if (index == 1) {
            if (textElement.fontIndex > 0) {
                textElement.fontIndex--;
            }
            desc = TextImageBase.nameForIndex(textElement.fontIndex);
            onFontSizeChanged(desc);
        } else if (index == 2) {
            if (textElement.fontIndex < 18) {
                textElement.fontIndex++;
            }
            desc = TextImageBase.nameForIndex(textElement.fontIndex);
            onFontSizeChanged(desc);
        }
        element.buildBitmap();
        activity.editorView.redrawLabel();
    }

    /**
     * Takes the table's current selection rectangle and passes its four edges to the table. The
     * element the table returns, if any, becomes selected before the redraw.
     */
    protected void joinCells() {
        TableElement table = (TableElement) element.elementContext.findElement(element.parentId);
        Rect rect = table.getSelectedBounds();
        PrintElement first = table.splitCell(rect.left, rect.top, rect.right, rect.bottom);
        table.buildBitmap();
        if (first != null) {
            activity.selectElement(first, false);
        }
        activity.editorView.redrawLabel();
    }

    /**
     * Asks the table's cell grid to split the span at this cell's column and row. The returned
     * element, if any, becomes selected before the redraw.
     */
    protected void splitCells() {
        TableElement table = (TableElement) element.elementContext.findElement(element.parentId);
        PrintElement first = table.cells.splitCells(table, element.parentCol, element.parentRow);
        table.buildBitmap();
        if (first != null) {
            activity.selectElement(first, false);
        }
        activity.editorView.redrawLabel();
    }

}
