package app.core.common;

public final class Constants {
    // 与 app.log.Logger 的标签前缀相同
    public static final String TAG_PREFIX = "CW_API_";
}
