/*
 * Lets the user pick Chinese or English and stores the choice under LANGUAGE in the KMini settings
 * named after the app. It then restarts the app through its launch intent.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMini;

public class DialogSelectLanguage {
    private static Dialog mdlg;

    public static void show(Context context, String currentLanguage) {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_select_language, null);
        RadioButton zh = (RadioButton) layout.findViewById(R.id.language_chinese);
        RadioButton en = (RadioButton) layout.findViewById(R.id.language_english);
        final RadioGroup rgp = (RadioGroup) layout.findViewById(R.id.radioGroup1);
        // currentLanguage must not be null, since equals is called on it; any value other than
        // "english" preselects Chinese.
        if (currentLanguage.equals("english"))
            en.setChecked(true);
        else
            zh.setChecked(true);
        // 关闭所有窗口，重新启动程序
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String language;
                int id = rgp.getCheckedRadioButtonId();
                // Any selection other than the Chinese button saves "en", so the stored codes are
                // "zh" and "en" rather than the "english" name compared above.
                if (id == R.id.language_chinese)
                    language = "zh";
                else
                    language = "en";
                KMini km = new KMini(KMApplication.getAppName());
                km.putStr("LANGUAGE", language);
                // The setting is committed before the restart, so the new language is stored when
                // the app starts again.
                km.commit();
                Clog.v("SAVE LANGUAGE=" + language);

                // mdlg is static and points at the dialog from the latest show call.
                mdlg.hide();
                context.startActivity(intent);
            }
        });
        layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mdlg.hide();
            }
        });
        mdlg = new Dialog(context, R.style.dialog);
        mdlg.setCanceledOnTouchOutside(true);
        mdlg.setContentView(layout);
        mdlg.show();
    }
}
