/*
 * Builds and handles the home screen's "更多" menu. showMoreMenu keeps the calling activity, builds
 * the item list on its first call and reuses it after that, and shows it in an ActionSheetDialog.
 * It maps the picked id to an action: opening another activity, showing the new-model dialog,
 * changing the description of selected models, printing a test label, resetting the printer
 * connection, requesting a label list, or logging layout sizes. Every instance action reads the
 * activity field, so they only work after showMoreMenu has set it.
 */
package com.brabevia.kmeditor.home;

import com.brabevia.kmlib.kmapi.KMConfig;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.bean.FirstModelSet;
import com.brabevia.kmeditor.cloud.KMCloudFileActivity;
import com.brabevia.kmeditor.dialog.ActionSheetDialog;
import com.brabevia.kmeditor.font.FontActivity;
import com.brabevia.kmeditor.personal.KMPersonPrintHisActivity;
import com.brabevia.kmeditor.personal.KMPersonalActivity;
import com.brabevia.kmeditor.pkgproject.KMAssetListActivity;
import com.brabevia.kmeditor.pkgproject.KMPkgMainActivity;
import com.brabevia.kmeditor.rfid.RfidMain;
import com.brabevia.kmeditor.setting.NewModelDialog;
import com.brabevia.mugan.MuganMngActivity;

import app.printer.ui.PrintHelper;
import app.screen.ScreenUtil;
import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.bluetooth.printer.BasePrinter;
import app.bluetooth.printer.PrinterConnectionFactory;
import app.util.Logger;
import app.util.ToastUtil;
import app.crypto.PrinterManager;

import java.util.ArrayList;
import java.util.List;

public class HomeMenu
{

    /**
     * Set on every showMoreMenu call and used by all instance actions to start activities and to
     * find views.
     */
    Activity     activity;

    public void showMoreMenu(Activity context, FirstModelSet firstModelSet)
    {
        activity = context;
        // The list is built once per HomeMenu and reused on later calls, so a change to
        // AppConfig.advancedEdition after the first call does not alter the menu.
        if (menuItems == null)
        {
            //展示更多按钮
            menuItems = new ArrayList<ActionSheetDialog.ActionSheetItem>();
            menuItems.add(new ActionSheetDialog.ActionSheetItem(1, "个人中心", R.drawable.n_more_person));
            menuItems.add(new ActionSheetDialog.ActionSheetItem(2, "字体下载", R.drawable.n_more_font));
            menuItems.add(new ActionSheetDialog.ActionSheetItem(3, "云端", R.drawable.n_more_cloud));
            menuItems.add(new ActionSheetDialog.ActionSheetItem(4, "新建", R.drawable.n_more_new));


            // The advanced edition adds eight more entries plus a last entry with no text;
            // otherwise only ids 1 to 4 are shown.
            if (AppConfig.advancedEdition)
            {
                menuItems.add(new ActionSheetDialog.ActionSheetItem(7, "对接包管理", R.drawable.n_more_app));
                menuItems.add(new ActionSheetDialog.ActionSheetItem(17, "内置对接", R.drawable.n_more_app));
                menuItems.add(new ActionSheetDialog.ActionSheetItem(21, "当前对接", R.drawable.n_loveblack));
                menuItems.add(new ActionSheetDialog.ActionSheetItem(103, "木杆管理", R.drawable.n_appchain));
                menuItems.add(new ActionSheetDialog.ActionSheetItem(5, "电子标签", R.drawable.n_more_rfid));
                menuItems.add(new ActionSheetDialog.ActionSheetItem(6, "打印历史", R.drawable.his));
                menuItems.add(new ActionSheetDialog.ActionSheetItem(8, "设置", R.drawable.n_more_config));
                menuItems.add(new ActionSheetDialog.ActionSheetItem(31, "长文本", R.drawable.m_toolon));

                menuItems.add(new ActionSheetDialog.ActionSheetItem(99, "", R.drawable.n_more_more));
            }

        }

        final ActionSheetDialog dialog = new ActionSheetDialog(context, "更多", menuItems);

        // The switch keys on the id given to each ActionSheetItem above; an id with no matching
        // case does nothing.
        dialog.setItemClickListener(id ->
        {
            switch (id)
            {

                case 1:
                    openPersonalCenter();
                    break;

                case 2:
                    openFontDownload();
                    break;

                case 3:
                    openCloudFiles();
                    break;

                case 4:
                    showSettingsDialog();
                    break;

                case 5:
                    openRfidTags();
                    break;

                case 6:
                    openPrintHistory();
                    break;

                case 7:
                   openPackageManager();
                    break;

                case 8:
                    ToastUtil.showText("待完成");
                    break;

                // Clears the description of every model marked selected in the set passed to
                // showMoreMenu; case 11 below sets it to "1" instead.
                case 12:
                    for (BeanModel l : firstModelSet.getList())
                    {
                        if (l.selected)
                        {
                            l.updateDescription("");
                        }
                    }

                    break;

                case 11:
                    for (BeanModel l : firstModelSet.getList())
                    {
                        if (l.selected)
                        {
                            l.updateDescription("1");
                        }
                    }
                    break;


                case 17:
                   openAssetList();
                    break;
                case 21:
                {
                    // Passes the activity field, which this showMoreMenu call has just set, to the
                    // static print helper.
                    printTestLabel(activity);
                }
                break;
                case 22:
                {
                    requestLabelList();
                }
                break;
                case 31:
                    refreshPrinter();
                    break;
                case 103:
                {
                    openMuganManager();
                }
                break;

                case 99:
                    logBannerLayout();
                    break;
            }
        });
        dialog.show();
    }

    /**
     * Null until the first showMoreMenu call, then holds the item list for the life of this
     * HomeMenu.
     */
    private List<ActionSheetDialog.ActionSheetItem> menuItems;

    private void openMuganManager(){
        Intent intent = new Intent();
        intent.setClass(activity, MuganMngActivity.class);
        activity.startActivity(intent);
    }

    private void refreshPrinter(){
        // Only a connection of type PrinterConnectionFactory is reset; any other connection is
        // left as it is.
        BasePrinter client = PrinterManager.getPrinter().connection;
        if (client instanceof PrinterConnectionFactory){
            ((PrinterConnectionFactory) client).resetConnection();
        }
    }

    private void openCloudFiles()
    {
        Intent intent = new Intent(activity, KMCloudFileActivity.class);
        activity.startActivity(intent);
    }

    private void openFontDownload()
    {
        Intent i = new Intent();
        i.setClass(activity, FontActivity.class);
        activity.startActivity(i);
    }

    private void showSettingsDialog()
    {
        Dialog settingsDialog = new NewModelDialog(activity);
        // create() builds the dialog's content before show() displays it.
        settingsDialog.create();
        settingsDialog.show();
    }

    private void openPackageManager()
    {

        Intent i = new Intent();
        i.setClass(activity, KMPkgMainActivity.class);
        activity.startActivity(i);


    }

    private void openPersonalCenter()
    {
        Intent intent = new Intent(activity, KMPersonalActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Static, so it can be used without a HomeMenu. It sends a fixed one-record XML job, with
     * type2 as the PrintType, two Text lines and a Code, to PrintHelper.printLabel for the given
     * activity.
     */
    public static void printTestLabel(Activity activity){

        PrintHelper printHelper = new PrintHelper(activity, "p12345");
        String type = "jkyhc",type2="1004";
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data><Print><PrintType>"+type+"</PrintType><Code>123456780</Code><Text>测试数据1ZZZZZZ</Text><Text>远山测试YYYYY</Text></Print><Print><PrintType>"+type+"</PrintType><Code>123456780</Code><Text>ZZZZZZZZZZZ</Text><Text>YYYYYYYYYYYYY</Text></Print><Print><PrintType>"+type+"</PrintType><Code>123456780</Code><Text>ZZZZZZZZZZZ</Text><Text>YYYYYYYYYYYYY</Text></Print></Data>";

        xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data><Print><PrintType>"+type2+"</PrintType><Text>tel</Text><Text>address</Text><Code>qrCode</Code></Print></Data>";

                printHelper.printLabel(xml,null,true);

    }
    private void openPrintHistory()
    {
        Intent intent = new Intent();
        intent.setClass(activity, KMPersonPrintHisActivity.class);
        activity.startActivity(intent);
    }

    private void openRfidTags()
    {
        Intent intent = new Intent();
        intent.setClass(activity, RfidMain.class);
        activity.startActivity(intent);
    }

    private void openAssetList()
    {

                    Intent intent = new Intent();
                    intent.setClass(activity, KMAssetListActivity.class);
                    activity.startActivity(intent);

    }

    private void logBannerLayout()
    {
        int[] xy = new int[2];

        String str = "屏幕:" + ScreenUtil.screenHeight;
        Logger.logPlain(str);

        // Expects the current activity's layout to hold ll_banner, ll_labellist, ll_more and
        // ll_log. Each size is logged as top, then height, in pixels, for example "广告:300,480".
        final RelativeLayout rl = (RelativeLayout) activity.findViewById(R.id.ll_banner);
        str = rl.getTop() + "," + rl.getHeight();

        rl.getLocationOnScreen(xy);
        str = "广告:" + str;
        Logger.logPlain(str);

        LinearLayout ll = (LinearLayout) activity.findViewById(R.id.ll_labellist);
        str = ll.getTop() + "," + ll.getHeight();
        str = "标签:" + str;
        Logger.logPlain(str);

        ll = (LinearLayout) activity.findViewById(R.id.ll_more);
        str = "更多：" + ll.getTop() + "," + ll.getHeight();
        Logger.logPlain(str);

        // Besides logging, this shows the log area in A4 mode and hides it otherwise.
        activity.findViewById(R.id.ll_log).setVisibility(AppConfig.a4Mode ? View.VISIBLE : View.GONE);
    }



    /**
     * Posts three fixed form fields to a page address mapped through KMConfig.serverUrl. The raw
     * reply is shown in a toast without any parsing.
     */
    private void requestLabelList(){

        RequestParams params = new RequestParams();
        params.put("json", "1");
        params.put("type", "A06");
        params.put("op", "LS");
        String url = KMConfig.serverUrl("http://203.0.113.10/CFDA_CompWEB/getpage");
        HttpClient.requestWithCallback(activity,url,params,new NetworkCallback()
        {
            @Override
            public void onData(String data){
                ToastUtil.showText(data);
            }
        });
    }
}
