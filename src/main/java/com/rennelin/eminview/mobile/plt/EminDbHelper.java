/*
 * Wraps one SQLite database file at a fixed path and gives callers string-based access to it. Each
 * public method opens the file through openOrCreate, does one unit of work and closes the handle
 * in its finally block, so no connection is held between calls. Queries come back as a JSON array
 * string built by cursorToJsonString. Writes run inside a transaction that is rolled back unless
 * every row or statement succeeds. Failures are not thrown: they come back as "el:" plus the
 * exception message, and successful writes return "success".
 */
package com.rennelin.eminview.mobile.plt;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EminDbHelper {
	
	
	private String dbname = "rmsa.db";
	@SuppressLint("SdCardPath")
	private String dbpath = "/data/data/com.rennelin.eminview.mobile.rmsa/databases/";
	
	
	/**
	 * Shared instance created lazily by getInstance; it holds only the fixed path and name, never
	 * an open connection.
	 */
	private static EminDbHelper eminDbHelper = null;
	
	private EminDbHelper(){}
	
	/**
	 * If the first open throws, this creates the directory and an empty file and tries once more,
	 * returning null if that retry fails too; callers rely on their catch blocks for the null
	 * case. A transaction left open on the handle is ended, and a read-only handle is closed and
	 * reopened.
	 */
	private SQLiteDatabase openOrCreate(){
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openOrCreateDatabase(dbpath + dbname, null);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("系统未能自动创建数据库，开始创建数据库文件");
			File path = new File(dbpath);
			if(!path.exists()){
				path.mkdirs();
			}
			File file = new File(dbpath+dbname);
			try {
				if(!file.exists()){
					file.createNewFile();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			} 
			SQLiteDatabase.releaseMemory();
			try {
				db = SQLiteDatabase.openOrCreateDatabase(dbpath + dbname, null);
				System.out.println("成功创建数据库，已打开数据库文件");
			} catch (Exception e1) {
				e1.printStackTrace();
				System.out.println("创建数据库失败");
			}
		}
		if(db!=null){
			if(db.inTransaction()){
				System.out.println("db.inTransaction():true");
				db.endTransaction();
			}
			if(db.isDbLockedByCurrentThread()){
				System.out.println("db.isDbLockedByCurrentThread():true");
			}
			if(db.isReadOnly()){
				System.out.println("db.isReadOnly():true");
			}
			if(db.isReadOnly()){
				db.close();
				db.releaseReference();
				SQLiteDatabase.releaseMemory();
				db = SQLiteDatabase.openOrCreateDatabase(dbpath + dbname, null);
			}
		}
		return db;
	}
	
	public static EminDbHelper getInstance(){
		if(eminDbHelper==null){
			eminDbHelper = new EminDbHelper();
		}
		return eminDbHelper;
	}
	/**
	 * 获取数据库版本
	 * @return
	 */
	public int getDbVersion(){
		// Returns 0 when opening or reading fails, which is also the version SQLite reports for a
		// newly created file, so a caller cannot tell the two apart.
		SQLiteDatabase db = null;
		try {
			db = this.openOrCreate();
			return db.getVersion();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}finally{
			if(db!=null){
				if(db.isOpen()){
					db.close();
				}
			}
		}
	}
	/**
	 * 设置数据库版本
	 * @param version
	 */
	public void setDbVersion(int version){
		SQLiteDatabase db = null;
		try {
			db = this.openOrCreate();
			db.setVersion(version);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(db!=null){
				if(db.isOpen()){
					db.close();
				}
			}
		}
	}
	/**
	 * 删除数据库文件
	 */
	public void delDatabaseFile(){
		// The file is removed and openOrCreate is called at once, so an empty database with
		// version 0 takes its place rather than no file.
		SQLiteDatabase.releaseMemory();
		File path = new File(dbpath);
		if(path.exists()){
			File file = new File(dbpath+dbname);
			file.delete();
		}
		SQLiteDatabase db = null;
		try {
			db = this.openOrCreate();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(db!=null){
				if(db.isOpen()){
					db.close();
				}
			}
		}
	}
	
	
	public String selectSql(String sql){
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = this.openOrCreate();
			c = db.rawQuery(sql, null);
			// Gives a JSON array of row objects such as [{"id":"1","name":""}], where every value
			// is a string and NULL columns become empty strings.
			return cursorToJsonString(c);
		} catch (Exception e) {
			return "el:"+e.getMessage();
		}finally{
			if(db!=null){
				if(db.isOpen()){
					db.close();
				}
			}
			if(c!=null){
				if(!c.isClosed()){
					c.close();
				}
			}
		}
		
	}
	
	
	/**
	 * 查询数据库
	 * @param sql
	 * @param params
	 * @return  String
	 */
	public String selectSql(String sql, String[] params){
		
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = this.openOrCreate();
			c = db.rawQuery(sql, params);
			return cursorToJsonString(c);
		} catch (Exception e) {
			return "el:"+e.getMessage();
		}finally{
			if(db!=null){
				if(db.isOpen()){
					db.close();
				}
			}
			if(c!=null){
				if(!c.isClosed()){
					c.close();
				}
			}
		}
	}
	
	/**
	 * 把JSON数组转换为表中记录
	 * @param tableName
	 * @param jsonStrArray
	 * @return String
	 * 示例：[{"id":1,"vcode":"123","state":0,"addtime":"2012-04-26 00:00:00"}]
	 */
	public String insertJsonArrayString(String tableName,String jsonStrArray){
		try {
			JSONArray jsonArray = new JSONArray(jsonStrArray);
			return insertJsonArray(tableName, jsonArray);
		} catch (Exception e) {
			return "el:"+e.getMessage();
		}
	}
	
	/**
	 * JSONArray转换为数据库表记录
	 * @param insert_tablename
	 * @param jsonArray
	 * @return
	 */
	public String insertJsonArray(String insert_tablename,JSONArray jsonArray){
		SQLiteDatabase db = null;
		try {
			db = this.openOrCreate();
			db.beginTransaction();
			String keys[] = null;
			// Column names come from the first non-null object only. Later objects are read with
			// the same keys, so their extra keys are ignored, and a missing key makes getString
			// throw, which returns "el:" and discards rows inserted so far. Null entries are
			// skipped, so [{"id":1},null,{"id":2}] inserts two rows.
			for (int i = 0; i < jsonArray.length(); i++) {
				// 调用insert();该方法省去了拼写insert语句，用一个ContentValues代替。
				if(!jsonArray.isNull(i)){
					ContentValues cv = new ContentValues();
					if(keys==null){
						JSONArray names = jsonArray.getJSONObject(i).names();
						keys=new String[names.length()];
						for(int j = 0;j<names.length();j++){
							keys[j] = names.getString(j);
						}
					}
					for(int j = 0;j<keys.length;j++){
						// Every value is put as a string, e.g. id 1 is stored from "1", and the
						// column's affinity decides its final type.
						cv.put(keys[j], jsonArray.getJSONObject(i).getString(keys[j]));
					}
					db.insertOrThrow(insert_tablename, null,cv);
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			return "success";
		} catch (SQLiteException e) {
			return "el:"+e.getMessage();
		} catch (JSONException e) {
			return "el:"+e.getMessage();
		} finally{
			if(db!=null){
				// The transaction is still open here only after a failure; ending it without
				// setTransactionSuccessful discards the inserts.
				if(db.inTransaction())db.endTransaction();
				if(db.isOpen()){
					db.close();
				}
			}
		}
	}
	
	
	/**
	 * 游标转换为JSON数组字符串
	 * @param c
	 * @return
	 * @throws JSONException
	 */
	private String cursorToJsonString(Cursor c) throws JSONException{
        JSONArray jsonArray = new JSONArray();   //定义一个JSON数组
        // An empty cursor skips the loop and yields "[]".
        if(c.getCount()>0){
            c.moveToFirst();        //如果游标不为空则"游标首"
            do{
                JSONObject rsObj = new JSONObject();  //rs记录，Obj对象，定义JSON记录
                for(int i = 0;i<c.getColumnCount();i++){    //遍历游标所有的列
                    //把此位置的列值赋给字符串, 如果列为null;则赋为空串
                    rsObj.put(c.getColumnName(i),c.getString(i)==null?"":c.getString(i));
                }
                jsonArray.put(rsObj);    //把当前记录加入到JSON数组中
                c.moveToNext();
            }while(!c.isAfterLast());
        }
        // Closed here, so the caller's finally finds the cursor already closed and skips its own
        // close.
        c.close();
		return jsonArray.toString();
		
	}
	
	
	public String executeSqls(String[] sql) {
		return execute(sql);
	}
	
	/**
	 * 在一个事务中执行多条SQL语句
	 * @param sqls
	 * @return String
	 */
	private String execute(String[] sqls){
		SQLiteDatabase db = null;
		try {
			db = this.openOrCreate();
			db.beginTransaction();
			// All statements share one transaction: if the third of five fails, the finally block
			// rolls back the first two. An empty array commits nothing and still returns
			// "success".
			for (String sql : sqls) {
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			return "success";
		} catch (Exception e) {
			return "el:"+e.getMessage();
		}finally{
			if(db!=null){
				if(db.inTransaction())db.endTransaction();
				if(db.isOpen()){
					db.close();
				}
			}
		}
	}
	
}
