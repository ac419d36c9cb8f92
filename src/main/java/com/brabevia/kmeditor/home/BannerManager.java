/*
 * Keeps the home screen's banner list. It reads the list from the server or from a saved JSON copy
 * and makes sure each banner image is stored on disk. It then publishes the parsed list in the
 * static banners field and signals the caller's Handler with message 2012. loadBanners prefers the
 * saved copy and only goes to the server when there is none, while handleBannerCommand always asks
 * the server. A server reply also overwrites the saved copy and its update time, so the next
 * loadBanners reads that reply.
 */
package com.brabevia.kmeditor.home;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.HomeBannerEntity;
import com.brabevia.kmlib.kmcommon.view.ResourceUtil;

import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.NetworkUtil;
import app.util.BitmapUtils;
import app.util.FileUtils2;
import app.util.Logger;
import app.util.Md5Utils;
import app.util.PrefsHelper;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Class: BannerManager
 * Description:   手机客户端展示的广告轮播图管理类，负责广告轮播图的更新展示等接口。
 */

public class BannerManager
{

    /**
     * Replaced as a whole after each successful parse, so readers should take it after message
     * 2012 arrives.
     */
    public static ArrayList<HomeBannerEntity> banners;

    public static void handleBannerCommand(MainActivity activity, Handler handler,String cmd){
        // Only the "广告" command is handled; any other string does nothing.
        switch (cmd){
            case "广告":
                fetchBannersFromServer(activity,handler);
                break;
        }
    }

    private static void cacheBannerImage(HomeBannerEntity banner)
    {

       /*
        * 1：判断本地是否有缓存文件，缓存文件的名字取决于后台广告ID
        * 2：判断广告的MD5和缓存文件的MD5是否一致
        * 3：一致说明不用在下载更新
        * 4：不一致要从后台进行下载广告图片缓存到本地
        * */

        String  imageId = banner.getImgId();
        String  imageUrl = banner.getImgUrl();
        String   imageMD5 = banner.getMd5();

        // An id that holds a path separator is skipped, so the cache name built from it cannot
        // point outside the misc directory.
        if (imageId != null && (imageId.indexOf('/') >= 0 || imageId.indexOf(File.separatorChar) >= 0)){
            return;
        }

        String localImageCacheFileName = AppConfig.getMiscDir()
                + imageId + ".jpg" ;

        File localFile = new File(localImageCacheFileName);

        if (FileUtils2.fileExists(localFile)){

            String localFileMD5 = Md5Utils.md5(localFile);

            // The MD5 strings are compared without regard to case. A missing file, a failed hash
            // or a different hash all fall through to a fresh download to the same path.
            if (localFileMD5 != null && localFileMD5.equalsIgnoreCase(imageMD5)){
                return;
            }
        }

        //下载文件
        BitmapUtils.downloadToFile(imageUrl,localImageCacheFileName);
    }

    private static void fetchBannersFromServer(Activity activity,Handler handler)
    {
        try{

            // Without an activity or a connected network no request is sent, and only a log line
            // is written.
            if (activity != null && NetworkUtil.hasConnectedNetwork(activity)){
                Logger.logPlain("广告:下载云端列表");
                HttpClient.requestWithCallback(activity, AppConfig.bannersUrl,null,new NetworkCallback()
                {
                    @Override
                    public void onData(String data){
                        Logger.logPlain("广告:应答");
                        ArrayList<HomeBannerEntity> ks = new Gson().fromJson(data, new TypeToken<ArrayList<HomeBannerEntity>>() {}.getType());
                        // A null parse result leaves banners, the Handler and the saved copy
                        // untouched.
                        if (ks != null){
                            for (HomeBannerEntity b : ks){
                               cacheBannerImage(b);
                            }

                            banners = ks;
                            handler.sendEmptyMessage(2012);

                            //更新本地的banner这一阶段
                            PrefsHelper prefs = PrefsHelper.getInstance();
                            // The raw reply text is saved rather than the parsed list, so
                            // loadBanners can parse it the same way later.
                            prefs.putString2("banners",data);
                            prefs.putString2("bannerUpdate", StringUtils.currentTimeMillisString());
                            prefs.commit();
                        }
                    }
                });
            }else {
                Logger.logPlain(ResourceUtil.getString(R.string.nonet));
            }

        }catch (Exception ex){
            Logger.logPlain("Load Banner:"+ex.getMessage());
        }
    }

    public static void loadBanners(Activity activity, Handler handler)
    {

            //加载本地广告
        String bannerStr = PrefsHelper.getInstance().getString("banners","");
        // When the saved copy is empty or absent, this falls back to the server, whose callback
        // then fills banners and the saved copy.
        if (TextUtils.isEmpty(bannerStr)){
            fetchBannersFromServer(activity, handler);
        }else {
            // A saved copy that fails to parse is ignored silently, and no message is sent.
            try{
                ArrayList<HomeBannerEntity> ks = new Gson().fromJson(bannerStr, new TypeToken<ArrayList<HomeBannerEntity>>() {}.getType());
                if (ks != null){
                    for (HomeBannerEntity b : ks){
                        cacheBannerImage(b);
                    }
                    banners = ks;
                    handler.sendEmptyMessage(2012);
                }
            }catch (Exception ex){

            }
        }

    }
}
