package com.brabevia.kmeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brabevia.kmlib.kmcommon.common.KMApplication;

import app.crypto.PrinterManager;
import app.util.ClientInfo;
import printer.bluetooth.PrinterDevice;

/**
 * The application (manifest android:name). It is both an app.util.KMApplication and a kmlib
 * KMApplication; on start it loads the stored user and sets the local prefix and the server suffix
 * that withPrefix/withSuffix add.
 */
public class AppKMEditor extends KMApplication {
    // The screens are named, not imported, so that the application does not wait for them to build.
    private static final String MAIN = "com.brabevia.kmeditor.MainActivity";
    private static final String BROWSER = "com.brabevia.kmeditor.ui.KMBrowserActivity";

    @Override
    public void onCreate() {
        super.onCreate();
        setPrefix(AppConfig.getMiscDir());
        setSuffix(AppConfig.serverUrl);
        loadUser();
    }

    public static AppKMEditor getInstance() {
        return (AppKMEditor) app.util.KMApplication.getInstance();
    }

    /**
     * Back to the main screen, which becomes the top of the task; id 1 asks for the personal page.
     */
    public static void gotoMain(Activity activity, int id) {
        Intent intent = new Intent().setClassName(activity, MAIN);
        intent.putExtra("id", id);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens the main screen with the page code "ids": "3" new label, "33" mall, "4" personal.
     */
    public static void startMainActivity(Context context, int ids) {
        Intent intent = new Intent().setClassName(context, MAIN);
        intent.putExtra("ids", String.valueOf(ids));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void gotoBrowser(Context context, CharSequence title, String url) {
        Intent intent = new Intent().setClassName(context, BROWSER);
        intent.putExtra("title", String.valueOf(title));
        intent.putExtra("url", url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void loadUser() {
        loadUserInfo();
    }

    public void reloadUserInfo() {
        loadUserInfo();
    }

    public ClientInfo getClientInfo() {
        return getUserInfo();
    }

    public boolean isAdvanced() {
        return AppConfig.advancedEdition;
    }

    // The printer that is selected now (a blank device while none is).
    public PrinterDevice getPrinterConfig() {
        return PrinterManager.getInstance().getPrinterStatus();
    }
}
