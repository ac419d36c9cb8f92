/*
 * Pairs a SyncTask with its period in seconds and a skip-upload flag. The constructor renames the
 * task and loads its saved state; running marks a job already in progress.
 */
package com.brabevia.kmeditor.report;

public class SyncJob {

    public SyncTask task;
    public int period;
    public boolean skipUpload;

    private boolean running;

    public SyncJob(SyncTask task, int period, int timeout, String name, boolean skipUpload) {
        this.task = task;
        this.period = period;
        task.taskName = name;
        this.skipUpload = skipUpload;
        task.load();
    }

    public String getName() {
        return task.taskName;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean working) {
        running = working;
    }


}
