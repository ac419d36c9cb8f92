/*
 * Callback that parses a response body as JSON and forwards it to handleResult only when its code
 * field equals HttpClient.SUCCESS_CODE or SUCCESS_MESSAGE. Any other code, including a missing
 * one, shows the msg field as a toast, or a fixed fallback text when msg is empty, and then stops.
 */
package app.net.http;

import android.text.TextUtils;

import app.util.JsonWrapper;
import app.util.Logger;
import app.util.ToastUtil;

public abstract class CloudCallback extends NetworkCallback {
    /**
     * 在这个地方，处理结果。
     *
     */
    public abstract void handleResult(JsonWrapper jw);


    @Override
    public void onResponse(String data, HttpClient.ResultCode rc) {
        Logger.logPlain("网络返回：" + rc + ":" + data);
    }


    /**
     * 继承的子类,不可以重写
     */
    @Override
    public void onData(String data) {
        //防网络时的错误------
        JsonWrapper jw = new JsonWrapper(data);
        String code = jw.getString("code");
        // With the default values, code 10000 or OK passes; any other value, such as 500, ends
        // here and handleResult is never called.
        if (!HttpClient.SUCCESS_CODE.equals(code) && !HttpClient.SUCCESS_MESSAGE.equals(code)) {
            String s = jw.getString("msg");
            if (TextUtils.isEmpty(s)) {
                s = "云端访问未成功";
            }
            ToastUtil.showText(s);
            return;
        }
        //防网络时的错误------
        handleResult(jw);
    }


}
