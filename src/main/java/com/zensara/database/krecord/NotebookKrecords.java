/*
 * Holds one Info entry for each row a notebook query returns, in cursor order; add builds an
 * entry, and callers may later change its location, bkid and krid fields.
 */
package com.zensara.database.krecord;

import java.util.ArrayList;
import java.util.List;

public class NotebookKrecords {
	public class Info {
		public String bkid;
		public String krid;
		public String refid;
		public int location;
		public long addtime = 0;
	};

	public List<Info> ids = new ArrayList<Info>();
	public int needDownloadNum;

	public void add(String bkid, String krid, String refid, int loc,
			long addTime) {
		Info r = new Info();
		r.bkid = bkid;
		r.krid = krid;
		r.refid = refid;
		r.location = loc;
		r.addtime = addTime;
		ids.add(r);
	}

}
