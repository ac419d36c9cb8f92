package app.util;

// 分等级的标记日志 (Logger.getLogger)
public class Logger2 extends Logger {
    Logger2(String tag, int level) {
        super(tag, level);
    }
}
