/*
 * Sends every log call to Logcat, to a per-day text file on external storage and, through a
 * broadcast limited to the app's own package, to an optional on-screen TextView. Static methods
 * lazily create one shared instance, minstance, whose constructor registers the receiver. logMsg
 * stamps the short time, appends the line to the file and broadcasts it; the receiver's AddMsgLine
 * appends it to the view or buffers it in msgText until init supplies a view. init binds a view
 * and log name, and end unregisters the receiver. Simple alert dialogs are offered as well.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Clog {
    /**
     * Root of the log files; writeLogFile puts the daily files in a sub-folder named after
     * m_logName.
     */
    private final String LOG_PATH = Environment.getExternalStorageDirectory().getPath() + "/log";
    /**
     * Initial target only; writeLogFile reassigns it whenever KMTime.hasChangeDay(LastDay) is
     * true, while outF appends to whatever path is current.
     */
    private String LOG_FILE = LOG_PATH + "/log00.txt";
    private int LastDay = -1;
    /**
     * Line cap for the on-screen view; above it AddMsgLine trims the text to about the last 500
     * lines.
     */
    private static final int keepLine = 1000;
    private TextView m_msgView = null;
    private ScrollView m_scroll = null;

    /**
     * Receives the lines sent by logMsg. A null extra is shown as "X", and text starting with "$"
     * is also shown as a toast.
     */
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_MESSAGE)) {
                String v = intent.getStringExtra("msg");
                if (null == v) {
                    v = "X";
                }
                if (v.indexOf("$") == 0) {
                    KMToast.show(v);
                }
                AddMsgLine(v);
            }
        }
    };

    private static final String INTERNAL_ACTION_MSGHEAD = "action.message_ACTION.";
    private static Clog minstance = null;
    private String m_logName;
    /**
     * The fixed prefix plus the app name, set in the constructor; the sender and the receiver
     * filter both use it.
     */
    private String ACTION_MESSAGE;

    public Clog() {
        m_msgView = null;
        IntentFilter filter = new IntentFilter();
        m_logName = KMApplication.getAppName();
        ACTION_MESSAGE = INTERNAL_ACTION_MSGHEAD + m_logName;
        filter.addAction(ACTION_MESSAGE);
        Context context = KMApplication.getApplication().getApplicationContext();
        if (null != context) {
            // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering to
            // this receiver; older versions use the plain overload.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(mRefreshBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(mRefreshBroadcastReceiver, filter);
            }
        }
    }

    /**
     * Calling init again swaps the view or log name; an existing instance is reused, so its
     * receiver is not registered a second time.
     */
    public static void init(String logName, TextView msgView) {
        if (minstance == null) {
            minstance = new Clog();
        }
        minstance.Init(logName, msgView);
        KMLog.initDefaultLogLevel();
    }

    public static void end() {
        minstance.End();
    }

    /**
     * Appends the buffer as is, with no timestamp or line break, and needs an instance created by
     * an earlier call.
     */
    public static void outF(StringBuffer sb) {
        try {
            FileWriter fw = new FileWriter(minstance.LOG_FILE, true);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.append(sb);
            bw.flush();
            bw.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void e(Exception ex) {
        ex.printStackTrace();
    }

    /**
     * An empty name falls back to the app name, and a changed name resets LastDay to -1, which the
     * next write passes to KMTime.hasChangeDay when choosing the file. A new view takes over the
     * old view's text, or the lines buffered in msgText if none was bound, and its parent is kept
     * for scrolling only when it is a ScrollView.
     */
    private void Init(String logName, TextView msgView) {
        if (TextUtils.isEmpty(logName)) {
            logName = KMApplication.getAppName();
        }
        if (!m_logName.equals(logName)) {
            LastDay = -1;
            m_logName = logName;
        }
        if (msgView != null) {
            String last = msgText;
            if (m_msgView != null) {
                last = m_msgView.getText().toString();
            }
            m_msgView = msgView;
            m_scroll = null;
            ViewParent p = m_msgView.getParent();
            if (p instanceof ScrollView) {
                m_scroll = (ScrollView) p;
            } else {
                m_scroll = null;
            }
            m_msgView.setText(last);
        }
    }

    /**
     * The exit line is logged before unregistering; after this, lines still reach Logcat and the
     * file but no view.
     */
    private void End() { //退出
        v("退出");
        Context context = KMApplication.getApplication().getApplicationContext();
        if (null != context) {
            context.unregisterReceiver(mRefreshBroadcastReceiver);
        }
        m_msgView = null;
    }

    /**
     * Each log call ends here, and the same timestamped line goes to the file and, as the "msg"
     * extra, to this package's receiver.
     */
    private void logMsg(String msg) {
        String lgmsg = KMString.getShortTime() + " " + msg;
        writeLogFile(lgmsg);
        Context context = KMApplication.getApplication().getApplicationContext();
        if (null != context) {
            Intent intent = new Intent(ACTION_MESSAGE);
            intent.setPackage(context.getPackageName());
            intent.putExtra("msg", lgmsg);
            context.sendBroadcast(intent);
        }
    }

    private void writeLogFile(String msg) {
        // When this is true the file becomes LOG_PATH/m_logName/ followed by KMTime.getDay()
        // padded to two digits, e.g. 5 gives "05.txt". If the folder can't be created the line is
        // dropped.
        if (KMTime.hasChangeDay(LastDay)) {
            LastDay = KMTime.getDay();
            File dirl = new File(LOG_PATH + "/" + m_logName);
            LOG_FILE = dirl + String.format("/%02d.txt", LastDay);
            if (!dirl.exists()) {
                if (!dirl.mkdirs()) {
                    return;
                }
            }
            File fileLog = new File(LOG_FILE);
            if (fileLog.exists()) {
                // 日志文件不是本月的则删除
                SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
                Date date = new Date();
                // The "yyyyMM" pattern turns year and month into one integer, so a single
                // comparison catches any change of month.
                int thisMonth = Integer.valueOf(format.format(date));
                date.setTime(fileLog.lastModified());
                int fileMonth = Integer.valueOf(format.format(date));
                if (thisMonth != fileMonth) {
                    if (!fileLog.delete()) {
                        KMToast.show("无法删除老日志文件");
                    }
                }
            }
        }
        // If createNewFile returns false the line is dropped; an IOException here is ignored and
        // the write below is still tried.
        File fileLog = new File(LOG_FILE);
        if (!fileLog.exists()) {
            try {
                if (!fileLog.createNewFile()) {
                    KMToast.show("无法创建新日志目录");
                    return;
                }
            } catch (IOException e) {

            }
        }

        BufferedWriter bw = null;
        try {
            FileWriter fw = new FileWriter(LOG_FILE, true);
            // Each line ends with "\r\n"; the append-mode writer is closed in finally even when
            // append fails.
            msg += "\r\n";
            bw = new BufferedWriter(fw);
            bw.append(msg);
        } catch (Exception ex) {
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {

            }
        }
    }

    /**
     * Collects lines that arrive while no view is bound; Init copies them into the first view
     * given.
     */
    private String msgText = "";
    public static void showException(final Context context, String msg) {
        showMessage(context, "意外", msg);
    }

    /**
     * The context must be able to host a dialog, such as an Activity; the button only closes the
     * dialog.
     */
    public static void showMessage(final Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);  //先得到构造器
        builder.setTitle(title).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setMessage(msg).create().show();
    }

    /**
     * When lines exceeds the cap, m = lines - 500 newlines are skipped and the text is cut at the
     * last one. With 1001 lines, m starts at 501, the loop stops on the 501st newline, and about
     * 500 lines remain, beginning with that newline. getLineCount counts wrapped display lines, so
     * when there are fewer than m newline characters, i reaches count and the view is emptied.
     */
    private void AddMsgLine(String s) {
        if (null == minstance.m_msgView) {
            msgText += s + "\n";
            return;
        }
        minstance.m_msgView.append(s);
        minstance.m_msgView.append("\n");
        int lines = minstance.m_msgView.getLineCount();
        if (lines > keepLine) {
            // 只保留最后的行，截断处从换行符开始
            CharSequence ct = minstance.m_msgView.getText();
            int count = ct.length();
            int m = lines - 500;
            int i = 0;
            for (i = 0; i < count; i++) {
                if (ct.charAt(i) == '\n') {
                    m--;
                    if (m <= 0) break;
                }
            }
            minstance.m_msgView.setText(ct.subSequence(i, count));
        }
        if (minstance.m_scroll != null ){
            scroll2Bottom(minstance.m_scroll, minstance.m_msgView);
        }
    }




    /**
     * Posting defers the scroll to a later message on the current thread's Looper, which new
     * Handler() requires. The offset is clamped at 0 when the content is shorter than the
     * ScrollView.
     */
    private void scroll2Bottom(final ScrollView scroll, final View inner) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                // 内层高度超过外层
                int offset = inner.getMeasuredHeight() - scroll.getMeasuredHeight();
                if (offset < 0) {
                    offset = 0;
                }
                scroll.scrollTo(0, offset);
            }
        });
    }

    /**
     * String.format uses the default locale, and the result is logged as v(String).
     */
    public static void v(String et, Object... args) {
        String msg = String.format(et, args);
        v(msg);
    }

    /**
     * A null message first logs the caller's stack under tag "AA", then logs "Xnull"; the Logcat
     * tag is the current log name.
     */
    public static void v(String msg) {
        if (msg == null) {
            VStack("AA", "");
            msg = "Xnull";
        }
        if (minstance == null) {
            minstance = new Clog();
        }
        Log.v(minstance.m_logName, msg);
        doLog(msg);
    }

    /**
     * The Logcat tag becomes the log name, "/" and lvs, but only msg reaches the file and the
     * view.
     */
    public static void V(String lvs, String msg) {
        if (minstance == null) {
            minstance = new Clog();
        }
        Log.v(minstance.m_logName + "/" + lvs, msg);
        doLog(msg);
    }

    public static void VStack(String lv, String msg) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        V(lv, msg);
        int st = 3;
        for (int i = st; i < elements.length; i++) {
            if (i >= st + 7) {
                return;
            }
            String fileName = elements[i].getFileName();
            if (!TextUtils.isEmpty(fileName)) {
                fileName = fileName.substring(0, fileName.indexOf("."));
            }
            String stack = String.format(Locale.getDefault(), "%s.%s[%d]-[%d]", fileName, elements[i].getMethodName(), Thread.currentThread().getId(), elements[i].getLineNumber()) + ":";
            v("T" + i + ":" + stack);
        }
    }

    private static void doLog(String msg) {
        if (minstance == null) {
            minstance = new Clog();
        }
        minstance.logMsg(msg);
    }

    /**
     * Uses the current log name as the Logcat tag.
     */
    public static void e(String ms) { //在小窗口上
        if (minstance == null) {
            minstance = new Clog();
        }
        Clog.e(minstance.m_logName, ms);
    }

    /**
     * e, I, d and w differ only in Logcat priority; the file and the view get the same untagged
     * text.
     */
    public static void e(String tag, String ms) { //在小窗口上
        Log.e(tag, ms);
        doLog(ms);
    }

    public static void I(String tag, String ms) { //在小窗口上
        Log.i(tag, ms);
        doLog(ms);
    }

    public static void d(String tag, String ms) { //在小窗口上
        Log.d(tag, ms);
        doLog(ms);
    }

    public static void w(String tag, String ms) { //在小窗口上
        Log.w(tag, ms);
        doLog(ms);
    }
}
