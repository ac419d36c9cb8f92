package com.brabevia.kmeditor.report;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.update.VersionChecker;

import base.common.lib.core.util.BaseApp;

/**
 * Runs the version check only when AppConfig.checkVersion is set. markChecked runs either way, so
 * the next check waits a full period.
 */
class VersionSync extends SyncTask {

    public VersionSync(BaseApp application) {
        super(application);
        taskName = "versioncheck";
        SyncTask.SyncType type = SyncTask.SyncType.SYNCOTHER;
    }

    @Override
    public void prepare() {
        BaseApp application = BaseApp.getInstance();
        LOG.log("####-PREPARE_" + taskName + "_" + application.isLoggedIn());

        if(AppConfig.checkVersion) {
            VersionChecker.check(BaseApp.getCurrentActivity(),true);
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
