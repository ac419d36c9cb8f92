/*
 * Runs the sync jobs on one background thread. startService builds the label, version and asset
 * jobs and starts the thread. The thread runs each job whose period has elapsed since its last
 * check, then sleeps 30 seconds, or 2 seconds while paused or offline. The static controls change
 * flags and interrupt the thread. triggerSync and resumeSync also clear a task's last check before
 * interrupting.
 */
package com.brabevia.kmeditor.report;

import app.net.http.NetworkUtil;
import app.util.KMApplication;
import app.util.StringUtils;
import app.util.Logger;
import app.util.Stopwatch;

import java.util.ArrayList;

public class SyncService extends Thread {

    private static SyncService instance;

    static final Logger LOG = Logger.getLogger("同步");

    private static ArrayList<SyncJob> jobs;

    private boolean stopped;

    private boolean paused;

    private int round = 0;


    public static void pause() {
        if (instance != null) {
            instance.paused = true;
            instance.interrupt();
        }
    }

    public static void resetSync(String task) {
        SyncJob job = findJob(task);
        if (job != null)
            job.task.reset();
    }

    public static void resumeSync() {
        if (instance != null) {
            instance.paused = false;
            // jobs.get(0) is the label job, because startService adds it first; this needs
            // startService to have run.
            jobs.get(0).task.resetLastCheck();
            instance.interrupt();
        }
    }


    public static void stopService() {
        LOG.info("服务结束");
        if (instance != null) {
            instance.stopped = true;
            instance.interrupt();
        }
    }


    @Override
    public void run() {
        LOG.info("进入");
        Stopwatch.sleep(2000L);
        while (!stopped) {
            try {
                KMApplication app = KMApplication.getInstance();
                    // While paused or offline, the thread polls every 2 seconds instead of waiting
                    // the full 30.
                    if (!paused && NetworkUtil.isNetworkConnected(app)) {
                        runJobs();
                        Stopwatch.sleep(30000L);
                    } else
                        Stopwatch.sleep(2000L);
            } catch (Exception ex) {
                LOG.info("中断=" + ex.getMessage());
            }
        }
        LOG.info("退出");
    }


    private void runJobs() {
        StringBuilder sb = new StringBuilder();
        sb.append("【").append(++round).append("】");
        try {
            for (SyncJob job : jobs) {
                if (stopped || !NetworkUtil.isNetworkConnected(KMApplication.getInstance()))
                    break;
                //检查时间，
                long total_now = Integer.parseInt(StringUtils.chineseDateToUnixSeconds(StringUtils.currentDateTimeString()));
                if (job.isRunning())
                    continue;
                job.setRunning(true);
                try {
                long total_last = Integer.parseInt(StringUtils.chineseDateToUnixSeconds(job.task.getLastCheck()));
                // Example: period 3600 with a last check 1000 seconds ago gives remain 2600, which
                // is only logged; after 3600 seconds remain reaches 0 and the job runs.
                long remain = job.period - (total_now - total_last);

                if (remain <= 0) {
                    //可以执行
                    sb.append(job.getName()).append("(同步),");
                    // The steps run in a fixed order: prepare, then upload unless skipUpload is
                    // set, then process, notifyResult and afterRun.
                    job.task.prepare();
                    if (!job.skipUpload)
                        job.task.upload();

                    job.task.process();
                    job.task.notifyResult();
                    job.task.afterRun();

                } else {
                    sb.append(job.getName()).append("(").append(remain).append("),");
                }
                } catch (Exception ex) {
                    LOG.info(ex.getMessage());
                } finally {
                    // The running flag is cleared even when a step throws, so the job is not
                    // blocked in later rounds.
                    job.setRunning(false);
                }
            }
        } catch (Exception ex) {
            LOG.info(ex.getMessage());
        }
        LOG.info(sb.toString());
    }

    public static void startService() {
        LOG.info("创建服务");
        jobs = new ArrayList<>();
        KMApplication application = KMApplication.getInstance();
        // The label job runs hourly with uploads, the version job daily and the asset job every 12
        // hours, the last two without uploads.
        jobs.add(new SyncJob(new LabelSync(application), 3600, 100, "标签", false));
        jobs.add(new SyncJob(new VersionSync(application), 86400, 100, "版本", true));
        jobs.add(new SyncJob(new AssetSync(application), 43200, 100, "资源", true));

        instance = new SyncService();
        instance.start();

    }

    private static SyncJob findJob(String task) {
        int count;
        if (jobs == null)
            return null;
        count = jobs.size();
        for (int i = 0; i < count; i++) {
            SyncJob job = jobs.get(i);
            // The match is on taskName, which the SyncJob constructor has set to its name
            // argument.
            if (job.task.taskName.equals(task)) {
                return job;
            }
        }
        return null;
    }


    /**
     * Uses instance without a null check, so it needs startService to have run first.
     */
    public static void triggerSync(String task) {
        SyncJob job = findJob(task);
        if (job == null)
            return;
        LOG.info("触发" + task);
        job.task.resetLastCheck();
        instance.interrupt();
    }

}
