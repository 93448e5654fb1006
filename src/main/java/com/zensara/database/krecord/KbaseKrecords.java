/*
 * Collects Info entries, each holding bkid, krid, refid and location, in the order they were
 * added. add builds one Info per call and appends it, so duplicates are kept. needDownloadNum is
 * never set here and is left to callers.
 */
package com.zensara.database.krecord;

import java.util.ArrayList;
import java.util.List;

public class KbaseKrecords
{
    public List<Info> ids = new ArrayList<Info>();
    public int needDownloadNum;
    
    public void add (String bkid,String krid,String refid,int location)
    {
        Info info = new Info ();
        info.bkid = bkid;
        info.krid = krid;
        info.refid = refid;
        info.location = location;
        ids.add (info);
    }
    
    /**
     * Info is a non-static inner class, so creating one outside add needs an enclosing
     * KbaseKrecords instance.
     */
    public class Info
    {
        public String bkid;
        public String krid;
        public String refid;
        public int    location;
    }
}
