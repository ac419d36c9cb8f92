/*
 * Single-method callback that InputDialog hands to DialogEditText through a method reference.
 */
package app.print.progress;

/**
 * 输入框的回调，返回真时关闭对话框
 */
public interface InputCallback {
    boolean onInput(String text);
}
