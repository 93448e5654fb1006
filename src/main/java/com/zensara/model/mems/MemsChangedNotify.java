/*
 * Event passed to MemModel's observers. It carries a type code and, depending on the constructor,
 * a book and kbase id or a cloned krecord. needSync marks ADDED and ITEM_CHANGED as needing
 * upload. needRefresh adds RESET to those two. Neither method matches STAT_BOOK or STAT_KBASE.
 */
package com.zensara.model.mems;

import com.zensara.database.base.DataChangedNotify;
import com.zensara.database.krecord.Krecord;

public class MemsChangedNotify extends DataChangedNotify {
    public static int MEMS_RESET = 1;
    public static int MEMS_ADDED = 2;
    public static int MEMS_STAT_BOOK = 3;
    public static int MEMS_STAT_KBASE = 4;
    public static int MEMS_ITEM_CHANGED = 5;


    public String bkid;
    
    public int kbiid;
    
    public Krecord krecord;
    
    MemsChangedNotify(int mType) {
        super(mType);
    }
    
    /**
     * The aKriid argument is stored in kbiid.
     */
    MemsChangedNotify(int mType, String aBkid, int aKriid) {
        super(mType);
        bkid = aBkid;
        kbiid = aKriid;
    }
    
    MemsChangedNotify(int mType, Krecord aKrecord) {
        super(mType);
        krecord = aKrecord.clone();
    }
    
    public static boolean needSync(int type) {
        if(type == MEMS_ADDED || type ==  MEMS_ITEM_CHANGED) {
            return true;
        }
        return false;
    }
    
    public static boolean needRefresh(int type) {
        if(type == MEMS_RESET || type == MEMS_ADDED || type == MEMS_ITEM_CHANGED) {
            return true;
        }
        return false;
    }
}
