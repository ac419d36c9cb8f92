/*
 * Binds the generic sync to table tblreport under the sync name "report".
 */
package com.brabevia.kmeditor.service;

import com.brabevia.kmlib.kmcommon.common.KMApplication;

class Sync_Report extends Sync_BASE
{
	public Sync_Report(KMApplication app) {
		super(app);
		mtblname = "tblreport";
		msyncname = "report";
	}

}
