package com.zensara.database.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the tables: the connection (with the attached bookDb, userDb, notebookDb and krDb_*
 * schemas) and the table's name, which may be schema-qualified ("userDb.mems").
 */
public class DataTable
{
	protected SQLiteDatabase mDb;
	protected String mTableName;

	private static final SecureRandom g_random = new SecureRandom();

	public DataTable(SQLiteDatabase db, String tableName)
	{
		mDb = db;
		mTableName = tableName;
	}

	public void beginTransaction()
	{
		mDb.beginTransaction();
	}

	public void setTransactionSuccessful()
	{
		mDb.setTransactionSuccessful();
	}

	public void endTransaction()
	{
		mDb.endTransaction();
	}

	/**
	 * The server id (_id) of the row with local id localId in table.
	 */
	public String id2MongoId(int localId, String table)
	{
		// table and localId are formatted into the SQL text, not bound.
		return getStringBySql(String.format("select _id from %s where id = %d", table, localId));
	}

	/**
	 * A row's _id, sent as {"$id": "<hex>"} or as plain text.
	 */
	public String mongoId(JsonNode row)
	{
		return getFieldValue(row, "_id");
	}

	public String newMongoId()
	{
		// 8 hex digits of epoch seconds, then random hex digits up to 24 characters; that is 16
		// random digits while the seconds fit in 8 hex digits.
		StringBuilder id = new StringBuilder(String.format("%08x", System.currentTimeMillis() / 1000));
		while (id.length() < 24)
			id.append(Integer.toHexString(g_random.nextInt(16)));
		return id.toString();
	}

	/**
	 * A field as text: "" if it is missing or null, the hex of a {"$id"} object, the seconds of
	 * a {"sec"} date.
	 */
	public String getFieldValue(JsonNode row, String field)
	{
		JsonNode value = row.get(field);
		if (value == null || value.isNull())
			return "";
		// Checked before the boolean and container cases, so wrapped ids and dates come out as
		// their inner value.
		if (value.has("$id"))
			return value.get("$id").asText();
		if (value.has("sec"))
			return value.get("sec").asText();
		if (value.isBoolean())
			return value.asBoolean() ? "1" : "0";
		// Objects and arrays are kept as their JSON text.
		return value.isContainerNode() ? value.toString() : value.asText();
	}

	/**
	 * A Mongo date ({"sec": n} or a number of seconds) in epoch seconds.
	 */
	public int dateFromMongoDate(JsonNode row, String field)
	{
		String value = getFieldValue(row, field);
		// Parsed as a double and cut to int, so "1.5" gives 1. An empty field gives 0, and other
		// text throws NumberFormatException.
		return value.length() == 0 ? 0 : (int) Double.parseDouble(value);
	}

	/**
	 * A field of the server's CSV data, which comes URL-encoded.
	 */
	public String decodeString(String value)
	{
		try
		{
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (Exception e)
		{
			// Text that cannot be decoded is kept as it came.
			return value;
		}
	}

	/**
	 * The next free id of the table.
	 */
	public int lastId()
	{
		return lastId(mTableName);
	}

	public int lastId(String table)
	{
		// max(id) + 1, or 1 for an empty table.
		return getIntBySql(String.format("select ifnull(max(id), 0) + 1 from %s", table));
	}

	/**
	 * The first column of the first row, or 0 with no row.
	 */
	public int getIntBySql(String sql)
	{
		Cursor cursor = mDb.rawQuery(sql, null);
		// With no row the result is 0.
		int result = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return result;
	}

	public String getStringBySql(String sql)
	{
		return getStringBySql(sql, mDb);
	}

	/**
	 * The first column of the first row: "" with no row, null for a NULL value.
	 */
	public String getStringBySql(String sql, SQLiteDatabase db)
	{
		Cursor cursor = db.rawQuery(sql, null);
		String result = cursor.moveToFirst() ? cursor.getString(0) : "";
		cursor.close();
		return result;
	}

	private Set<String> columns(SQLiteDatabase db, String table)
	{
		int dot = table.indexOf('.');
		String sql = dot < 0 ? String.format("pragma table_info(%s)", table)
				: String.format("pragma %s.table_info(%s)", table.substring(0, dot), table.substring(dot + 1));
		Set<String> columns = new HashSet<String>();
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext())
			columns.add(cursor.getString(1));
		cursor.close();
		return columns;
	}

	public int updateRow(JsonNode row, String condition, Map<String, String> extraValues)
	{
		return updateRow(mDb, mTableName, row, condition, extraValues);
	}

	/**
	 * Updates the row that condition (or, with an empty condition, the row's _id) finds, or
	 * inserts it with the row's id or the next free one. Fields that are not columns are left
	 * out. Returns the row's local id, or -1 on an error.
	 */
	public int updateRow(SQLiteDatabase db, String table, JsonNode row, String condition, Map<String, String> extraValues)
	{
		ContentValues values = columnValues(db, table, row);
		if (extraValues != null)
			for (Map.Entry<String, String> entry : extraValues.entrySet())
				values.put(entry.getKey(), entry.getValue());
		// With no condition the row is matched by its _id, quoted as an SQL string.
		return upsert(db, table, values, condition.length() > 0 ? condition
				: "_id = " + DatabaseUtils.sqlEscapeString(mongoId(row)));
	}

	/**
	 * The same upsert for one line of CSV data under its field names.
	 */
	public int updateRow(String table, String[] fieldNames, String[] values, String condition, Map<String, String> extraValues)
	{
		Set<String> columns = columns(mDb, table);
		ContentValues row = new ContentValues();
		for (int i = 0; i < fieldNames.length; i++)
			if (columns.contains(fieldNames[i]))
				row.put(fieldNames[i], i < values.length ? decodeString(values[i]) : "");
		if (extraValues != null)
			for (Map.Entry<String, String> entry : extraValues.entrySet())
				row.put(entry.getKey(), entry.getValue());
		return upsert(mDb, table, row, condition);
	}

	/**
	 * The row's fields that are columns of the table.
	 */
	private ContentValues columnValues(SQLiteDatabase db, String table, JsonNode row)
	{
		Set<String> columns = columns(db, table);
		ContentValues values = new ContentValues();
		Iterator<String> names = row.getFieldNames();
		while (names.hasNext())
		{
			String name = names.next();
			if (columns.contains(name))
				values.put(name, getFieldValue(row, name));
		}
		return values;
	}

	private int upsert(SQLiteDatabase db, String table, ContentValues values, String condition)
	{
		try
		{
			Cursor cursor = db.rawQuery(String.format("select id from %s where %s", table, condition), null);
			int id = cursor.moveToFirst() ? cursor.getInt(0) : -1;
			cursor.close();
			if (id >= 0)
			{
				// The local id of an existing row never changes.
				values.remove("id");
				// An update with no columns is skipped.
				if (values.size() > 0)
					db.update(table, values, condition, null);
				return id;
			}
			// A new row keeps the id it came with, or else takes the next free one.
			if (values.getAsString("id") == null || values.getAsString("id").length() == 0)
				values.put("id", lastId(table));
			db.insertOrThrow(table, null, values);
			return values.getAsInteger("id");
		}
		catch (Exception e)
		{
			// Any error ends as -1.
			return -1;
		}
	}

	/**
	 * Upserts each element of an array by its _id; returns the number of errors.
	 */
	public int updateRows(JsonNode rows, Map<String, String> extraValues)
	{
		int errors = 0;
		for (int i = 0; i < rows.size(); i++)
			if (updateRow(rows.get(i), "", extraValues) < 0)
				errors++;
		return errors;
	}

	public int insertRow(JsonNode row)
	{
		ContentValues values = columnValues(mDb, mTableName, row);
		if (!values.containsKey("id"))
			values.put("id", lastId());
		return mDb.insert(mTableName, null, values) < 0 ? -1 : values.getAsInteger("id");
	}

	/**
	 * INSERT INTO table (id, fields..., extraFields...) with one parameter each; without extra
	 * fields, INSERT INTO table (fields...).
	 */
	public SQLiteStatement createInsertStatement(String table, String[] fields, List<String> extraFields)
	{
		StringBuilder names = new StringBuilder();
		StringBuilder params = new StringBuilder();
		// The id column comes only with extraFields. Bind in the order id, fields, extras: fields
		// {a, b} and extras {c} give "insert into t(id,a,b,c) values(?,?,?,?)".
		if (extraFields != null)
		{
			names.append("id,");
			params.append("?,");
		}
		for (String field : fields)
		{
			names.append(field).append(',');
			params.append("?,");
		}
		if (extraFields != null)
			for (String field : extraFields)
			{
				names.append(field).append(',');
				params.append("?,");
			}
		names.setLength(names.length() - 1);
		params.setLength(params.length() - 1);
		return mDb.compileStatement(String.format("insert into %s(%s) values(%s)", table, names, params));
	}

	/**
	 * UPDATE table SET fields..., extraFields... WHERE _id = ?
	 */
	public SQLiteStatement createUpdateStatement(String table, String[] fields, List<String> extraFields)
	{
		StringBuilder sets = new StringBuilder();
		for (String field : fields)
			sets.append(field).append("=?,");
		if (extraFields != null)
			for (String field : extraFields)
				sets.append(field).append("=?,");
		sets.setLength(sets.length() - 1);
		// Bind the fields, then the extras, then the _id last.
		return mDb.compileStatement(String.format("update %s set %s where _id=?", table, sets));
	}

	/**
	 * The rows of selectSql as a JSON array of {column: text} (null as ""), or "" with no row.
	 */
	public String dataForSync(String selectSql)
	{
		Cursor cursor = mDb.rawQuery(selectSql, null);
		String data = "";
		if (cursor.moveToFirst())
		{
			ArrayNode rows = JsonNodeFactory.instance.arrayNode();
			do
			{
				ObjectNode row = rows.addObject();
				for (int i = 0; i < cursor.getColumnCount(); i++)
					row.put(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
			}
			while (cursor.moveToNext());
			data = rows.toString();
		}
		cursor.close();
		return data;
	}

	/**
	 * The newest modification time of the table's rows, sent so the server returns only newer
	 * ones.
	 */
	public String lastModified()
	{
		// 0 for an empty table.
		return String.valueOf(getIntBySql(String.format("select ifnull(max(modified), 0) from %s", mTableName)));
	}
}
