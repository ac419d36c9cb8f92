package app.print.progress;

/**
 * 文本输入框的回调，返回真时关闭对话框
 */
public interface TextInputCallback extends InputCallback {
}
