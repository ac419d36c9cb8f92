package app.util;

// 消息日志 (Logger 的静态接口)
public class MessageLog extends Logger {
}
