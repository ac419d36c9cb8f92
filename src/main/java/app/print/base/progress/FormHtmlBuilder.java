/*
 * Builds an HTML page with one labelled input per field plus submit and cancel buttons, along with
 * the script that the page's submit calls. The two builders belong together: the form's onsubmit
 * calls submitForm from buildScript, which passes the joined key=value pairs to
 * JSInterface.processFormSubmit. Cancel calls JSInterface.processFormCancel directly, so the page
 * needs a JSInterface object to be present.
 */
package app.print.base.progress;

import android.text.TextUtils;

import java.util.List;

/**
 * 生成网页表单：每个字段一行，提交时把"key=value"用';'连接后交给JSInterface.processFormSubmit
 */
public class FormHtmlBuilder {

    public static class FormField {
        public String title;
        public String key;
        public String value;
        /**
         * Written into the input's type attribute and defaults to a plain text box.
         */
        public String type = "text";

        public FormField(String title, String key, String value) {
            this.title = title;
            this.key = key;
            this.value = value;
        }
    }

    public static String buildHtml(List<FormField> fields) {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body>");
        sb.append("<form id=\"form\" onsubmit=\"submitForm();return false;\">");
        for (FormField field : fields) {
            // Title, key, type and value are HTML-encoded, so quotes or angle brackets in them
            // stay inside their attributes. A null value gives an empty box.
            sb.append("<p>").append(TextUtils.htmlEncode(field.title)).append("<br><input name=\"")
                    .append(TextUtils.htmlEncode(field.key)).append("\" type=\"").append(TextUtils.htmlEncode(field.type))
                    .append("\" value=\"").append(TextUtils.htmlEncode(field.value == null ? "" : field.value)).append("\"></p>");
        }
        sb.append("<input type=\"submit\" value=\"确定\"> <input type=\"button\" value=\"取消\" onclick=\"JSInterface.processFormCancel()\">");
        sb.append("</form></body></html>");
        return sb.toString();
    }

    public static String buildScript() {
        // Only elements with a name are sent, so the unnamed submit and cancel buttons are left
        // out. For example, fields a=1 and b=2 send "a=1;b=2". callJS resets the form to its
        // initial values.
        return "function submitForm(){var f=document.getElementById('form');var s=[];"
                + "for(var i=0;i<f.elements.length;i++){var e=f.elements[i];if(e.name)s.push(e.name+'='+e.value);}"
                + "JSInterface.processFormSubmit(s.join(';'));}"
                + "function callJS(){document.getElementById('form').reset();}";
    }
}
