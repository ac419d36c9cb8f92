package api;

/**
 * ReaderApi registers these as Callback<Object>, so data arrives untyped.
 */
public interface Callback<T> {
    /**
     * 连接状态改变时的回调方法
     * @param state 当前连接状态
     * @param data 相关数据
     */
    void onStateChanged(ConnectionState state, T data);
}
