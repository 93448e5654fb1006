/*
 * Keeps one shared copy of the record-id lists that list screens publish, so code elsewhere can
 * read the last published lists. instance() builds the single object on first use, and it is
 * synchronized so two first calls can't create two. The setters copy fields into the three holders
 * built in the constructor, so mBookKrecords and the others stay the same objects, while each ids
 * list is copied into a new ArrayList. A null argument changes nothing and is only logged.
 */
package com.zensara.model.krecord;

import android.util.Log;

import com.zensara.database.krecord.BookKrecords;
import com.zensara.database.krecord.KbaseKrecords;
import com.zensara.database.krecord.NotebookKrecords;

import java.util.ArrayList;

public class KrecordDetailModel {
    public BookKrecords     mBookKrecords;
    public KbaseKrecords    mKbaseKrecords;
    public NotebookKrecords mNotebookKrecords;
    public BookKrecords     mBookKrecordsNoDecoration;
    /**
     * Created by the first instance() call and kept for the life of the process.
     */
    private static KrecordDetailModel gKrecordDetailModel = null;

    private KrecordDetailModel() {
        mBookKrecords = new BookKrecords();
        mKbaseKrecords = new KbaseKrecords();
        mNotebookKrecords = new NotebookKrecords();
    }
    
    public synchronized static KrecordDetailModel instance(){
        if(gKrecordDetailModel == null)
            gKrecordDetailModel = new KrecordDetailModel();
        return gKrecordDetailModel; 
    }
    
    public void setBookKrecords(BookKrecords listData){
        if(listData != null) {
            mBookKrecords.pkid = listData.pkid;
            mBookKrecords.bkid = listData.bkid;
            mBookKrecords.order = listData.order;
            mBookKrecords.ids = new ArrayList<Integer>(listData.ids);
        }else{
            Log.d(this.getClass().getSimpleName(), "setBookKrecords(null)");
        }
    }
    
    public void setKbaseKrecords(KbaseKrecords listData){
        if(listData != null) {
            mKbaseKrecords.needDownloadNum =        listData.needDownloadNum;
            mKbaseKrecords.ids = new ArrayList<KbaseKrecords.Info>(listData.ids);
        }else{
            Log.d(this.getClass().getSimpleName(), "setKbaseKrecords(null)");
        }        
    }

    public void setNotebookKrecords(NotebookKrecords listData){
        if(listData != null) {
            mNotebookKrecords.needDownloadNum =        listData.needDownloadNum;
            mNotebookKrecords.ids = new ArrayList<NotebookKrecords.Info>(listData.ids);
        }else{
            Log.d(this.getClass().getSimpleName(), "setNotebookKrecords(null)");
        }
    }

}
