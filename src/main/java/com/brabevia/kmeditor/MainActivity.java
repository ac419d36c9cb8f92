/*
 * Runs the home screen of a label-printing app: a horizontal carousel of saved labels, a printer
 * status panel, a banner strip and buttons that open the other screens. reloadModels queries
 * ModelDatabase into the shared FirstModelSet and posts message 2022, and the handler then pushes
 * the list to the adapter and restores the current label. currentPos is the state most of the
 * screen relies on: scrolling, the arrows and restore all write it, it is saved under
 * "LASTLABELPOS", and refreshPositionUi uses it to load the label's density into PrinterManager.
 * Printer and app broadcasts arrive in one receiver and are routed to onPrinterConnection,
 * onPrinterStatus, onPrinterRespond and onPrintProgress, which only repaint views. onCreate must
 * bind views before initApp registers receivers, and onResume reads currentPos from prefs before
 * it reloads the list.
 */
package com.brabevia.kmeditor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brabevia.kmeditor.adapter.LabelListAdapter;
import com.brabevia.kmeditor.app.AppInitializer;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmeditor.appchain.AppChainBaseActivity;
import com.brabevia.kmeditor.appchain.AppInfoDetailActivity;
import com.brabevia.kmeditor.appchain.AppSearchActivity;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.bean.FirstModelSet;
import com.brabevia.kmeditor.bean.HomeBannerEntity;
import com.brabevia.kmeditor.cloud.KMCloudFileActivity;
import com.brabevia.kmeditor.data.PrinterMonitor;
import com.brabevia.kmeditor.data.PrinterSettingDialog;
import com.brabevia.kmeditor.db.LabelManager;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.dialog.LabelInfoDialog;
import com.brabevia.kmeditor.dialog.MainSettingDialog;
import com.brabevia.kmeditor.dialog.NumberPickerDialog;
import com.brabevia.kmeditor.fragment.Activity_Mall;
import com.brabevia.kmeditor.home.BannerManager;
import com.brabevia.kmeditor.home.HomeMenu;
import com.brabevia.kmeditor.personal.KMPersonalActivity;
import com.brabevia.kmeditor.personal.file.KMLocalFileActivity;
import com.brabevia.kmeditor.report.SyncService;
import com.brabevia.kmeditor.setting.NewModelDialog;
import com.brabevia.kmeditor.ui.FloatWindowActivity;
import com.brabevia.kmeditor.ui.KMBrowserActivity;
import com.brabevia.kmeditor.ui.KMEditorPrintReviewActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmeditor.ui.StatusBarTinter;
import com.brabevia.kmeditor.update.AppUpdater;
import com.brabevia.kmeditor.update.VersionChecker;
import com.brabevia.kmeditor.widget.LoopSnapHelper;
import com.brabevia.kmeditor.widget.ScrollLinearLayoutManager;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.ImageNumView;
import com.brabevia.kmlib.kmwidget.RoundImageView;
import com.brabevia.kmlib.scan.view.MipcaActivityCapture;
import com.brabevia.kmlib.prilefen.core.AjLatexMath;
import com.umeng.analytics.MobclickAgent;
import com.youth.banner.Banner;

import app.state.AdapterState;
import printer.bluetooth.PrinterDevice;
import app.screen.ScreenUtil;
import app.bluetooth.printer.BasePrinter;
import app.print.barcode.ConnectionState;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterProperty;
import app.print.barcode.PrinterStatus2;
import app.util.DeviceUtils;
import app.util.KMApplication;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util.StartStopListener;
import app.util.Stopwatch;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.crypto.PrinterManager;
import app.element.Label;
import app.printer.tspl.PrintBitmap;
import app.permission.CameraPermission;
import app.permission.PermissionCallback;
import app.permission.PermissionManager;
import app.permission.StoragePermission;
import shared.printing.core.ui.BaseClickListener;
import app.print.progress.ConfirmDialog;
import app.print.progress.PrintProgressDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FloatWindowActivity {
    /**
     * One receiver is shared by every instance of this activity because the field is static; it is
     * created and registered in registerReceivers and removed in unregisterReceivers.
     */
    static BroadcastReceiver appReceiver;
    /**
     * Counts live registrations of appReceiver. registerReceivers only registers while it is 0 and
     * unregisterReceivers only unregisters while it is above 0, so the pair never registers twice
     * or unregisters a receiver that is not registered.
     */
    private static int receiverRegCount = 0;
    // 硬件
    private TextView printerNameText;//只显示型号
    private ImageView printerImage;
    private ImageView printerStatusImage;
    private TextView statusText;//只显示打印机状态
    private TextView numberText;
    private ImageView batteryImage;
    private ImageView bluetoothImage;
    private TextView densityText;

    private TextView titleText;
    private ImageView descriptionImage;
    private ImageView directionImage;
    private ImageNumView leftArrow;
    private ImageNumView rightArrow;
    // 核心元素
    private RecyclerView recyclerView;
    private LabelListAdapter adapter;
    private Banner mBanner;
    /**
     * Filled by collectSelectedModels just before printing and read by the page callback in
     * startPrint, which indexes it by page position.
     */
    private List<BeanModel> selectedModels;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The handler is passed along so BannerManager can post its result back to this
                // queue instead of touching views from its own thread.
                case 2011://加载banner轮播数据
                    BannerManager.loadBanners(MainActivity.this, handler);
                    break;
                case 2012://处理banner轮播数据
                    // Guards against a 2012 message that arrives before any banner data exists;
                    // the banner is then left empty and is not started.
                    if (BannerManager.banners != null) {
                        mBanner.update(BannerManager.banners);
                        mBanner.start();
                    }
                    break;

                case 2022://reloadModels消息
                    // The adapter gets the new list before any position is chosen, so the scroll
                    // in selectPosition targets items that already exist in the RecyclerView.
                    adapter.setItems(models.getList());

                    // A label id held in AppState.currentLabelId takes priority over the remembered
                    // position. The break skips the fallback only when that id is found in the
                    // list.
                    if (!TextUtils.isEmpty(AppState.currentLabelId)) {
                        int labelPos = models.getPosById(AppState.currentLabelId);
                        if (labelPos >= 0) {
                            selectPosition(labelPos);
                            break;
                        }
                    }
                    // Fallback to the remembered index. onResume has loaded this from
                    // "LASTLABELPOS", and selectPosition passes it through checkPos because the
                    // list may have shrunk since it was saved.
                    selectPosition(currentPos);
                    break;
            }
        }
    };
    /**
     * While true, taps toggle a label's selection instead of opening it, and the print and delete
     * buttons act on the selected set instead of the current label.
     */
    private boolean selectionMode = false;
    //标签类
    final FirstModelSet models = new FirstModelSet();
    /**
     * Index of the label the screen treats as current. It is updated by scrolling, the arrows and
     * selectPosition, persisted in onPause and selectPosition, and restored in onResume.
     */
    private int currentPos = 0;//当前选择标签序号
    /**
     * Direction of the most recent onScrolled call: true when dx was positive (toward the end of
     * the list). It decides which edge toast may appear.
     */
    boolean hasScrolled = false;

    /**
     * 设置RecyclerView滚动功能
     */
    private void setupRecyclerView() {
        // 初始化组件
        recyclerView = findViewById(R.id.recycler_view);
        // Both arrows share the activity's listeners: a quick click moves ten labels
        // (onQuickClick) and a long click jumps to the first or last label (longClickListener).
        rightArrow = findViewById(R.id.iv_arrow_right);
        leftArrow = findViewById(R.id.iv_arrow_left);

        rightArrow.setOnClickListener(clickListener);
        leftArrow.setOnClickListener(clickListener);
        rightArrow.setOnLongClickListener(longClickListener);
        leftArrow.setOnLongClickListener(longClickListener);

        adapter = new LabelListAdapter();
        // The adapter keeps a reference to the RecyclerView it is attached to, so setRecyclerView
        // precedes setAdapter.
        adapter.setRecyclerView(recyclerView);

        // ScrollLinearLayoutManager is used as a plain LinearLayoutManager here, so the casts in
        // the scroll listener below still succeed.
        LinearLayoutManager layoutManager = new ScrollLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);//水平排列标签

        //设置适配器
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // 标签定位到中间位置
        LoopSnapHelper loopSnapHelper = new LoopSnapHelper();
        // With looping off the list has real first and last items, which the edge toasts and arrow
        // visibility in refreshPositionUi depend on.
        loopSnapHelper.setLoopEnabled(false);
        loopSnapHelper.attachToRecyclerView(recyclerView);


        // 设置点击监听器
        adapter.setOnItemClickListener((itemAdapter, view, position) -> {
            // In selection mode the tapped label's selection flag is flipped and the whole list is
            // pushed again so its selection mark is redrawn; otherwise the label is opened in the
            // screen chosen by openModel.
            if (selectionMode) {
                models.chgSelection(position);
                // refresh ui/toggle
                adapter.setItems(models.getList());
            } else {
                BeanModel model = models.getModelByPos(position);
                if (model != null)
                    openModel(model);
            }
        });
        // 设置长按监听器
        adapter.setOnItemLongClickListener((itemAdapter, view, position) -> {
            // A long press both enters selection mode and toggles the pressed label in the same
            // gesture, so the first long press leaves exactly that label selected.
            if (!selectionMode)
                enterSelectionMode();

            models.chgSelection(position);
            adapter.setItems(models.getList());
            adapter.refresh();
            return true;
        });

        // 添加滚动监听器
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) return;

                // Only when the scroll comes to rest is currentPos recomputed from the widest
                // visible child, then the title, arrows and density refreshed. Example with 5
                // labels: resting on index 4 after a forward scroll gives "滑动到底了"; resting on
                // index 0 after a backward scroll gives "滑动到头了".
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateCurrentPosFromLayout(layoutManager);
                    int lastpos = layoutManager.getItemCount();
                    Logger.logPlain("LASTV=" + (currentPos) + ":" + lastpos + ":" + hasScrolled);
                    if (hasScrolled) {
                        if (currentPos == (lastpos - 1))
                            ToastUtil.showText("滑动到底了");
                    } else {
                        if (currentPos == 0)
                            ToastUtil.showText("滑动到头了");
                    }
                    refreshPositionUi();//刷新编号标题等
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A zero dx counts as not moving forward, so a purely vertical or zero-length
                // event is treated like a backward scroll for the edge toasts.
                hasScrolled = dx > 0;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) return;

                // Mid-list frames return early and skip the UI refresh; currentPos is recomputed
                // during scrolling only when the first item or the last item is fully visible.
                int firstposition = layoutManager.findFirstCompletelyVisibleItemPosition();
                int curposition = layoutManager.findLastCompletelyVisibleItemPosition();
                int lastpos = layoutManager.getItemCount();

                if (firstposition == 0) {//定格到0时候
                    updateCurrentPosFromLayout(layoutManager);
                    if (!hasScrolled)
                        if (currentPos == 0)
                            ToastUtil.showText("滑动到头了");
                } else if (curposition == (lastpos - 1)) {//定格到尾时候
                    updateCurrentPosFromLayout(layoutManager);
                    if (hasScrolled)
                        if (currentPos == (lastpos - 1))
                            ToastUtil.showText("滑动到尾了");
                } else return;
                // Reached only from the two edge branches above, since every other case returned.
                refreshPositionUi();//刷新编号标题等
            }
        });
    }

    /**
     * 清除选择模式
     */
    private void clearSelectionMode() {
        // Does nothing outside selection mode. Leaving it clears every selection flag and hides
        // the selection marks.
        if (selectionMode) {
            selectionMode = false;
            models.clearSelection();
            adapter.setShowSelect(false);
            adapter.refresh();
        }
    }

    /**
     * 有选择的多重标签
     */
    private int collectSelectedModels() {
        // A new list is made on each call so an earlier print's selection is not reused. When
        // getSelect reports false, the current label alone is used; the count is 0 only when there
        // is neither a selection nor a label at currentPos.
        selectedModels = new ArrayList<>();
        if (!models.getSelect(selectedModels)) {
            BeanModel model=  models.getModelByPos(currentPos);
            if (model != null)
                selectedModels.add(model);
        }
        return selectedModels.size();
    }

    /**
     * 选择某个位置
     * 相当于滑动到位置，pos可能超界
     */
    private void selectPosition(int pos) {
        // The caller may pass an out-of-range index (the arrows pass currentPos ± 10), so
        // models.checkPos decides the index actually used before anything is scrolled or stored.
        int curpos = models.checkPos(pos);
        currentPos = curpos;

        // The position is applied through both the RecyclerView and its layout manager; the title
        // and arrows are refreshed from currentPos right away instead of waiting for a scroll
        // callback.
        recyclerView.scrollToPosition(curpos);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPosition(curpos);
        }
        refreshPositionUi();
        // Saved under the same key onResume reads, so the choice survives even if the activity is
        // recreated before onPause runs.
        PrefsHelper prefs = PrefsHelper.getInstance();
        prefs.putInt2("LASTLABELPOS", currentPos);
        prefs.commit();
    }

    /**
     * The value arrives as an int extra from a broadcast, so anything outside the AdapterState
     * ordinals is ignored instead of indexing past values(). Only the Enabled and Disabled states
     * change the icon; the transitional states just toast.
     */
    private void updateBluetoothIcon(int newvalue) {
        if (newvalue < 0 || newvalue >= AdapterState.values().length) return;
        switch (AdapterState.values()[newvalue]) {
            case AdapterEnabling:
                ToastUtil.showText("--UU蓝牙正在打开中");
                break;
            case AdapterEnabled:
                ToastUtil.showText("蓝牙被打开了");
                bluetoothImage.setImageResource(R.drawable.n_bluetooth);
                break;
            case AdapterDisabling:
                ToastUtil.showText("--蓝牙正在关闭中");
                break;
            case AdapterDisabled:
                ToastUtil.showText("--蓝牙被关闭");
                bluetoothImage.setImageResource(R.drawable.n_bluetoothoff);
                break;
        }
    }

    /**
     * 初始化打印机相关视图
     */
    private void initViews() {
        // 初始化视图
        numberText = findViewById(R.id.tv_number);
        // These printer-panel fields must be set before refreshPrinterUi runs at the end of this
        // method, because that call writes into them.
        densityText = findViewById(R.id.tv_density);
        printerImage = findViewById(R.id.iv_printer);
        printerStatusImage = findViewById(R.id.iv_printerstatus);
        printerNameText = findViewById(R.id.tv_printer);
        statusText = findViewById(R.id.tv_status);
        batteryImage = findViewById(R.id.iv_battery);
        bluetoothImage = findViewById(R.id.iv_bluetooth);

        // 绑定事件
        ViewUtil.setOnClickListener(this, R.id.iv_number_plus, clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_number_reduce, clickListener);
        ViewUtil.setOnClickListener(this, R.id.tv_number, clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_densitydec, clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_densityinc, clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_printer, clickListener);
        ViewUtil.setOnClickListener(this, R.id.rr_connect, clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_printerstatus, clickListener);
        ViewUtil.setOnClickListener(this, R.id.rr_printing, clickListener);
        // Long-pressing the printer image opens the printer settings dialog, while a normal click
        // on it starts printing.
        ViewUtil.setLongClickListener(this, R.id.iv_printer, longClickListener);
        // 文字设置滚动
        if (printerNameText != null)
            ViewUtil.setMarquee(printerNameText, -1);
        PrefsHelper prefs = PrefsHelper.getInstance();
        // 恢复打印份数
        PrinterManager pm = PrinterManager.getInstance();
        // The copy count is restored from "CURCOPY" with 1 as the default when nothing is stored.
        pm.setCopies(prefs.getInt("CURCOPY", 1));
        refreshPrinterUi();
    }


    /**
     * 注册广播接收
     */
    private void registerReceivers() {
        // Returns at once if a receiver is already registered, so calling initApp again does not
        // add a second receiver for the same actions.
        if (receiverRegCount != 0) return;
        Logger.logPlain("广播消息注册");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brabevia.kmeditor.BLUEPRINTER_SETTING");
        intentFilter.addAction("com.brabevia.kmeditor.adapter.status");
        intentFilter.addAction("com.brabevia.kmlib.kmhelper.printer.connection");
        intentFilter.addAction("com.brabevia.kmlib.kmhelper.printer.status");
        intentFilter.addAction("com.brabevia.kmlib.kmhelper.printer.respond");
        intentFilter.addAction("com.brabevia.kmlib.kmhelper.printer.progress");
        intentFilter.addAction("com.brabevia.kmeditor.labelschange");
        intentFilter.addAction("com.brabevia.kmlib.permitstorage");
        intentFilter.addAction("com.brabevia.kmlib.permitbluetooth");
        intentFilter.addAction("com.brabevia.kmeditor.version");
        intentFilter.addAction("com.brabevia.kmeditor.asset");
        appReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every case below runs on the main thread, the default for a receiver registered
                // without a handler, so it can touch views directly.
                String action = intent.getAction();
                Logger.logVerbose("MAIN", "接收广播:"+ action);
                if (action == null) return;
                PrinterDevice dev;
                int newvalue;
                switch (action) {
                    case "com.brabevia.kmeditor.labelschange"://更新标签
                        reloadModels();
                        break;
                    case "com.brabevia.kmeditor.adapter.status":
                        //更新-蓝牙适配器状态
                        Logger.logVerbose("MAIN", "蓝牙适配器改变了！");
                        // "value" carries an AdapterState ordinal; a missing extra reads as 0.
                        newvalue = intent.getIntExtra("value", 0);
                        updateBluetoothIcon(newvalue);
                        break;
                    case "com.brabevia.kmeditor.BLUEPRINTER_SETTING":
                        //来自传递过来的，无用dev
                        PrinterSettingDialog.show(KMApplication.getCurrentActivity());
                        break;
                    case "com.brabevia.kmlib.kmhelper.printer.connection":
                        // Connection, status, respond and progress broadcasts share one layout:
                        // "value" is the ordinal of the matching enum and "obj", where present,
                        // carries a string payload.
                        dev = intent.getParcelableExtra("dev");
                        newvalue = intent.getIntExtra("value", 0);
                        onPrinterConnection(dev, ConnectionState.values()[newvalue]);
                        break;
                    case "com.brabevia.kmlib.kmhelper.printer.status":
                        //更新-打印机状态图标
                        dev = intent.getParcelableExtra("dev");
                        newvalue = intent.getIntExtra("value", 0);
                        String smsg = intent.getStringExtra("obj");
                        onPrinterStatus(PrinterStatus2.values()[newvalue], smsg);
                        break;
                    case "com.brabevia.kmlib.kmhelper.printer.respond":
                        // 读取指令
                        dev = intent.getParcelableExtra("dev");
                        PrinterProperty property = PrinterProperty.values()[intent.getIntExtra("value", 0)];
                        String vo = intent.getStringExtra("obj");
                        onPrinterRespond(property, vo);
                        break;
                    case "com.brabevia.kmlib.kmhelper.printer.progress"://更新-打印机状态图标 打印中暂停 打印完成
                        dev = intent.getParcelableExtra("dev");
                        PrintStep event = PrintStep.values()[intent.getIntExtra("value", 0)];
                        String svalue = intent.getStringExtra("obj");
                        onPrintProgress(event, svalue);
                        break;
                    // initApp only set the root directory when storage permission was missing, so
                    // once permission arrives the full app init, printer init and a label sync are
                    // run here.
                    case "com.brabevia.kmlib.permitstorage":
                        Logger.logPlain("***存储权限改变了");
                        //之前可能没有授权，应该重新初始化应用
                        AppInitializer.initApp(MainActivity.this);
                        PrinterManager.getInstance().initialize(MainActivity.this);
                        SyncService.triggerSync("标签");
                        break;
                    case "com.brabevia.kmeditor.version":
                        // The five version extras are forwarded unchanged to the update dialog.
                        String version = intent.getStringExtra("version");
                        String versionName = intent.getStringExtra("name");
                        String versionSize = intent.getStringExtra("size");
                        String versionMsg = intent.getStringExtra("msg");
                        String versionUrl = intent.getStringExtra("url");
                        AppUpdater.showUpdateDialog(MainActivity.this, version, versionName, versionSize, versionMsg, versionUrl);
                        break;
                    case "com.brabevia.kmeditor.asset":
                        //收到资产通知
                        String assetType = intent.getStringExtra("assetType");
                        // Asset notices are handed to BannerManager with this activity's handler,
                        // so any banner refresh comes back through the 2011/2012 messages.
                        BannerManager.handleBannerCommand(MainActivity.this, handler, assetType);
                        break;
                    default:
                        break;
                }
            }
        };
        // On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so other
        // apps cannot deliver these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(appReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(appReceiver, intentFilter);
        }
        // Incremented only after a successful registerReceiver, which keeps the count matching
        // what unregisterReceivers will remove.
        receiverRegCount++;
    }

    /**
     * 显示标签细节
     */
    private void showModelDetail() {
        // Shows details only for the label at currentPos; with an empty list it toasts instead.
        BeanModel model = models.getModelByPos(currentPos);
        if (model != null) {
            Dialog dialog = new LabelInfoDialog(this,model);
            dialog.create();
            dialog.show();
        } else ToastUtil.showText("当前无标签");
    }

    /**
     * Repaints everything that depends on currentPos. It is called after every position change,
     * after a reload and after the description mark is toggled.
     */
    private void refreshPositionUi() {
        BeanModel model = models.getModelByPos(currentPos);
        if (model == null) {
            // With no label at currentPos both arrows are hidden and the printer panel is left as
            // it was, because the method returns before the density step.
            titleText.setText( "无标签");//返回显示
            rightArrow.setVisibility(View.INVISIBLE);
            leftArrow.setVisibility(View.INVISIBLE);
            return;
        }
        // Update title text
        if (titleText != null) {
            // Title format is index, name cut to 10 characters, then size in brackets; for
            // currentPos 3 it reads "3:<name>(<size>)".
            String tempstr = currentPos + ":" + StringUtils.ellipsize(model.labelName, 10) + "(" + model.labelSize + ")";
            titleText.setText(tempstr);//返回显示
        }

        // Update description icon
        if (descriptionImage != null) {
            // The heart icon reflects whether the label has any description text; the
            // iv_description click toggles that text.
            if (TextUtils.isEmpty(model.description)) {
                descriptionImage.setImageResource(R.drawable.n_lovenormal);
            } else {
                descriptionImage.setImageResource(R.drawable.n_lovered);
            }
        }

        // Update navigation buttons
        rightArrow.setVisibility(currentPos < models.getList().size() - 1 ? View.VISIBLE : View.INVISIBLE);
        leftArrow.setVisibility(currentPos > 0 ? View.VISIBLE : View.INVISIBLE);

        // Update direction icon and printer settings
        updateRotationIcon(model.labelRotation);
        // 设置浓度类型-按模型
        PrinterManager pm = PrinterManager.getInstance();
        pm.setDensity(model.printParams);
        refreshPrinterUi();//多个UI元素
    }

    private void unregisterReceivers() {/* 注销广播接收 */
        // Only unregisters while the count shows a live registration, so a second call does
        // nothing.
        if (receiverRegCount > 0) {
            Logger.logPlain("MAINUNREG!!");
            this.unregisterReceiver(appReceiver);
            receiverRegCount--;
        }
    }

    /**
     * 应用初始化
     */
    private void initApp() {
        // Attaches the on-screen log view, then sets up device info, the version check and
        // ModelDatabase. ModelDatabase must be ready before any reloadModels call.
        Logger.attachView("", (TextView) findViewById(R.id.txtLog));
        Logger.logPlain("首页开始:" + (AppConfig.advancedEdition ? "高级版本" : "普通版本"));
        DeviceUtils.init(this);
        VersionChecker.checkVersionWithPermission(this, true);
        ModelDatabase.init(this);
        // Without storage permission only the root directory is set; the permitstorage broadcast
        // completes the rest once permission is granted.
        if (PermissionManager.hasStoragePermission(this)) {
            AppInitializer.initApp(this);
        } else {
            Logger.logPlain("无存储权限，只完成目录设置");
            AppConfig.setRootDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        // The printer manager is initialised and registers its own receivers before this
        // activity's receiver is registered.
        PrinterManager.getInstance().initialize(this);
        PrinterManager.getInstance().registerReceivers(this);
        registerReceivers();
        ((KMApplication) getApplication()).setStartStopListener(new StartStopListener() {
            @Override
            public void onStart() {
                PrinterMonitor.enterForeground();
            }

            @Override
            public void onStop() {
                PrinterMonitor.enterBackground();
            }
        });
        PrinterMonitor.startMonitor();
    }

    private void bindViews() {
        ViewUtil.setOnClickListener(this, R.id.mainlayout, clickListener);
        ViewUtil.setOnClickListener(this, R.id.ll_chain, clickListener);
        ViewUtil.setOnClickListener(this, R.id.ll_mall, clickListener);
        // ViewUtil.setOnClickListener returns the view it bound, which is how titleText,
        // descriptionImage and directionImage get their references.
        titleText = (TextView) ViewUtil.setOnClickListener(this, R.id.tv_title,clickListener);
        descriptionImage = (ImageView) ViewUtil.setOnClickListener(this, R.id.iv_description,clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_more,clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_setting,clickListener);
        directionImage = (ImageView) ViewUtil.setOnClickListener(this, R.id.iv_direction,clickListener);
        // The settings row is hidden in the ordinary edition; the mall and chain clicks also check
        // the same flag.
        if (!AppConfig.advancedEdition)
            ViewUtil.setVisibility(this, R.id.ll_setting, View.GONE);
        ViewUtil.setOnClickListener(this, R.id.iv_cloud,clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_newer,clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_person,clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_scan,clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_local,clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_trash,clickListener);

        // Setup log visibility
        findViewById(R.id.ll_log).setVisibility(AppConfig.extraFlag ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the label list from the database and defers the adapter update to message 2022. It
     * is called from onResume, onNewIntent, the labelschange broadcast, after deletion and after
     * the local file screen returns OK.
     */
    public void reloadModels() {
        Logger.logVerbose("MAIN", "**装入模板列表");
        models.clear();
        // Labels are queried for the shared "common" organisation and for the signed-in user's
        // uid.
        String[] orgIds = { "common", KMApplication.getInstance().getUid() };

        for (BeanModel m : ModelDatabase.queryModels(0, orgIds, AppState.whereClause, AppState.keyword, AppState.orderType)) {
            // Each row is checked again against the same where clause before it is added, so only
            // labels that satisfy it reach the list.
            if (m.satisfy(AppState.whereClause))
                models.add(m);
        }

        Logger.logVerbose("MAIN", "**装入模板完成："+ models.getList().size());
        handler.sendEmptyMessage(2022);
    }

    /**
     * The last connection state drawn on screen, compared with each new state so the connect and
     * disconnect toasts fire only on a change.
     */
    private ConnectionState connectionState = ConnectionState.Disconnected;

    /**
     * 1：有连接变化 2：设置页变化
     */
    public void onPrinterConnection(final PrinterDevice dev,final ConnectionState ss) {
        // Called both from connection broadcasts and from refreshPrinterUi, so it must be safe to
        // repeat. It redraws the printer name, icon, colour and battery from the given state.
        Logger.logVerbose("MAIN", "联接状态="+ss.toString());

        // The name comes from the printer itself, not from dev; an empty name means no printer has
        // been chosen.
        String printerName = PrinterManager.getPrinter().getDeviceName();
        if (printerNameText != null) {
            if (TextUtils.isEmpty(printerName))
                printerNameText.setText("未选打印机");
            else printerNameText.setText(printerName);
        }
        switch (ss) {
            case Disconnected:
                printerImage.setImageResource(TextUtils.isEmpty(printerName) ? R.drawable.n_printer_no : R.drawable.n_printer_off);
                printerNameText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGray));
                if (batteryImage != null)
                    batteryImage.setImageResource(R.drawable.n_battery_no);
                // Toasts and wakes PrinterMonitor only when the state changes into Disconnected,
                // so the repeated refreshPrinterUi calls do not repeat the toast.
                if (connectionState != ss) {
                    ToastUtil.showResource(R.string.printerdisconnected);
                    PrinterMonitor.activate();
                }
                connectionState = ss;
                break;
            case Connected:
            case Connected2:
                // The battery is refreshed on the first call after onResume
                // (printerConnectPending) or on a change from Disconnected; later repeated calls
                // skip it. Connected2 is handled the same way as Connected.
                if (printerConnectPending || connectionState == ConnectionState.Disconnected) {
                    // The success toast and resuming a running print (not one the user paused)
                    // happen only on a change from Disconnected.
                    if (connectionState == ConnectionState.Disconnected) {
                        ToastUtil.showResource(R.string.printerconnectsuccess);//正常标准情况
                        PrintProgressDialog dlg = PrintProgressDialog.getInstance();
                        if (dlg.isRunning() && !dlg.isPaused())
                            dlg.resumePrint();
                    }

                    //自动测电量
                    PrefsHelper prefs = PrefsHelper.getInstance();
                    // With "PRINTER_CHKBATTERY" on, the level is read from the printer connection
                    // and shown through onPrinterRespond; otherwise the no-battery icon is shown.
                    boolean tempbool = prefs.getBoolean("PRINTER_CHKBATTERY", false);
                    if (tempbool) {
                        BasePrinter connection = PrinterManager.getPrinter().connection;
                        if (connection != null)
                            onPrinterRespond(PrinterProperty.BATTERY, String.valueOf(connection.getBattery()));
                    } else {
                        if (batteryImage != null)
                            batteryImage.setImageResource(R.drawable.n_battery_no);
                    }
                }

                connectionState = ss;

                // An animated printer image is shown while a print job is running, and the static
                // connected image otherwise.
                if (PrintProgressDialog.getInstance().isRunning()) {
                    RequestOptions opt2 = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                    Glide.with(this).load(R.drawable.n_printer_gif).apply(opt2).into(printerImage);//加载gif
                } else {
                    printerImage.setImageResource(R.drawable.n_printer_on);
                }
                printerNameText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorHeader));
                break;
        }
        // Cleared after any call, so only the first call following onResume gets the battery
        // refresh.
        printerConnectPending = false;
    }

    /**
     * 打印进度更新
     */
    public void onPrintProgress(final PrintStep ss, final Object obj) {
        // The step decides which printer image is shown; copies and the copy text are reset once a
        // job ends or is cancelled.
        Logger.logVerbose("MAIN", "进度:"+ ss.toString() +":"+ obj.toString());
        PrintProgressDialog dlg = null;
        switch (ss) {
            case PrintStart:
                RequestOptions opt2 = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                Glide.with(this).load(R.drawable.n_printer_gif).apply(opt2).into(printerImage);//加载gif
                break;
            case PrintPageSuccess://打印进程更新
                dlg = PrintProgressDialog.getInstance();
                // Remaining copies are written to the copy field because that number is also what
                // the next print will use.
                int numberleft = dlg.getRemainingCopies();//剩余打印页
                numberText.setText(String.valueOf(numberleft));//更新份数，可能直接影响下次打印
                // When at most one copy remains the animation is replaced by the connected image.
                if (numberleft <= 1)
                    this.printerImage.setImageResource(R.drawable.n_printer_on);
                break;
            case PrintCancel:
            case PrintFinish:
                PrinterManager pm = PrinterManager.getInstance();
                // Cancel and finish both reset copies to 1. The image then depends on whether the
                // printer is still connected: the off or no-printer image if not, the connected
                // image if so.
                pm.setCopies(1);//重置打印份数
                numberText.setText(String.valueOf(1));//更新份数，可能直接影响下次打印
                if (!PrinterManager.getInstance().isConnected()) {
                    String printerName = PrinterManager.getPrinter().getDeviceName();
                    printerImage.setImageResource(TextUtils.isEmpty(printerName) ? R.drawable.n_printer_no : R.drawable.n_printer_off);
                    printerNameText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGray));
                    break;
                }
                this.printerImage.setImageResource(R.drawable.n_printer_on);
                break;
            case PrintPageFail:
                // A failed page shows the status alert icon and the alarm printer image; they stay
                // until a later status or connection update replaces them.
                this.printerStatusImage.setVisibility(View.VISIBLE);
                this.printerImage.setImageResource(R.drawable.n_printer_alarm);
                break;
            case PrintProgressRefresh://printprogressdialog用于更新
                refreshPrinterUi();//多个UI元素
                break;
        }
    }

    /**
     * Handles values the printer reports back. Only NAME and BATTERY change the screen; other
     * properties are ignored.
     */
    public void onPrinterRespond(final PrinterProperty property, final Object vo) {
        if (property == null)
            return;
        switch (property) {
            case NAME:
                if (vo == null)
                    printerNameText.setText("未选打印机");
                else
                    printerNameText.setText(vo.toString());
                break;
            case BATTERY:
                // The level is parsed from a string; calls from onPrinterConnection pass it
                // through String.valueOf. Levels 1–2 show low, 3–4 middle, 5 high and 6–7 full;
                // any other value, such as 0 or 8, shows the no-battery icon. "4" shows the middle
                // icon.
                int battery = StringUtils.parseIntSafe((String) vo);
                if (null == batteryImage) return;
                switch (battery) {
                    case 1:
                    case 2:
                        batteryImage.setImageResource(R.drawable.n_battery_lower);
                        break;
                    case 3:
                    case 4:
                        batteryImage.setImageResource(R.drawable.n_battery_middle);
                        break;
                    case 5:
                        batteryImage.setImageResource(R.drawable.n_battery_high);
                        break;
                    case 6:
                    case 7:
                        batteryImage.setImageResource(R.drawable.n_battery_max);
                        break;
                    default:
                        batteryImage.setImageResource(R.drawable.n_battery_no);
                        break;
                }
                break;
        }
    }

    /**
     * The status text is the enum constant's name. The alert icon is hidden only for ready and
     * printing, and every other status shows it.
     */
    public void onPrinterStatus(final PrinterStatus2 ss2, final Object obj) {
        if (ss2 == null)
            return;
        // 显示状态
        if (statusText != null)
            statusText.setText(ss2.toString());

        //资源图标
        if (ss2 == PrinterStatus2.P_IsReady || ss2 == PrinterStatus2.P_IsPrinting)
            printerStatusImage.setVisibility(View.GONE);
        else
            printerStatusImage.setVisibility(View.VISIBLE);
    }

    /**
     * 刷新打印机UI
     */
    public void refreshPrinterUi() {
        // Redraws the printer panel from PrinterManager instead of from broadcast data, so it can
        // be called at any time to resync the views.
        Logger.logPlain("绘制打印机状态");
        // 重新绘制界面联接状态，多次调用
        ConnectionState ss = PrinterManager.getPrinter().getConnectionState();
        onPrinterConnection(PrinterManager.getPrinter().getDevice(), ss);
        // The status is read only for Connected; Connected2 keeps whatever status was last drawn.
        if (ss == ConnectionState.Connected)
            onPrinterStatus(PrinterManager.getPrinter().getPrinterStatus(), "");
        // 更新显示内容
        PrinterManager pm = PrinterManager.getInstance();
        // Density and copy text come from PrinterManager, where refreshPositionUi and the density
        // and copy buttons store them.
        if (densityText != null) {
            densityText.setText(pm.getDensityString());
        }
        if (numberText != null) {
            numberText.setText(String.valueOf(PrinterManager.getInstance().getCopies()));
        }
    }

    /**
     * ScreenUtil.rotationToIndex maps the label rotation to indices 0–3 for up, left, down and
     * right arrows; any other index shows the generic rotate icon.
     */
    public void updateRotationIcon(int rotat) {
        if (directionImage != null) {
            // Update direction image based on rotation
            switch (ScreenUtil.rotationToIndex(rotat)) {
                case 0:
                    directionImage.setImageResource(R.drawable.n_movesize_up);
                    break;
                case 1:
                    directionImage.setImageResource(R.drawable.n_movesize_left);
                    break;
                case 2:
                    directionImage.setImageResource(R.drawable.n_movesize_down);
                    break;
                case 3:
                    directionImage.setImageResource(R.drawable.n_movesize_right);
                    break;
                default:
                    directionImage.setImageResource(R.drawable.n_home_rotate);
                    break;
            }
        }
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // Always passes true whatever the caller asked, so the task is moved to the back even when
        // this activity is not the task root.
        return super.moveTaskToBack(true);// 直接返回后台
    }

    /**
     * 更改当前标签打印角度
     */
    public void rotateLabel(int val) {
        // Changes the rotation of the label at currentPos and stores it with its print params.
        BeanModel model = models.getModelByPos(currentPos);
        if (model != null) {
            // The stored value is normalised through indexToRotation before the step is added;
            // direction clicks pass 90.
            model.labelRotation = ScreenUtil.indexToRotation(model.labelRotation);
            model.labelRotation += val;
            ModelDatabase.updateRotationAndParams(model.modelid, model.labelRotation, model.printParams);
            updateRotationIcon(model.labelRotation);
            // The adapter is refreshed so the label preview shows the new direction.
            adapter.refresh();
        } else {
            ToastUtil.showText("无当前标签，不能改打印方向");
        }
    }

    /**
     * 处理扫码结果和本地文件返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logPlain("OnActivityResult:" + requestCode);
        // VV_SCANCODE is the scanner result started by openScanner. VV_MYLABELFILE is the local file
        // screen from openLocalFiles.
        if (requestCode == KMConfig.VV_SCANCODE) {
            // Each missing piece (result not OK, no intent, no extras, no "result" string) ends
            // the scan handling quietly.
            if (resultCode != RESULT_OK) return;
            if (data == null) return;
            Bundle bundle = data.getExtras();
            if (bundle == null) return;
            String resultStr = bundle.getString("result");
            if (resultStr == null) return;
            Logger.logPlain("SCAN = " + resultStr);// 扫描结果获得URL
            // 字符集转换尝试
            try {
                // The re-encoded strings are only printed; the unchanged resultStr is what is
                // passed to the search.
                String resultStr1 = new String(resultStr.getBytes("UTF-8"), "UTF-8");
                System.out.println("这是转了UTF-8的" + resultStr1);
                System.out.println("是为:" + false);
                String resultStr2 = new String(resultStr.getBytes("ISO-8859-1"), "GB2312");
                System.out.println("这是转了GB2312的" + resultStr2);
            } catch (UnsupportedEncodingException ex) {
            }
            // The scanned text is handed to AppSearchActivity.searchAndOpen.
            AppSearchActivity.searchAndOpen(MainActivity.this, resultStr);
        } else if (requestCode == KMConfig.VV_MYLABELFILE) {
            // A label may have been imported or changed in the local file screen, so the list is
            // reloaded only when that screen returns OK.
            if (resultCode == RESULT_OK)
                reloadModels();
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 启动检查
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: bindViews captures the title and icon views, initApp opens the database
        // and registers receivers, initViews sets up the printer panel and draws it, and
        // setupRecyclerView creates the adapter. Broadcasts and handler messages are delivered on
        // this same main thread, so none can run in the middle of this method.
        setContentView(R.layout.activity_main);
        StatusBarTinter.create(this).apply();
        bindViews();
        initApp();
        Logger.logPlain("开始主页");
        AjLatexMath.init(this);
        // The print progress dialog is created here with false as its second argument, so later
        // getInstance calls in this activity find an instance.
        PrintProgressDialog.show(this, false);
        initViews();
        initBanner();
        // Main settings are loaded before the first reloadModels (in onResume), which reads the
        // where clause, keyword and order type from AppState.
        AppState.loadMainSettings();
        setupRecyclerView();
    }

    @Override
    protected void onDestroy() {
        Logger.logPlain("onDestroy_MainActivity");
        // The sync service is stopped only in the advanced edition.
        if (AppConfig.advancedEdition)
            SyncService.stopService();
        PrinterMonitor.stopMonitor();
        // Unregistering here balances the registration made from initApp in onCreate.
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logPlain("onNewIntent");
        // A new intent to this activity reloads the list, since it may come from a screen that
        // changed labels.
        reloadModels();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        PrefsHelper prefs = PrefsHelper.getInstance();
        // The current index is saved on every pause so onResume and selectPosition's fallback can
        // restore it.
        prefs.putInt2("LASTLABELPOS", currentPos);
        prefs.commit();
        Logger.logVerbose("MAIN", "onPause_MainActivity");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to PermissionManager, which dispatches them by request code.
        PermissionManager.onRequestPermissionsResult(this,requestCode,grantResults);
    }

    /**
     * Set in onResume and cleared by the first onPrinterConnection call after it; see that method
     * for what it enables.
     */
    private boolean printerConnectPending = false;

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
        // Must be set before refreshPrinterUi below, whose onPrinterConnection call consumes it.
        printerConnectPending = true;

        Logger.logPlain("onResume_MainActivity:"+ currentPos);
        // The screen is forced back to portrait whenever it resumes in another orientation.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        PrinterManager.getInstance().bindStatusView(this, null);
        refreshPrinterUi();//多个UI元素
        // currentPos is read back before reloadModels so message 2022 falls back to the saved
        // label when AppState.currentLabelId does not match one.
        currentPos = PrefsHelper.getInstance().getInt("LASTLABELPOS", 0);
        reloadModels();//显示之前可中途改出
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Printer settings held in PrinterManager are saved whenever the activity stops.
        PrinterManager.getInstance().save();
        Logger.logVerbose("MAIN", "onStop_MainActivity："+ currentPos);
    }

    /**
     * Banner image loader: each banner item is a HomeBannerEntity whose image URL is loaded with
     * Glide into a rounded image view.
     */
    public static class HomeBannerImageLoader extends com.youth.banner.loader.ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            // The path object is the banner entity itself, so this cast matches the list given to
            // mBanner.update in message 2012.
            HomeBannerEntity bannerEtity = (HomeBannerEntity) path;
            try {
                Uri imgUri = Uri.parse(bannerEtity.getImgUrl());
                // The application context is used so the image load is not tied to the activity.
                Glide.with(context.getApplicationContext()).load(imgUri).into(imageView);
            } catch (Exception e) {
                // A malformed URL or failed cast only prints the stack trace and leaves that page
                // blank.
                e.printStackTrace();
            }
        }

        @Override
        public ImageView createImageView(Context context) {
            return new RoundImageView(context);
        }
    }

    /**
     * Init and show Banner
     */
    private void initBanner() {
        // The banner starts with an empty image list; real data arrives through loadBanners and
        // the 2012 message.
        List<String> list_path = new ArrayList<>();
        HomeBannerImageLoader mAdCardImageLoader = new HomeBannerImageLoader();
        mBanner = findViewById(R.id.banner);
        //设置banner样式
        mBanner.setBannerStyle(0);
        //设置图片加载器
        mBanner.setImageLoader(mAdCardImageLoader);
        mBanner.setBannerAnimation(com.youth.banner.Transformer.Default);
        //设置图片集合
        mBanner.setImages(list_path);
        // 设置轮播时间
        mBanner.setDelayTime(AppConfig.maxLength);
        mBanner.isAutoPlay(true);
        mBanner.setIndicatorGravity(7);
        mBanner.setOnBannerListener(position -> {
            // Clicks before any banner data exists are ignored.
            if (BannerManager.banners == null) return;
            HomeBannerEntity bannerEntity = BannerManager.banners.get(position);
            String id = bannerEntity.getImgId();
            String url = bannerEntity.getRefUrl();
            String titl = bannerEntity.getTitle();
            // A banner with a reference URL opens in the in-app browser with its id and title; one
            // without shows a toast with its 1-based page number, e.g. "你点了第2页广告" for position 1.
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(MainActivity.this, KMBrowserActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("title", titl);
                intent.putExtra("url", url);
                intent.putExtra("save", true);
                startActivity(intent);
            } else {
                ToastUtil.showText("你点了第" + (position + 1) + "页广告:" + titl);
            }
        });
        // The first banner load is started here; later loads come from the 2011 message or the
        // asset broadcast.
        BannerManager.loadBanners(this, handler);
    }


    /**
     * Deletes either every selected label (in selection mode) or the current label, then reloads
     * the list.
     */
    private void deleteSelected() {
        if (selectionMode) {
            // An empty selection stops with a toast before any confirmation is shown.
            int sum = models.getSelectNum();
            if (sum == 0) {
                ToastUtil.showText("未选任意标签刪除");
                return;
            }
            // Deletion proceeds only when ConfirmDialog.confirm returns -1; any other return value
            // leaves everything untouched.
            if (ConfirmDialog.confirm("要删除" + sum + "个标签，不可恢复哟\n确定要删除吗？") != -1)
                return;
            ToastUtil.showText("删除");
            // Walks from the last index down, deleting both the stored label and its remote file
            // for each selected label.
            for (int i = models.lastpos(); i >= 0; i--) {
                BeanModel model = models.getList().get(i);
                if (model.selected) {
                    LabelManager.deleteLabel(model.modelid);
                    LabelManager.deleteRemoteFile(model.modelid,model.labelName,1);
                }
            }
        } else {
            // Outside selection mode the label at currentPos is deleted, after its own
            // confirmation.
            BeanModel model = models.getModelByPos(currentPos);
            if (model == null) {
                ToastUtil.showText("无当前标签，删除不成功");
                return;
            }
            if (ConfirmDialog.confirm("删除后不可恢复哟\n确定要删除吗？") != -1)
                return;
            ToastUtil.showText("删除");
            LabelManager.deleteLabel(model.modelid);
            LabelManager.deleteRemoteFile(model.modelid,model.labelName,1);
        }
        // Reloading rebuilds the list so deleted labels leave the carousel and currentPos is
        // checked against the new size.
        reloadModels();
    }

    private void confirmDelete() {
        // Deletion runs from onResult after the storage permission request; onDenied only explains
        // how to grant storage access.
        StoragePermission.request(this, new PermissionCallback() {
            @Override
            public void onResult(boolean storageGranted) {
                deleteSelected();
            }
            @Override
            public void onDenied() {
                ConfirmDialog.showMessage("在设置-应用-e维护-权限中开启存储权限，以正常使用文件目录等功能");
            }});
    }



    private void openModel(BeanModel model) {

        Class<?> targetActivity;
        Intent it = new Intent();
        // AppState.pageNumber picks the target: 2 opens the print review with "printid", 3 opens
        // the detail screen with "PROJECTID", and any other value opens the label editor.
        switch (AppState.pageNumber) {
        case 2://历史
            it.putExtra("from","GridViewLocalAdapter");
            it.putExtra("printid", model.modelid);
            targetActivity = KMEditorPrintReviewActivity.class;
            break;
        case 3://云端
            it.putExtra("from","GridViewLocalAdapter");
            it.putExtra("PROJECTID", model.modelid);
            targetActivity = AppInfoDetailActivity.class;
            break;
        default:// 本地
            // Opening a label locally first updates its create date in the database, then passes
            // id, name and local path to the editor.
            ModelDatabase.updateCreateDate(model.modelid);
            it.putExtra("from", "MainActivity");
            it.putExtra("action", "edit");
            it.putExtra("lid", model.modelid);
            it.putExtra("lname", model.labelName);
            it.putExtra("xpath", model.localPath);
            targetActivity = LabelEditActivity.class;
            break;
        }
        it.setClass(MainActivity.this, targetActivity);
        startActivity(it);
    }

    private void openLocalFiles() {
        // The local file screen is started for a result; onActivityResult reloads the list when it
        // returns OK.
        StoragePermission.request(this, new PermissionCallback() {
            @Override
            public void onResult(boolean storageGranted) {
                Intent it = new Intent(MainActivity.this, KMLocalFileActivity.class);
                startActivityForResult(it, KMConfig.VV_MYLABELFILE);
            }
            @Override
            public void onDenied() {
                ConfirmDialog.showMessage("在设置-应用-e维护-权限中开启存储权限, 以便使用本地文件存储功能");
            }
        });
    }

    private void openScanner() {
        // The scanner is started for a result with request code VV_SCANCODE, handled in
        // onActivityResult.
        CameraPermission.request(this, new PermissionCallback() {
            @Override
            public void onResult(boolean cameraGranted) {
                Intent it = new Intent();
                it.putExtra("from", "MainActivity");
                it.putExtra("action", "edit"); // 扫描新建
                it.setClass(MainActivity.this, MipcaActivityCapture.class);
                startActivityForResult(it, KMConfig.VV_SCANCODE);
            }
            @Override
            public void onDenied() {
                ConfirmDialog.showMessage("在设置-应用-e维护-权限中开启相机权限，以正常使用拍照等功能");
            }
        });
    }

    //region 业务
    private void enterSelectionMode() {
        // Only turns on selection marks; the first item is toggled by the long-press handler that
        // calls this.
        selectionMode = true;
        adapter.setShowSelect(true);
        adapter.refresh();
    }

    private void startPrint() {
        PrintProgressDialog dlg = PrintProgressDialog.getInstance();
        // A click while a job is running just brings the progress dialog back and starts nothing
        // new.
        if (dlg.isRunning()) {// 已经打印。
            Logger.logPlain("正在打印中，再次点击，弹窗");
            dlg.showDialog(MainActivity.this, true);
            return; // Wait for current print to finish
        } else dlg.showDialog(MainActivity.this, true);

        Stopwatch.markTime();
        Logger.logPlain("执行打印" + Stopwatch.elapsedSinceLastMark());
        //selectedModels里面都是选中的标签
        int selectedCount = collectSelectedModels();
        if (selectedCount == 0) {
            ToastUtil.showText("没有标签需打印");
            return;
        }
        int pageCount, numperItem;
        int copiesValue = PrinterManager.getInstance().getCopies();
        // One label: pageCount = copies and one per page, e.g. copies 5 gives 5 pages of the same
        // label. Several labels: one page per label, each printed copies times, e.g. 3 labels with
        // copies 2 gives 3 pages of 2 each.
        if (selectedCount == 1) {//单标签数目决定，否则1
            pageCount = copiesValue;
            numperItem = 1;
        } else {//多标签,数目决定，copiesValue总份数
            pageCount = selectedCount;
            numperItem = copiesValue;
        }
        // The callback is asked for one page bitmap per position; returning null leaves that page
        // without a bitmap.
        dlg.startPrint(false, 0, pageCount, numperItem, position -> {
            // 实际正式打印
            BeanModel itemModel = (selectedModels.size() == 1) ? selectedModels.get(0) : selectedModels.get(position);
            if (itemModel == null) return null;
            Label label = LabelManager.loadLabel(itemModel.modelid, itemModel.localPath, true);
            PrintBitmap pageBitmap = null;
            if (label != null) {
                Logger.logPlain("!!!!!!!!!!:" + label.name);
                pageBitmap = LabelManager.generateCopyPage(label, -1);
                // Only the first page applies the label's own settings to the printer, so the
                // whole job runs with them.
                if (position == 0) {//内部纠正打印机
                    PrinterManager pm = PrinterManager.getInstance();
                    pm.applySettings(label);
                }
            }
            return pageBitmap;
        });
    }

    /**
     * 根据RecyclerView当前视图，取可见部分最大的标签作为当前位置
     */
    private void updateCurrentPosFromLayout(LinearLayoutManager lm) {
        // Picks as current the child with the widest part inside the padded visible area. Example:
        // area 0..1080, a child at -300..500 shows 500 px and the next at 500..1300 shows 580 px,
        // so the second wins and currentPos becomes pos1 + 1.
        int lastpos = models.getList().size() - 1;
        int pos1, pos2;
        pos1 = lm.findFirstVisibleItemPosition();//第1个可见，包括缓冲
        pos2 = lm.findLastVisibleItemPosition();//最后一个可见，包括缓冲
        Logger.logPlain("位置：" + pos1 + "," + pos2);

        // Orientation 0 is the horizontal helper, matching the layout manager set up in
        // setupRecyclerView.
        androidx.recyclerview.widget.OrientationHelper helper = androidx.recyclerview.widget.OrientationHelper.createOrientationHelper(lm, 0);
        final int size = models.getList().size();
        final int startAfterPadding = helper.getStartAfterPadding();
        final int endAfterPadding = helper.getEndAfterPadding();

        //显示所有，保留在中间部分
        StringBuilder builder = new StringBuilder();
        // With an empty list the loop condition 0 != 0 is false at once, so nothing runs and
        // currentPos keeps its old value.
        int step = size > 0 ? 1 : -1;
        int maxpixels = 0;
        for (int pos = 0; pos != size; pos += step) {
            int viewpos;
            viewpos = pos + pos1;//从viewpos
            // The loop walks child views, not adapter positions; getChildAt returns null past the
            // last attached child, and pos + pos1 turns a child index into an adapter position.
            View child = recyclerView.getChildAt(pos);
            if (child != null) {
                final int childStart = helper.getDecoratedStart(child);
                final int childEnd = helper.getDecoratedEnd(child);
                //与可见区间有重叠
                if (childStart < endAfterPadding && childEnd > startAfterPadding) {
                    final int visibleStart = Math.max(childStart, startAfterPadding);
                    final int visibleEnd = Math.min(childEnd, endAfterPadding);
                    int visibleWidth = visibleEnd - visibleStart;
                    builder.append(",").append(visibleWidth);
                    // A strict greater-than keeps the earlier child when two show equal widths.
                    if (visibleWidth > maxpixels) {
                        maxpixels = visibleWidth;
                        currentPos = viewpos;
                    }
                }
            }
        }

        Logger.logPlain("当前=" + currentPos + "/" + lastpos + builder);
    }

    private void openChain() {
        // The chain screen opens only from onResult of the storage permission request.
        StoragePermission.request(this, new PermissionCallback() {
            @Override
            public void onResult(boolean storageGranted) {
                AppChainBaseActivity.launchChainActivity(MainActivity.this);
            }
            @Override
            public void onDenied() {
                ConfirmDialog.showMessage("在设置-应用-e维护-权限中开启存储权限, 以便使用本地文件存储功能");
            }
        });
    }

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Long clicks on the printer image open printer settings, and the arrows jump to the
            // first or last label; other views return false so the click is not consumed.
            switch (v.getId()) {
                case R.id.iv_printer:
                    PrinterSettingDialog.show(MainActivity.this);
                    break;
                case R.id.iv_arrow_left:
                    recyclerView.scrollToPosition(0);
                    break;
                case R.id.iv_arrow_right:
                    // The list scrolls without writing currentPos here; the scroll listener's edge
                    // handling updates it.
                    recyclerView.scrollToPosition(models.lastpos());
                    break;
                default:
                    return false;
            }
            return true; // 表示事件已处理
        }
    };

    /**
     * onNormalClick passes any id it does not handle on to onQuickClick, so density, copies and
     * arrow buttons work through either callback.
     */
    BaseClickListener clickListener = new BaseClickListener() {

        @Override
        protected void onQuickClick(View v) {
            Logger.logPlain("快速点击：");
            switch (v.getId()) {
            case R.id.iv_densityinc:
                // Density and copies are locked while a job is running, because a job reads the
                // copy count and density when it starts.
                if(PrintProgressDialog.getInstance().isRunning()) return;
                PrinterManager.getInstance().increaseDensity();
                refreshPrinterUi();
                return;
            case R.id.iv_densitydec:
                if(PrintProgressDialog.getInstance().isRunning()) return;
                PrinterManager.getInstance().decreaseDensity();
                refreshPrinterUi();
                return;
            case R.id.iv_number_plus:
                if(PrintProgressDialog.getInstance().isRunning()) return;
                PrinterManager.getInstance().increaseCopies();
                numberText.setText(String.valueOf(PrinterManager.getInstance().getCopies()));
                return;
            case R.id.iv_number_reduce:
                if(PrintProgressDialog.getInstance().isRunning()) return;
                PrinterManager.getInstance().decrementCopies();
                numberText.setText(String.valueOf(PrinterManager.getInstance().getCopies()));
                return;
            case R.id.iv_arrow_right:
                // Arrows jump ten labels; selectPosition hands an out-of-range result such as -7
                // to checkPos.
                selectPosition(currentPos + 10);
                return;
            case R.id.iv_arrow_left:
                selectPosition(currentPos - 10);
                return;
            }
        }

        @Override
        protected void onNormalClick(View v) {
            Intent intent;
            Dialog dialog;
            switch (v.getId()) {
                case R.id.mainlayout:
                    clearSelectionMode();
                    break;
                // The direction button turns the current label by 90 each click.
                case R.id.fprintdirect:
                case R.id.iv_direction:
                    rotateLabel(90);
                    break;
                case R.id.tv_title:
                    showModelDetail();
                    break;
                case R.id.ll_mall:
                    // The mall and chain buttons do nothing in the ordinary edition.
                    if (!AppConfig.advancedEdition) return;
                    intent = new Intent(MainActivity.this, Activity_Mall.class);
                    startActivity(intent);
                    break;
                case R.id.ll_chain:
                    if (!AppConfig.advancedEdition) return;
                    openChain();
                    break;
                case R.id.iv_description:
                    BeanModel model = models.getModelByPos(currentPos);
                    if (model != null) {
                        // Toggles the mark: an empty description becomes "1" and any text becomes
                        // empty, and refreshPositionUi then switches the heart icon.
                        String mark = TextUtils.isEmpty(model.description) ? "1" : "";
                        model.updateDescription(mark);
                        handler.sendEmptyMessage(0);
                        refreshPositionUi();
                    }
                    break;
                case R.id.iv_scan:
                    openScanner();
                    break;
                case R.id.iv_setting:
                    dialog = new MainSettingDialog(MainActivity.this);
                    dialog.create();
                    dialog.show();
                    break;
                case R.id.iv_trash:
                    confirmDelete();
                    break;
                case R.id.iv_local:
                    openLocalFiles();
                    break;
                case R.id.iv_newer:
                    dialog = new NewModelDialog(MainActivity.this);
                    dialog.create();
                    dialog.show();
                    break;
                case R.id.iv_person:
                    intent = new Intent(MainActivity.this, KMPersonalActivity.class);
                    startActivity(intent);
                    break;
                case R.id.iv_more:
                    HomeMenu homeMenu = new HomeMenu();
                    homeMenu.showMoreMenu(MainActivity.this, models);
                    break;
                case R.id.iv_printerstatus:
                case R.id.rr_connect:
                    PrinterSettingDialog.show(MainActivity.this);
                    break;
                case R.id.iv_printer:
                case R.id.rr_printing:
                    // In selection mode at least one label must be selected; otherwise only a
                    // negative currentPos blocks printing, and startPrint still checks for an
                    // empty list.
                    if (selectionMode) {
                        if (models.getSelectNum() == 0) {
                            ToastUtil.showText("未选中任意标签");
                            break;
                        }
                    } else if (currentPos < 0) {
                        ToastUtil.showText("无当前标签，不能打印");
                        break;
                    }
                    startPrint();
                    break;
                case R.id.iv_cloud:
                    intent = new Intent(MainActivity.this, KMCloudFileActivity.class);
                    startActivity(intent);
                    break;
                case R.id.tv_number:// 选择打印份数，并设置并显示
                    // The copy picker is blocked while printing; its confirm listener stores the
                    // chosen count in PrinterManager and shows it at once.
                    if(PrintProgressDialog.getInstance().isRunning()) return;
                    NumberPickerDialog np = new NumberPickerDialog(MainActivity.this,"选择打印份数", PrinterManager.getInstance().getCopies());
                    np.setConfirmListener(copy -> {
                        PrinterManager.getInstance().setCopies(copy);
                        numberText.setText(String.valueOf(copy));
                    });
                    np.show();
                    break;
                default:
                    // Ids not handled above (density, copies, arrows) are passed to onQuickClick.
                    onQuickClick(v);
                    break;
            }
        }};
    //endregion

}
