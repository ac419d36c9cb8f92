/*
 * Shared printer control panel for the label editor and the print preview screen. The constructor
 * binds the panel's views and sets click handlers for print, copy count and density.
 * registerBroadcastReceiver turns the printer helper's broadcasts into calls to onSetConnStatus,
 * doPrinterSetStatus, doPrinterSetRespond and onSetProgress, which update the printer icon, name,
 * status icon and copy count. Copy count and density are held in the kmhelperGlobal singleton, and
 * the print button hands the current label to KMModelLabelDBExt.doPrint. Calls to
 * registerBroadcastReceiver and unregisterBroadcastReceiver are paired through the ccReg counter.
 */
package com.brabevia.kmeditor.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.database.KMModelLabelDBExt;
import com.brabevia.kmlib.dialog.DialogPrintProgress;
import com.brabevia.kmlib.dialog.DialogPrinterSetting;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.view.KMResource;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;

/*
* 编辑器和打印预览界面共用的控制面板
*/
public class KMPrinterControl {
    /**
     * Registration counter. It is 0 when no receiver is registered. Registering only proceeds at 0
     * and adds 1 after a successful register call; unregistering only proceeds when it is above 0.
     */
    private int ccReg;
    /**
     * Host screen. instanceof checks on it choose the behaviour: LabelEditActivity means edit
     * mode, KMEditorPrintPreviewActivity means preview mode.
     */
    private Activity m_activity;
    TextView tv_printer,tv_status,tv_ncopy,tv_ndensity;
    ImageView iv_battery,iv_printer,iv_printerstatus;
    int  ndensity;
    /**
     * Log tag, taken from the host activity's local class name in the constructor.
     */
    private String Tag;
    private BroadcastReceiver printerBroadcastReceiver;

    /**
     * Long press on the printer icon opens the printer settings dialog. Returning true consumes
     * the press, so no normal click follows it.
     */
    View.OnLongClickListener onLongClicker = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            switch (view.getId()) {
                case R.id.iv_printer:
                    DialogPrinterSetting.show(m_activity);
                    break;
            }
            return true;
        }
    };
    /**
     * Shared click handler for the print button and the four copy and density buttons. Copy and
     * density changes are ignored while a print job runs.
     */
    View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogPrintProgress dp = DialogPrintProgress.getInstance();
            switch (view.getId()) {
                case R.id.iv_printer://打印按钮
                    // In edit mode the print button does not print. It stores the edited label
                    // globally and opens the preview, which prints from KMEditorGlobal.getLabel().
                    if(m_activity instanceof  LabelEditActivity){//编辑状态
                        KMEditorGlobal.setLabel(((LabelEditActivity) m_activity).m_labelview.m_lb);
                        Intent it = new Intent();
                        it.setClass(m_activity, KMEditorPrintPreviewActivity.class);
                        // Request code 62 identifies the preview's result when it returns to the
                        // editor.
                        m_activity.startActivityForResult(it, 62);
                    }else {
                        // The progress dialog is shown first, so that a pause or a new job both
                        // have visible feedback.
                        DialogPrintProgress.show(m_activity, true);//弹出打印进度窗口
                        if (DialogPrintProgress.getInstance().isPrinting()) {
                            //如果已经在打印中，按下则变为暂停打印
                            DialogPrintProgress.getInstance().pausePrint();
                        } else {
                            KMToast.show("开始打印");

                            ModelLabel lb = KMEditorGlobal.getLabel();

                            Clog.v("主打印方向="+lb.printerInfo.PrintDirect);

                            if(m_activity instanceof  KMEditorPrintPreviewActivity){//打印预览状态下点击打印按钮
                                // In preview the page list is passed on, so the job uses the
                                // preview's pages. The copy count still comes from the global
                                // panel value.
                                KMModelLabelDBExt.doPrint(m_activity,null,lb,kmhelperGlobal.getInstance().getCopy(),((KMEditorPrintPreviewActivity) m_activity).pagelist);//打印张数仍然为当前面板
                            }else {
                                KMModelLabelDBExt.doPrint(m_activity,null,lb,kmhelperGlobal.getInstance().getCopy(),null);
                            }
                        }
                    }
                    break;
                case R.id.iv_densitydec:
                    if (!dp.isPrinting()) {//打印中不允许修改密度等
                        kmhelperGlobal.getInstance().decDensity();
                        redrawPrinterStatus();
                        // The editor copies the new density into its label attributes, so the
                        // label stays in step with the panel.
                        if  (m_activity instanceof LabelEditActivity) {((LabelEditActivity) m_activity).refreshLabelAttr_Printer();}
                    }
                    break;
                case R.id.iv_densityinc:
                    if (!dp.isPrinting()) {
                        kmhelperGlobal.getInstance().incDensity();
                        redrawPrinterStatus();
                        if  (m_activity instanceof LabelEditActivity) {((LabelEditActivity) m_activity).refreshLabelAttr_Printer();}
                    }
                    break;
                case R.id.iv_copydec:
                    if (!dp.isPrinting()) {
                        kmhelperGlobal.getInstance().decCopy();
                        // The count is read back from the global after the change instead of being
                        // computed here, so any limit applied by decCopy or incCopy is what gets
                        // shown.
                        tv_ncopy.setText(String.valueOf(kmhelperGlobal.getInstance().getCopy()));
                    }
                    break;
                case R.id.iv_copyinc:
                    if (!dp.isPrinting()) {
                        kmhelperGlobal.getInstance().incCopy();
                        tv_ncopy.setText(String.valueOf(kmhelperGlobal.getInstance().getCopy()));
                    }
                    break;
            }
        }
    };


    /**
     * Must be built after the activity's layout is set, because every view is looked up by id.
     * tv_printer may be absent from the layout; the other views are used without a null check.
     */
    public KMPrinterControl(Activity activity){
        m_activity=activity;
        Tag=activity.getLocalClassName();

        iv_printer=(ImageView) activity.findViewById(R.id.iv_printer);
        iv_printerstatus=(ImageView)activity.findViewById(R.id.iv_printerstatus);
        tv_status= (TextView) activity.findViewById(R.id.tv_status);//打印机状态显示
        tv_ncopy = (TextView) activity.findViewById(R.id.tv_ncopy);//当前打印份数
        tv_ndensity = (TextView) activity.findViewById(R.id.tv_ndensity);//当前打印密度
        tv_printer = (TextView) activity.findViewById(R.id.tv_printer);
        if(tv_printer!=null){
            KMView.setTextViewMarquee(tv_printer,-1);//文字滚动显示
        }

        tv_ncopy.setText(String.valueOf(kmhelperGlobal.getInstance().getCopy()));//显示打印份数

        KMView.setOnclicker(activity, R.id.iv_printer,onClicker);
        KMView.ViewSetOnLongclicker(activity, R.id.iv_printer,onLongClicker);
        KMView.setOnclicker(activity,R.id.iv_copydec,onClicker);
        KMView.setOnclicker(activity,R.id.iv_copyinc,onClicker);
        KMView.setOnclicker(activity,R.id.iv_densitydec,onClicker);
        KMView.setOnclicker(activity,R.id.iv_densityinc,onClicker);
    }


    /**
     * @brief 显示打印机连接状态
     */
    public void onSetConnStatus(PrinterDevice dev, PrinterConnStatus status){

         Clog.v("打印机!!"+(status==null?"":status.toString()));

        // Nothing to update when the layout has neither the printer icon nor the printer name.
        if(iv_printer==null && tv_printer==null) return;

        String name=  kmhelperGlobal.getPrintSync().getPrinterName();

        // The preview re-reads printer settings such as print direction each time the connection
        // changes, before the icons are updated.
        if(m_activity instanceof KMEditorPrintPreviewActivity){//打印预览打开打印机时，也应刷新打印方向等
            ((KMEditorPrintPreviewActivity) m_activity).refreshPrinter();
        }

        // "No printer selected" is shown only when no printer name is stored and the link is
        // disconnected. A stored name stays visible through a disconnect, with the off icon.
        if(TextUtils.isEmpty(name) && status== PrinterConnStatus.Disconnected) {//没有启用并且断开状态

            if(tv_printer!=null)   tv_printer.setText("未选打印机");//蓝牙名称
            if(iv_printer!=null)   iv_printer.setImageResource(R.drawable.n_printer_no);
        }else{
            if(tv_printer!=null) tv_printer.setText(name);//蓝牙名称
            if(iv_printer!=null) {
                // Icon choice: connected and printing shows the animated GIF loaded by Glide;
                // connected and idle shows the on icon; any other status shows the off icon.
                if(status== PrinterConnStatus.Connected){
                    if(DialogPrintProgress.getInstance().isPrinting()){
                        RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                        Glide.with(m_activity).load(Integer.valueOf(R.drawable.n_printer_gif)).apply(requestOptions).into(iv_printer);
                    }else {
                        iv_printer.setImageResource(R.drawable.n_printer_on);
                    }
                }else {
                    iv_printer.setImageResource(R.drawable.n_printer_off);
                }
            }
        }
    }

    /**
     * @brief 打印进度
     * @param progress
     * @param obj
     */
    public void onSetProgress(PrintProgress progress, Object obj){
        // Driven by the progress broadcast. The copy count on screen always comes from
        // kmhelperGlobal, which the print side updates.
        Clog.V(Tag, "CTRL-进度" + progress.toString());
        switch (progress) {

            case RefreshProgress://刷新进度显示
                if (tv_ncopy != null) tv_ncopy.setText(String.valueOf(kmhelperGlobal.getInstance().getCopy()));

                Clog.V(Tag,"刷新="+kmhelperGlobal.getInstance().getCopy());
                break;
            case StartPrint://开始打印
                RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                Glide.with(m_activity).load(Integer.valueOf(R.drawable.n_printer_gif)).apply(requestOptions).into(iv_printer);
                break;
            // At the end of a job the copy count is reset to 1. For example, a job started with 5
            // copies leaves the panel showing 1.
            case EndPrint://停止打印
                iv_printer.setImageResource(R.drawable.n_printer_on);
                kmhelperGlobal.getInstance().setCopy(1);//回到1张
                tv_ncopy.setText(String.valueOf(kmhelperGlobal.getInstance().getCopy()));
                break;
            // Sent once per printed page. The global copy count then holds the copies still to
            // print, which is what the panel shows.
            case Success://每打印一页时

                int copy = kmhelperGlobal.getInstance().getCopy();//剩余次数

                tv_ncopy.setText(String.valueOf(copy));

                Clog.V(Tag,"待打印份数="+copy);

                break;
            default:
                break;
        }
    }

    /**
     * 打印机状态报告
     */
    public void doPrinterSetStatus(PrinterStatus status, Object obj){

        // The status icon is a general warning. It is hidden for IsOK and KMIP_ISPRINTING and
        // shown for every other status; the text view shows the status name.
        if(status==null) return;

        if(tv_status!=null) tv_status.setText(status.toString());
        if(status == PrinterStatus.IsOK ||  status== PrinterStatus.KMIP_ISPRINTING){//正常或打印中时隐藏状态图标
            iv_printerstatus.setVisibility(View.GONE);
        }else{
            iv_printerstatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 应答
     * @param respond
     * @param obj
     */
    public void doPrinterSetRespond(PrinterRespond respond, String obj){
        // Handles the replies to parameter queries. Only BATTERY and NAME change the display.
        if(respond==null) return;
        switch (respond){
            case BATTERY:
                // obj must hold a decimal integer, because Integer.parseInt throws on anything
                // else. The battery level maps to icons: 1–2 low, 3–4 middle, 5 high, 6–7 full.
                // For example, 4 shows the middle icon; 0 or 8 leaves the icon unchanged.
                int level=Integer.parseInt(obj);

                if(iv_battery==null) break;

                switch (level){
                    case 1:
                    case 2:
                        iv_battery.setImageResource(R.drawable.n_battery_lower);
                        break;
                    case 3:
                    case 4:
                        iv_battery.setImageResource(R.drawable.n_battery_middle);
                        break;
                    case 5:
                        iv_battery.setImageResource(R.drawable.n_battery_high);
                        break;
                    case 6:
                    case 7:
                        iv_battery.setImageResource(R.drawable.n_battery_max);
                        break;
                    default:
                        break;
                }
                break;
            // When the printer name arrives, the editor re-applies print direction 0 and the
            // preview redraws its image orientation, so each follows the connected printer.
            case  NAME://打印机名称
                String name=  kmhelperGlobal.getPrintSync().getPrinterName();
                if(tv_printer!=null){
                    if(TextUtils.isEmpty(name)) name= KMResource.getString(R.string.noprinter);//蓝牙名称
                    tv_printer.setText(name);
                }
                if(m_activity instanceof LabelEditActivity){((LabelEditActivity) m_activity).changePrintDirection(0);}//映射到应有界面

                else if(m_activity instanceof KMEditorPrintPreviewActivity){
                    ((KMEditorPrintPreviewActivity) m_activity).refreshPrinter();//改变显示图像方向
                }

                break;
            default:
                break;
        }
    }

    /*
    * 注册广播接收
    */
    public void registerBroadcastReceiver(){

        // Prevents a second registration while one is active.
        if (ccReg != 0) return;

        Clog.v("注册广播消息!!");


        IntentFilter filter = new IntentFilter();//IP消息和状态广播
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.connection");//设备连接
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.status");//状态
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.respond");//获取参数属性
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.progresss");//打印进度、速度等
        filter.addAction("com.brabevia.kmeditor.importstring");
        filter.addAction("com.brabevia.kmeditor.importimage");



        // Each broadcast carries its enum as an ordinal in the "value" extra. The value defaults
        // to 0, the first constant, when missing, and an ordinal outside the enum's range throws.
        // The "dev" extra is read but not used by the handlers.
        printerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                Clog.V(Tag, "接收广播:" + action.toString());

                // The import broadcasts only matter in the editor. Other hosts ignore them.
                if("com.brabevia.kmeditor.importimage".equals(action)) {// 接收导入图像消息
                    Bundle bd = intent.getExtras();
                    if(m_activity instanceof  LabelEditActivity)
                        ((LabelEditActivity) m_activity).doImportImageResult(bd);

                }else if("com.brabevia.kmeditor.importstring".equals(action)) {// 接收导入文本消息
                    Bundle bd = intent.getExtras();
                    if(m_activity instanceof  LabelEditActivity)
                        ((LabelEditActivity) m_activity).doImportExcelResult(bd);
                }
                else if ("com.brabevia.kmlib.kmhelper.printer.connection".equals(action)) {//通讯连接状态，如连接、断开、错误
                    PrinterDevice dev = (PrinterDevice) intent.getParcelableExtra("dev");
                    PrinterConnStatus status = PrinterConnStatus.values()[intent.getIntExtra("value", 0)];
                    onSetConnStatus(dev,status);

                } else if ("com.brabevia.kmlib.kmhelper.printer.status".equals(action)) {//打印机状态，如正在打印
                    PrinterDevice dev = (PrinterDevice) intent.getParcelableExtra("dev");
                    PrinterStatus status = PrinterStatus.values()[intent.getIntExtra("value", 0)];
                    String obj = intent.getStringExtra("obj");
                    doPrinterSetStatus(status, obj);
                }
                else if("com.brabevia.kmlib.kmhelper.printer.respond".equals(action)) {//打印机具体参数，如电量
                    PrinterDevice dev = (PrinterDevice) intent.getParcelableExtra("dev");
                    PrinterRespond respond = PrinterRespond.values()[intent.getIntExtra("value", 0)];
                    String obj = intent.getStringExtra("obj");
                    doPrinterSetRespond(respond, obj);
                }
                else if ("com.brabevia.kmlib.kmhelper.printer.progresss".equals(action)) {//打印进度
                    PrintProgress progress = PrintProgress.values()[intent.getIntExtra("value", 0)];
                    PrinterDevice dev = (PrinterDevice) intent.getParcelableExtra("dev");
                    String ext = intent.getStringExtra("obj");//扩展信息
                    onSetProgress(progress, ext);
                }
            }
        };
        try {
            // From API 33 (TIRAMISU) on, a runtime-registered receiver must state whether it is
            // exported. RECEIVER_NOT_EXPORTED limits it to this app's own broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                m_activity.registerReceiver(printerBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                m_activity.registerReceiver(printerBroadcastReceiver, filter);
            }
            // The counter only goes up when registration succeeded. A failure is logged and leaves
            // the panel unregistered, so a later call can try again.
            ccReg++;
        }catch (Exception e){
            Clog.v("编辑：注册打印机服务->"+e.getMessage());
        }
    }

    /**
     * Call before the activity is destroyed, to release the receiver. The counter goes down even
     * when the system reports the receiver was not registered.
     */
    public void unregisterBroadcastReceiver(){
        if(ccReg>0) {
            try {
                m_activity.unregisterReceiver(printerBroadcastReceiver);
            }catch (IllegalArgumentException e){//如果没注册，则会出现该异常
                Clog.v("注销服务："+e.getMessage());
            }
            ccReg--;
        }
    }

    /**
     * Rebuilds the whole panel from the print-sync state, for example after returning to the
     * screen or after a density change. It reuses onSetConnStatus and doPrinterSetStatus.
     */
    public void redrawPrinterStatus(){
        Clog.v("重画打印机状态");

        PrinterConnStatus  status=kmhelperGlobal.getPrintSync().getPrinterConnStatus();
        onSetConnStatus(kmhelperGlobal.getPrintSync().getPrinter(),status);

        // The printer status is only queried while connected. Otherwise the warning icon is
        // hidden, so it does not show a stale state.
        if(status==PrinterConnStatus.Connected) {
            PrinterStatus  st =kmhelperGlobal.getPrintSync().getPrinterStatus();

            doPrinterSetStatus(st, "");//显示打印机状态
        }else {
            iv_printerstatus.setVisibility(View.GONE);
        }

        kmhelperGlobal gh=kmhelperGlobal.getInstance();


        if(tv_ndensity!=null) tv_ndensity.setText(gh.getDensityName());//显示当前密度
        // Reads the printCopy field directly, not getCopy().
        int printCopy=gh.printCopy;
        if(tv_ncopy!=null) tv_ncopy.setText(String.valueOf(printCopy));//显示当前打印张数
    }
}
