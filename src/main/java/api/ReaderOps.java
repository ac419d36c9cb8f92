package api;

import android.content.Context;

import model.TagData;

public interface ReaderOps {

    /**
     * Returns a String; SingletonReader passes all eight arguments to its delegate by position.
     */
    String writeTag(String epc, int memBank, int wordAddr, int wordLen, String data, int pwd, int timeoutMs, int minRetry);

    boolean isOpen();

    boolean isStarted();
    /**
     * 连接是否准备就绪
     * @return true 如果连接已准备就绪，否则 false
     */
    boolean isReady();

    /**
     * 获取版本号
     * @return 当前版本号
     */
    String getVersion();

    /**
     * 读取标签
     * @param epc 标签的EPC值
     * @param memBank 标签的内存区域
     * @param wordAddr 标签的字地址
     * @param wordLen 标签的字长
     * @return 读取的标签数据
     */
    String readTag(String epc, int memBank, int wordAddr, int wordLen);

    /**
     * 获取最后读取的标签信息
     * @return 最后读取的标签信息
     */
    TagData getLastTag();

    /**
     * SingletonReader returns the delegate's result and passes the Context through as given.
     */
    boolean init(Context context);
}
