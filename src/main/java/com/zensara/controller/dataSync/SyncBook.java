/*
 * Refreshes the book database from a packaged download keyed by app key and data version. The
 * first doSync round fetches the pack's checksum as a response string. The second compares it with
 * the recorded one and either skips straight to the reset or downloads the zip, and the third
 * installs that zip on a background thread. Every successful path ends in ResetBookTask, which
 * resets the Books table and then notifies both the sync observers and BookModel.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.books.Books;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Pref;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.log.Log;

import java.io.File;

public class SyncBook  extends SyncData {
	private static final int STEP_INIT 				= 0;
	private static final int STEP_BOOK_INIT_LIST_MD5 = 1;	
	private static final int STEP_BOOK_INIT_LIST 	= 2;

	private int m_syncStep = STEP_INIT;
	
	public SyncBook(Context context,HttpTask client){
		super(context,client);
		mSyncType = SyncType.SYNC_BOOK;
	}
	
	@Override
	public boolean init(){
		super.init();
		m_syncStep = STEP_INIT;
		return true;
	}
	
	@Override
	public void stop(){
		super.stop();
	}
	
	@Override
	public void doSync(){
		if (!mCancel){
			switch(m_syncStep){
			case STEP_INIT:
				getBookInitListMd5();
				break;
			case STEP_BOOK_INIT_LIST_MD5:
				treatBookInitListMd5();
				break;
			case STEP_BOOK_INIT_LIST:
				treatBookInitList();
				break;
			default:
				break;
			}
		} 
		if (mCancel){
			m_syncStep = STEP_INIT;
		}
	}
	
	private void getBookInitListMd5(){
		sendNotify(SyncStatus.SYNC_STARTED);
		Log.v(m_logTag, "getting book init list md5..." );
		
		// Set before the request so that the next doSync handles the checksum reply.
		m_syncStep = STEP_BOOK_INIT_LIST_MD5;
		
		String url = String.format("%s/books/packs/pack_%s_books_v%s.md5",m_staticDomain,m_appKey,Pref.instance().getDataVersion());
		mClient.get(url);
	}
	private void getBookInitList(){
		Log.v(m_logTag, "getting book init list...");
    
    	m_syncStep = STEP_BOOK_INIT_LIST;

    	String url = String.format("%s/books/packs/pack_%s_books_v%s.zip",m_staticDomain,m_appKey,Pref.instance().getDataVersion());
    	mClient.get(url,"init_book_list.zip");
	}
	
	private void treatBookInitListMd5(){
		   /*
	     * Step0: get the md5 info
	     */
    	mMd5Data = getResponseString();
    	
        String md_on_disk = getMd5FromFile("book_list.md5");
 
        // A reply that is not exactly 32 characters, such as an empty one, never counts as
        // unchanged and always triggers the zip download.
        if (mMd5Data.length() == 32 && mMd5Data.compareToIgnoreCase(md_on_disk) == 0) {
            // book.db did not changed
        	resetBooks(); 
            return;
        }else{
        	getBookInitList();
        }	
	}
	void treatBookInitList() {
		new ImportBookInitListTask().execute();
	}
	
	void resetBooks(){
		new ResetBookTask().execute();
	}

    class ImportBookInitListTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
	    	String zipFile = mClient.absoluteFilePath();
	    	
	    	boolean retval = false;
	    	
	 		retval = Database.instance().installBookDbFile(zipFile);
			if (retval == false) {
				// Only a failed install is reported as an error; a failed reopen still returns 0,
				// but the checksum is not saved, so the pack is downloaded again next time.
				error = -1;
			}else{
				retval = Database.instance().reopenBookDb();
				if (retval == true){
					//reset KbaseModel to ensure that kbase object be updated
					KbaseModel.instance().reset();
					saveMd5ToFile("book_list.md5", mMd5Data);
				}			
			}
			//need to delete temp file 
			File f = new File(zipFile);
			// The zip is deleted whether or not the install succeeded.
			f.delete();
			return error;
		}
		@Override
		protected void onPostExecute(Integer error) {
			if (error >= 0){
				resetBooks();
			}else{
				doParseError();
			}
		}
    }	
  
	class ResetBookTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			
	 		Database database = Database.instance();
	        Books books = database.Books();
	        books.reset();
			return error;
		}

		@Override
		protected void onPostExecute(Integer error) {
			// Runs on the main thread after the reset has finished, so observers see the finished
			// status only once the table is reset.
			m_syncStep = STEP_INIT;
			sendNotify(SyncStatus.SYNC_FINISHED);
			BookModel.instance().sendNotify(BookModel.NOTIFY_RELOADED);
		}
	}

}
