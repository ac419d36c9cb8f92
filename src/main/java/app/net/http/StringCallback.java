/*
 * Callback interface that delivers a single string result.
 */
package app.net.http;

/**
 * 把 String作为接口回调结果。
 */
public interface StringCallback {
    public void onResult(String str);
}
