/*
 * Holds the app's global settings as static fields: request and message codes, preference key
 * strings, server URLs and on-device storage paths. Server URLs are fixed at class load.
 * KMServerHost goes through serverUrl, which can swap in the host from the kmeditor.server system
 * property, and the url fields concatenate HttpServer once, so later writes to HttpServer leave
 * them unchanged. Every path getter builds on contentPathString, so setContentPath must run first;
 * it sets that root and creates or empties the working directories. normalApp turns relative
 * server paths into absolute ones against HttpServer.
 */
package com.brabevia.kmlib.kmapi;

import android.os.Environment;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMFile;

import java.io.File;

public class KMConfig {

    public static boolean bNEWVERSION = false;
    public static int rfidType = 0;
    public static boolean bDEBUG = false;
    public static final int MSG_REFRESH = 0;
    public static final int MSG_REFRESHCOMPLETE = 1;
    public static final int VV_NEWFREEDRAW = 111;
    public static final int VV_EDITREEDRAW = 112;
    public static final int VV_RECOGNISE = 106;
    public static final int VV_PERMISSIONREQUEST0 = 4000;
    public static final int VV_PERMISSIONREQUEST1 = 4001;
    public static final int VV_PERMISSIONREQUEST2 = 4002;
    public static final int VV_PERMISSIONREQUEST3 = 4003;
    public static final int VV_PERMISSIONREQUEST4 = 4004;
    public static final int VV_PERMISSIONREQUEST5 = 4005;
    /**
     * Evaluated during class loading, so kmeditor.server must be set before KMConfig is first
     * touched. The default has nothing after its port, so when the property is set, the result is
     * just the property value without a trailing slash.
     */
    public static final String KMServerHost = serverUrl("http://203.0.113.10:8085");
    public static final String PROJECTACT = "PROJECTACT";
    public static final String PROJECTGROUPID = "PROJECTGROUPID";
    public static final String PROJECTITEMID = "PROJECTITEMID";
    public static final String PROJECTID = "PROJECTID";
    public static final String FILE_REJUST = "FILES_REJUST";
    public static final String LOCAL_LANGUAGE = "LOCAL_LOANGUAGE";
    public static final String APPRUNCOUNT = "APPRUNCOUNT";
    public static final String APPRUNMODE = "APPRUNMODE";
    public static final String APPVERSION = "APPVERSION";
    public static final String LASTEXCELURL = "LASTEXCELLURL";
    public static final String PRINTER_CHKSTATUS = "PRINTER_CHKSTATUS";
    public static final String PRINTER_CHKBATTERY = "PRINTER_CHKBATTERY";

    public static final int colorUntouch = 0x252E42;
    public static final int colorTouch = 0x3C3F4C;
    public static int main_bottom = 2;
    public static int main_topHead = 1;
    public static int main_bodycolorPrimary = 3;
    public static int main_bodycolorSecond = 4;
    // USER
    public static String HttpServer = KMServerHost;
    // FIELAD
    public static String urlnews = HttpServer + "/news/list";
    public static String urlfile = HttpServer + "/file";
    public static String urlfiledown = HttpServer + "/file/down";
    public static String urlfileup = HttpServer + "/file/up";
    public static String urlfilelist = HttpServer + "/file/list";
    // FAVOURITE
    public static String urlfavouriteup = HttpServer + "/favourite/up2";
    public static String urlfavouritelist = HttpServer + "/favourite/list2";
    public static String urlfavouritedown = HttpServer + "/favourite/down";
    public static String urlfavouriteshare = HttpServer + "/favourite/share";
    public static String urlfavouritedel = HttpServer + "/favourite/del";
    public static String urlBanner = HttpServer + "/getBanners";
    /**
     * Passed through serverUrl on its own. Its trailing slash counts as a path, so with the
     * property set it becomes the property host followed by a single slash.
     */
    public static String urlmain = serverUrl("http://www.vendor.example/");
    // * common setting
    public static boolean kmautomonitorPrinter = true;
    public static boolean kmkeepAuto = true;
    /**
     * The online delay, 600000, is ten times the offline one, 60000.
     */
    public static long keepMonitorDelayOffline = 60000;
    public static long keepMonitorDelayOnline = 600000;
    public static String barcod1d_value = "1234567890";
    public static String barcode2d_value = "1234567890";
    public static int Banner_DelayTime = 3000;// banner delaytime ,ms
    public static boolean bEditViewMovable = false;
    public static int nVERSION = 1;
    public static boolean bCopyWithIncreaseSerial = true;
        /*
         ** client pages start define
      */
    // project ..
    public static final int VV_IMPORTEXCEL = 105;
    public static final int VV_IMPORTFILE_SCANCODE = 107;
    public static final int VV_SCANCODE_CONTENT = 108;
    public final static int MSG_LABELREADY = 2011;
    public final static int MSG_BANNERREADY = 2010;
    public static final int VV_OPENADAPTER = 201;
    public static final int VV_SELECTPRINTER = 202;
    public static final int VV_DATADEFINE = 5;
    public static final int VV_PRINTDIRECT = 61;
    public static final int VV_PRINTPREVIEW = 62;
    public static final int VV_LABELPROPERTY = 1999;
    public static final int VV_MANAGETOOLS = 2001;             // 编辑下的元素管理
    // use to import ..
    public static final int VV_DATASOURCESEL = 4;
    public static final int VV_DATASOURCE = 77;
    public static final int VV_SELECTFONT = 95;                // 选择字体
    public static final int VV_LOADBKGIMG = 88;                // 装载图片到背景
    // modify attr .
    public static final int VV_TEXTMODE = 51;
    public static final int VV_TEXTLINESPACE = 52;
    public static final int VV_FONTSIZE = 53;
    public static final int VV_HORZALIGN = 54;
    public static final int VV_VERTALIGN = 55;
    public static final int VV_PAPERTYPE = 60;
    public static final int VV_ELEMENTATTR = 2000;
    // myfiles
    public static final int VV_MYLABELFILE = 3001;
    public static final int VV_CHANGEIMG = 102;
    public static final int VV_CAMERA = 703;
    public static final int VV_LOADIMAGE = 704;                // 装载图片到元素
    public static final int VV_PHOTOZOOM = 705;                // 放大照片用于编辑
    public static final int VV_EDITIMG = 103;
    public static final int VV_IMPORTIMG = 101;
    public static final int VV_SCANCODE = 104;
    // save what you want
    public static final int VV_SAVEANDEXIT = 97;
    public static final int VV_SAVESUCCESS = 99;
    public static final int VV_SAVEANOTHER = 98;
    public static final int VV_LOADSUCCESS = 191;
    /*
     ** client pages defined over
     */
    public static final int IMPORTTEXTASTABLE = 5001;                    // import cvs file text as table
    public static final int IMPORTTEXTASELEMENTS = 5002;
    public static final boolean KMEDITSHOWMODIFIED = false;
    public static final int MSG_SELECTCHANGE = 3001;
    /**
     * Shares the value 2001 with VV_MANAGETOOLS, and MSG_SELECTCHANGE shares 3001 with
     * VV_MYLABELFILE, so a single switch over both groups cannot tell them apart.
     */
    public static final int EDITVIEW_DBLCLICK = 2001;                    // show element's property
    public static final int EDITVIEW_CLICK = 2002;                    // show element's property
    public static final int EDITVIEW_CLICKNULL = 2003;                    // hide element's property
    public static final int EDITVIEW_MOVEORSIZE = 2004;
    public static final int EDITVIEW_UPDATE = 2005;
    /**
     * Empty until setContentPath runs; before that, getHomePath yields /KMUserApp/ at the
     * filesystem root.
     */
    private static String contentPathString = "";
    //外部卡路径
    public static String MainSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String recenteditors = MainSDPath + "/KMUserApp/recenteditors";// 最近一次退出时的编辑内容目录

    public static void setContentPath(String sContentPath) {
        // Assigned first because getDataPath, getLabelPath and getTempPath all read it through
        // getHomePath.
        contentPathString = sContentPath;
        // mkdirs
        File file = new File(contentPathString);
        // The result of each mkdirs is only logged, so a directory that fails to be created
        // neither stops the method nor raises an error.
        if (!file.exists()) {
            boolean exit = file.mkdirs();
            Clog.v("创建根目录：" + contentPathString + exit);
        }
        String path_data = KMConfig.getDataPath();
        file = new File(path_data);
        if (!file.exists()) {
            boolean exit = file.mkdirs();
            Clog.v("创建数据目录：" + path_data + exit);
        }
        String path_labels = KMConfig.getLabelPath();
        file = new File(path_labels);
        if (!file.exists()) {
            boolean exit = file.mkdirs();
            Clog.v("创建标签目录：" + path_labels + exit);
        }
        String path_temp = KMConfig.getTempPath();
        file = new File(path_temp);
        // An existing temp directory is emptied with KMFile.clearDir on every call, so files such
        // as tempphoto.jpg do not survive a second call. The fonts, templates and his directories
        // are not created here.
        if (!file.exists()) {
            boolean exit = file.mkdirs();
            Clog.v("创建临时目录：" + path_temp + exit);
        } else {
            KMFile.clearDir(path_temp);
            Clog.v("清空临时目录：" + path_temp);
        }
    }

    public static String getContentPath() {
        return contentPathString;
    }

    public static String getHomePath() {
        // Always ends in a slash, so most getters append a bare name: for example, root
        // /sdcard/app gives /sdcard/app/KMUserApp/labels/. getDatabasePath adds no trailing slash.
        return  contentPathString + "/KMUserApp/";
    }

    public static String getDatabasePath() {
        return getHomePath() + "database";
    }

    public static String getLabelPath() {
        return getHomePath() + "labels/";
    }

    public static String getDataPath() {
        return getHomePath() + "data/";
    }

    public static String getCommonLabelPath() {
        // The leading slash after the home path yields a doubled separator, as in
        // KMUserApp//common/labels, which java.io.File collapses when it normalizes the path.
        return getHomePath() + "/common/labels";
    }

    public static String getCommonDataPath() {
        return getHomePath() + "/common/data";
    }

    public static String getFontPath() {
        return getHomePath() + "fonts/";
    }

    public static String getTemplatePath() {
        return getHomePath() + "templetes/";
    }

    public static String getTempPath() {
        return getHomePath() + "temp/";
    }

    public static String getTempPhoto() {
        // Like the crop path below, this gives temp//tempphoto.jpg, with the doubled slash
        // collapsed by java.io.File.
        return getTempPath() + "/tempphoto.jpg";
    }

    public static String getTempPhotoCrop() {
        return getTempPath() + "/tempphotocrop.jpg";
    }

    /**
     * Creates the templates directory on demand, ignores whether mkdirs succeeded, and returns the
     * path either way.
     */
    public static String chkexistTemplatePath() {
        String templatepath = getTemplatePath();
        File file = new File(templatepath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return templatepath;
    }

    public static String getHistoryPath() {
        return getHomePath() + "his/";
    }

    /**
     * Returns url with its scheme://host[:port] replaced by the system property kmeditor.server
     * (e.g. http://127.0.0.1:18085) when that is set, else url unchanged.
     */
    public static String serverUrl(String url) {
        // Read on each call, but KMServerHost and urlmain call this only once, during class
        // initialization.
        String server = System.getProperty("kmeditor.server");
        // A null url yields -1 here and is returned as null, and a url without :// is likewise
        // returned unchanged.
        int host = url == null ? -1 : url.indexOf("://");
        if (server == null || server.isEmpty() || host < 0) {
            return url;
        }
        int path = url.indexOf('/', host + 3);
        // Only one trailing slash is removed, so joining with a path that starts with / leaves a
        // single separator.
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        // With no slash after the host, the url had no path, and the property value alone replaces
        // it.
        return path < 0 ? server : server + url.substring(path);
    }

    public static String normalApp(String url) {
        // url must be non-null, since equals is called on it directly. An empty url gives
        // HttpServer itself.
        if (url.equals("")) {
            return HttpServer;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (!url.startsWith("/")) {
                url = HttpServer + "/" + url;
            } else {
                url = HttpServer + url;
            }
        }
        return url;
    }

}
