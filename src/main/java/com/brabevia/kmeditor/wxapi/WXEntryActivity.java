/*
 * Lets the Umeng WXCallbackActivity base handle a WeChat share callback in onCreate, then logs
 * that WeChat has returned.
 */
package com.brabevia.kmeditor.wxapi;

import android.os.Bundle;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

import app.util.MessageLog;

/**
 * 微信分享回调接口
 *
 */
public class WXEntryActivity extends WXCallbackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessageLog.logPlain("微信返回");
    }
}
