/*
 * Keeps the signed-in user's profile and settings behind one shared Observable, together with the
 * list of accounts that have signed in on this device, which is stored as lines in regusers.txt.
 * Profile fields are filled by init, which runs on load(), after a sync, or when Pref reports a
 * type-1 change, and only when a user id is set and the database is open. Setters write straight
 * to the matching database tables, and changes go out to observers as UserDataChangedNotify events
 * through notifyChanged. The sync helpers read pending data from each user table, needSync decides
 * from them whether a sync is due, and resetAfterSync reloads afterwards. Avatar downloads go
 * through a private Downloader whose completion is passed on to the OnLoadListener.
 */
package com.zensara.model.user;

import android.os.Bundle;

import com.zensara.controller.downloader.DownloadNotify;
import com.zensara.controller.downloader.Downloader;
import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.books.FavBooks;
import com.zensara.database.books.UsedBooks;
import com.zensara.database.easyrote.EasyroteData;
import com.zensara.database.evaluate.Estvocabs;
import com.zensara.database.exam.Exams;
import com.zensara.database.user.UserCurrentBook;
import com.zensara.database.user.UserEntryBook;
import com.zensara.database.user.UserPref;
import com.zensara.database.user.UserPrefs;
import com.zensara.database.user.Userinfos;
import com.zensara.database.user.Users;
import com.zensara.model.books.BookModel;
import com.zensara.pref.Pref;
import com.zensara.pref.PrefChangedNotify;
import com.zensara.util.device.ErUtil;
import com.zensara.util.fileutil.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class UserModel extends Observable implements Observer{

    public static final int GROUR_ID_NORMAL_USER = 3;
    public static final int GROUR_ID_UNACTIVATED = 4;

    private static UserModel gUserInfo = null;
    /**
     * The method is synchronized so that two threads calling it at the same time cannot build two
     * instances.
     */
    synchronized public static UserModel instance(){
        if (gUserInfo == null){
            gUserInfo = new UserModel();
        }
        return gUserInfo;
    }
    
    /**
     * Construction does not load the profile, so callers must call load() before the profile
     * getters return real values. Registering with Pref and the downloader here is what lets
     * update react to their events.
     */
    private UserModel(){
    	Pref pref = Pref.instance(); 
    	pref.addObserver(this);
    	loadRegUsers();
    	// The server list is read only once, so later changes to it in Pref are not seen by
    	// downLoadHeaderIcon.
    	mImageServerList = Pref.instance().imageServerList();
        mDownloader = new Downloader();
        mDownloader.addObserver(this);
    }    
    
    public void load(){
        init();        
    }
    
    public List<RegUser> regUsers()
    {
    	return mLoginUsers;
    }
    
    /**
     * Looks for an exact email match; any exception thrown during the scan is swallowed and
     * reported as false.
     */
    public boolean isRegUser(String email)
    {
    	try{
    		for( int i = 0; i < mLoginUsers.size(); i++ )
        	{
        		RegUser user = mLoginUsers.get(i);
        		if(user.m_email.equals(email))
        			return true;
        	}
    	}catch (Exception e){
    	}
		return false;
    }
    /**
     * Only the first entry with a matching email is removed. Its saved password is blanked, its
     * Pref data and database files are deleted, and the list file is rewritten. The method returns
     * false when no entry matches or when any of these steps throws.
     */
    public boolean removeUserData(String email)
    {
    	try{
    		for( int i = 0; i < mLoginUsers.size(); i++ )
        	{
        		RegUser user = mLoginUsers.get(i);
        		if(user.m_email.equals(email))
        		{
        			Pref.instance().setString("password_" + user.m_userId , "");
        			Pref.instance().removeUserData(user.m_userId);
        			Database.instance().removeUserDbFiles(user.m_userId);
        			mLoginUsers.remove(i);
        			saveRegUsers();
        			return true;
        		}
        	}
    	}catch (Exception e){
    	}
		return false;
    }
    
    /**
     * Entries are unique by email only. If the email is already listed, the call does nothing, so
     * the stored userId is kept even when a different one is passed in.
     */
    public void regUser(String email, int userId)
    {
    	boolean existed = false;
    	for( int i = 0; i < mLoginUsers.size(); i++ )
    	{
    		RegUser user = mLoginUsers.get(i);
    		if(user.m_email.equals(email))
    		{
    			existed = true;
    			break;
    		}
    	}
    	if(!existed)
    	{
    		RegUser newUser = new RegUser(email, userId);
    		mLoginUsers.add(newUser);
    		saveRegUsers();
    	}
    }
    
    private void loadRegUsers()
    {
    	mLoginUsers = new ArrayList<RegUser>();
    	String fileName = Pref.instance().tempDir() + "/regusers.txt";
    	String userString = FileUtil.getContentOfFile(fileName);
    	if(userString.length() > 0)
    	{
    		String []lines = userString.split("\n");
    		for( int i = 0; i < lines.length; i++ )
    	    {
    			String []params = lines[i].split(",");
    			if( params.length != 2 ) continue;
    			if( params[0].length() <= 0 ) continue;
    			if( params[1].length() <= 0 ) continue;
    			RegUser user = new RegUser(params[0], Integer.parseInt(params[1]));
    			mLoginUsers.add(user);
    		}
    	}
    }
    
    /**
     * Rewrites the whole file from the in-memory list in the same "email,id" line format that
     * loadRegUsers parses, so two users give "a,1\nb,2\n".
     */
    private void saveRegUsers()
    {
    	String fileName = Pref.instance().tempDir() + "/regusers.txt";
    	String userString = "";
    	for( int i = 0; i < mLoginUsers.size(); i++ )
    	{
    		RegUser user = mLoginUsers.get(i);
    		userString = userString + user.m_email + "," + user.m_userId + "\n";
    	}
 	    
    	FileUtil.saveContentToFile(fileName, userString);
    }

    public interface  OnLoadListener{
        void onLoadFinished(int result);
        void onHeaderIconChanged();
    };
    
    private void init(){
        Pref pref = Pref.instance();
        mUserId = pref.userId();
        // When no user is set or the database is closed, the earlier field values stay as they
        // were and the listener is not called.
        if (mUserId != 0){            
            Database database = Database.instance();
            if (!database.isOpen()){
            	return;
            }
            
            Users users = database.Users();
            mUsername = users.nameById(mUserId);
            mEmail = users.emailById(mUserId);
            mGroupId = users.groupIDById(mUserId);
            mIsManager = users.isManager(mUserId);
            
            Userinfos userinfos = database.Userinfos();
            int genderLevel = userinfos.genderById(mUserId);
            // Maps gender 1 to icon level 0 and gender 2 to level 1; every other value, including
            // unknown ones, maps to level 2.
            if (genderLevel == 1){
                mUserIconLevel = 0;
            }else if (genderLevel == 2){
                mUserIconLevel = 1;
            }else{
                mUserIconLevel = 2;
            }
            
            // Unactivated users show their group name and normal users show their vip name. Any
            // other group shows its group name, with "..." added when a vip name exists.
            if (mGroupId == GROUR_ID_UNACTIVATED){
                mUserString = users.groupNameById(mUserId);
                
            }else if (mGroupId == GROUR_ID_NORMAL_USER){
                mUserString = users.vipnameById(mUserId);
                
            }else{
                mUserString = users.groupNameById(mUserId);
                String vip = users.vipnameById(mUserId);
                if (vip.length() > 0){
                    mUserString = mUserString + "...";
                }           
            }
            
            database.ExtPrefs().createTable();           
            mUserPref = database.UserPrefs().userPrefById(mUserId);           
            
            // mErData has to be set before the current book is read and written, because both the
            // lookup and setCurBkid key on its mongoId.
            mErData = database.easyrote().data();
            String bkid = database.userCurrentBook().getCurBkid(mUserId, mErData.mongoId);
            setCurBkid(bkid);            
            
            // The listener is told only when a full load succeeds, and always with result 0.
            if (mOnLoadListener  != null){
                mOnLoadListener.onLoadFinished(0);
            }
        }
        
    }
    
    public String userName(){
        return mUsername;
    }
    
    public String email(){
        return mEmail;
    }

    public int getGroupId(){
    	return mGroupId;
    }
    /**
     * The in-memory group changes every time, but it is saved to the database only when the
     * database is open.
     */
    public void setUserGroupId(int groupid){
        mGroupId = groupid;
        Database database = Database.instance();
        if (database.isOpen())
        {
            Users users = database.Users();
            users.updateGroupId(groupid, mUserId);
        }
    }
    public boolean isManager(){
        return mIsManager;
    }
    
    public boolean activated(){
        // Group ids 0 through 3 count as activated, so normal user 3 gives true, while unactivated
        // 4, any higher id and any negative id give false.
        return mGroupId >= 0 && mGroupId < GROUR_ID_UNACTIVATED;
    }
    
    public String userMongoId(){
        return Database.instance().Users().mongoIdById(mUserId);
    }
    
    public int userIconLevel(){
        return mUserIconLevel;
    }
    
    public String userString(){
        return mUserString;
    }

    public UserPref userPref(){
        return mUserPref;
    }
    
    /**
     * Only the database copy is written; the cached mUserPref returned by userPref() is replaced
     * only when init runs again.
     */
    public void savePref(UserPref pref){
        Database.instance().UserPrefs().save(mUserId, pref);
        notifyChanged(new UserDataChangedNotify(UserDataChangedNotify.USER_PREF_CHANGED));
    }
    
    public String getCurBkid(){
        return mCurBkid;
    }
    
    public void setCurBkid(String bkid){
        // bkid must not be null, because equals is called on it. Since mCurBkid starts as null,
        // the first call from init always writes back the value it has just read.
        if (!bkid.equals(mCurBkid)){
            Database.instance().userCurrentBook().setCurBkid(mUserId, mErData.mongoId, bkid);
            mCurBkid = bkid;
        }
    }
    
    public String getEntryBkid(String key){
        return Database.instance().userEntryBook().getBkid(mUserId, key);
    }
    
    public void setEntryBkid(String key, String bkid){
        Database.instance().userEntryBook().setBkid(mUserId, key, bkid);
    }
    
    public void notifyBookChanged(String key, String bkid){
    	Bundle params = new Bundle();
    	params.putString("key", key);
    	params.putString("bkid", bkid);
        notifyChanged(new UserDataChangedNotify(UserDataChangedNotify.USER_BOOK_CHANGED, params));
    }
    
    public void notifySyncFinished(int result){
    	Bundle params = new Bundle();
    	params.putInt("result", result);
        notifyChanged(new UserDataChangedNotify(UserDataChangedNotify.USER_SYNC_FINISHED, params));
    }
    
    /**
     * Books that BookModel does not know, and dictionaries, are ignored. Observers are told only
     * when the database reports a positive insert id.
     */
    public void addUsedBook(String bkid){
        Book book = BookModel.instance().getBook(bkid);
        if (book == null){
            return;
        }
        if (BookModel.instance().isDict(bkid)){
            return;
        }
        int insertId = Database.instance().UsedBooks().updateBookLearned(mUserId, bkid, book.kbiid, 0);
        if (insertId > 0){
            notifyChanged(new UserDataChangedNotify(UserDataChangedNotify.USER_USEDBOOK_ADD));
        }
    }
    public List<String> getUsedBkidByKbase(int kbaseId) {
    	return Database.instance().UsedBooks().usedBookIdByKbase(mUserId, kbaseId);
    }
    public String lastUsedBookId(){
        return Database.instance().UsedBooks().lastUsedBookId(mUserId);
    }
    public void onExamAdd(){
        notifyChanged(new UserDataChangedNotify(UserDataChangedNotify.USER_EXAM_ADD));
    }
    public void onEvaluateAdd(){
        notifyChanged(new UserDataChangedNotify(UserDataChangedNotify.USER_EVALUATE_ADD));
    }
    
    // sync
    public int lastSyncTime(){
        // Each sync call reads through Database.instance() again and uses the id loaded by the
        // most recent init.
        Database database = Database.instance();
        Users users = database.Users();
        return users.lastSyncTime(mUserId);
    }
    
    public boolean needSync(){    	
        int lastSyncTime = lastSyncTime();
        // more than one day (in seconds) since the last sync
        if (ErUtil.adjustedNowUtc() - lastSyncTime > 86400L){
            return true;
        }
        // Because || short-circuits, the tables are queried in order and the check stops at the
        // first one that has pending data.
        if (userPrefDataForSync().length() > 0 || 
        		userFavBookDataForSync().length() > 0 ||
        		userCurrentBookDataForSync().length() > 0 ||
        		userEntryBookDataForSync().length() > 0 ||
        		userUsedBookDataForSync().length() > 0 ||
        		userExamDataForSync().length() > 0 ||
        		userEvaluateDataForSync().length() > 0 ){
            return true;
        }
        return false;
    }
    
    public void setLastSyncTime(int syncTime){
        Database database = Database.instance();
        Users users = database.Users();
        users.setLastSyncTime(mUserId, syncTime);
    }
    public String userPrefDataForSync(){
        Database database = Database.instance();
        UserPrefs userPrefs = database.UserPrefs();
        return userPrefs.dataForSync(mUserId);
    }
    public String userFavBookDataForSync(){
        Database database = Database.instance();
        FavBooks favBooks = database.FavBooks();
        return favBooks.dataForSync(mUserId);
    }

    public String userCurrentBookDataForSync(){
        Database database = Database.instance();
        UserCurrentBook userCurrentBook  = database.userCurrentBook();
        return userCurrentBook.dataForSync(mUserId);
    }
    public String userEntryBookDataForSync(){
        Database database = Database.instance();
        UserEntryBook userEntryBook  = database.userEntryBook();
        return userEntryBook.dataForSync(mUserId);
    }   
    
    public String userUsedBookDataForSync(){
        UsedBooks usedBooks = Database.instance().UsedBooks();
        String ret = usedBooks.dataForSync(mUserId);
        return ret;
    }
    public String userExamDataForSync(){
        Exams exams = Database.instance().Exams();
        return exams.dataForSync(mUserId);
    }
    public String userEvaluateDataForSync(){
        Estvocabs estvocabs = Database.instance().Estvocabs();
        return estvocabs.dataForSync(mUserId);
    }

    /**
     * The profile is reloaded first, so observers that handle the event read the synced values.
     */
    public void resetAfterSync(){
        init();
        notifyChanged(new UserDataChangedNotify(UserDataChangedNotify.USER_STUDYSHEDULE_COUNT));
    }
    
    public OnLoadListener getListener(){
        return mOnLoadListener;
    }
    public void setListener(OnLoadListener listener){
        mOnLoadListener = listener;
    }    
    
    /**
     * Picks a random server, so the image server list must not be empty or nextInt throws. The URL
     * is that server followed by books/user/avatar/<mongoId>.jpg, and the file is saved as
     * <userId>.jpg in headerIconDir. Any old local copy is deleted first, so a file present
     * afterwards comes from this download.
     */
    private void downLoadHeaderIcon(){
        Random rand = new Random();
        int index = rand.nextInt(mImageServerList.size());
        String server = String.format("books/user/avatar/%s.jpg", Pref.instance().userMongoId());
        String url = mImageServerList.get(index) + server;
        String filename = String.format("%d.jpg", Pref.instance().userId());
        File test = new File(Pref.instance().headerIconDir() + filename);
        if (test.exists()){
            test.delete();
        }
        mDownloader.downloadFile(url, Pref.instance().headerIconDir(), filename);
    }

    /**
     * Pref change type 1 reloads the profile and type 5 starts an avatar download. Downloader
     * events are cast to DownloadNotify, and id 2 triggers onHeaderIconChanged.
     */
    @Override
    public void update(Observable observable,Object data)
    {
        if (data instanceof PrefChangedNotify){                
            if (((PrefChangedNotify) data).m_type == 1)
                init();
            if (((PrefChangedNotify) data).m_type == 5)
            {
                downLoadHeaderIcon();
            }
        }
        if (observable == mDownloader){
            DownloadNotify notifyObject = (DownloadNotify)data;
            if (notifyObject.m_id == 2){
                if (mOnLoadListener != null){
                    mOnLoadListener.onHeaderIconChanged();
                }
            }
        }
    }
    
    /**
     * Observable drops notifyObservers calls unless setChanged was called first, so every event
     * has to go through this method.
     */
    private void notifyChanged(UserDataChangedNotify notify){
        setChanged();   
        notifyObservers(notify);
    }
    
    /**
     * The id stays -1 until init reads a nonzero id from Pref.
     */
    private int mUserId = -1;
    private String mUsername = "";
    private String mEmail = "";
    /**
     * Starts as unactivated, so activated() returns false until a profile has been loaded.
     */
    private int mGroupId = GROUR_ID_UNACTIVATED;
    private boolean mIsManager = false;
    private int mUserIconLevel = -1;
    private String mUserString = "";
    private UserPref mUserPref = null;
    private EasyroteData mErData = null;
    private String mCurBkid = null;
    private OnLoadListener mOnLoadListener;
    private List<String> mImageServerList;
    private Downloader mDownloader;
    /**
     * Filled in the constructor by loadRegUsers, and each change to it is written back through
     * saveRegUsers.
     */
    private List<RegUser> mLoginUsers;
}
