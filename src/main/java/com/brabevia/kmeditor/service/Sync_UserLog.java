package com.brabevia.kmeditor.service;

import com.brabevia.kmlib.kmcommon.common.KMApplication;

class Sync_UserLog extends Sync_BASE {
	public Sync_UserLog(KMApplication a) {
		super(a);
		mtblname = "tbluserlog";
		// A name shared with another stream would also share its progress row.
		msyncname = "userlog";
	}

}
