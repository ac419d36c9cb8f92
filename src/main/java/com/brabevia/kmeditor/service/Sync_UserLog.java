/*
 * Binds the generic sync to table tbluserlog under the sync name "userlog".
 */
package com.brabevia.kmeditor.service;

import com.brabevia.kmlib.kmcommon.common.KMApplication;

class Sync_UserLog extends Sync_BASE {
	public Sync_UserLog(KMApplication app) {
		super(app);
		mtblname = "tbluserlog";
		msyncname = "userlog";
	}

}
