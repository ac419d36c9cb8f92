/*
 * Single-method callback that receives the submitted fields. Its boolean result decides whether
 * the form closes.
 */
package app.print.base.progress;

import java.util.List;

/**
 * 表单提交回调：返回true表示数据有效，关闭表单
 */
public interface FormValidator {
    boolean validate(List<FormHtmlBuilder.FormField> fields);
}
