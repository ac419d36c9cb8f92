/*
 * Base result callback: onData receives the body of a completed request, and onResponse receives
 * no-network and error outcomes, which it only logs by default.
 */
package app.net.http;

import app.util.Logger;

public abstract class NetworkCallback {
    /**
     * 回调函数,用来返回请求的结果
     *
     * @param data 远程服务器返回的数据
     *             data=ERROR表示有问题:可以是有问题的超时;也可以是处理失败
     */
    public abstract void onData(String data);

    public void onResponse(String data, HttpClient.ResultCode rc) {
        // 目前就是返回成功到onData函数中;其他情况,都反应到这里
        Logger.logPlain("网络返回：" + rc + ":" + data);
    }
}
