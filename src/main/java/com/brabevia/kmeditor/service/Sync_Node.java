/*
 * Bundles one Sync_BASE with its interval, retry limit, message and download-only flag; the
 * constructor loads the sync cursor immediately.
 */
package com.brabevia.kmeditor.service;

public class Sync_Node {
	public Sync_BASE msync;
	public int tgap;
	public int nretry;
	public boolean bDnldOnly;
	
	private String msg;
	public Sync_Node(Sync_BASE dta,int tspan,int nmaxRet,String smsg,boolean bdnldonly)
	{
		msync = dta;
		tgap = tspan;
		nretry = nmaxRet;
		msg = smsg;
		bDnldOnly = bdnldonly;
		// dta must already have msyncname set, since load_ini looks up its row by that name.
		msync.load_ini();
	}
	
	public String getmsg(){
		return msg;
	}
}
