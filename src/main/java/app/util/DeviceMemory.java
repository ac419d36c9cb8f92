/*
 * Two static helpers write device and process memory figures, or the list of running processes, to
 * MessageLog; each gets ActivityManager from the given context.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Writes the memory state and the running processes to the message log.
 */
public class DeviceMemory {

    public static void logMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        Runtime rt = Runtime.getRuntime();
        // Shifting right by 20 gives whole mebibytes, truncated; the process figure is used heap
        // (total minus free) against the maximum heap.
        MessageLog.logPlain("内存: 可用=" + (info.availMem >> 20) + "M, 总共=" + (info.totalMem >> 20)
                + "M, 低内存=" + info.lowMemory + ", 本进程=" + ((rt.totalMemory() - rt.freeMemory()) >> 20)
                + "M/" + (rt.maxMemory() >> 20) + "M");
    }

    public static void logProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        // The process list can be null, and then nothing is logged.
        if (list == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo process : list) {
            MessageLog.logPlain("进程: " + process.processName + "(" + process.pid + ") " + process.importance);
        }
    }
}
