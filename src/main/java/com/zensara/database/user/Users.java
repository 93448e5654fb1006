/*
 * Reads and writes a user's records across userDb.users and its side tables (userexts, userinfos,
 * userprefs, last_sync). Numeric user ids are mapped through id2MongoId to the string ids that the
 * side tables use as keys. Lookups build SQL text and read one value through getIntBySql or
 * getStringBySql, and group and VIP names come from the base database. update applies a server
 * JSON document section by section, copies some fields into Pref and ExtPrefs, and then writes the
 * document itself. importData replaces the users table from comma-separated lines.
 */
package com.zensara.database.user;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public class Users extends DataTable {

	public Users(SQLiteDatabase db) 
    {
        super(db, "userDb.users");      
     }
	
	public int idByEmail(String email)
	{
		String sqlStr;
		// Single quotes are doubled so the email stays a single SQL string literal: O'Neil becomes
		// O''Neil.
		sqlStr = "SELECT id FROM userDb.users where email ='" + email.replace("'", "''") + "'";
		 
		return getIntBySql(sqlStr);
	}
	
    public String mongoIdById(int uid)
    {
        String sqlStr;
        // uid is an int, so it goes into the SQL without quotes.
        sqlStr = "SELECT _id FROM userDb.users where id =" + uid ;
         
        return getStringBySql(sqlStr);
    }
	
    public String nameById(int uid)
    {
    	String sqlStr;
    	sqlStr = "SELECT username FROM userDb.users where id =" + uid ;
		 
		return  getStringBySql(sqlStr);
    }
    
    public String emailById(int uid)
    {
    	String sqlStr;
    	sqlStr = "SELECT email FROM userDb.users where id =" + uid ;
		 
		return  getStringBySql(sqlStr);
    }
    
	public String groupNameById(int uid)
	{
		// Two queries are run: grpid from userDb.users, then that group's name from the base
		// database.
		int gid = groupIDById(uid);
		return  groupName(gid);
	}
	
	public int groupIDById(int uid)
	{
		int gid = getIntBySql("select users.grpid from userDb.users where users.id =" + uid);
		return gid;
	}
	
	public void  updateGroupId(int groupID,int userID)
	{
	    try
	    {
		    // Errors are only printed, so the caller gets no sign that the update failed.
		    String updatesql = String.format("update users set grpid = %d where id = %d", groupID,userID);
		    mDb.execSQL(updatesql);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
    
	public String notebookIdById(int uid)
    {
    	String sqlStr;
    	sqlStr = "SELECT notebkid FROM userDb.users where id =" + uid ;
    	return getStringBySql(sqlStr);
    }
	
	public String vipnameById(int uid)
	{
		// Two queries are run: the vip grade from userDb.users, then its name from vip_indexes in
		// the base database.
		int vip= vipgradeById(uid);
		return  vipName(vip);
	}
	
	public int  vipgradeById(int uid)
	{
		int vip = getIntBySql("select vip from userDb.users where id =" +uid);
		return vip;
	}
	
	public int studyScheme(int uid)
	{
		// userprefs is keyed by the string id, not the numeric one.
		int scheme = getIntBySql("SELECT review_pattern from userDb.userprefs where uid ='" 
				+ id2MongoId(uid, "users") + "'");
		return scheme;
	}
	
	public int studyOrder(int uid)
	{
		int order = getIntBySql("SELECT review_order from userDb.userprefs where uid ='" 
				+ id2MongoId(uid, "users") + "'");
		return order;
	}
	
	/**
	 * Copies one field of the exts node into the current user's int preference. A missing field
	 * leaves the preference untouched. Text that doesn't parse is stored as -1, so "12" is stored
	 * as 12 and "n/a" as -1.
	 */
	private void saveIntNodeToPref(ObjectNode extNode, String nodeName, String key) {
		JsonNode node = extNode.get(nodeName);
		if (node != null) {
			String value = node.asText();
			int topAll= -1;
			try {
				topAll = Integer.parseInt(value);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			Pref.instance().setIntOfCurUser(key, topAll);
		}
	}
	
	public int update(JsonNode o)
	{
		// This string id keys every side-table row written below.
		String uid = mongoId(o);
		
		mDb.beginTransaction();
		
		try {
			//先处理exts
			String updateCondition = String.format("uid='%s'", sqlQuote(uid));
			// If exts is present but is not an object, the cast throws, and the catch below skips
			// every later section.
			ObjectNode node = (ObjectNode)o.get("exts");
			if (node != null) {
				//保存market_code到pref
				JsonNode marketCodeNode = node.get("market_code");
				if (marketCodeNode != null) {
					String code = marketCodeNode.asText();
					Pref.instance().setInviteCode(code);
				}
				
				//save contribution ranking to pref
				saveIntNodeToPref(node, "top_all", "pref_top_all");
				saveIntNodeToPref(node, "top_hourly", "pref_top_hourly");
				saveIntNodeToPref(node, "top_daily", "pref_top_daily");
				saveIntNodeToPref(node, "top_weekly", "pref_top_weekly");
				saveIntNodeToPref(node, "top_monthly", "pref_top_monthly");
				saveIntNodeToPref(node, "last_top_all", "pref_last_top_all");
				saveIntNodeToPref(node, "last_top_hourly", "pref_last_top_hourly");
				saveIntNodeToPref(node, "last_top_daily", "pref_last_top_daily");
				saveIntNodeToPref(node, "last_top_weekly", "pref_last_top_weekly");
				saveIntNodeToPref(node, "last_top_monthly", "pref_last_top_monthly");
				
				// The node is given the uid so the written row carries its key column.
				node.put("uid", uid);
				updateRow(mDb, "userDb.userexts", node, updateCondition, null);
			}
			
			//userinfos
			node = (ObjectNode)o.get("infos");
			if (node != null) {
				JsonNode avatarNode = node.get("avatar");
				if (avatarNode != null) {
					String avatar = avatarNode.asText();
					// An empty avatar value doesn't overwrite the stored header icon value.
					if (avatar.length() > 0){
						Pref.instance().setHeaderIconMd5(avatar);
					}
				}
				node.put("uid", uid);
				updateRow(mDb, "userDb.userinfos", node, updateCondition, null);
			}
			//userprefs
			node = (ObjectNode)o.get("prefs");
			if (node != null) {
				//处理study order。
				//服务器返回的study order是所有app的study order，而userprefs中的study order是只针对当前app的。因此要进行转换。
				//如果不存在该app的study order，则默认为0；"00"映射为-1。
				//改名为skin_id.
				JsonNode studyOrderNode = node.get("study_order");
				// With app key K, {"K":"3"} gives skin_id 3. A study_order that is not an object
				// stays in the node and is written unchanged by the else branch.
				if (studyOrderNode != null && studyOrderNode.isObject()) {
					String appkey = Pref.instance().getAppKey();
					JsonNode n = studyOrderNode.get(appkey);
					int skinId = 0;
					if (n != null) {
						String appStudyOrder = n.asText();
						if (appStudyOrder.compareTo("00") == 0)
							skinId = -1;
						else
							skinId = n.asInt();
					}
					
					node.put("skin_id", skinId);
					node.remove("study_order");
					node.put("uid", uid);
					node.put("sync", 1);
					updateRow(mDb, "userDb.userprefs", node, updateCondition, null);
				}
				else {
					node.put("uid", uid);
					node.put("sync", 1);
					updateRow(mDb, "userDb.userprefs", node, updateCondition, null);
				}
			
				//保存扩展设置，使用统一的接口
				Set<String> extkeys = Database.instance().UserPrefs().extDefaultValues.keySet();
				Map<String, String> values = new HashMap<String, String> ();
				for (String k : extkeys) {
					JsonNode n = node.get(k);
					if (n != null)
						values.put(k, n.asText());
				}
				
				if (values.size() > 0)
					Database.instance().ExtPrefs().setValues(values, 1);
			}
			
			//schedules
			JsonNode schedules = o.get("schedules");
			if (schedules != null) {
				Database.instance().Schedules().update(uid, schedules);
			}
		}
		catch (Exception e) {
			// The exception is only printed; the transaction is still marked successful below, so
			// writes made before the failure are kept.
			e.printStackTrace();
		}
		
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		
		// This write runs after endTransaction, outside the transaction above.
		return updateRow(o, "", null);
	} 

	/**
	 * Same import routine as in Userinfos: the table is cleared, matching lines are inserted, and
	 * a failure rolls back the whole import. The result is the number of input lines, 0 for
	 * empty data, or -1 on failure.
	 */
	public int importData(String[] fields,String data)
	{
		int countLines =0;
		if (data.length() != 0 ) 
		{
			mDb.beginTransaction();
			String[] lines = data.split("\n");
			
			String tableName = mTableName;
			String clrSql = String.format("delete from %s ",tableName);
			mDb.execSQL(clrSql);
			SQLiteStatement stat = createInsertStatement(tableName,fields,null);
			int i = 0;
			try {
				for ( ; i < lines.length ;  i ++ ) {
					String line = lines[i];
					String [] dataList = line.split(",");
					// A line with the wrong field count is skipped, but it is still counted in the
					// result.
					if (dataList.length != fields.length) {
						continue;
					}
					stat.clearBindings();
					for (int j = 0 ; j < fields.length ; j ++ ) {
						String content = dataList[j];
						// A lone "&" stands for an empty value.
						if (content.equals("&")) {
							dataList[j] = "";
						}
						
						String bindStr = j< dataList.length ? dataList[j] : "";
						stat.bindString(j + 1, bindStr);
						
					} 
					stat.executeInsert();
				}
				// This is reached only after every line was inserted; an exception skips it, so
				// endTransaction undoes the delete too.
				mDb.setTransactionSuccessful();
			}
			catch (Exception e) {
				Log.e("test", "import users  error i=" + i + e.toString());
				countLines = -1;
			}
			stat.close();
			mDb.endTransaction();
			// countLines is -1 here only when the import failed.
			if (countLines == 0) {
				countLines = lines.length;
			} else {
				countLines = -1;
			}
		}
		return countLines;
	}
	
	
	/**
	 * A user counts as a manager when grpid is 1, or when the lowercased role contains "admin" or
	 * "manager". For example, the role "SiteAdmin" qualifies. When no row matches, the result is
	 * false.
	 */
	public boolean isManager(int uid) {
		//检查是不是超级用户
		boolean manager = false;
		String userinfoSql = String.format(
				"SELECT grpid,role from userDb.users where users.id = %d", uid );
		Cursor userinfoCursor = mDb.rawQuery(userinfoSql, null);
		if (userinfoCursor.moveToFirst()) {
			int group_id = userinfoCursor.getInt(0);
			// A NULL role is treated as an empty string.
			String role = userinfoCursor.isNull(1) ? "" : userinfoCursor.getString(1).toLowerCase();
			if(group_id == 1 || 
					role.contains("admin") ||
					role.contains("manager")) {
				manager = true;
			}
		}
		userinfoCursor.close();
		return manager;
	}
	
	public boolean canDownloadUsedBooks(int uid)
	{
		// Permission to download used books is the same as manager status.
		return isManager(uid);
	}
	
	public int lastSyncTime(int uid)
	{
		// Returns ext_info_ts for the user's string id, or 0 when last_sync has no row for that
		// user.
		String sqlStr = String.format("select ext_info_ts from userDb.last_sync where uid = '%s'",
    			sqlQuote(id2MongoId(uid, "users")));
        Cursor cursor = mDb.rawQuery(sqlStr, null);
        int time = 0;
        if (cursor.moveToFirst()) {
        	time = cursor.getInt(0);
        }
    	cursor.close();       
        
		return time;
	}
	
	public void setLastSyncTime(int uid, int ts)
	{
		String uidMongo = id2MongoId(uid, "users");
		// The quoted string id is both the update condition and the row's uid column.
		String condition = String.format("uid='%s'", sqlQuote(uidMongo));
		ObjectNode row = JsonNodeFactory.instance.objectNode();
		row.put("ext_info_ts", ts);
		row.put("uid", uidMongo);
		updateRow(mDb, "userDb.last_sync", row, condition, null);
	}
	
	private static String sqlQuote(String value)
	{
		// Doubles single quotes for use inside a quoted SQL literal, so a'b becomes a''b; null is
		// returned as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	private String groupName(int groupID)
	{
			// groups and vip_indexes are read from the base database, not from this table's
			// database.
			String name = getStringBySql("select groups.name from groups where groups.id =" + groupID,Database.instance().baseDb());
			return name;
	}
	
	private String vipName(int vipid)
	{
		String name = getStringBySql("select vip_indexes.name from vip_indexes where vip_indexes.grade =" + vipid,Database.instance().baseDb());
		return name;
	}
    
}
