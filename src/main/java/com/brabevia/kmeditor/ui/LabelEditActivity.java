/*
 * Runs the label editor screen. It builds a LabelEditView around a Label taken from the launching
 * intent: loaded from storage, copied from a file, parsed from XML, or created from size
 * parameters. It places that view in a padded canvas inside two scroll views with synced rulers,
 * and switchState moves the bottom control area between tools, label attributes, element
 * attributes and content input. The editor view reports clicks and updates to uiHandler, taps go
 * to onClick and the listener fields, and results from pickers, scanners and other screens come
 * back through onActivityResult or the two result launchers. editorView, editorPanel, uiState and
 * the static AppState fields are shared by most methods. In onCreate, bindViews must run before
 * loadIntentState, because label creation reads toolsPresenter's undo and redo buttons, and
 * attrIcon and toolIcon must be found before the first switchState.
 */
package com.brabevia.kmeditor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmeditor.appchain.AppChainBaseActivity;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.data.PrinterStatusController;
import com.brabevia.kmeditor.db.LabelManager;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.dialog.EditContentDialog;
import com.brabevia.kmeditor.dialog.LabelSaveDialog;
import com.brabevia.kmeditor.fragment.Activity_Mall;
import com.brabevia.kmeditor.report.SyncService;
import com.brabevia.kmeditor.share.ImportQueue;
import com.brabevia.kmeditor.ui_attrs.AttrPanelFactory;
import com.brabevia.kmeditor.ui_attrs.ElementAttrPage;
import com.brabevia.kmeditor.ui_attrs.InsertToolBar;
import com.brabevia.kmeditor.ui_attrs.LabelEditView;
import com.brabevia.kmeditor.ui_attrs.LabelPropertyPanel;
import com.brabevia.kmeditor.ui_attrs.TopToolbar;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.RulerHorz;
import com.brabevia.kmlib.kmwidget.RulerVert;

import app.print.progress.ChoiceDialog;
import app.print.progress.ConfirmDialog;
import app.print.progress.WaitingDialog;
import app.table.Record;
import app.table.XlsdCodec;
import app.element.BarcodeElement1D;
import app.element.BarcodeElement2D;
import app.element.CellSpan;
import app.element.FontElement;
import app.element.FreeDrawElement;
import app.element.ImageElement;
import app.element.Label;
import app.element.PrintParams;
import app.element.PrintElement;
import app.element.TableElement;
import app.element.TextElement;
import app.element.TextSourceType;
import app.text.render.TextImageBase;
import app.permission.PermissionManager;
import app.permission.StoragePermission;
import app.permission.StoragePermissionTip;
import app.crypto.PrinterManager;
import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.FileUtils2;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.util.KMApplication;
import app.screen.ScreenUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 标签编辑
 */
@SuppressLint({"HandlerLeak", "ClickableViewAccessibility", "InflateParams"})
public class LabelEditActivity extends BaseActivity implements View.OnClickListener {
    // Bottom control area. switchState makes it visible again whenever the header toggle has
    // collapsed it, and the global layout listener sets its height while the soft keyboard is
    // shown.
    protected LinearLayout controlsLayout;
    protected LinearLayout inputLayout;
    protected LinearLayout attrsLayout;
    protected LinearLayout tooltopLayout;
    protected LinearLayout toolsLayout;
    // Shows the zoom as a whole percentage; only applyZoom writes it.
    protected TextView scaleText;
    protected TextView titleText;
    protected ImageView pushDownIcon;
    protected ImageView toolIcon;
    protected ImageView attrIcon;
    // Cell that onElementClicked found under the last click on a table. It is null when that click
    // hit no cell.
    protected CellSpan selectedCell;
    // Attribute page of the selected element, built by AttrPanelFactory in selectElement. It is
    // reused only when the same element is selected again and the page is not marked hidden, which
    // openLabelAttrs does.
    protected ElementAttrPage editorPanel;
    // Label-level property panel. openLabelAttrs builds a new one on every call, and
    // onActivityResult lets it handle results while uiState is BS_LABELATTRS.
    protected LabelPropertyPanel attrPanel;
    // Storage path of the label, empty for labels created here. In "appchain" mode saveLabel
    // splits it into a parent directory and a file name and writes straight to it.
    public String xPath;
    // The intent's "from" extra. The value "appchain" makes saveLabel write directly to xPath and
    // makes finishEditing just finish this screen.
    public String fromSource;
    // 当前状态
    protected EditState uiState;
    // Its current text seeds each EditContentDialog, and textWatcher copies edits into the
    // selected element.
    public EditText inputEdit;
    // showFieldHint returns at once while this view is null.
    View animTarget;
    TextView animText;
    // Replaced on every entry into BS_EDITINPUT. The keyboard listener hides or dismisses it when
    // the keyboard closes.
    EditContentDialog inputDialog;                // 主界面输入框
    Animation fadeAnimation;                // 动画
    // Record paging bar. It is visible only while the label's fileStore has at least one row.
    protected LinearLayout navigator;                // 翻页条
    LinearLayout prevButton;
    LinearLayout nextButton;
    TextView pageText;
    // Exit confirmation dialog from confirmExit. Each of its buttons closes it through this
    // reference.
    Dialog alertDialog;
    // Rebuilt when switchState enters a tools state with reset set to false.
    private InsertToolBar insertTool;
    private TopToolbar toolsPresenter;

    // 键盘隐藏/显示处理
    private boolean keyboardVisible = false;
    private int keyboardHeight = 0;

    /**
     * 编辑区传递过来的消息
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KMConfig.EDITVIEW_DBLCLICK:// 选中元素双击
                    onElementClicked((PrintElement) msg.obj, true, msg.arg1,
                            msg.arg2);
                    break;
                case KMConfig.EDITVIEW_CLICK:// 选中元素单击
                    onElementClicked((PrintElement) msg.obj, false, msg.arg1,
                            msg.arg2);
                    break;
                // A tap on an empty area returns to the tool bar and ends any in-place editing.
                case KMConfig.EDITVIEW_CLICKNULL: // 回到工具栏
                    switchState(EditState.BS_TOOLS, true);
                    editorView.dismissEditing();
                    break;
                // Besides returning to the tools, the RFID and parameter buttons are rebuilt,
                // because their visibility and count depend on the label's current elements.
                case KMConfig.EDITVIEW_UPDATE:
                    switchState(EditState.BS_TOOLS, true);
                    editorView.dismissEditing();
                    updateRfidAndParamButtons();
                    break;
                // A move or resize of the selected element only refreshes the values on its
                // attribute page.
                case KMConfig.EDITVIEW_MOVEORSIZE: // 刷新属性显示
                    if (editorPanel != null) {
                        editorPanel.refreshAttrs();
                    }
                    break;
                // obj holds a file path. The file's text is imported as plain text (type 1), which
                // turns each line into text elements, or feeds the open input panel.
                case KMConfig.IMPORTTEXTASELEMENTS:
                    String path = msg.obj.toString();
                    Logger.logPlain("响应导入文件" + path);
                    String fileText = readTextFile(path);
                    // A null result means the read failed and was logged. For type 1, importText
                    // ignores the column and row counts.
                    if (fileText != null)
                        importText(1, fileText, 1, 1);
                    break;
                default:
                    break;
            }
        }
    };
    public Lock editLock = new ReentrantLock();
    protected View bottomView;
    // Rotation button. Tapping it rotates the label by 90 degrees, and updateRotateIcon sets its
    // arrow.
    private FloatingActionButton fab;
    // Keyboard visibility seen on the previous layout pass. It is compared with the new value only
    // to detect a show or hide transition, separately from keyboardVisible.
    private boolean keyboardShown;
    // Kept so that onDestroy can remove the same listener instance that addLayoutListener
    // registered.
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * 编辑区
     */
    public LabelEditView editorView;
    private HorizontalScrollView horzScroll;// 横向滚动条控件
    private RelativeLayout canvasLayout;// 画布
    private RulerHorz horzRuler;
    private RulerVert vertRuler;
    // Left and top padding of the canvas in pixels. applyZoom sets it as the padding and as the
    // ruler origin and adds it to the canvas size.
    private int canvasPadding = 20;// 画布左上边距
    // Set on ACTION_DOWN. Later ACTION_MOVE events measure their offset from it.
    private PointF touchDownPoint;
    /**
     * 工具栏单击事件
     */
    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_tool://
                    // Passing reset as false makes switchState build a new InsertToolBar.
                    switchState(EditState.BS_TOOLS, false);
                    break;
                case R.id.iv_attr://
                    openAttrs(false);// 默认为单击
                    break;
            }
        }
    };
    /**
     * 标尺及画布触摸事件
     */
    private View.OnTouchListener rulerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ptname is used only in the log line at the end.
            String ptname;
            int action = event.getAction();
            float dx = 0, dy = 0;

            switch (v.getId()) {
                case R.id.horzRuler:
                    ptname = "横尺";
                    break;
                case R.id.vertRuler:
                    ptname = "竖尺";
                    break;
                default:
                    ptname = "区外";
                    break;
            }


            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchDownPoint = new PointF(event.getX(), event.getY());
                    break;
                // The offset is always measured from the touch-down point, not from the previous
                // move. A drag of 30px and then another 20px therefore reports 30 and then 50.
                case MotionEvent.ACTION_MOVE:      //滑动手指
                    switch (v.getId()) {
                        case R.id.horzRuler:
                            dx = event.getX() - touchDownPoint.x;
                            // Dragging a ruler scrolls the canvas only in debug mode. Otherwise
                            // the move just computes the offset that gets logged.
                            if (AppConfig.debugMode) {
                                editorView.scrollParent(dx, 0);
                                // The ruler's scroll equals how far the canvas's left padding now
                                // exceeds canvasPadding.
                                horzRuler.setScroll(canvasLayout.getPaddingLeft() - canvasPadding);
                            }
                            break;
                        case R.id.vertRuler:
                            dy = event.getY() - touchDownPoint.y;
                            if (AppConfig.debugMode) {
                                editorView.scrollParent(0, dy);
                                vertRuler.setScroll(canvasLayout.getPaddingTop() - canvasPadding);
                            }
                            break;
                    }
                    break;
                // Any finger release sends the UI back to tools and ends editing. The elements are
                // refreshed and redrawn only when the label has no locked element.
                case MotionEvent.ACTION_UP:
                    switchState(EditState.BS_TOOLS, true);
                    editorView.dismissEditing();
                    if (!editorView.label.hasLockedElement()) {
                        editorView.label.refreshElements();
                        editorView.redrawLabel();
                    }
                    break;

            }
            Logger.logPlain(action + ":" + ptname + "-->" + dx + "," + dy);
            return true;
        }

    };
    // Attached to inputEdit in bindViews. It writes the typed text into the element shown by
    // editorPanel.
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Without an attribute page there is no target element, so typing changes nothing.
            if (editorPanel == null)
                return;
            PrintElement currEl = editorPanel.element;
            // Work is done only when the text really differs, so the same text set again does not
            // trigger a rebuild and redraw.
            if (!currEl.content.equals(editable.toString())) {
                currEl.content = editable.toString();
                // For a serial element the content is also its serial start, so the counter is
                // reset. For a date-time element the content becomes the date format.
                switch (currEl.dataType) {
                    case SERIAL:
                        currEl.serialPos = currEl.content;
                        currEl.resetSerial();
                        break;
                    case DATETIME:
                        currEl.dateFormat = currEl.content;
                        break;
                    default:
                        break;
                }
                // evaluate recomputes displayText, which the data field below shows.
                currEl.evaluate(null, 0);
                TextView textValue = editorPanel.contentTextView;
                if (textValue != null) {
                    textValue.setText(currEl.content);
                    editorPanel.dataText.setText(currEl.displayText);
                    editorPanel.serialPosQuantity.setQuantity(currEl.serialPos);
                }
                // 更新元素并刷新,如果在表格内,取属主表格
                TableElement tb = (TableElement) currEl.elementContext.findElementById(currEl.parentId);
                if (tb != null)
                    tb.buildBitmap();
                else
                    currEl.buildBitmap();
                editorView.redrawLabel();
            }
        }
    };
    // saveLabel and saveLabelAsNew return true without saving while this is true. loadIntentState
    // sets it to false after building the label.
    public boolean isNewLabel;
    // Makes fitCanvasToScreen run only on the first layout pass after showEditor, even though
    // every showEditor call adds a listener.
    private boolean layoutDone;
    // Registers a status receiver in onCreate and unregisters it in onDestroy. Its view is
    // refreshed in onResume and on every updateRotateIcon call.
    private PrinterStatusController keyboardHelper;
    // Started by pickImage. Its result inserts a new ImageElement.
    public ActivityResultLauncher<Intent> importLauncher;
    // Its result puts AppState.imageData into the image element shown by editorPanel.
    public ActivityResultLauncher<Intent> editLauncher;
    // A first tap selects the label's next marked element. When nextMarkedElement returns null,
    // the element whose id is stored in the button's tag is selected instead.
    private View.OnClickListener rfidClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //双击选中第一个，再单击，选中第二个
            editorView.label.refreshElements();
            PrintElement e = editorView.label.nextMarkedElement();
            if (e != null) {
                e.selected = true;
                selectElement(e, false);
            } else {
                String tag = (String) view.getTag();
                PrintElement tagged = editorView.label.findElementById(tag);
                if (tagged != null) {
                    tagged.selected = true;
                    selectElement(tagged, false);
                }
            }
        }
    };
    // Same selection steps as rfidClickListener, but attached to the parameter button.
    private View.OnClickListener parameterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //双击选中第一个，再单击，选中第二个
            editorView.label.refreshElements();
            PrintElement e = editorView.label.nextMarkedElement();
            if (e != null) {
                e.selected = true;
                selectElement(e, false);
            } else {
                String tag = (String) view.getTag();
                PrintElement tagged = editorView.label.findElementById(tag);
                if (tagged != null) {
                    tagged.selected = true;
                    selectElement(tagged, false);
                }
            }
        }
    };

    /**
     * 画布自适应
     */
    private void fitCanvasToScreen()
    {
        int ptb=ScreenUtil.dpToPx(26);//上下间隔
        int V=((ScrollView)findViewById(R.id.scrollview)).getWidth()-ptb;
        int H=((ScrollView)findViewById(R.id.scrollview)).getHeight()-ptb;
        int cw=V;
        int ch=H;
        // Before the scroll view is measured, width or height minus the margin is negative, so a
        // fixed fallback size is used.
        if (cw<0||ch<0) {
            // 编辑窗口还没初始化，现在用上次的
            cw=959;
            ch=715;
        }
        // 计算标签尺寸
        float baseScaler;
        float pw=editorView.label.getWidth();
        float ph=editorView.label.height;
        pw= ScreenUtil.mmToPx(pw);
        ph=ScreenUtil.mmToPx(ph);
        Logger.logPlain("cw/pw="+cw+","+pw+";"+ch+","+ph) ;
        // 按最小边放缩
        baseScaler = Math.min((float)cw/pw, (float)ch/ph);
        canvasLayout.setVisibility(View.VISIBLE);
        Logger.logPlain("#####################startShow:" + baseScaler);
        // A scale below 0.01 is replaced by 0.5, so the following positive check passes.
        if (baseScaler < 0.01f)
            baseScaler = 0.5f;
        if (baseScaler > 0) {
            editorView.label.setScale(baseScaler);
            applyZoom(0);
            // Clearing needsFullRedraw here ends the wait that loadIntentState starts by setting
            // it after showEditor.
            editorView.needsFullRedraw = false;
        }
    }

    // Finds the views and wires their listeners. loadIntentState relies on toolsPresenter created
    // here, and applyZoom relies on canvasLayout, the rulers, horzScroll and scaleText.
    protected void bindViews() {
        PrinterManager.getInstance().initialize(this);
        // The extra flag shows a log area bound to tvMsg.
        if (AppConfig.extraFlag) {
            Logger.attachView("", (TextView) findViewById(R.id.tvMsg));
            ViewUtil.setVisibility(this, R.id.scrollmsg, View.VISIBLE);
        }
        titleText = (TextView) findViewById(R.id.title);
        ViewUtil.setOnClickListener(this, R.id.goback, this);
        ViewUtil.setOnClickListener(this, R.id.title, this);
        ViewUtil.setOnClickListener(this, R.id.ll_chain, this);
        ViewUtil.setOnClickListener(this, R.id.ll_mall, this);
        //
        ViewUtil.setOnClickListener(this, R.id.rl_controlsheader, this);
        pushDownIcon = (ImageView) findViewById(R.id.imagePushDown);
        pushDownIcon.setImageResource(R.drawable.ic_push_down);
        //
        ViewUtil.setOnClickListener(this, R.id.img_zoomin, this);
        ViewUtil.setOnClickListener(this, R.id.img_zoomout, this);
        scaleText = (TextView) findViewById(R.id.tvScale);
        //
        navigator = (LinearLayout) findViewById(R.id.viewNavigator);
        //
        fab = findViewById(R.id.fprintdirect);
        if (null != fab) {
            fab.setOnClickListener(this);
        }
        // 绑定可滚动画布
        canvasLayout = (RelativeLayout) findViewById(R.id.labeldrawcanvas);
        // Cleared so that showEditor can add the editor view as the canvas's only child.
        canvasLayout.removeAllViews();
        canvasLayout.setOnTouchListener(rulerTouchListener);
        ((ScrollView) findViewById(R.id.scrollview)).setOnTouchListener(rulerTouchListener);
        ((HorizontalScrollView) findViewById(R.id.horzscrollview)).setOnTouchListener(rulerTouchListener);
        //铺设横向标尺
        horzRuler = (RulerHorz) findViewById(R.id.horzRuler);
        horzRuler.setView(canvasLayout);
        horzRuler.setOnTouchListener(rulerTouchListener);
        //铺设纵向标尺
        vertRuler = (RulerVert) findViewById(R.id.vertRuler);
        vertRuler.setView(canvasLayout);
        vertRuler.setOnTouchListener(rulerTouchListener);

        // 同步scrollview
        ((ScrollView) findViewById(R.id.scrollview)).setOnScrollChangeListener(new View.OnScrollChangeListener() {

            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                vertRuler.setScroll(scrollY);
                editorView.drawView(true);
            }
        });
        horzScroll = (HorizontalScrollView) findViewById(R.id.horzscrollview);
        horzScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                horzRuler.setScroll(scrollX);
                editorView.drawView(true);
            }
        });
        // 下拉界面开关
        controlsLayout = (LinearLayout) findViewById(R.id.ll_controls);
        // 内容编辑窗
        inputLayout = (LinearLayout) findViewById(R.id.ll_input);
        ImageView typeImport = (ImageView) findViewById(R.id.ll_input_import);
        inputEdit = (EditText) findViewById(R.id.ll_input_edit);
        ImageView ll_input_confirm = (ImageView) findViewById(R.id.ll_input_confirm);
        tooltopLayout = (LinearLayout) findViewById(R.id.ll_tooltop);
        toolsLayout = (LinearLayout) findViewById(R.id.ll_tools);
        attrsLayout = (LinearLayout) findViewById(R.id.ll_attrs);
        bottomView = findViewById(R.id.ll_bottom);
        // This toolbar provides the undo and redo buttons that each label-creation method passes
        // to the editor view.
        toolsPresenter = new TopToolbar(this, toolsLayout, tooltopLayout);
        inputEdit.addTextChangedListener(textWatcher);
        ViewUtil.setOnClickListener(this, R.id.ll_input_confirm, this);
        ViewUtil.setOnClickListener(this, R.id.ll_input_import, this);
        // 插入对象系列
        insertTool = new InsertToolBar(this, toolsLayout);
        prevButton = (LinearLayout) findViewById(R.id.ll_Prev);
        nextButton = (LinearLayout) findViewById(R.id.ll_Next);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        pageText = (TextView) findViewById(R.id.textPage);
        // 属性窗
        ViewUtil.setOnClickListener(this, R.id.iv_tool, this);
        ViewUtil.setOnClickListener(this, R.id.iv_attr, this);
    }

    public void refreshElementPanel() {
        if (editorPanel != null)
            editorPanel.refreshAttrs();
    }

    // Reads the file line by line and ends each line with '\n', including the last one. readLine
    // strips '\r\n', so "a\r\nb" becomes "a\nb\n". It returns null after logging an IOException,
    // and FileReader uses the platform default charset.
    private static String readTextFile(String path) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            Logger.logError(e.getMessage());
            return null;
        }
        return sb.toString();
    }

    // Unlike refreshElementPanel, this refreshes only when the page is showing an element.
    public void reloadElementPanel() {
        if (editorPanel != null && editorPanel.element != null)
            editorPanel.refreshAttrs();
    }

    @Override
    protected int getLayoutId() {
        return (R.layout.kmeditor_activity_label2);
    }

    /**
     * 刷新翻页条并显示当前记录
     */
    protected void showCurrentRecord() {
        Record evs;
        Label theLabel = editorView.label;
        if (theLabel.fileStore.getRowCount() == 0) {
            String pageinfo = "1 / 1";
            pageText.setText(pageinfo);
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            navigator.setVisibility(View.INVISIBLE);
            evs = null;
        } else {
            navigator.setVisibility(View.VISIBLE);
            int cpage;
            int tp = theLabel.fileStore.getRowCount();
            cpage = theLabel.fileStore.getRowIndex();
            if (cpage >= tp || cpage < 0)
                return;
            boolean canprev = (cpage > 0);
            boolean cannext = (cpage < tp - 1);
            prevButton.setEnabled(canprev);
            nextButton.setEnabled(cannext);
            String pageinfo = (cpage + 1) + " / " + theLabel.fileStore.getRowCount();
            pageText.setText(pageinfo);
            evs = theLabel.fileStore.getCurrentRow();
        }
        theLabel.drawElements(evs, false, 0);
    }

    /**
     * 按标签旋转方向设置右下旋转按钮图标
     */
    public void updateRotateIcon() {
        if (fab != null) {
            int labelDirectionType = ScreenUtil.rotationToIndex(editorView.label.printer.rotation);
            switch (labelDirectionType) {
                case 0:
                    fab.setImageResource(R.drawable.n_movesize_up);

                    break;
                case 1:
                    fab.setImageResource(R.drawable.n_movesize_left);
                    break;
                case 2:
                    fab.setImageResource(R.drawable.n_movesize_down);
                    break;
                case 3:
                    fab.setImageResource(R.drawable.n_movesize_right);
                    break;
            }
        }
        keyboardHelper.refreshView();
    }

    /**
     * 读入打印机数据
     */
    public void refreshEditor() {
        // Pulls the density from PrinterManager into the label, the opposite direction from
        // createFromParams.
        editorView.label.printDensity = PrinterManager.getInstance().getDensity();
        if (attrPanel != null)
            attrPanel.refreshViews();
    }

    // Opens the gallery when type is 0 and LogoSelectActivity otherwise, through
    // startActivityForResult with VV_CHANGEIMG. pickImage does the same through importLauncher.
    public void pickImageForResult(int type) {
        StoragePermission.request(this, new StoragePermissionTip() {

            @Override
            public void onResult(boolean granted) {
                Intent pickIntent = null;
                //type==0则调用系统图片界面，不等于0则调用自定义界面
                if (type == 0) {
                    pickIntent = new Intent(Intent.ACTION_PICK);
                    pickIntent.setType("image/*");
                    pickIntent.putExtra("return-data", true);
                } else {
                    pickIntent = new Intent(LabelEditActivity.this, LogoSelectActivity.class);
                }
                startActivityForResult(pickIntent, KMConfig.VV_CHANGEIMG);
            }
        });
    }

    // granted true only shows the "click again" toast. granted false calls saveLabel.
    public void saveWithPermission() {
        StoragePermission.request(this, new StoragePermissionTip() {

            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    ToastUtil.show("请再次点击另保存");
                } else {
                    saveLabel();
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    public void saveAsWithPermission() {
        //保存文件
        StoragePermission.request(this, new StoragePermissionTip() {

            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    ToastUtil.show("请再次点击另保存");
                } else {
                    saveLabelAsNew();
                }
            }
        });
    }

    /**
     * 选中元素，按元素类型和当前状态切换编辑状态
     *
     * @param piece
     * @param fromClick 是否双击
     */
    public void selectElement(PrintElement piece, boolean fromClick) {
        boolean reAttach;
        if (editorPanel != null && editorPanel.element == piece && !editorPanel.hidden)
            reAttach = true;
        else
            reAttach = false;

        if (reAttach) {  // 上次创建的属性窗ok
            editorPanel.refreshAttrs();
        } else {
            editorPanel = null;
            editorPanel = AttrPanelFactory.createPanel(this, attrsLayout, piece);
        }
        EditState nextState = EditState.BS_ELEMENTATTRS;
        // ********* 状态转变(请注意控制)**********************
        if (fromClick || uiState == EditState.BS_EDITTEXTINPUT || uiState == EditState.BS_EDITTABLEINPUT || uiState == EditState.BS_EDITINPUT) {
            Logger.logPlain("是双击，或前面是内容编辑状态");
            // A new page, a double click or a table element goes on to the type switch. A single
            // click on the element already shown returns.
            if (fromClick || !reAttach || piece.type == PrintElement.ElementType2.TABLE) {
                // Text being edited inside a table is committed, and table editing is dismissed,
                // before a new element takes over.
                switch (uiState) {
                    case BS_EDITTEXTINPUT:
                        editorView.commitEdit();
                        break;
                    case BS_EDITTABLEINPUT:
                        editorView.dismissEditing();
                        break;
                }
                switch (piece.type) {
                    case TEXT:
                    case RING:
                        nextState = EditState.BS_EDITINPUT;// 编辑状态
                        break;
                    case BARCODE1D:
                    case BARCODE2D:
                        switchState(EditState.BS_EDITINPUT, true);
                        return;
                    default:
                        return;
                }
            } else
                return;
        }
        switchState(nextState, true);
    }

    // Does nothing before bindViews has found the title view.
    public void setLabelTitle(String theName, boolean brandnew) {
        if (titleText == null)
            return;
        titleText.setText(theName);
    }

    /**
     * 编辑控件触发对应事件
     *
     * @param piece
     * @param fromClick 是否双击
     */
    public void onElementClicked(PrintElement piece, boolean fromClick, int xin, int yin) {
        String txt = "CH(" + uiState.toString() + ")->" + piece.type.toString() + "(" + piece.elementId + "):" + (fromClick ? "双击" : "单击");
        if (editorPanel != null && editorPanel.element != null)
            txt += "<--" + editorPanel.element.elementId;
        Logger.logPlain(txt);

        if (piece.type == PrintElement.ElementType2.TABLE) {
            // 取表格中对应单元格的元素
            TableElement table = (TableElement) piece;
            CellSpan tcell = table.findCellAt(xin, yin);
            if (tcell != null) {
                PrintElement target = tcell.getOrCreateElement(editorView.label.bottomElements, piece);
                if (target != null) {
                    piece = target;
                }
            }
            if (selectedCell != tcell)
                selectedCell = tcell;
        }
        selectElement(piece, fromClick);
    }

    /**
     * 将编辑区放入画布，显示当前记录，布局完成后自适应画布
     */
    public void showEditor() {
        if (canvasLayout.getChildCount() <= 0) {
            if (editorView.getParent() == null)
                canvasLayout.addView(editorView);
        }
        // 刷新当前记录显示
        showCurrentRecord();
        // 首次布局完成后自适应
        ((ScrollView) findViewById(R.id.scrollview)).addOnLayoutChangeListener((v, left, top, right, bottom,
                                                                                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (layoutDone)
                return;
            //已经初始化完毕
            layoutDone = true;
            fitCanvasToScreen();

        });
    }

    // With nothing selected, the label attributes open. Otherwise the selected element is clicked
    // at (0,0), and the state is then forced to BS_ELEMENTATTRS, whatever selectElement chose.
    public void openAttrs(boolean dbclick) {
        EditState nextState;
        PrintElement re = editorView.label.getSelected();
        if (re == null) {
            openLabelAttrs();
            nextState = EditState.BS_LABELATTRS;
        } else {
            onElementClicked(re, dbclick, 0, 0);
            nextState = EditState.BS_ELEMENTATTRS;
        }
        switchState(nextState, true);
    }

    // The extras "text", "b1" and "b2" each hold "|"-separated column names. Each non-empty name
    // adds a text, 1D barcode or 2D barcode element bound to that column as a data source.
    // Example: text "name|price" inserts two bound text elements.
    protected void importDataSource(Intent data) {
        String uri = data.getStringExtra("uri");
        String s = data.getStringExtra("text");
        if (s != null) {
            // split takes a regex, so "|" is escaped. Trailing empty strings are dropped and
            // middle ones are skipped by isEmpty, so "a||b|" adds a and b.
            String[] texts = s.split("\\|");
            // 分解，一列
            if (texts.length > 0) {
                for (String x : texts)
                    if (!TextUtils.isEmpty(x)) {
                        PrintElement el = (TextElement) TextElement.createConstant(editorView.label, x, 1);
                        el.dataType = TextSourceType.DATASOURCE;
                        el.bindings.add(x);
                        editorView.insertElement(el);
                    }
            }
        }

        s = data.getStringExtra("b1");
        if (s != null) {
            String[] texts = s.split("\\|");
            // 分解，一列
            if (texts.length > 0) {
                for (String x : texts)
                    if (!TextUtils.isEmpty(x)) {
                        // The 1D barcode starts with fixed placeholder content. The column name
                        // goes only into its bindings.
                        PrintElement el = BarcodeElement1D.create(editorView.label, "111", 1);
                        el.dataType = TextSourceType.DATASOURCE;
                        el.bindings.add(x);
                        editorView.insertElement(el);
                    }
            }
        }

        s = data.getStringExtra("b2");
        if (s != null) {
            String[] texts = s.split("\\|");
            // 分解，一列
            if (texts.length > 0) {
                for (String x : texts)
                    if (!TextUtils.isEmpty(x)) {
                        PrintElement el = BarcodeElement2D.create(editorView.label, x, 1);
                        el.dataType = TextSourceType.DATASOURCE;
                        el.bindings.add(x);
                        editorView.insertElement(el);
                    }
            }
        }

        ToastUtil.show("已经改变数据源" + uri);
        // The data source is set before hasDataUrl and showCurrentRecord, which reads the row
        // count.
        editorView.label.dataUrl = uri;
        if (attrPanel != null)
            attrPanel.refreshViews();
        // Dropping the page makes the next selection build a fresh one.
        if (editorPanel != null)
            editorPanel = null;
        editorView.label.hasDataUrl();
        // 重新装入数据后，初始化
        showCurrentRecord();
    }

    // Re-expands the collapsed controls, then shows the tool, attribute or input layout that fits
    // the state and switches the two icons. BS_EDITTABLEINPUT changes no views, and states without
    // a case only re-expand the controls before being recorded.
    public void switchState(EditState nextState, boolean reset) {
        Logger.logPlain("进入" + nextState.toString());
        if (controlsLayout.getVisibility() == View.GONE) {
            pushDownIcon.setImageResource(R.drawable.ic_push_down);
            controlsLayout.setVisibility(View.VISIBLE);
        }
        switch (nextState) {
            case BS_TOOLS: {
                showToolbar();
                if (toolsLayout.getVisibility() != View.VISIBLE)
                    toolsLayout.setVisibility(View.VISIBLE);
                inputLayout.setVisibility(View.GONE);
                attrsLayout.setVisibility(View.GONE);
                attrIcon.setImageResource(R.drawable.m_attroff);
                toolIcon.setImageResource(R.drawable.m_toolon);
                // 恢复插入模式
                if (!reset)
                    insertTool = new InsertToolBar(this, toolsLayout);
                bottomView.setVisibility(View.VISIBLE);
            }
            break;
            // Same as BS_TOOLS except that the bottom view is hidden.
            case BS_TOOLSNOBOTTOM: {
                showToolbar();
                if (toolsLayout.getVisibility() != View.VISIBLE)
                    toolsLayout.setVisibility(View.VISIBLE);
                inputLayout.setVisibility(View.GONE);
                attrsLayout.setVisibility(View.GONE);
                attrIcon.setImageResource(R.drawable.m_attroff);
                toolIcon.setImageResource(R.drawable.m_toolon);
                // 恢复插入模式
                if (!reset)
                    insertTool = new InsertToolBar(this, toolsLayout);
                bottomView.setVisibility(View.GONE);

            }
            break;
            case BS_ELEMENTATTRS: {
                showToolbar();
                if (attrsLayout.getVisibility() != View.VISIBLE)
                    attrsLayout.setVisibility(View.VISIBLE);
                if (editorPanel != null)
                    editorPanel.showAttrPage();
                toolsLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.GONE);
                attrIcon.setImageResource(R.drawable.m_attron);
                toolIcon.setImageResource(R.drawable.m_tooloff);
                bottomView.setVisibility(View.VISIBLE);
            }
            break;
            case BS_EDITTABLEINPUT:
                break;
            case BS_LABELATTRS: {
                showToolbar();
                if (attrsLayout.getVisibility() != View.VISIBLE)
                    attrsLayout.setVisibility(View.VISIBLE);
                toolsLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.GONE);
                attrIcon.setImageResource(R.drawable.m_attron);
                toolIcon.setImageResource(R.drawable.m_tooloff);
                bottomView.setVisibility(View.VISIBLE);
            }
            break;
            // 命令内容编辑状态
            case BS_EDITINPUT: {
                Logger.logPlain("进入内容编辑状态");
                toolsLayout.setVisibility(View.GONE);
                if (attrsLayout.getVisibility() != View.VISIBLE)
                    attrsLayout.setVisibility(View.VISIBLE);
                if (editorPanel != null)
                    editorPanel.showAttrPage();
                attrIcon.setImageResource(R.drawable.m_attroff);
                toolIcon.setImageResource(R.drawable.m_tooloff);
                //
                Logger.logPlain("显示编辑弹窗");
                if (inputDialog != null) {
                    inputDialog.dismiss();
                    inputDialog = null;
                }
                String txt = inputEdit.getText().toString();
                inputDialog = new EditContentDialog(LabelEditActivity.this, txt, "请输入文本", null);
                inputDialog.editor = editorPanel;
                if (!inputDialog.isShowing())
                    inputDialog.show();
            }
            break;
            default:
                break;
        }
        uiState = nextState;
    }

    /**
     * @param degree 标签旋转增量
     */
    public void rotateElement(int degree) {
        if (editorView.label != null) {

            Label srcObj = editorView.label;
            int ld = srcObj.printer.rotation;
            srcObj.printer.rotation = ScreenUtil.rotateDegrees(ld, degree);
            //设置右下角旋转图标
            updateRotateIcon();
            refreshEditor();
        }
    }

    /**
     * 缩放规则：
     * 标签大小*scale得到像素大小，
     *
     * @param varScaler
     */
    public void applyZoom(float varScaler) {
        if (varScaler != 0) {
            editorView.label.zoom(varScaler);
            editorView.label.needsRedraw = true;
        }
        int padding = 10;//防越界
        int fixcw = ScreenUtil.screenWidth;//屏幕宽
        int fixch = ScreenUtil.screenHeight;//屏幕高
        int lw = (int) ScreenUtil.mmToPx(editorView.label.getWidth() * editorView.label.scale);
        int lh = (int) ScreenUtil.mmToPx(editorView.label.getHeight() * editorView.label.scale);
        lw = Math.max(fixcw, lw + canvasPadding + padding);
        lh = Math.max(fixch, lh + canvasPadding + padding);
        lw += 400;
        try {
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(lw, lh);
            canvasLayout.setLayoutParams(flp);
            canvasLayout.setPadding(canvasPadding, canvasPadding, 0, 0);
            horzRuler.setOrigin(canvasPadding);
            vertRuler.setOrigin(canvasPadding);
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
        // 刷新标尺
        horzRuler.setScale(this.editorView.label.scale);
        vertRuler.setScale(this.editorView.label.scale);
        //刷新控件大小
        editorView.rebuildCanvas(false);
        // The percentage is truncated: a scale of 0.955 shows "95%".
        String zoomstring = ((int) (editorView.label.scale * 100)) + "%";
        scaleText.setText(zoomstring);
        // Every zoom scrolls horizontally back to the canvas origin.
        horzScroll.scrollTo(canvasPadding, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == KMConfig.VV_OPENADAPTER) {
            WaitingDialog.dismissWaiting();
            String msg;
            if (resultCode == RESULT_OK) {
                msg = "蓝牙已开启";
            } else if (resultCode == RESULT_CANCELED) {
                msg = "蓝牙未能开启";
            } else {
                return;
            }
            ToastUtil.show(msg);
            return;
        }
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == KMConfig.VV_PRINTPREVIEW) {
            updateRotateIcon();
            refreshEditor();
            return;
        }

        // 桌面扫码特殊处理
        if (editorView.scanMode && (requestCode == KMConfig.VV_SCANCODE || requestCode == KMConfig.VV_IMPORTEXCEL)) {
            return;
        }
        // 由小窗口处理的消息
        if (uiState != EditState.BS_TOOLS) {
            boolean processed;
            if (uiState == EditState.BS_LABELATTRS) {
                if (attrPanel != null)
                    processed = attrPanel.handleActivityResult(requestCode, resultCode, data);
                else
                    processed = false;
            } else {
                if (editorPanel != null)
                    processed = editorPanel.onActivityResult(requestCode, resultCode, data);
                else
                    processed = false;
            }
            if (processed)
                return;
        }

        switch (requestCode) {
            case KMConfig.VV_DATASOURCE:
                importDataSource(data);
                break;
            // The label takes the image's size converted from pixels to millimetres. An image that
            // fails to decode changes nothing.
            case KMConfig.VV_LOADBKGIMG: {// 背景图
                String path = FileUtils2.getPathFromUri(this, data.getData());
                Bitmap bm = BitmapFactory.decodeFile(path);
                if (bm == null)
                    break;
                editorView.label.setBackgroundFile(path);
                float bw = bm.getWidth();
                float bh = bm.getHeight();
                float mw = ScreenUtil.pxToMm(bw);
                float mh = ScreenUtil.pxToMm(bh);
                Label theLabel = editorView.label;
                theLabel.width = mw;
                theLabel.height = mh;
                showEditor();
            }
            break;
            case KMConfig.VV_SELECTFONT: {// 改变字体
                PrintElement cob = editorView.label.getSelected();
                if (cob instanceof FontElement) {
                    FontElement fontpiece = (FontElement) cob;
                    fontpiece.familyName = data.getStringExtra("font");
                    cob.buildBitmap();
                    editorView.redrawLabel();
                }
            }
            break;
            case KMConfig.VV_IMPORTFILE_SCANCODE: {
                Bundle bundle = data.getExtras();
                if (bundle == null)
                    return;
                //显示扫描到的内容
                String result = bundle.getString("result");
                if (result != null) {
                    // 加入扫描队列
                    ImportQueue.downloadFile(this, null, false, result);
                }
            }
            break;
            // The loaded label replaces the editor's label directly, its row pointer is reset and
            // the undo and redo buttons are bound again.
            case KMConfig.VV_LOADSUCCESS: {
                String result = data.getStringExtra("file");
                Label loaded = XlsdCodec.loadFile(result);
                if (loaded == null)
                    break;
                editorView.label = loaded;
                editorView.label.fileStore.reset();
                editorView.setUndoRedoButtons(toolsPresenter.undoButton, toolsPresenter.redoButton);
                showEditor();
            }
            break;
            case KMConfig.VV_SELECTPRINTER: {
                int type = data.getIntExtra("type", -1);
                String value = data.getStringExtra("value");
                // A missing "type" extra reads as -1, and the printer is left unchanged.
                if (type == -1)
                    return;
                editorView.label.ensurePrinter(value);
            }
            break;
            // Both save results set label.layoutDone to false, which confirmExit and
            // canLeaveWithoutSave treat as nothing left to save.
            case KMConfig.VV_SAVEANOTHER: {
                String nid = data.getStringExtra("lid");
                xPath = data.getStringExtra("xpath");
                editorView.label.name = data.getStringExtra("lname");
                editorView.setlabel(editorView.label);
                showEditor();
                setLabelTitle(editorView.label.name, false);
                editorView.label.layoutDone = false;
                AppState.saveCurrentLabel(editorView.label, nid, xPath);
            }
            break;
            case KMConfig.VV_SAVESUCCESS: {
                String nid = data.getStringExtra("lid");
                xPath = data.getStringExtra("xpath");
                editorView.label.name = data.getStringExtra("lname");
                editorView.label.labelId = nid;
                AppState.saveCurrentLabel(editorView.label, nid, xPath);
                editorView.label.layoutDone = false;
                setLabelTitle(editorView.label.name, false);
                Toast.makeText(this, R.string.label_saved_successfully, Toast.LENGTH_SHORT).show();
                AppState.setCurrentLabel(editorView.label);
            }
            break;
            // The drawing is scaled to half the size that would fill the label and then centred.
            // Example: a 60x40 label and a 600x400 bitmap give lb = 10, an element of 30x20 and a
            // position of (15, 10).
            case KMConfig.VV_NEWFREEDRAW: {// 画一张新图层
                Bitmap bm = AppState.imageData;
                float lw = this.editorView.label.width;
                float lh = this.editorView.label.height;
                float bw = bm.getWidth();
                float bh = bm.getHeight();
                float lb = Math.min(bw / lw, bh / lh);
                bw = bw / lb / 2;
                bh = bh / lb / 2;
                FreeDrawElement cd = new FreeDrawElement(editorView.label, (lw - bw) / 2, (lh - bh) / 2, bw, bh,
                        editorView.label.scale);
                cd.image = bm;
                editorView.insertElement(cd);
            }
            break;
            // The image is replaced only when the shared current element is a free drawing.
            // Otherwise the method returns without redrawing; VV_EDITIMG below works the same way
            // for image elements.
            case KMConfig.VV_EDITREEDRAW: {// 改变图层
                if (AppState.currentElement instanceof FreeDrawElement) {
                    ((FreeDrawElement) AppState.currentElement).image = AppState.imageData;
                    AppState.currentElement.buildBitmap();
                } else
                    return;
                editorView.redrawLabel();
            }
            break;
            case KMConfig.VV_EDITIMG: {// 改变图片
                if (AppState.currentElement instanceof ImageElement) {
                    ((ImageElement) AppState.currentElement).image = AppState.imageData;
                    AppState.currentElement.buildBitmap();
                } else
                    return;
                editorView.redrawLabel();
            }
            break;
            case KMConfig.VV_SCANCODE:
                handleScanResult(data.getExtras());
                break;
            case KMConfig.VV_IMPORTEXCEL:
                handleTableResult(data.getExtras());
                break;
            // Returning from label properties refreshes the title and the canvas size, because
            // either may have changed.
            case KMConfig.VV_LABELPROPERTY:
                setLabelTitle(this.editorView.label.name, false);
                applyZoom(0);
                break;
            case KMConfig.VV_ELEMENTATTR: {
                PrintElement el = editorView.label.getSelected();
                if (el == null)
                    return;
                Logger.logVerbose("KKK", "属性编辑返回：" + el.dataType + ":"
                        + StringUtils.joinStrings(el.bindings) + "/" + el.index);
                editorView.redrawLabel();
            }
            break;
            // The "group" extra chooses whether the top toolbar or the insert bar reloads its
            // buttons.
            case KMConfig.VV_MANAGETOOLS: {// 选中对象，打开后仍为选中状态
                String arg = data.getStringExtra("group");
                if (arg != null) {
                    if (arg.equals("top")) {
                        toolsPresenter.refreshToolButtons();
                    } else if (arg.equals("insert")) {
                        insertTool.refreshTools();
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.fprintdirect:
                rotateElement(90);
                break;
            case R.id.goback://goback
                confirmExit();
                break;
            case R.id.ll_mall://
                if (AppConfig.a4Mode && canLeaveWithoutSave()) {
                    Intent it = new Intent(this, Activity_Mall.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(it);
                    finish();
                }
                break;
            case R.id.ll_chain://
                if (AppConfig.a4Mode&&canLeaveWithoutSave()) {
                    AppChainBaseActivity.launchChainActivity(this);
                }
                break;
            case R.id.title://回到句首
                horzScroll.scrollTo(0, 0);
                break;
            case R.id.img_zoomin:
            case R.id.img_zoomout:
                // Each zoom tap changes the scale by plus or minus 0.1 through label.zoom.
                float s = v.getId() == R.id.img_zoomin ? 0.1f : -0.1f;
                applyZoom(s);
                break;
            // Toggles the control area and the arrow icon. switchState re-expands the area on its
            // next call.
            case R.id.rl_controlsheader:
                if (controlsLayout.getVisibility() == View.GONE) {

                    pushDownIcon.setImageResource(R.drawable.ic_push_down);
                    controlsLayout.setVisibility(View.VISIBLE);
                } else {
                    pushDownIcon.setImageResource(R.drawable.ic_push_up);
                    controlsLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_attr://
                openLabelAttrs();
                break;
            // After moving the record pointer, the label is drawn with the new row and the page is
            // refreshed to show that record's values.
            case R.id.ll_Prev://
                editorView.label.fileStore.previous();
                showCurrentRecord();
                reloadElementPanel();
                break;
            case R.id.ll_Next://
                editorView.label.fileStore.next();
                showCurrentRecord();
                reloadElementPanel();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logPlain("onConfigurationChanged" + newConfig.screenHeightDp);
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        Logger.logPlain("ENTER-EDITOR");
        addLayoutListener();
        keyboardHelper = new PrinterStatusController(this);
        keyboardHelper.registerStatusReceiver();
        bindViews();
        // 装载
        loadIntentState();
        //工具条按钮
        ViewUtil.setOnClickListener(this, R.id.iv_attr, toolbarClickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_tool, toolbarClickListener);
        attrIcon = ((ImageView) findViewById(R.id.iv_attr));
        toolIcon = ((ImageView) findViewById(R.id.iv_tool));
        // Rotating by 0 keeps the rotation but refreshes the icon and density.
        rotateElement(0);
        updateRotateIcon();
        switchState(EditState.BS_TOOLS, true);
        // Canceled results carry no intent and are ignored. A non-empty "type" extra means a
        // base64 logo in "bmp" with imageType 1; otherwise the bitmap comes from the returned uri
        // with imageType 0. Exceptions are printed and nothing is inserted.
        importLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent isink = result.getData();
                    if (isink == null) {
                        return;
                    }
                    try {
                        Bitmap bm;
                        int position;
                        String importtype = isink.getStringExtra("type");
                        if (!TextUtils.isEmpty(importtype)) {
                            String base64 = isink.getStringExtra("bmp");
                            bm = BitmapUtils.fromBase64(base64);
                            position = 1;//logo文件
                        } else {
                            bm = BitmapUtils.loadFromUri(this, isink.getData());
                            position = 0;//系统文件
                        }
                        final ImageElement piece = ImageElement.create(editorView.label, bm, 0);
                        piece.imageType = position;
                        editorView.insertElement(piece);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        );
        // Runs for every result while an attribute page exists and treats its element as an image
        // element. After redrawing it saves a snapshot of the editor.
        editLauncher=registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (editorPanel!=null) {
                        ImageElement ipiece1 = (ImageElement)editorPanel.element;
                        ipiece1.image = AppState.imageData;
                        editorPanel.element.buildBitmap();
                        editorView.redrawLabel();
                        editorView.saveSnapshot();
                    }
                })
        ;
    }


    @Override
    protected void onDestroy() {
        // The layout listener and the status receiver are released before super.onDestroy.
        removeLayoutListener();
        keyboardHelper.unregisterStatusReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and always goes through confirmExit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            runOnUiThread(this::confirmExit);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PrinterManager.getInstance().bindStatusView(this, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    // Rebuilds the editor canvas and refreshes the shown element's page, since the label may have
    // changed while the screen was in the background.
    @Override
    protected void onResume() {
        super.onResume();
        if (editorView != null)
            editorView.rebuildCanvas(false);
        if (editorPanel != null && editorPanel.element != null)
            editorPanel.refreshAttrs();
        PrinterManager.getInstance().bindStatusView(this, null);
        // 刷新符号
        keyboardHelper.refreshView();

    }

    /**
     * 设置RFID与变量按钮
     */
    public void updateRfidAndParamButtons() {
        Button rbtn = (Button) findViewById(R.id.btnRfid);
        if (rbtn != null) {
            rbtn.setOnClickListener(rfidClickListener);
            if (editorView.label.rfidUse) {
                rbtn.setVisibility(View.VISIBLE);
                rbtn.setText(R.string.rfid);
            } else
                rbtn.setVisibility(View.GONE);
        }
        Button pbtn = (Button) findViewById(R.id.btnParameter);
        if (pbtn != null) {
            pbtn.setOnClickListener(parameterClickListener);
            //显示参数个数
            int pls = 0;
            for (int k = 0; k < editorView.label.elements.size(); k++) {
                if (editorView.label.elements.get(k).type == PrintElement.ElementType2.PARAMETER)
                    pls++;
            }
            if (pls > 0) {
                String vtxt = "变量" + pls;
                pbtn.setVisibility(View.VISIBLE);
                pbtn.setText(vtxt);
            } else {
                pbtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 照相
     */
    public void captureImage() {
        // 1.检测目录是否存在，不存在则创建
        File vFile = new File(AppConfig.getPhotoDir());
        if (!vFile.exists() && !vFile.mkdirs()) {
            Logger.logPlain("目录无法生成");
            return;
        }
        // 2.创建照相存放文件
        File mPhotoFile = new File(AppConfig.getPhotoPath());
        if (!mPhotoFile.exists()) {
            try {
                boolean nr = mPhotoFile.createNewFile();
                if (!nr)
                    Logger.logPlain("文件无法创建");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 3.启动系统相机
        Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
        mIntent.putExtra("return-data", true);
        startActivityForResult(mIntent, KMConfig.VV_CAMERA);
    }

    // Builds a new label panel on every call. The element page is marked hidden, so selecting the
    // same element later builds a new page instead of refreshing the old one.
    public void openLabelAttrs() {
        attrPanel = new LabelPropertyPanel(this, attrsLayout);
        editorView.setAttrEdit(true);
        switchState(EditState.BS_LABELATTRS, true);
        if (editorPanel != null)
            editorPanel.hidden = true;//隐藏
    }

    /**
     * 处理表格/文本导入结果
     */
    public void handleTableResult(Bundle bundle) {
        if (bundle == null)
            return;
        String result = bundle.getString("result");
        if (result == null)
            return;
        int type = bundle.getInt("type");
        int nrow = bundle.getInt("nrow");
        importText(type, result, bundle.getInt("ncol"), nrow);
    }

    /**
     * 插入共享状态中的图片
     */
    public void handleImageResult(Bundle bundle) {
        if (bundle == null)
            return;
        Bitmap bm = AppState.previewImage;
        ImageElement piece = ImageElement.create(editorView.label, bm, 0);
        editorView.insertElement(piece);
    }

    /**
     * 导入文本：type为1时按行及分号生成文本元素，否则生成表格
     */
    public void importText(int type, String text, int ncol, int nrow) {
        String[] lines = text.split("\n");
        Logger.logPlain("INPUT FROM=" + text);
        if (type == 1) {
            if (uiState == EditState.BS_EDITINPUT) {
                if (editorPanel != null) {
                    editorPanel.appendContentText(text);
                    return;
                }
            }
            for (int row = 0; row < lines.length; row++) {
                String line = lines[row];
                if (!TextUtils.isEmpty(line)) {
                    String[] parts = line.split(";");
                    for (int col = 0; col < parts.length; col++) {
                        String part = parts[col];
                        TextElement piece = TextElement.createConstantAt(editorView.label, part, col * 30 + 10, row * 6 + 4);
                        editorView.insertElement(piece);
                    }
                }
            }
        } else {
            // Other types build an nrow by ncol table, each at least 1. Cells outside the text
            // stay empty and extra text is dropped. Example: 2x3 with "x;y\nz" fills (0,0)=x,
            // (1,0)=y and (0,1)=z.
            if (nrow < 1)
                nrow = 1;
            if (ncol < 1)
                ncol = 1;
            Logger.logPlain("创建表格：" + nrow + "," + ncol);
            TableElement table = TableElement.createTable(editorView.label, ncol, nrow, 0);
            // The table gets its id before cell elements are created with the table as their
            // owner.
            table.assignId();
            String[] rows = text.split("\n");
            for (int row = 0; row < nrow; row++) {
                if (row < rows.length) {
                    String[] cells = rows[row].split(";");
                    for (int col = 0; col < ncol; col++) {
                        if (col < cells.length) {
                            CellSpan cell = table.cells.getSpanAt(col, row);
                            Logger.logPlain("建单元(" + col + "," + row + "):" + cells[col]);
                            cell.getOrCreateElement(editorView.label.bottomElements, table).content = cells[col];
                        }
                    }
                }
            }
            editorView.insertElement(table);
        }
    }

    // Returns before any label or editor view exists when there is no "action" extra. "edit"
    // loads, "newcopy" and "newxml" copy, and anything else builds from parameters. Each path then
    // refreshes the data store and the pager, sets the title, shows the editor and attaches
    // uiHandler.
    private void loadIntentState() {
        boolean newCreated = false;
        String labelName;
        Intent intent = getIntent();
        String action = intent.getStringExtra("action");
        if (action == null) {
            return;
        }
        fromSource = intent.getStringExtra("from");
        labelName = intent.getStringExtra("lname");

        Logger.logPlain("编辑[" + fromSource + "-" + action + "]:" + labelName);

        switch (action) {
            case "edit": // 文件uri/db
                labelName = loadLabelFromIntent(intent, labelName);
                newCreated = false;
                break;
            case "newcopy":
                labelName = createFromXmlPath(intent);
                newCreated = true;
                break;
            case "newxml":
                labelName = createFromXml(intent);
                newCreated = true;
                break;
            case "newedit":
            default:
                labelName = createFromParams(intent, labelName);
                newCreated = true;
                break;
        }
        // 仍然需要初始化
        editorView.label.hasDataUrl();
        if (editorView.label.fileStore.getRowCount() > 0) {
            String pageinfo = 1 + " / " + editorView.label.fileStore.getRowCount();
            pageText.setText(pageinfo);
            navigator.setVisibility(View.VISIBLE);
        } else {
            navigator.setVisibility(View.INVISIBLE);
        }
        setLabelTitle(labelName, newCreated);
        // From here on, saveLabel and saveLabelAsNew perform the save.
        isNewLabel = false;

        showEditor();
        // Drawing stays suspended until fitCanvasToScreen runs on the first layout pass.
        editorView.needsFullRedraw = true;
        editorView.setAttrEdit(false);
        // The handler is attached after showEditor, so click messages reach uiHandler only from
        // this point.
        editorView.setHandler(uiHandler);
        updateRfidAndParamButtons();

    }

    // With no extras, the defaults are 60x60, rotation 0, paper type 0, density 5, speed 3 and
    // quality 1. With extras, a missing paper type defaults to 2. Width and height strings may end
    // in "mm", and text that is still not a number after stripping makes Float.parseFloat throw
    // NumberFormatException.
    private String createFromParams(Intent intent, String labelName) {
        Bundle bundle = intent.getExtras();
        int style = 0;
        int cuttpos = 0;
        String lwidth, lheight;
        int lrotation;
        int ptype;
        int pdensity;
        int pspeed;
        int lquanlity;
        float retspc = 0;
        float taillength = 0;
        Bitmap leftmosk = null;
        boolean lhasmosk = false;

        if (bundle == null) {
            lwidth = "60";
            lheight = "60";
            lrotation = 0;
            ptype = 0;
            pdensity = 5;
            pspeed = 3;
            lquanlity = 1;
        } else {
            lwidth = bundle.getString("width", "60");
            lheight = bundle.getString("height", "60");
            lrotation = bundle.getInt("rotation", 0);
            ptype = bundle.getInt("papertype", 2);
            pdensity = bundle.getInt("density", 5);
            pspeed = bundle.getInt("speed", 3);
            lquanlity = bundle.getInt("quanlity", 1);
            style = bundle.getInt("style", 0);
            cuttpos = bundle.getInt("tailpos", 0);
            taillength = bundle.getFloat("taillength", 0);
            retspc = bundle.getFloat("ringlength", 0);
            //左侧mask
            String lfm = bundle.getString("img", "");
            if (!TextUtils.isEmpty(lfm))
                leftmosk = BitmapUtils.decodeFile(lfm);
            lhasmosk = bundle.getBoolean("isOriginBmp", false);
        }

        // Everything from the first "mm" on is cut: "50mm" becomes "50".
        if (lwidth.contains("mm")) {
            lwidth = lwidth.substring(0, lwidth.indexOf("mm"));
        }
        if (lheight.contains("mm")) {
            lheight = lheight.substring(0, lheight.indexOf("mm"));
        }
        float pwidth = Float.parseFloat(lwidth);
        float pheight = Float.parseFloat(lheight);


        // Style 1 constructs the label with the tail included, and width is later set back to the
        // size without it. Example: width 50 and tail 10 construct 60, then the width is 50 and
        // tailLength is 10.
        float fullwidth = style == 1 ? pwidth + taillength : pwidth;
        Label theLabel = new Label(labelName, fullwidth, pheight);
        theLabel.labelId = StringUtils.randomUuid();
        theLabel.paperType = ptype;
        theLabel.backgroundBitmap = leftmosk;
        theLabel.isOriginBitmap = lhasmosk;

        theLabel.style = style;
        theLabel.tailPos = cuttpos;
        theLabel.tailLength = taillength;
        theLabel.ringHeight = retspc;
        // 不含尾巴的标签尺寸
        theLabel.width = pwidth;
        theLabel.height = pheight;
        theLabel.fileStore.reset();
        // The printer comes from the name of the currently reported printer status, normalised by
        // PrintParams.
        theLabel.ensurePrinter(PrintParams.normalizeName(PrinterManager.getInstance().getPrinterStatus().getName()));
        theLabel.printer.rotation = lrotation;
        theLabel.printDensity = pdensity;
        theLabel.printSpeed = pspeed;
        theLabel.printQuality = lquanlity;
        theLabel.needsRedraw = true;

        this.xPath = "";
        this.editorView = new LabelEditView(this, theLabel, isNewLabel);
        this.editorView.setUndoRedoButtons(this.toolsPresenter.undoButton, this.toolsPresenter.redoButton);
        AppState.editorView = editorView;
        AppState.saveCurrentLabel(this.editorView.label, theLabel.labelId, "");
        // The new label's density is pushed to the printer manager, the reverse of
        // refreshEditor.
        PrinterManager.getInstance().setDensity(this.editorView.label.printDensity);
        return labelName;
    }

    // Parses the "xml" extra. If parsing fails, a 100x100 label with one text element saying the
    // definition is damaged is used. The label always gets a new id, the "name" extra and the
    // application's printer name.
    private String createFromXml(Intent intent) {
        Label theLabel;
        String labelName;
        String s = intent.getStringExtra("xml");
        labelName = intent.getStringExtra("name");
        theLabel = XlsdCodec.fromXmlString(s);
        if (theLabel == null) {
            theLabel = new Label("TMP", 100, 100);
            theLabel.addElement(TextElement.createConstant(theLabel, "标签定义已损坏", 0));
        }
        theLabel.labelId = StringUtils.newLabelId();
        theLabel.name = labelName;
        theLabel.printerName = ((AppKMEditor) getApplication()).getPrinterConfig().getName();
        theLabel.fileStore.reset();
        this.editorView = new LabelEditView(this, theLabel, false);
        this.editorView.setUndoRedoButtons(this.toolsPresenter.undoButton, this.toolsPresenter.redoButton);
        this.xPath = "";
        AppState.editorView = editorView;
        AppState.saveCurrentLabel(this.editorView.label, theLabel.labelId, "");
        return labelName;
    }

    // Same steps as createFromXml, but the label is loaded from the file named by "xmlpath".
    private String createFromXmlPath(Intent intent) {
        Label theLabel;
        String labelName;
        String s = intent.getStringExtra("xmlpath");
        labelName = intent.getStringExtra("name");
        theLabel = XlsdCodec.loadFile(s);
        if (theLabel == null) {
            theLabel = new Label("TMP", 100, 100);
            theLabel.addElement(TextElement.createConstant(theLabel, "原标签不存在或损坏", 0));
        }
        theLabel.labelId = StringUtils.newLabelId();
        theLabel.name = labelName;
        theLabel.printerName = ((AppKMEditor) getApplication()).getPrinterConfig().getName();
        theLabel.fileStore.reset();
        this.editorView = new LabelEditView(this, theLabel, false);
        this.editorView.setUndoRedoButtons(this.toolsPresenter.undoButton, this.toolsPresenter.redoButton);
        this.xPath = "";
        AppState.editorView = editorView;
        AppState.saveCurrentLabel(this.editorView.label, theLabel.labelId, "");
        return labelName;
    }

    // A path without an id loads the file directly; otherwise LabelManager loads by id and path. A
    // missing label becomes a new 60x40 label named labelName. The name returned is the label's
    // own name, which can differ from the "lname" extra.
    private String loadLabelFromIntent(Intent intent, String labelName) {
        String labelID = intent.getStringExtra("lid");
        labelID = labelID == null ? "" : labelID;
        xPath = intent.getStringExtra("xpath");
        xPath = xPath == null ? "" : xPath;
        Label theLabel;

        if (TextUtils.isEmpty(labelID) && !TextUtils.isEmpty(this.xPath)) {
            theLabel = XlsdCodec.loadFile(this.xPath);
        } else {
            theLabel = LabelManager.loadLabel(labelID, xPath, true);
        }
        if (theLabel == null) {
            Logger.logPlain("装入标签" + labelID + ", 不存在，新建一个");
            theLabel = new Label(labelName, 60, 40);
            theLabel.name = labelName;
            theLabel.printerName = ((AppKMEditor) getApplication()).getPrinterConfig().getName();
        } else
            Logger.logPlain("开始标签=" + theLabel.labelId + "," + theLabel.name + "," + theLabel.printer.rotation);
        // A label without an id takes the intent's id, or a random UUID when that is empty too.
        if (TextUtils.isEmpty(theLabel.labelId)) {
            if (TextUtils.isEmpty(labelID)) {
                labelID = StringUtils.randomUuid();
            }
            theLabel.labelId = labelID;
            theLabel.layoutDone = true;
        }

        // A "datapath" extra replaces the label's data source before the editor view is built.
        String orgDataSource = intent.getStringExtra("datapath");
        if (orgDataSource != null) {
            theLabel.dataUrl = orgDataSource;
            theLabel.hasDataUrl();
        }
        editorView = new LabelEditView(this, theLabel, false);
        editorView.setUndoRedoButtons(toolsPresenter.undoButton, toolsPresenter.redoButton);
        editorView.label.layoutDone = false;
        AppState.editorView = editorView;
        AppState.saveCurrentLabel(editorView.label, labelID, xPath);
        return theLabel.name;
    }

    private void removeLayoutListener() {
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    // On every global layout pass the keyboard height is estimated as the screen height minus the
    // visible frame height and the status bar. The navigation bar is also subtracted when present,
    // except for one manufacturer string. The keyboard counts as visible above a tenth of the
    // screen height. Example: screen 2000, frame 1100, status bar 60 and navigation bar 100 give
    // 740 > 200, so it is visible.
    private void addLayoutListener() {
        keyboardShown = false;
        // 在键盘隐藏/显示后被调用，重新计算控制区布局
        layoutListener = () -> {
            Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int virtHeight = r.bottom - r.top;
            int dispHeight = ScreenUtil.screenHeight;
            int statusHeight = ScreenUtil.statusBarHeight;
            int navigbarheight = ScreenUtil.navigationBarHeight;
            boolean hasvirt = ScreenUtil.hasNavigationBar;
            int keyboardHeight = dispHeight - virtHeight - statusHeight;

            if (hasvirt && !Build.MANUFACTURER.equals("Xiaomi"))
                //在小米手机上不减，否则底部多出导航条的空间
                keyboardHeight -= navigbarheight;

            int minHeight = dispHeight / 10;
            boolean isVisible = keyboardHeight > minHeight;
            LinearLayout.LayoutParams lp;
            if (isVisible) {
                // When the keyboard stays visible at the same height, nothing is resized.
                if (keyboardVisible && keyboardHeight == this.keyboardHeight){
                    Logger.logPlain("保持显示");
                } else {
                    keyboardVisible = true;
                    this.keyboardHeight = keyboardHeight;
                    int theHeight,etHeight ;
                    switch (uiState) {
                        case BS_EDITTEXTINPUT:
                        case BS_EDITTABLEINPUT:
                        {
                            etHeight = tooltopLayout.getHeight()+1;
                            break;
                        }
                        // While content is being input, a fixed 60dp is added to the keyboard
                        // height instead of the tool row's height.
                        case BS_EDITINPUT:{
                            etHeight = ScreenUtil.dpToPx(60f);
                            break;
                        }
                        case BS_ATTRFORMAT:
                        case BS_ATTTRSIZEPOS:
                        case BS_ELEMENTATTRS:
                        case BS_LABELATTRS:
                        default: {
                            etHeight = tooltopLayout.getHeight();
                            break;
                        }
                    }
                    theHeight = etHeight + keyboardHeight;
                    Logger.logPlain("屏高=" + dispHeight + "(状态栏=" + statusHeight + "，导航栏="
                            + navigbarheight + "，窗口=" + virtHeight + "，键盘=" + keyboardHeight + ")=" + (statusHeight + virtHeight + keyboardHeight + navigbarheight)
                            + "-->控制区=" + theHeight + "=编辑区:" + etHeight + "+键盘:" + keyboardHeight);
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, theHeight);
                    controlsLayout.setLayoutParams(lp);
                }
            } else {
                // The controls return to wrap_content only once per hide, because keyboardVisible
                // is cleared here.
                if (keyboardVisible) {
                    Logger.logDebug("键盘", "键盘被隐藏！。。。:" + keyboardHeight+","+minHeight);
                    this.keyboardVisible = false;
                    this.keyboardHeight = 0;
                    switch (uiState) {
                        case BS_EDITINPUT:
                            Logger.logPlain("转属性显示，键盘未显示，当前状态为=" + uiState.toString());
                            showToolbar();
                            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            controlsLayout.setLayoutParams(lp);
                            break;
                        case BS_ATTRFORMAT:
                        case BS_ATTTRSIZEPOS:
                        case BS_ELEMENTATTRS:
                        case BS_LABELATTRS:
                        default:
                            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            controlsLayout.setLayoutParams(lp);
                            break;
                    }
                }
            }
            // 前后发生改变，意味着键盘显示状态切换
            if ((keyboardShown && !isVisible) || (!keyboardShown && isVisible)) {
                keyboardShown = isVisible;
                if (!isVisible && uiState == EditState.BS_EDITINPUT) {
                    Logger.logPlain("键盘关闭了，编辑窗要切换为属性窗！");
                    if (editorPanel != null)
                        editorPanel.showAttrPage();
                    if (inputDialog != null) {
                        if(inputDialog.isShowing())
                        {
                            inputDialog.hide();
                            Logger.logPlain("编辑窗完成关闭！");
                        }else {
                            inputDialog.dismiss();
                            Logger.logPlain("编辑窗撤销！");
                        }
                    }
                    inputLayout.setVisibility(View.GONE);
                }
            }


        };

        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * 回复到显示工具条
     */
    private void showToolbar() {
        if (tooltopLayout.getVisibility() != View.VISIBLE) {
            Logger.logPlain("显示工具条！");
            tooltopLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @return 是否可以直接离开界面
     */
    private boolean canLeaveWithoutSave() {
        if (!editorView.label.layoutDone) {
            return true;
        } else {
            int userChoice = ConfirmDialog.getChoice(StringUtils.getResourceString(this, R.string.needsave));
            return userChoice == -1;
        }
    }

    /**
     * 扫描结果：选择作为文本、一维码或二维码插入
     *
     * @param bundle
     */
    private void handleScanResult(Bundle bundle) {
        if (bundle == null)
            return;
        // 显示扫描到的内容
        String result = bundle.getString("result");
        String[] list = {"文本", "一维码", "二维码"};
        ChoiceDialog.showSingleChoiceDialog(this, "码：" + result, list, null, 0,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        PrintElement piece = null;
                        switch (msg.arg1) {
                            case 0:
                                piece = TextElement.createConstant(editorView.label, result, 0);
                                break;
                            case 1:
                                piece = BarcodeElement1D.create(editorView.label, result, 0);
                                break;
                            case 2:
                                piece = BarcodeElement2D.create(editorView.label,
                                        result, 0);
                                break;
                        }

                        if (piece != null)
                            editorView.insertElement(piece);
                    }
                });
    }

    // The label is stored in AppState first. In chain mode only this screen finishes; otherwise
    // the main activity is started.
    private void finishEditing() {
        AppState.saveCurrentLabel(editorView.label, editorView.label.labelId, xPath);
        switch (fromSource == null ? "" : fromSource) {
            case "appchain":
                finish();
                break;
            default:
                AppKMEditor.startMainActivity(this, 0);
                break;
        }

    }

    /**
     * 保存操作，根据不同标签状态调用不同方法
     */
    private boolean saveLabel() {
        String labelName, labelID,zone;
        if (isNewLabel)
            return true;
        if (editorView == null)
            return true;
        labelID = AppState.currentLabelId;
        labelName = editorView.label.name;
        String newLabel = null;
        if ("appchain".equals(fromSource)) {
            //直接保存
            String parentPath = FileUtils2.getParentPath(xPath);
            String filename = FileUtils2.getFileName(xPath);
            newLabel = XlsdCodec.saveElement(editorView.label, parentPath, filename, 0);
            editorView.label.layoutDone = false;
        } else {
            if (TextUtils.isEmpty(labelID) || TextUtils.isEmpty(labelName) || labelName.equals("新建标签")) {
                return saveLabelAsNew();
            }
            // A label without a model record gets a new one, with the user's uid as zone when
            // logged in and "common" otherwise.
            BeanModel r=ModelDatabase.findModel(labelID);
            if(r==null){
                r=new BeanModel();
                zone=(KMApplication.getInstance().isLoggedIn())?KMApplication.getInstance().getUid():"common";
                r.setZone(zone);
            }
            Logger.logPlain("保存："+labelID);
            newLabel = LabelManager.exportLabel(editorView.label, r.getZone(), labelID, labelName, R.id.rdXLSD);
            // 更新记录状态，以便于同步功能
            ModelDatabase.updateSyncFlag(labelID,0);
            SyncService.triggerSync("标签");
        }
        if (newLabel == null) {
            ToastUtil.showRes(R.string.Save_label_failed);
            return false;
        }
        ToastUtil.show("标签" + labelName + "保存成功");
        AppState.setCurrentLabel(editorView.label);
        return true;
    }

    /**
     * 另存为操作
     */
    private boolean saveLabelAsNew() {

        if (isNewLabel)
            return true;
        if (editorView == null)
            return true;
        editorView.needsFullRedraw = true;
        editorView.label.refreshElements();
        editorView.drawView(true);
        LabelSaveDialog.show(LabelEditActivity.this, "", "", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                setTitleText(editorView.label.name);
                editorView.needsFullRedraw = false;
            }
        });
        return false;
    }

    // 输入提示
    public void showFieldHint(FontElement ltb) {
        if (animTarget == null)
            return;
        animText.setText(String.valueOf(ltb.fontSize));
        animTarget.startAnimation(fadeAnimation);
    }

    /**
     * 确认退出，根据标签的保存状态，选择性的提示相应对话框
     */
    public void confirmExit() {
        if (!editorView.label.layoutDone) {
            finishEditing();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.save_label);
        builder.setMessage(R.string.needsave);
        builder.setPositiveButton(R.string.save,
                (arg0, arg1) -> {
                    alertDialog.dismiss();
                    if (saveLabel())
                        finishEditing();
                });
        builder.setNegativeButton(R.string.cancel,
                (arg0, arg1) -> alertDialog.dismiss());
        builder.setNeutralButton(R.string.leave, (arg0, arg1) -> {
            alertDialog.dismiss();
            finishEditing();
        });
        alertDialog = builder.show();
    }

    /**
     * 选择图片模板并导入
     */
    public void pickImage(int type) {
        StoragePermission.request(this, new StoragePermissionTip() {

            @Override
            public void onResult(boolean granted) {
                Intent pickIntent = null;
                //type==0则调用系统图片界面，不等于0则调用自定义界面
                if (type == 0) {
                    pickIntent = new Intent(Intent.ACTION_PICK);
                    pickIntent.setType("image/*");
                    pickIntent.putExtra("return-data", true);
                } else {
                    pickIntent = new Intent(LabelEditActivity.this, LogoSelectActivity.class);
                }
                importLauncher.launch(pickIntent);
            }
        });
    }

    // switchState has cases for the attribute, input and tools states. BS_UNDEF, BS_ATTRFORMAT and
    // BS_ATTTRSIZEPOS only re-expand the controls there and are recorded in uiState, and the
    // keyboard listener sizes them like the other attribute states.
    public enum EditState {
        BS_UNDEF, // 未定义状态
        BS_LABELATTRS, // 标签属性状态，
        BS_ELEMENTATTRS, // 元素属性状态
        BS_ATTRFORMAT, // 编辑属性-->格式状态
        BS_ATTTRSIZEPOS, // 编辑属性-->大小比例状态
        BS_EDITINPUT, // 编辑元素内容状态
        BS_EDITTEXTINPUT, // 表格内编辑元素内容状态
        BS_EDITTABLEINPUT, // 表格支持的双击状态
        BS_TOOLS, // 工具状态
        BS_TOOLSNOBOTTOM;// 工具状态且底部不显示
    }
}
