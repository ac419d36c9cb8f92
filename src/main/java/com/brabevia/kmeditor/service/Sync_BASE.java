/*
 * Keeps one local SQLite table in step with the server's /syncdata endpoint. Progress is stored in
 * a tblrecordsync row keyed by msyncname: load_ini reads or creates that row, and commit_last
 * writes the cursor fields back. UpldData sends unsynced rows, and AnanlysisJsonData then marks
 * the confirmed ones. DnldQuery or DnldQuerySelf first asks for a count; the response handler then
 * calls DnldRecords or DnldRecordsSelf. Those loop over pages of nlimit records, and each page is
 * stored in one transaction and advances the cursor. The loop ends when the count is reached, a
 * response fails, or the service halt flag is set.
 */
package com.brabevia.kmeditor.service;

import android.database.Cursor;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.database.Cdb;
import com.brabevia.kmlib.kmcommon.database.Csql;
import com.brabevia.kmlib.kmcommon.database.KMSQLite;
import com.brabevia.kmlib.kmcommon.net.SyncHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sync_BASE {
	
	/**
	 * Set from the server's count in the query response, and compared with mncc to decide whether
	 * another page is needed.
	 */
	private int mnum = 0;		//总条数
	/**
	 * Reset to 0 on each query response, and incremented once per downloaded record that reached
	 * the cursor update.
	 */
	private int mncc = 0;		//已收条数
	/**
	 * Page size, sent as the "limit" parameter of each download request.
	 */
	protected int nlimit = 2000;	//一次收2000条
	protected KMApplication myApp;
	public String mtblname;		//同步的表名
	public int msynctype;       //同步的文件类型
	public String msyncfile;	//路径表名，用于查找对应文件
	public String msyncpath;	//本地路径
	public String msyncfilesfx;	//文件后缀
	
	public String msyncname;	//同步名称，数据名称，一个同步内部下载和上传都同步一个name
	
	protected String TlastCheck;	//最后一次检查时间
	
	protected String Tfirst;	//存档的第一条 双蛇位的时时 通位
	protected String Sfirst;	//存档的第一条 双蛇位的时时 唯位
	protected String Tlast;		//存档的最后一条 双蛇位的时时 通位
	protected String Slast;		//存档的最后一条 双蛇位的时时 唯位
	public static final int ASYNC_BACK_UPLD = 0;
	public static final int ASYNC_BACK_QUERY = 1;
	public static final int ASYNC_BACK_DNLD = 2;
	public static final int ASYNC_BACK_DNLDSELF = 3;
	public static final int ASYNC_BACK_QUERYSELF = 4;
	/**
	 * The table and sync name are left for subclasses to set; load_ini must not run before
	 * msyncname is assigned.
	 */
	public Sync_BASE(KMApplication app){
		myApp = app;
	}
	
	//转义SQL字符串中的单引号
	private static String sqlstr(String s){
		return s == null ? null : s.replace("'", "''");
	}
	
	//取得本地表的字段名（小写），表不存在时返回空集合
	private static Set<String> getTableColumns(KMSQLite mdb, String tbl){
		Set<String> cols = new HashSet<String>();
		if (TextUtils.isEmpty(tbl))
			return cols;
		// The table's existence is checked first, case-insensitively, so that a missing table
		// yields an empty set instead of a query error.
		Cursor c = mdb.getDB().rawQuery("select name from sqlite_master where type='table' and name=? collate nocase", new String[]{tbl});
		try {
			if (null == c || !c.moveToFirst())
				return cols;
		} finally {
			if (null != c)
				c.close();
		}
		// With limit 0 no rows are read; only the column names are taken. Double quotes in the
		// name are doubled so it stays one identifier.
		c = mdb.getDB().rawQuery("select * from \"" + tbl.replace("\"", "\"\"") + "\" limit 0", null);
		try {
			if (null != c) {
				for (String n : c.getColumnNames())
					cols.add(n.toLowerCase(Locale.US));
			}
		} finally {
			if (null != c)
				c.close();
		}
		return cols;
	}
	
	/**
	 * Must run before any transfer, because it fills the cursor fields that the requests send.
	 * Errors are only logged, leaving the fields as they were.
	 */
	public void load_ini()
	{
		//取得系统的最后更新值
		Cursor mcursor = null;
		try{
			KMSQLite mdb = KMSQLite.getInstance() ;
			mcursor = mdb.getBySql("select * from tblrecordsync where syncname='"+msyncname+"'");
			if (null != mcursor && mcursor.getCount()>0) {
				mcursor.moveToFirst();
				TlastCheck = Cdb.getString(mcursor, "lastcheck");
				Tfirst = Cdb.getString(mcursor, "tfirst");
				Sfirst = Cdb.getString(mcursor, "sfirst");
				Tlast = Cdb.getString(mcursor, "tlast");
				Slast = Cdb.getString(mcursor, "slast");
			}else{
				// The new row uses the same defaults that clear sets: empty times and "0" uuids.
				mdb.InsertData("insert into tblrecordsync values(null, '"+msyncname+"','','0','','0','')", null);
				TlastCheck = "";
				Tfirst = "";
				Sfirst = "0";
				Tlast = "";
				Slast = "0";
			}
			Clog.v("初始"+msyncname+"["+Tlast+"]-"+Slast);
		}catch(Exception e){
			Clog.v("初始"+msyncname+"错误"+e.getMessage());
		}finally{
			if (null != mcursor)
				mcursor.close();
		}
	}
	
	/**
	 * Updates only an existing row, so load_ini must have created it for the cursor to persist.
	 */
	public void commit_last()
	{
		KMSQLite mdb = KMSQLite.getInstance() ;
		mdb.UpdateData("update tblrecordsync set tfirst='"+sqlstr(Tfirst)+"',sfirst='"+sqlstr(Sfirst)+"',tlast='"+sqlstr(Tlast)+"',slast='"+sqlstr(Slast)+"',lastcheck='"+sqlstr(TlastCheck)+"' where syncname='"+sqlstr(msyncname)+"'");
	}
	
	public void clear(){
		Clog.v("清除"+msyncname+"的 历史 记录 ");
		TlastCheck = "";
		Tfirst="";
		Tlast = "";
		Sfirst = "0";
		Slast = "0";
		commit_last();
	}
	
	/**
	 * Records the time of the last parsable server response; AnanlysisJsonData calls it for each
	 * response.
	 */
	public void setlasttime(){
		TlastCheck = KMString.getLongTime();
		commit_last();
	}
	
	public void clearlasttime(){
		TlastCheck = "";
		commit_last();
	}
	
	public String getlasttime(){
		return TlastCheck;
	}
	
	public String getlastsync(){
		return Tlast;
	}
	
	/**
	 * Deletes every local row and resets the cursor, so the next download starts from the
	 * beginning.
	 */
	public void Rebuild(){
		KMSQLite mdb = KMSQLite.getInstance() ;
		mdb.getDB().execSQL("delete from "+mtblname);
		clear();
		load_ini();
	}
	
	public void Reset(){
		clear();
		load_ini();
	}
	
	//以下为执行函数///////////////////////////////////
	//上传数据
	public void UpldData(){
		String stbl = mtblname;//比较有没有更新的
		// Selects rows that are submitted but not yet confirmed; a confirmed row gets __sync '1'
		// in the state-0 handler.
		String smin = " and __sync <> '1' and __submit = '1'";
		KMSQLite mdb = KMSQLite.getInstance();
		// Oldest updates go first, with at most 400 rows per call; any remaining rows wait for a
		// later call.
		Cursor mcs = mdb.getBySql("select * from "+stbl+" where 1=1 "+smin+" order by __updtime limit 400");
		int ncc = 0;
		if (null != mcs){
			ncc = mcs.getCount();
		
			if (0 < ncc){
				List<String> addfields = new ArrayList<String>();
				addfields.add("_userid");
				JSONArray mtbl = Cdb.CrtoJson(mcs,addfields);
		        JSONObject mtblobj = new JSONObject();
		        Hashtable<String, Object> mParam = new Hashtable<String, Object>();
				try {
					mtblobj.put("n", stbl);
					mtblobj.put("num", ncc);
					mtblobj.put("vs",mtbl);//如TBL1[],TBL2[]
					mParam.put("a", "upld");
					mParam.put("n", stbl);
					mParam.put("j", mtblobj.toString());
					mParam.put("u", myApp.getUserId_2());
					mParam.put("r", ASYNC_BACK_UPLD);
				} catch (Exception e) {}
				mcs.close();
				mdb.close();
				String shttpret = new SyncHttpRequest().doRequest(myApp, "/syncdata",mParam);
				// The reply is handled as state 0, which marks the confirmed rows and swaps in
				// their server uuids.
				AnanlysisJsonData(shttpret);
				Clog.v("上传"+mtblname+",记录数="+String.valueOf(ncc));
			}else{
				if(null!=mcs)
					mcs.close();
			}
		}else{
			if(null!=mcs)
				mcs.close();
		}
	}
	/**
	 * These timestamps only feed the timing line that is logged after each stored page.
	 */
	private long tQueryStart;
	private long tPageStart;
	private long tPageReceived;
	private long tParsed;
	private long tStored;
	public void DnldQuery(){
		// Start point for the "query" time in the page log.
		tQueryStart = System.currentTimeMillis();
		Hashtable<String, Object> mParam = new Hashtable<String, Object>();
        mParam.put("a", "query");
        mParam.put("n", mtblname);
        mParam.put("u", myApp.getUserId_2());
        mParam.put("i", myApp.getSpotid()+spotid_other);
        mParam.put("r", ASYNC_BACK_QUERY);
        // Resumes after the last stored record, using its time and uuid.
        mParam.put("t", Tlast);
        mParam.put("s", Slast);
		String shttpret = new SyncHttpRequest().doRequest(myApp, "/syncdata",mParam);
		AnanlysisJsonData(shttpret);
	}
	/**
	 * Appended to the spot id in the "i" parameter.
	 */
	protected String spotid_other = "";
	public void DnldQuerySelf(){
		Hashtable<String, Object> mParam = new Hashtable<String, Object>();
		// With no earlier record, a fixed start value is used; it is persisted at the next
		// commit_last.
		if (TextUtils.isEmpty(Tfirst))
			Tfirst = "1999999999";
        mParam.put("a", "query");
        mParam.put("n", mtblname);
        mParam.put("u", myApp.getUserId_2());
        mParam.put("i", myApp.getSpotid()+spotid_other);
        mParam.put("self", "1");
        mParam.put("r", ASYNC_BACK_QUERYSELF);
        mParam.put("t", Tfirst);
        mParam.put("s", Sfirst);
		String shttpret = new SyncHttpRequest().doRequest(myApp, "/syncdata",mParam);
		AnanlysisJsonData(shttpret);
	}
	/**
	 * Each pass requests the page that follows the current Tlast/Slast, which the previous page
	 * advanced. For example, with 4500 pending and nlimit 2000, the passes return true, true, then
	 * false.
	 */
	public void DnldRecords(String atblname){
		mtblname = atblname;
		while(true){
			tPageStart = System.currentTimeMillis();
			Hashtable<String, Object> mParam = new Hashtable<String, Object>();
	        mParam.put("a", "dnld");
	        mParam.put("n", mtblname);
	        mParam.put("u", myApp.getUserId_2());
	        mParam.put("i", myApp.getSpotid()+spotid_other);
	        mParam.put("r", ASYNC_BACK_DNLD);
	        mParam.put("t", Tlast);
	        mParam.put("s", Slast);
	        mParam.put("limit", nlimit);
			String shttpret = new SyncHttpRequest().doRequest(myApp, "/syncdata",mParam);
			tPageReceived = System.currentTimeMillis();
			if (!AnanlysisJsonData(shttpret) || SyncDataService.bSyncServiceHalt)
				break;
		}
	}
	
	/**
	 * Like DnldRecords, but pages run backward from Tfirst/Sfirst and no "i" parameter is sent.
	 */
	public void DnldRecordsSelf(String atblname){
		mtblname = atblname;
		while(true){
			Hashtable<String, Object> mParam = new Hashtable<String, Object>();
	        mParam.put("a", "dnld");
	        mParam.put("n", mtblname);
	        mParam.put("u", myApp.getUserId_2());
	        mParam.put("self", "1");
	        mParam.put("r", ASYNC_BACK_DNLDSELF);
	        mParam.put("t", Tfirst);
	        mParam.put("s", Sfirst);
	        mParam.put("limit", nlimit);
			String shttpret = new SyncHttpRequest().doRequest(myApp, "/syncdata",mParam);
			if (!AnanlysisJsonData(shttpret) || SyncDataService.bSyncServiceHalt)
				break;
		}
	}
	
	
	
	//解析返回的JSON串////////////////////////////////////////////////
	public boolean AnanlysisJsonData(String asnalysisjsondata){
		int nlen = asnalysisjsondata.length();
        try
        {
        	if ("".equals(asnalysisjsondata)){
				return false;
        	}
			JSONObject data = new JSONObject(asnalysisjsondata);
			setlasttime();//成功连接上同步服务器
			String sresult = data.getString("result");
			// Any result other than "0" or "OK" is logged with its reason and ends the exchange.
			if (!"0".equals(sresult) && !"OK".equals(sresult)){
				String smsg = "未知原因";
				if (!data.isNull("reason")){
					smsg = data.getString("reason");
				}
				Clog.v(msyncname+"结果:["+sresult+"],原因:"+smsg);
				commit_last();
				return false;
			}
			int nstate = Integer.valueOf(data.getString("state"));
			switch(nstate){
				case 0://返回提交情况
					JSONArray jhs = data.getJSONArray("data");
					for (int i=0;i<jhs.length();i++){
						JSONObject jho = (JSONObject) jhs.get(i);
						String suuid = jho.getString("uuid");			//出区的记录号
						String snuuid = jho.getString("nuuid");			//入区的记录号，需要更新库内的
						String sr = jho.getString("r");
						String smsg = jho.getString("msg");

						// Any entry whose r is not "1" stops the loop; that row and the later ones
						// stay unsynced and are sent again by the next UpldData.
						if("1".equals(sr)){
							//提交订单成功
							KMSQLite mDB = KMSQLite.getInstance() ;
							if ((msynctype != 0))
							{
								String fname = "";
								Cursor mcur = null;
								// The file name comes from the msyncfile column of the row with
								// the old uuid, or falls back to the uuid itself.
								if(!TextUtils.isEmpty(msyncfile) && (null!=(mcur = mDB.getByItem(mtblname, "uuid", suuid, null))) &&(mcur.moveToFirst())){
									fname = mcur.getString(mcur.getColumnIndex(msyncfile));
								}else{
									//没有文件名，如语音
									fname = suuid;
								}
								if (null != mcur)
									mcur.close();
								
								if (!UpldFile(msyncpath,fname)){
									Clog.v(msyncname+"文件上传失败:uuid="+suuid+fname);
									// Exits the for loop, not only the if block, so later entries
									// are left unconfirmed.
									break;
								}
							}

							
							// Replaces the local uuid with the server's, so later lookups must use
							// nuuid.
							if (!mDB.UpdateData("update "+mtblname+" set __sync='1',uuid='"+sqlstr(snuuid)+"' where uuid='"+sqlstr(suuid)+"'")){
								Clog.v("记录"+mtblname+"["+suuid+"]设置未成功");
							}
						}else{
							//提交订单不成功
							Clog.v(msyncname+"提交失败:uuid="+suuid+smsg);
							break;
						}
					}
					break;
				
				case 1:
				case 4:
					//只返回需要更新的数目
					Object onumobj = data.get("num");	//需要更新的数目
					mnum = onumobj!=null ? Integer.valueOf(onumobj.toString()) : 0;
					mncc = 0;
					if (mnum > 0)
					{
						Clog.v(msyncname+"需更新"+mnum+"条,起址["+Tlast+"]-"+Slast);
						if (SyncDataService.bSyncServiceHalt)
							break;
						// State 1 pages forward from Tlast; state 4 pages backward from Tfirst.
						if (nstate == ASYNC_BACK_QUERY)
							DnldRecords(mtblname);
						else
							DnldRecordsSelf(mtblname);
					}
					break;
				case 2:
				case 3:
					KMSQLite mDB2 = KMSQLite.getInstance() ;
					int ncc = data.getInt("num");
					if(ncc>0)
					{
						// The records arrive gzip-compressed in "zip"; each item has a table "n",
						// uuid "i", time "t" and values "v".
						String sdata = data.getString("zip");
						sdata = KMString.gunzip(sdata);
						JSONArray aldh = new JSONArray(sdata);
						JSONObject ajho;
						boolean bmodiied = false;
						String sn,snext = "";
						tParsed = System.currentTimeMillis();
						//加速数据插入
						mDB2.getDB().beginTransaction();
						try{
							// Column sets are cached per table for this page only.
							Map<String, Set<String>> tblcols = new HashMap<String, Set<String>>();
							for (int i=0;i<aldh.length();i++){
								ajho = (JSONObject) aldh.get(i);
								String stbl = ajho.getString("n");
								Set<String> cols = tblcols.get(stbl);
								if (null == cols){
									cols = getTableColumns(mDB2, stbl);
									tblcols.put(stbl, cols);
								}
								boolean bvalid = cols.contains("uuid");
								snext = ajho.getString("i");		//返回的uuid
								String saralisttime = ajho.getString("t");		//返回的时间
								JSONObject ajsonvalues = ajho.getJSONObject("v");	//返回的Values001
								Csql mcsql = new Csql();
								mcsql.settbl(stbl);
								String skeyvalue = "";
								mcsql.addfv("uuid", snext);//理论上是head的uuid
								String spt_fname = snext;
								Iterator<?> sKeys  = ajsonvalues.keys();
								while(sKeys.hasNext()){
									sn = sKeys.next().toString();
									String spsvalue = ajsonvalues.getString(sn);
									if(!sn.equalsIgnoreCase("ID")){//ID不同步
										// Columns are compared in lower case. One unknown column
										// marks the whole record invalid.
										if (!cols.contains(sn.toLowerCase(Locale.US)))
											bvalid = false;
										mcsql.addfv(sn, spsvalue);
										// A "uuid" key in the values overrides "i" as the cursor
										// uuid.
										if (sn.equals("uuid")){
											snext = spsvalue;
										}
										if (sn.equals(msyncfile)){
											spt_fname = spsvalue;
										}
									}
								}
								try {
									// Invalid or failed records still advance the cursor below, so
									// the same page is not requested again.
									if (!bvalid){
										Clog.v("错误"+msyncname+"表或字段不存在:"+stbl);
									}else if (! mDB2.InsertData(mcsql.getReplaceSql(), null)){
										Clog.v("错误"+mDB2.getmsg());
									}
									// State 2 moves the forward cursor; state 3 moves the backward
									// cursor.
									if (nstate == ASYNC_BACK_DNLD){
										
										//后向搜索
										Tlast = saralisttime;
										Slast = snext;//uuid
									}else{
										//前向搜索
										Tfirst = saralisttime;
										Sfirst = snext;//uuid
									}
								} catch (Exception e) {skeyvalue = e.getMessage();Clog.v(msyncname+"失败uuid="+saralisttime+skeyvalue);continue;}
								try {
									mncc++;
									if (!TextUtils.isEmpty(msyncpath)){
										DnldFile(msyncpath,spt_fname);
									}
								} catch (Exception e) {skeyvalue = e.getMessage();Clog.v(msyncname+"失败uuid="+saralisttime+skeyvalue);}
								bmodiied = true;
							}
						}catch(Exception e){
							
						}finally{
							// The transaction is marked successful in every case, so rows stored
							// before an exception are kept.
							mDB2.getDB().setTransactionSuccessful();
							mDB2.getDB().endTransaction();
						}
						tStored = System.currentTimeMillis();
						if (bmodiied) {
							Clog.v("接收"+nlen+"字节,耗时："
							+"查询"+String.valueOf(tPageStart-tQueryStart)+"ms,"
							+"下载"+String.valueOf(tPageReceived-tPageStart)+"ms,"
							+"分析"+String.valueOf(tParsed-tPageReceived)+"ms,"
							+"入库"+String.valueOf(tStored-tParsed)+"ms");

							commit_last();
							// For example, mnum 4500 and mncc 2000 leaves 2500 pending, so the
							// method returns true and the loop requests the next page.
							if ((mnum-mncc)>0){
								Clog.v(msyncname+"已收"+mncc+"条, 仍有"+(mnum-mncc)+"条"+":"+Tlast+"/"+Slast);
								return true;
							}
							Clog.v(msyncname+"总收"+mncc+"条, 完成");
							return false;
						}
					}
				break;
			}////switch (state)end/////////
			
		}catch(Exception e){
			Clog.v(msyncname+"意外"+e.getMessage()+"\r\n"+asnalysisjsondata);
		}
		// Reached when there was nothing to store, after a query or upload reply, or after an
		// exception.
		commit_last();
		return false;
	}
	
	
	private boolean DnldFile(String furl,String fname){
		return true;
	}
	
	private void dnldLabelFile(String furl)
	{
		
	}
	
	private boolean UpldFile(String furl,String fname){
		return true;
	}
}
