/*
 * Takes log lines from static helpers and from tagged instances, passes each to android.util.Log,
 * and routes it through one lazily created Logger that time-stamps it, may append it to a daily
 * file, and broadcasts it within the app package. The receiver of that same instance takes the
 * broadcast back, may show a toast, and appends the line to an attached TextView, or to a capped
 * pending buffer until a view is attached. Tagged loggers live in a name map and in a list
 * starting at head. Their level decides which methods forward, and updateLevels, called from
 * attachView, replaces levels below 2 with a default that depends on the build.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class Logger {
    // Root of all log files, under the external storage directory.
    private final String logDir = Environment.getExternalStorageDirectory().getPath() + "/log";
    // Used until writeToFile first picks a file for the day.
    private String logFile = logDir + "/log00.txt";
    // Passed to DateUtil2.isDayChanged to decide when writeToFile picks a new file; bindView sets
    // it back to -1 when the category changes.
    private int lastDay = -1;
    private TextView logView = null;
    private ScrollView scrollView = null;
    private String category;
    private String actionName;
    // Holds lines while no TextView is bound; bindView moves it into the view.
    private String pendingText = "";
    // Acts only on this logger's own action; a missing "msg" extra shows as "X", and the "toast"
    // extra is set by sendLine for lines starting with "$".
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(actionName)) {
                String msg = intent.getStringExtra("msg");
                if (msg == null) {
                    msg = "X";
                }
                if (intent.getBooleanExtra("toast", false)) {
                    ToastUtil.showText(msg);
                }
                appendLine(msg);
            }
        }
    };
    // The one instance behind every static method, created on first use by whichever static method
    // runs first.
    @SuppressLint("StaticFieldLeak")
    private static Logger instance;

    private void appendLine(String msg) {
        msg += "\n";
        if (logView == null) {
            pendingText += msg;
            // Above 10,000 characters only the last 5,000 are kept.
            if (pendingText.length() > 1000 * 10) {
                pendingText = pendingText.substring(pendingText.length() - 1000 * 5);
            }
        } else {
            logView.append(msg);
            int line = logView.getLineCount();
            // When the view passes 1000 lines it is cut to about 500. Example: with 1001 lines,
            // line becomes 501 and the scan stops at the 501st newline; offset then points at that
            // newline, so the kept text starts with it.
            if (line > 1000) {
                int offset = 0;
                CharSequence text = logView.getText();
                int length = text.length();
                line = line - 1000 / 2;
                for (int i = 0; i < length; i++, offset++) {
                    if (text.charAt(i) == '\n') {
                        line--;
                        if (line <= 0) {
                            break;
                        }
                    }
                }
                logView.setText(text.subSequence(offset, length));
            }
            if (scrollView != null) {
                scrollToBottom(scrollView, logView);
            }
        }
    }

    // The action name includes the app label, and the receiver is registered on the application
    // context, so it stays registered for as long as the process runs. From API 33 it is
    // registered as not exported, so outside broadcasts do not reach it.
    public Logger() {
        IntentFilter intentFilter = new IntentFilter();
        category = KMApplication.getAppLabel();
        actionName = "action.message_ACTION." + category;
        intentFilter.addAction(actionName);
        Context applicationContext = KMApplication.getApplication().getApplicationContext();
        if (applicationContext != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                applicationContext.registerReceiver(receiver, intentFilter);
            }
        }
    }

    public static void logVerbose(String tag, String msg) {
        if (instance == null) {
            instance = new Logger();
        }
        // Unlike the other level methods, the Log tag is prefixed with the category and the shown
        // line keeps "tag:" in front.
        Log.v(instance.category + "/" + tag, msg);
        sendToInstance(tag + ":" + msg);
    }

    public static void logTrace(String tag, String msg) {
        // Captured before logVerbose runs; the loop then skips the first three frames and prints
        // at most nine more, each as for example "T3:Foo.bar[1]-[42]:", giving file base name,
        // method, thread id and line number.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        logVerbose(tag, msg);
        for (int i = 3; i < stackTrace.length && i < 12; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];
            String filename = stackTraceElement.getFileName();
            if (!TextUtils.isEmpty(filename) && filename.indexOf(".") >= 0) {
                filename = filename.substring(0, filename.indexOf((".")));
            }
            String str = String.format(Locale.getDefault(), "%s.%s[%d]-[%d]", filename, stackTraceElement.getMethodName(),
                    Thread.currentThread().getId(), stackTraceElement.getLineNumber()) + ":";

            logPlain("T" + i + ":" + str);
        }
    }

    // Only msg is shown and broadcast; the tag goes to Log alone.
    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
        sendToInstance(msg);
    }

    private static void sendToInstance(String msg) {
        if (instance == null) {
            instance = new Logger();
        }
        instance.sendLine(msg);
    }

    public static void printError(Exception e) {
        e.printStackTrace();
    }

    // Uses the current category as the Log tag.
    public static void logError(String msg) {
        if (instance == null) {
            instance = new Logger();
        }
        logErrorTagged(instance.category, msg);
    }

    public static void logErrorTagged(String tag, String msg) {
        Log.e(tag, msg);
        sendToInstance(msg);
    }

    // Binds the view and then recomputes the tagged loggers' levels, so levels below 2 only take
    // their build default once a view has been attached.
    public static void attachView(String category, TextView logView) {
        if (instance == null) {
            instance = new Logger();
        }
        instance.bindView(category, logView);
        updateLevels();
    }

    private void bindView(String category, TextView logView) {
        // An empty category falls back to the app label.
        if (TextUtils.isEmpty(category)) {
            category = KMApplication.getAppLabel();
        }
        // A change of category sets lastDay to -1 so that writeToFile can choose a file under the
        // new category's folder.
        if (!this.category.equals(category)) {
            lastDay = -1;
            this.category = category;
        }
        // A null view keeps the current binding; otherwise the text moves over from the old view
        // or from the pending buffer, and the ScrollView is found only if it is the view's direct
        // parent.
        if (logView != null) {
            String text = this.logView != null
                    ? this.logView.getText().toString()
                    : this.pendingText;
            this.logView = logView;
            this.scrollView = null;
            ViewParent parent = logView.getParent();
            if (parent instanceof ScrollView) {
                this.scrollView = (ScrollView) parent;
            }
            this.logView.setText(text);
        }
    }

    private void sendLine(String msg) {
        // A leading "$" asks the receiver for a toast; the "$" stays in the text. A null msg gives
        // no toast and is shown as "null" after the time.
        boolean toast = msg != null && msg.indexOf("$") == 0;
        msg = StringUtils.getCurrentTime() + " " + msg;
        // Writing to the file happens only when the "USERPROPOTYPE" preference is true.
        if (PrefsHelper.getInstance().getBoolean("USERPROPOTYPE", false)) {
            writeToFile(msg);
        }
        Context applicationContext = KMApplication.getApplication().getApplicationContext();
        if (applicationContext != null) {
            // setPackage limits delivery to this app; the text reaches the view only in the
            // receiver, not on the caller's thread.
            applicationContext.sendBroadcast(new Intent(actionName)
                    .setPackage(applicationContext.getPackageName())
                    .putExtra("msg", msg)
                    .putExtra("toast", toast));
        }
    }

    private void scrollToBottom(final ScrollView scrollView, final View inner) {
        // new Handler() uses the calling thread's Looper, so the scroll runs later on that thread;
        // the position is clamped to 0 when the content is shorter than the ScrollView.
        new Handler().post(() -> {
            if (scrollView != null && inner != null) {
                int bottomPos = inner.getMeasuredHeight() - scrollView.getMeasuredHeight();
                if (bottomPos < 0) {
                    bottomPos = 0;
                }
                scrollView.scrollTo(0, bottomPos);
            }
        });
    }

    public static void showError(Context context, String msg) {
        showDialog(context, "意外", msg);
    }

    // The button callback is empty; pressing it only closes the dialog.
    public static void showDialog(Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setPositiveButton("确定", (dialog, which) -> {
        });
        builder.setMessage(msg).create().show();
    }

    public static void logPlain(String msg) {
        if (instance == null) {
            instance = new Logger();
        }
        // A null msg first logs a stack trace under tag "AA", then is shown as "Xnull".
        if (msg == null) {
            logTrace("AA", "");
            msg = "Xnull";
        }
        Log.v(instance.category, msg);
        sendToInstance(msg);
    }

    public static void logFormatted(String format, Object... args) {
        // Formats with the default locale; a format that does not match args throws before
        // anything is logged.
        String msg = String.format(format, args);
        logPlain(msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
        sendToInstance(msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
        sendToInstance(msg);
    }

    public static void show(String msg) {
        logPlain(msg);
    }

    // Does nothing before the instance exists, and does not touch the log file.
    public static void clearLog() {
        if (instance != null) {
            instance.pendingText = "";
            if (instance.logView != null) {
                instance.logView.setText("");
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void writeToFile(String msg) {
        // One file per day of the month under the category's folder, for example day 5 gives
        // ".../log/<category>/05.txt". An existing file last modified in another month is deleted,
        // so each day slot only holds the current month. If mkdirs fails, lastDay is not updated
        // and the choice is tried again on the next call.
        if (DateUtil2.isDayChanged(lastDay)) {
            int date = DateUtil2.dayOfMonth();
            File logDir = new File(this.logDir + "/" + category);
            logFile = logDir + String.format("/%02d.txt", date);
            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    return;
                }
            }
            File logFile = new File(this.logFile);
            if (logFile.exists()) {
                SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");
                int thisMonth = Integer.parseInt(monthFormat.format(new Date()));
                int fileMonth = Integer.parseInt(monthFormat.format(logFile.lastModified()));
                if (thisMonth != fileMonth) {
                    if (!logFile.delete())
                        ToastUtil.showText("无法删除老日志文件");
                }
            }
            lastDay = date;
        }
        File file = new File(logFile);
        if (!file.exists()) {
            try {
                // An IOException here is ignored, and the write below is still attempted.
                if (!file.createNewFile()) {
                    ToastUtil.showText("无法创建新日志目录");
                    return;
                }
            } catch (IOException e) {
            }
        }
        BufferedWriter bw = null;
        try {
            // Opens in append mode and closes after each line; any write error is ignored and the
            // line is lost.
            FileWriter fileWriter = new FileWriter(logFile, true);
            msg += "\r\n";
            //FileOutputStream 是写二进制数据的，而 FileWriter 是写文本数据的
            bw = new BufferedWriter(fileWriter);
            bw.append(msg);
        } catch (Exception e) {
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // 实现对日志进行分等级开关，可按照每一个logger进行分别设置，以及对输出做标记 (getLogger)

    private static int defaultLevel = 1;

    // Most recently created tagged logger; every tagged logger links to the one made before it
    // through next.
    private static Logger head = null;

    private String tag;

    // 当前Logger的日志级别,小于2时由updateLevels改为默认级别
    private int level;

    private Logger next = null;

    // Adds the logger to the head list and to the map under its upper-cased tag; it registers no
    // receiver, and its output goes through the shared instance.
    protected Logger(String tag, int level) {
        this.tag = tag;
        this.level = level;
        this.next = Logger.head;
        Logger.head = this;
        loggers.put(tag.toUpperCase(), this);
    }

    public boolean isVerboseEnabled() {
        // Thresholds: level 2 enables every method, 4 enables info, warn and error, 6 enables only
        // error, and above 6 nothing. For example, level 4 fails isDebugEnabled (4 <= 3) but
        // passes isInfoEnabled.
        return this.level <= 2;
    }

    public boolean isDebugEnabled() {
        return this.level <= 3;
    }

    public boolean isInfoEnabled() {
        return this.level <= 4;
    }

    private boolean isWarnEnabled() {
        return this.level <= 5;
    }

    public boolean isErrorEnabled() {
        return this.level <= 6;
    }


    public void debug(String message) {
        if (isDebugEnabled()) {
            logDebug(this.tag, message);
        }
    }

    public void error(String message) {
        if (isErrorEnabled()) {
            logErrorTagged(this.tag, message);
        }
    }

    public void errorFormatted(String format, Object... args) {
        if (isErrorEnabled()) logErrorTagged(this.tag, String.format(format, args));
    }


    public void info(String message) {
        if (isInfoEnabled()) {
            logInfo(this.tag, message);
        }
    }

    public void infoFormatted(String format, Object... args) {
        if (isInfoEnabled()) logInfo(this.tag, String.format(format, args));
    }

    public void warn(String message) {
        if (isWarnEnabled()) logWarning(this.tag, message);
    }


    public void verbose(String message) {
        if (isVerboseEnabled()) {
            logVerbose(this.tag, message);
        }
    }

    public void verboseFormatted(String format, Object... args) {
        if (isVerboseEnabled()) logVerbose(this.tag, String.format(format, args));
    }

    public void warnFormatted(String format, Object... args) {
        if (isWarnEnabled()) logWarning(this.tag, String.format(format, args));
    }


    // Logger设置
    private static Map<String, Logger> loggers = new HashMap<>();

    // Uses defaultLevel as it is at call time: 1 before the first updateLevels.
    public static Logger getLogger(String tag) {
        return getLogger(tag, defaultLevel);
    }

    public static Logger getLogger(String tag, int level) {
        // Names are matched without regard to case; an existing logger is returned unchanged and
        // the level argument is then ignored.
        String name = tag.toUpperCase();
        return loggers.containsKey(name) ? loggers.get(name) : new Logger(tag, level);
    }

    public static void updateLevels() {
        // A develop build gets 2 and any other build 4; for example a logger made before
        // attachView with level 1 becomes 4 in a release build, which turns off its verbose and
        // debug output, while loggers given 2 or more keep their level.
        defaultLevel = KMApplication.isDevelopBuild() ? 2 : 4;
        int defLevel = defaultLevel;
        Logger logger = head;
        while (null != logger) {
            if (logger.level < 2) {
                // 更新为新的默认级别
                logger.level = defLevel;
            }
            logger = logger.next;
        }
    }
}
