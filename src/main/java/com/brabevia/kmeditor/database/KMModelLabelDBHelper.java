/*
 * A static facade whose methods forward to ModelDatabase, adding the current uid where a record
 * needs an owner. DBInit must run first, because the two raw queries here use ModelDatabase's open
 * database directly. Label lists cover both the shared "common" owner and the signed-in user.
 */
package com.brabevia.kmeditor.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.db.ModelDatabase;

import java.util.ArrayList;
import java.util.List;

import app.util.KMApplication;

/**
 * 旧版标签库接口：标签表ModelInfo与打印记录tblprinthis，由ModelDatabase读写
 */
public class KMModelLabelDBHelper {

    private static String[] userIds() {
        // Rebuilt on each call, so a change of user shows in the next query; rows owned by
        // "common" are included for every user.
        return new String[]{"common", KMApplication.getInstance().getUid()};
    }

    public static void DBInit(Context context) {
        ModelDatabase.init(context);
    }

    public static BeanModel GetModelInfoById(String modelId) {
        return ModelDatabase.findModel(modelId);
    }

    public static BeanModel GetModelInfoByName(String labelName) {
        return ModelDatabase.findModelByLabelName(labelName);
    }

    public static void DBSaveModelInfo(String modelId, String labelName, String labelSize, int rotation, int printParams,
                                       String localPath, String md5, String description, long time) {
        // Saved under the current uid and marked FILE_LOCAL_ONLY.
        ModelDatabase.insertModel(KMApplication.getInstance().getUid(), modelId, labelName, labelSize, rotation, printParams,
                localPath, md5, description, BeanModel.FILE_LOCAL_ONLY);
    }

    public static void DeleteLabel(String modelId) {
        ModelDatabase.deleteModel(modelId);
    }

    public static void DBSavePrintInfo(String uuid, String modelId, String labelId, String labelSpec, String serialId,
                                       String pngPath, String printDevice) {
        // The two trailing columns are written as empty strings.
        ModelDatabase.insertPrintRecord(uuid, modelId, labelId, labelSpec, serialId, pngPath, printDevice, "", "");
    }

    public static void DBUpdateLabelTime(String modelId) {
        ModelDatabase.updateCreateDate(modelId);
    }

    /**
     * 最近使用的标签在前；limit<=0不限数目
     */
    public static List<BeanModel> getLabelList(int limit) {
        // Passes no extra filter; the owners are the two ids from userIds().
        return ModelDatabase.queryModels(limit, userIds(), null, "createdate", 2);
    }

    public static BeanModel getLastLabel() {
        List<BeanModel> list = getLabelList(1);
        // Returns null when no label exists, so callers must check.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 打印记录（最近的在前），localPath为打印图片
     */
    public static List<BeanModel> GetLastPrint() {
        List<BeanModel> list = new ArrayList<>();
        SQLiteDatabase db = ModelDatabase.getDatabase();
        // Returns an empty list, not null, when the database is not open.
        if (db == null)
            return list;
        // No user filter: every print is listed, newest printtime first.
        Cursor cursor = db.rawQuery("select modelID,labelspec,pngpath,printtime from tblprinthis order by printtime desc", null);
        while (cursor.moveToNext()) {
            BeanModel model = new BeanModel();
            model.modelid = cursor.getString(0);
            // Print rows reuse BeanModel: labelspec goes into labelName, printtime into labelDate,
            // and his marks the entry as a print.
            model.labelName = cursor.getString(1);
            model.localPath = cursor.getString(2);
            model.labelDate = cursor.getString(3);
            model.his = true;
            list.add(model);
        }
        cursor.close();
        return list;
    }

    public static void saveLabelFileInfo(String filePath) {
        // Registers the file under the current uid as local-only.
        ModelDatabase.saveModelFile(KMApplication.getInstance().getUid(), filePath, BeanModel.FILE_LOCAL_ONLY);
    }

    /**
     * 列：modelID, LabelName, localMD5, localPath, createdate
     */
    public static Cursor getLabelFileInfoByModelId(String modelId) {
        // The database must already be open, and the caller owns the returned cursor and must
        // close it.
        SQLiteDatabase db = ModelDatabase.getDatabase();
        return db.rawQuery("select modelID,LabelName,localMD5,localPath,createdate from ModelInfo where modelID=?", new String[]{modelId});
    }
}
