/*
 * Reads a user's reward points and contribution from userDb.userexts, finding the row by the
 * string id that id2MongoId derives from the numeric user id.
 */
package com.zensara.database.user;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;

public class Userexts extends DataTable {
    
    public Userexts(SQLiteDatabase db) 
    {
        super(db, "userDb.userexts");      
     }
 
    public Userext rewardPointContById(int uid) {
        String sqlStr = "select " +
                "reward_points, contribution " +
                "from userDb.userexts " +
                "where uid ='" + id2MongoId(uid, "users") + "'";
        
        Cursor cursor = mDb.rawQuery(sqlStr, null);
        
        Userext userext = new Userext();
        
        // When no row matches, the Userext is still returned, with its fields left at their
        // defaults rather than null.
        if (cursor.moveToFirst()) {
            userext.rewardPoint = cursor.getInt(0);
            userext.contribution = cursor.getInt(1);
        }
        
        cursor.close();
        
        return userext;
    }
    
}
