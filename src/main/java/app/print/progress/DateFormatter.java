/*
 * Callback for a selection that receives the chosen model id as a string.
 */
package app.print.progress;

/**
 * 选择结果的回调：选中的模板号
 */
public interface DateFormatter {
    void onSelected(String modelId);
}
