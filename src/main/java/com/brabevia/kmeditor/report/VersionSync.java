/*
 * Runs the version check from the current activity, but only when AppConfig.checkVersion is set.
 * It marks the task checked either way, so the daily period restarts even when no check runs. Its
 * other hooks are empty.
 */
package com.brabevia.kmeditor.report;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.update.VersionChecker;

import app.util.KMApplication;

class VersionSync extends SyncTask {

    public VersionSync(KMApplication application) {
        super(application);
        taskName = "versioncheck";
        SyncTask.SyncType type = SyncTask.SyncType.SYNCOTHER;
    }

    @Override
    public void prepare() {
        KMApplication application = KMApplication.getInstance();
        LOG.info("####-PREPARE_" + taskName + "_" + application.isLoggedIn());

        if(AppConfig.checkVersion) {
            VersionChecker.checkVersionWithPermission(KMApplication.getCurrentActivity(),true);
        }
        markChecked();
    }

    @Override
    public void process() {

    }


    @Override
    public void notifyResult() {

    }

    @Override
    public void upload() {

    }

}
