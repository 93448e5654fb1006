/*
 * Holds a data change type code in a public int field.
 */
package com.zensara.database.base;

public class DataChangedNotify {
	public int m_type;

	public DataChangedNotify(int type) {
		m_type = type;
	}
}
