/*
 * Loads the ModelInfo rows, ordered by _id, into fileNameList as local-only entries with their
 * thumbnails. It also maps each modelId to its list position and sets num_total. fileNameList must
 * be assigned beforehand, because it is only cleared.
 */
package com.brabevia.kmeditor.service;

import android.database.Cursor;

import com.brabevia.kmeditor.bean.ModelFileInfo;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.database.KMSQLite;
import com.brabevia.kmlib.kmprintsdk.entity.LabelXml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Sync_Labels
{
	private static final String TABLE_NAME = "ModelInfo";
	public List<ModelFileInfo> fileNameList;

	public int num_total;
	public int num_cloud;
	public int num_sync;
	Map<String, Integer> midx = new HashMap<String, Integer>();
	
	private void getLocalFile() {
		fileNameList.clear();
		midx = new HashMap<String, Integer>();
		// Cloud and sync counts restart at zero, since every entry is marked local only.
		num_cloud = num_sync = 0;
		Cursor cult = KMSQLite.getInstance().getDB().query(TABLE_NAME, new String[]{"modelId", "labelname", "localMD5", "localPath", "LabelSize", "createdate"}, "", null, null, null, "_id");
		int i=0;
		try {
		while(cult.moveToNext())
		{
			String sfullpage = cult.getString(3);
			ModelFileInfo ofile = new ModelFileInfo();
			ofile.setmodelId(cult.getString(0));
			ofile.setLabelName(cult.getString(1));
			ofile.setLocalMd5(cult.getString(2));
			ofile.setFilePath(cult.getString(3));
			ofile.setLabelsize(cult.getString(4));
			// createdate is read as a long and formatted for display.
			ofile.setFileTime(KMString.getNormalTime(cult.getLong(5)));
			ofile.setCloudTime("");
			ofile.setFlag(ModelFileInfo.FILE_LOCAL_ONLY);
			fileNameList.add(ofile);
			ofile.setLabelimg(LabelXml.loadPngFromPath(sfullpage));
			// For example, three rows get indices 0, 1 and 2; a duplicate modelId keeps the later
			// index.
			midx.put(ofile.getModelId(), i++);
		}
		} finally {
			cult.close();
		}
		num_total = i;
	}
}
