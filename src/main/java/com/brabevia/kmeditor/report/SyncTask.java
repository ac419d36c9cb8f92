/*
 * Base for the periodic sync tasks. Each task's progress (first and last time and index, plus last
 * check time) lives in one tblrecordsync row keyed by taskName. load reads that row or creates it;
 * save writes every field back. markChecked, resetLastCheck and clearHistory change fields and
 * then save. SyncService calls the abstract hooks in the order prepare, upload, process,
 * notifyResult.
 */
package com.brabevia.kmeditor.report;

import android.database.Cursor;

import app.database.CursorHelper;
import app.database.DatabaseManager;
import app.util.KMApplication;
import app.util.StringUtils;
import app.util.Logger;

public abstract class SyncTask {
    public String taskName;//任务名字
    protected String firstTime;//第一条历史记录对应的时间
    protected String lastTime;//服务端的最后记录对应的时间
    protected String firstIndex;//第一条历史记录对应的索引
    protected String lastIndex;//服务端最后索引记录
    protected String lastCheck;//上次向客户端同步的时间
    protected KMApplication app;

    protected static final Logger LOG = Logger.getLogger("同步");

    public SyncTask(KMApplication mapp) {
        app = mapp;
    }

    public abstract void process();

    public abstract void notifyResult();

    /**
     * Wipes the stored progress and then reloads it, so the in-memory fields match the saved row.
     */
    public void reset() {
        clearHistory();
        load();
    }

    public void afterRun() {
    }

    public abstract void prepare();

    public abstract void upload();

    //清空记录
    public void clearHistory() {
        LOG.info("清除" + taskName + "的 历史 记录 ");
        lastCheck = lastTime = firstTime = "";
        lastIndex = firstIndex = "0";
        save();
    }

    /**
     * Clears only lastCheck and saves it; triggerSync and resumeSync call this before waking the
     * service.
     */
    public void resetLastCheck() {
        lastCheck = "";
        save();
    }

    //查询数据库，读取已有的记录
    public void load() {
        try {
            DatabaseManager db = DatabaseManager.getInstance();
            if (db == null) {
                LOG.info("装载" + taskName + "失败，数据库不存在");
                return;
            }
            String sql = "select * from tblrecordsync where syncname='" + taskName + "'";
            Cursor cursor = db.query(sql);
            try {
                if (cursor == null || cursor.getCount() <= 0) {
                    db.execute("insert into tblrecordsync values(null, '" + taskName + "','','0','','0',0,'')");
                    lastCheck = "";
                    firstTime = "";
                    firstIndex = "0";
                    lastTime = "";
                    lastIndex = "0";
                } else {
                    cursor.moveToFirst();
                    lastCheck = CursorHelper.getStringOrEmpty(cursor, "lastcheck");
                    firstTime = CursorHelper.getStringOrEmpty(cursor, "tfirst");
                    firstIndex = CursorHelper.getStringOrEmpty(cursor, "sfirst");
                    lastTime = CursorHelper.getStringOrEmpty(cursor, "tlast");
                    lastIndex = CursorHelper.getStringOrEmpty(cursor, "slast");
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            LOG.info("初始" + taskName + "[" + lastTime + "]-" + lastIndex);
        } catch (Exception ex) {
            LOG.info("初始" + taskName + "错误" + ex.getMessage());
        }
    }

    //本地 更新一次
    public void markChecked() {
        lastCheck = StringUtils.currentDateTimeString();
        LOG.info("SET LAST = " + lastCheck);
        save();
    }

    //写入数据库
    public void save() {
        DatabaseManager db = DatabaseManager.getInstance();
        if (db == null)
            return;
        String sql = "update tblrecordsync set tfirst='" + firstTime + "',sfirst='" + firstIndex + "',tlast='" + lastTime + "',slast='" + lastIndex + "',lastcheck='" + lastCheck + "' where syncname='" + taskName + "'";
        db.execute(sql);
    }

    public String getLastCheck() {
        return lastCheck;
    }


    public enum SyncType {
        SYNCRECORD, SYNCFILE, SYNCOTHER
    }

}
