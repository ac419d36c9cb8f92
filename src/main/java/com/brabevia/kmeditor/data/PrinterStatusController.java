/*
 * Binds a printing activity's toolbar to the shared PrinterManager: it finds the printer icon,
 * status, copy, density and name views, wires click handlers that change copies and density or
 * start, pause or preview a print, and redraws those views. Printer events arrive as broadcasts.
 * registerStatusReceiver decodes each event's "value" extra into an enum by ordinal and routes it
 * to updatePrinterConnection, updateStatus, handleRespond or onPrintProgress, and it sends two
 * import actions to the label editor. unregisterStatusReceiver undoes a registration, and
 * refreshView pulls the current state directly from the managers.
 */
package com.brabevia.kmeditor.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmeditor.db.LabelManager;
import com.brabevia.kmeditor.ui.KMEditorPrintPreviewActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ResourceUtil;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.print.barcode.ConnectionState;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterProperty;
import app.print.barcode.PrinterStatus2;
import app.crypto.PrinterManager;
import app.print.progress.PrintProgressDialog;
import app.element.Label;
import printer.bluetooth.PrinterDevice;
import app.util.Logger;
import app.util.ToastUtil;

import java.util.List;

public class PrinterStatusController {
    private Activity activity;
    /**
     * Default tag, replaced in the constructor by the activity's local class name.
     */
    private String logTag = "控制";
    /**
     * Each view comes from findViewById on the activity and is null when its layout has no such
     * id; the name and status text views are checked before use.
     */
    ImageView printerIcon, printerStatusIcon;
    TextView copyCountText, densityText, statusText, printerNameText;
    ImageView batteryView;
    private BroadcastReceiver statusReceiver;
    /**
     * Count of successful registrations. register only acts when the count is 0 and raises it on
     * success; unregister only acts when it is above 0. This keeps the receiver registered at most
     * once.
     */
    private int receiverRegistrations;

    public PrinterStatusController(Activity activity) {
        this.activity = activity;
        logTag = activity.getLocalClassName();
        printerIcon = (ImageView) activity.findViewById(R.id.iv_printer);
        printerStatusIcon = (ImageView) activity.findViewById(R.id.iv_printerstatus);
        statusText = (TextView) activity.findViewById(R.id.tv_status);
        copyCountText = ((TextView) activity.findViewById(R.id.tv_ncopy));
        densityText = ((TextView) activity.findViewById(R.id.tv_ndensity));
        printerNameText = ((TextView) activity.findViewById(R.id.tv_printer));
        if (printerNameText != null)
            ViewUtil.setMarquee(printerNameText, -1);
        // Shows the manager's copy count straight away, before any broadcast arrives.
        copyCountText.setText(String.valueOf(PrinterManager.getInstance().getCopies()));

        // The printer icon has both a tap (print or preview) and a long press (settings dialog);
        // the four copy and density buttons share one tap listener.
        ViewUtil.setOnClickListener(activity, R.id.iv_printer, toolbarClickListener);
        ViewUtil.setLongClickListener(activity, R.id.iv_printer, printerLongClickListener);
        ViewUtil.setOnClickListener(activity, R.id.iv_copydec, toolbarClickListener);
        ViewUtil.setOnClickListener(activity, R.id.iv_copyinc, toolbarClickListener);
        ViewUtil.setOnClickListener(activity, R.id.iv_densitydec, toolbarClickListener);
        ViewUtil.setOnClickListener(activity, R.id.iv_densityinc, toolbarClickListener);
    }

    View.OnLongClickListener printerLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.iv_printer:
                    PrinterSettingDialog.show(activity);
                    return true;
            }
            return false;
        }
    };

    /**
     * One handler serves every toolbar button and switches on the view id. The copy buttons break
     * out to the shared copy-count update at the end. The density buttons return after
     * refreshView, which redraws density and copies itself. Unknown ids return without any change.
     */
    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PrintProgressDialog dlg = PrintProgressDialog.getInstance();
            switch (v.getId()) {
                case R.id.iv_printer: {
                    // In the editor, the printer button makes the edited label the app's current
                    // label and then opens the print preview for it; in any other activity the
                    // button prints.
                    if (activity instanceof LabelEditActivity) {
                        Logger.logPlain("Click-->Preview");
                        AppState.setCurrentLabel(((LabelEditActivity) activity).editorView.label);
                        Intent intent = new Intent();
                        intent.setClass(activity, KMEditorPrintPreviewActivity.class);
                        activity.startActivityForResult(intent, KMConfig.VV_PRINTPREVIEW);
                    } else {
                        Logger.logPlain("Click-->Print");
                        // The progress dialog is shown first; if a job is already running, the
                        // same tap pauses it instead of starting another.
                        PrintProgressDialog.show(activity, true);
                        if (PrintProgressDialog.getInstance().isRunning()) {
                            PrintProgressDialog.getInstance().pausePrint();
                        } else {
                            ToastUtil.showText("开始打印");
                            Label label = AppState.getCurrentLabel();
                            // Stays null outside the preview screen; in the preview it carries the
                            // page numbers chosen there and is passed on with the copy count.
                            List selectedPages = null;


                            if (activity instanceof KMEditorPrintPreviewActivity) {
                                KMEditorPrintPreviewActivity preview = (KMEditorPrintPreviewActivity) activity;
                                selectedPages = preview.pageNumbers;
                            }

                            LabelManager.startPrintJob(activity, null, label, PrinterManager.getInstance().getCopies(), selectedPages);
                        }
                    }
                    return;
                }
                case R.id.iv_densitydec: {

                    // Density and copy changes are ignored while a print job runs, so the settings
                    // stay fixed for that job.
                    if (dlg.isRunning())
                        return;
                    PrinterManager.getInstance().decreaseDensity();

                    refreshView();
                    if (activity instanceof LabelEditActivity) {
                        ((LabelEditActivity) activity).refreshEditor();
                    }
                    return;
                }
                case R.id.iv_densityinc: {
                    if (dlg.isRunning())
                        return;
                    PrinterManager.getInstance().increaseDensity();
                    refreshView();
                    if (activity instanceof LabelEditActivity) {
                        ((LabelEditActivity) activity).refreshEditor();
                    }
                    return;
                }
                case R.id.iv_copydec: {
                    if (dlg.isRunning())
                        return;
                    PrinterManager.getInstance().decrementCopies();
                    break;
                }
                case R.id.iv_copyinc: {
                    if (dlg.isRunning())
                        return;
                    PrinterManager.getInstance().increaseCopies();
                    break;
                }
                default:
                    return;
            }
            copyCountText.setText(String.valueOf(PrinterManager.getInstance().getCopies()));
        }
    };

    // 打印机回应，更新电量图标或打印机名称
    public void handleRespond(PrinterProperty prop, String content) {
        // Property codes outside the enum's range arrive here as null and are dropped.
        if (prop == null)
            return;
        switch (prop) {
            case BATTERY: {
                // content must be a decimal integer; it is parsed before the batteryView check, so
                // a non-numeric or null value throws even when there is no battery view.
                int batty = Integer.parseInt(content);

                if (batteryView == null)
                    break;
                int batteryImage = 0;
                // Level mapping: 1–2 low, 3–4 middle, 5 high, 6–7 full; any other value, for
                // example 0 or 8, leaves the current image unchanged.
                switch (batty) {
                    case 1:
                    case 2: {
                        batteryImage = R.drawable.n_battery_lower;
                        break;
                    }
                    case 3:
                    case 4: {
                        batteryImage = R.drawable.n_battery_middle;
                        break;
                    }
                    case 5: {
                        batteryImage = R.drawable.n_battery_high;
                        break;
                    }
                    case 6:
                    case 7: {
                        batteryImage = R.drawable.n_battery_max;
                        break;
                    }
                    default: {
                        batteryImage = 0;
                        break;
                    }
                }
                if (batteryImage != 0) {
                    batteryView.setImageResource(batteryImage);
                }
                break;
            }
            case NAME: {
                // The name is read from the printer itself, not from content; an empty name shows
                // the no-printer string.
                String name = PrinterManager.getPrinter().getDeviceName();
                if (printerNameText != null) {
                    if (TextUtils.isEmpty(name)) {
                        name = ResourceUtil.getString(R.string.noprinter);
                    }
                    printerNameText.setText(name);
                }
                // After a name change, the editor re-runs rotateElement(0) and the preview
                // refreshes its printer.
                if (activity instanceof LabelEditActivity) {
                    ((LabelEditActivity) activity).rotateElement(0);
                } else if (activity instanceof KMEditorPrintPreviewActivity) {
                    ((KMEditorPrintPreviewActivity) activity).refreshPrinter();
                }
                break;
            }
        }
    }

    // 改变状态文本和图标
    public void updateStatus(PrinterStatus2 status, Object content) {
        if (status == null)
            return;
        if (statusText != null) {
            statusText.setText(status.toString());
        }
        // The warning icon is hidden only for ready and printing; any other status shows it, while
        // the text shows the status name.
        if (status == PrinterStatus2.P_IsReady || status == PrinterStatus2.P_IsPrinting) {
            printerStatusIcon.setVisibility(View.GONE);
        } else {
            printerStatusIcon.setVisibility(View.VISIBLE);
        }
    }

    public void updatePrinterConnection(PrinterDevice dev, ConnectionState state) {
        // There is nothing to draw when neither the icon nor the name view exists in this layout.
        if (printerIcon == null && printerNameText == null)
            return;

        String name = PrinterManager.getPrinter().getDeviceName();
        if (activity instanceof KMEditorPrintPreviewActivity) {
            ((KMEditorPrintPreviewActivity) activity).refreshPrinter();
        }

        // An empty device name while disconnected means no printer has been chosen: the
        // placeholder name and the no-printer icon are shown, and the method stops.
        if (TextUtils.isEmpty(name) && state == ConnectionState.Disconnected) {
            name = "未选打印机";

            // 没选择打印机
            if (printerNameText != null)
                printerNameText.setText(name);
            if (printerIcon == null)
                return;
            printerIcon.setImageResource(R.drawable.n_printer_no);
            return;
        }

        if (printerNameText != null)
            printerNameText.setText(name);

        if (printerIcon == null)
            return;

        // 选择了打印机，根据更新的状态来更新图标
        if (state == ConnectionState.Connected) {
            if (PrintProgressDialog.getInstance().isRunning()) {
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                Glide.with(activity).load(R.drawable.n_printer_gif).apply(options).into(printerIcon);
            } else
                printerIcon.setImageResource(R.drawable.n_printer_on);
        } else {
            printerIcon.setImageResource(R.drawable.n_printer_off);
        }
    }

    // 打印进度，更新相应视图
    public void onPrintProgress(PrintStep step, Object obj) {
        Logger.logVerbose(logTag, "CTRL-进度" + step.toString());

        switch (step) {
            case PrintProgressRefresh: {
                if (copyCountText != null)
                    copyCountText.setText(String.valueOf(PrinterManager.getInstance().getCopies()));
                break;
            }
            case PrintStart: {
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                Glide.with(activity).load(R.drawable.n_printer_gif).apply(options).into(printerIcon);
                break;
            }
            case PrintPageSuccess: {
                // The copy count is read again from the manager after each page, matching the
                // logged count of copies still to print.
                int n = PrinterManager.getInstance().getCopies();
                copyCountText.setText(String.valueOf(n));
                Logger.logVerbose(logTag, "待打印份数=" + n);
                break;
            }
            case PrintFinish: {
                // When the job finishes, copies reset to 1. The icon then falls back to
                // no-printer, off or on by the same rules as updatePrinterConnection, without the
                // animation.
                PrinterManager.getInstance().setCopies(1);
                copyCountText.setText(String.valueOf(PrinterManager.getInstance().getCopies()));
                if (!PrinterManager.getInstance().isConnected()) {
                    String name = PrinterManager.getPrinter().getDeviceName();
                    if (TextUtils.isEmpty(name)) {
                        printerIcon.setImageResource(R.drawable.n_printer_no);
                    } else
                        printerIcon.setImageResource(R.drawable.n_printer_off);
                } else
                    printerIcon.setImageResource(R.drawable.n_printer_on);
                break;
            }
        }
    }

    public void refreshView() {
        // Rebuilds every view from the managers' current values instead of waiting for a
        // broadcast; when not connected, the status icon is hidden rather than computed.
        ConnectionState state = PrinterManager.getPrinter().getConnectionState();
        updatePrinterConnection(PrinterManager.getPrinter().getDevice(), state);
        if (state == ConnectionState.Connected)
            updateStatus(PrinterManager.getPrinter().getPrinterStatus(), "");
        else
            printerStatusIcon.setVisibility(View.GONE);

        PrinterManager manager = PrinterManager.getInstance();

        if (densityText != null)
            densityText.setText(manager.getDensityString());

        int copy = manager.copies;
        if (copyCountText != null)
            copyCountText.setText(String.valueOf(copy));
    }

    public void registerStatusReceiver() {
        // A second call while registered does nothing, so one receiver serves all six actions.
        if(receiverRegistrations != 0)
            return;
        Logger.logPlain("注册广播消息!!");
        // Four printer actions from the helper library and two import actions from this app all
        // feed one receiver.
        IntentFilter filter0 = new IntentFilter();
        filter0.addAction("com.brabevia.kmlib.kmhelper.printer.connection");
        filter0.addAction("com.brabevia.kmlib.kmhelper.printer.status");
        filter0.addAction("com.brabevia.kmlib.kmhelper.printer.respond");
        filter0.addAction("com.brabevia.kmlib.kmhelper.printer.progress");

        filter0.addAction("com.brabevia.kmeditor.importstring");
        filter0.addAction("com.brabevia.kmeditor.importimage");

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.logVerbose(logTag, "接收广播:" + action.toString());
                // Only the label editor handles import results; other activities receive them and
                // ignore them.
                if ("com.brabevia.kmeditor.importimage".equals(action)) {
                    Bundle bundle = intent.getExtras();
                    if (activity instanceof LabelEditActivity)
                        ((LabelEditActivity) activity).handleImageResult(bundle);
                    return;
                }
                if ("com.brabevia.kmeditor.importstring".equals(action)) {
                    Bundle bundle = intent.getExtras();
                    if (activity instanceof LabelEditActivity)
                        ((LabelEditActivity) activity).handleTableResult(bundle);
                    return;
                }
                if ("com.brabevia.kmlib.kmhelper.printer.connection".equals(action)) {
                    PrinterDevice dev = intent.getParcelableExtra("dev");
                    // The "value" extra holds an enum ordinal, 0 when missing, and valueAt decodes
                    // it. An out-of-range connection or progress code is dropped here, while
                    // status and respond codes pass null on to handlers that drop it.
                    int ncode = intent.getIntExtra("value", 0);
                    ConnectionState state = valueAt(ConnectionState.values(), ncode);
                    if (state == null)
                        return;
                    updatePrinterConnection(dev, state);
                } else if ("com.brabevia.kmlib.kmhelper.printer.status".equals(action)) {
                    PrinterDevice dev = intent.getParcelableExtra("dev");
                    int ncode = intent.getIntExtra("value", 0);
                    PrinterStatus2 status = valueAt(PrinterStatus2.values(), ncode);
                    String content = intent.getStringExtra("obj");
                    updateStatus(status, content);
                } else if ("com.brabevia.kmlib.kmhelper.printer.respond".equals(action)) {
                    PrinterDevice dev = intent.getParcelableExtra("dev");
                    int ncode = intent.getIntExtra("value", 0);
                    PrinterProperty prop = valueAt(PrinterProperty.values(), ncode);
                    String content = intent.getStringExtra("obj");
                    handleRespond(prop, content);
                } else if ("com.brabevia.kmlib.kmhelper.printer.progress".equals(action)) {
                    int ncode = intent.getIntExtra("value", 0);
                    PrintStep step = valueAt(PrintStep.values(), ncode);
                    if (step == null)
                        return;
                    PrinterDevice dev = intent.getParcelableExtra("dev");
                    String content = intent.getStringExtra("obj");
                    onPrintProgress(step, content);
                }
            }
        };
        try {
            activity.registerReceiver(statusReceiver, filter0);
            // Counted only after registerReceiver succeeds, so after a failed registration a later
            // call tries again.
            receiverRegistrations++;
        } catch (Exception ex) {
            Logger.logPlain("编辑：注册打印机服务->" + ex.getMessage());
        }
    }

    /**
     * Bounds-checked array lookup: for an enum with 3 constants, index 2 gives the last one, and 3
     * or -1 give null instead of throwing.
     */
    private static <T> T valueAt(T[] values, int index) {
        if (index < 0 || index >= values.length)
            return null;
        return values[index];
    }

    public void unregisterStatusReceiver() {
        // Only unregisters when a registration was counted. The count goes down even if the system
        // rejects the unregister, so the next register call can run.
        if (receiverRegistrations > 0) {
            try {
                activity.unregisterReceiver(statusReceiver);
            } catch (IllegalArgumentException ex) {
                Logger.logPlain("注销服务：" + ex.getMessage());
            }
            receiverRegistrations--;
        }
    }

}
