/*
 * Runs a started background service that periodically syncs a fixed list of data nodes, each
 * uploading (unless download-only) and downloading once its time gap since the last sync has
 * passed. A Handler posts doPeriodicTask, which starts a worker thread running doSyncData. That
 * pass then reposts the task after 30 seconds, or after 2 seconds when the network is down, and
 * the task polls every 2 seconds while syncing is paused. Shared static flags let other code halt
 * the service, pause syncing or query its state. The static helpers search m_synclst, which
 * onCreate fills, so they rely on the service having been created.
 */
package com.brabevia.kmeditor.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.net.KMNetUtil;

import java.util.ArrayList;

public class SyncDataService extends Service {
    public static final String Tag = "同步";
    /**
     * Filled once in onCreate; the static lookup helpers read it, so they depend on the service
     * having been created.
     */
    private static ArrayList<Sync_Node> m_synclst;
    /**
     * Setting this stops the service at the next tick, node step or end of a pass, each of which
     * checks it.
     */
    public static boolean bSyncServiceHalt = false;
    public static boolean bSyncServiceRunning = false;

    /**
     * Pauses syncing without stopping the service; persisted as "BHALTSYNCDATA" by SetSyncState
     * and reloaded in onStart.
     */
    private static boolean bHaltSyncData;
    /**
     * These delays are milliseconds, as passed to Handler.postDelayed.
     */
    private final int FIRST_EVENT_TIMEOUT = 2000;
    private final int PERIODIC_DELAY_TIMEOUT = 2000;
    private final int PERIODIC_EVENT_TIMEOUT = 30000;
    private Handler mPeriodicEventHandler;
    /**
     * Each tick either stops the service, starts a sync pass on a worker thread, or reschedules
     * itself while paused.
     */
    private Runnable doPeriodicTask = new Runnable() {
        public void run() {
            if (bSyncServiceHalt) {
                Clog.V(Tag, "服务被要求停止");
                stopSelf();
                return;
            }
            // When the running flag is false nothing is reposted, so the periodic chain ends.
            if (bSyncServiceRunning) {
                if (bHaltSyncData == false) {
                    // The pass runs on its own thread, so the node calls stay off the thread that
                    // created the Handler.
                    new Thread(doSyncData).start();
                } else mPeriodicEventHandler.postDelayed(doPeriodicTask, PERIODIC_DELAY_TIMEOUT);
            }
        }
    };
    /**
     * Pass counter, shown as a prefix on each pass's log message.
     */
    private int COUNT = 0;
    private Runnable doSyncData = new Runnable() {
        public void run() {
            // With no network the pass is skipped and retried after the short delay.
            if (!KMNetUtil.isNetAvailable(SyncDataService.this)) {
                mPeriodicEventHandler.postDelayed(doPeriodicTask, PERIODIC_DELAY_TIMEOUT);
                return;
            }
            String msg = "【" + (++COUNT) + "】检查:";
            long diff, result;
            try {
                int total = m_synclst.size();
                String sval;
                for (int i = 0; i < total; i++) {
                    if (bSyncServiceHalt) break;
                    Sync_Node nd = m_synclst.get(i);

                    sval = nd.msync.getlasttime();
                    String nval = KMString.getLongTime();

                    // Both times become timestamps so their difference is the elapsed time; for
                    // example, with a gap of 3600 and 3900 elapsed, the result is -300 and the
                    // node syncs.
                    int n1 = Integer.valueOf(KMString.timestr2timestamp(sval));
                    int n2 = Integer.valueOf(KMString.timestr2timestamp(nval));
                    diff = (long) n2 - n1;
                    // seconds remaining until this node is due for sync
                    result = nd.tgap - diff;
                    if (result <= 0) {
                        msg += nd.getmsg() + "(同步),";
                        // Download-only nodes skip the upload, but every due node runs both
                        // download queries.
                        if (nd.bDnldOnly == false) nd.msync.UpldData();
                        nd.msync.DnldQuery();
                        nd.msync.DnldQuerySelf();
                    } else msg += nd.getmsg() + "(" + result + "),";
                }
            } catch (Exception e) {
                Clog.V(Tag, e.getMessage());
            }
            Clog.V(Tag, msg);
            if (bSyncServiceHalt) {
                stopSelf();
                return;
            }
            mPeriodicEventHandler.postDelayed(doPeriodicTask, PERIODIC_EVENT_TIMEOUT);
        }
    };

    public SyncDataService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Clog.V(Tag, "服务创建");
        // Two nodes are registered, and only the second is flagged download-only.
        m_synclst = new ArrayList<>();
        KMApplication app = (KMApplication) getApplication();
        m_synclst.add(new Sync_Node(new Sync_Report(app), 3600, 100, "留言信息", false));
        m_synclst.add(new Sync_Node(new Sync_UserLog(app), 3600, 100, "日志信息", true));
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Clog.V(Tag, "服务开始");
        // The persisted pause setting is loaded before the first tick runs.
        bHaltSyncData = KMini.getInstance().getBool("BHALTSYNCDATA");
        // Created in onStart, so the Handler uses the looper of the thread that delivers service
        // callbacks.
        mPeriodicEventHandler = new Handler();
        mPeriodicEventHandler.postDelayed(doPeriodicTask, FIRST_EVENT_TIMEOUT);
        bSyncServiceRunning = true;
        bSyncServiceHalt = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Clog.V(Tag, "服务结束");
        // Removes a pending tick so no further pass is scheduled from the Handler.
        mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        bSyncServiceRunning = false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    /**
     * Uploads one table's node on a new thread; nothing happens when no node has that table name
     * or when the service is halting.
     */
    public static void doUploadData(Activity act, String tblname) {
        Sync_Node nd = getSyncNode(tblname);
        if (nd == null) return;
        Thread td = new Thread(new Runnable() {
            @Override
            public void run() {
                if (bSyncServiceHalt) return;
                Clog.v("上传" + tblname);
                nd.msync.UpldData();
            }
        });
        td.start();
    }

    /**
     * Returns the first node whose table name matches, or null when none does.
     */
    public static Sync_Node getSyncNode(String tblname) {
        int total = m_synclst.size();
        Sync_Node nd;
        for (int i = 0; i < total; i++) {
            nd = m_synclst.get(i);
            if (nd.msync.mtblname.equals(tblname)) return nd;
        }
        return null;
    }

    /**
     * Unlike getSyncNode, this rebuilds every node with a matching table name.
     */
    public static void RebuildSync(String tblname) {
        int total = m_synclst.size();
        Sync_Node nd;
        for (int i = 0; i < total; i++) {
            nd = m_synclst.get(i);
            if (nd.msync.mtblname.equals(tblname)) nd.msync.Rebuild();
        }
    }

    /**
     * Resets every node with a matching table name.
     */
    public static void ResetSync(String tblname) {
        int total = m_synclst.size();
        Sync_Node nd;
        for (int i = 0; i < total; i++) {
            nd = m_synclst.get(i);
            if (nd.msync.mtblname.equals(tblname)) nd.msync.Reset();
        }
    }

    /**
     * True enables syncing; the inverse is stored and committed so it survives a restart, and the
     * running loop sees the change on its next tick.
     */
    public static void SetSyncState(boolean val) {
        bHaltSyncData = !val;
        KMini mini = KMini.getInstance();
        mini.putBool("BHALTSYNCDATA", bHaltSyncData);
        mini.commit();
        Clog.v("同步设为" + (bHaltSyncData ? "假" : "真"));
    }

    public static boolean getSyncState() {
        return !bHaltSyncData;
    }

    private static boolean bSyncServiceInstalled = false;

    public static void startSyncService(Activity act) {
        // A static flag means this starts the service at most once until stopSyncService clears it.
        // The action intent is limited to this app's package.
        if (!bSyncServiceInstalled) {
            Intent intent = new Intent("SyncDataService");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(act.getPackageName());
            act.startService(intent);
            bSyncServiceInstalled = true;
        }
    }
    /**
     * Clearing the flag lets a later startSyncService call start the service again.
     */
    public static void  stopSyncService(Activity act){
        Intent intent = new Intent("SyncDataService");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(act.getPackageName());
        act.stopService(intent);
        bSyncServiceInstalled = false;
    }
}
