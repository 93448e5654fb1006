/*
 * Central in-process access point for the current user's memorization data. It answers count, rank
 * and study-time queries by delegating to database tables, and it saves batches of learning
 * results. saveMems records each touched book and kbase in two pending lists. resetAfterLearned
 * then clears the caches for those ids, and notifyAfterLearned or notifyAfterMark broadcasts
 * MemsChangedNotify events and empties the lists, so reset has to run before notify. Review and
 * unlearned counts are memoized in memory, and rank counts are kept in database caches checked
 * against the mems last-modified time. Sync resets wipe all of these.
 */
package com.zensara.model.mems;

import android.annotation.SuppressLint;

import com.zensara.database.Database;
import com.zensara.database.base.DataChangedNotify;
import com.zensara.database.books.Book;
import com.zensara.database.cache.UserBookCountCache;
import com.zensara.database.cache.UserKbaseCountCache;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.SubKrecord;
import com.zensara.database.mems.HardAverageItem;
import com.zensara.database.mems.HardRank;
import com.zensara.database.mems.MemStat;
import com.zensara.database.mems.MemorizeItem;
import com.zensara.database.mems.Mems;
import com.zensara.database.mems.RankCountInfo;
import com.zensara.database.mems.ReminderTask;
import com.zensara.database.mems.TaskItem;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.ErUtil;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Vector;

public class MemModel extends Observable {
   
    /**
     * Created lazily by instance() and then kept for the life of the process.
     */
    private static MemModel g_memModel = null;
    /**
     * Set to true by every notify method except notifyAfterSync, which sets it back to false; read
     * through needSync().
     */
    private boolean mNeedSync = false;
  
    /**
     * Books touched by saveMems since the last notifyAfterLearned or notifyAfterMark; the contains
     * check keeps entries unique.
     */
    private List<String> mLearnedBkids = new ArrayList<String>();
    /**
     * Kbase ids touched by saveMems, kept unique and cleared on the same schedule as
     * mLearnedBkids.
     */
    private List<Integer> mLearnedKbases = new ArrayList<Integer>();
    /*
     * cache 
     */
    private HashMap<String, Integer> mKrecordCountOfReview = new  HashMap<String,Integer>();
    /**
     * Per-book memo of unlearned counts, like the review map above; both are dropped per book or
     * wholesale by clearBookRankCount.
     */
    private HashMap<String, Integer> m_krecordCountOfUnLearned = new  HashMap<String,Integer>(); 
    
    // cannot create memmodel outside 
    private MemModel(){
    }
    
    /**
     * Creation is synchronized, but no other method is, so the shared caches and lists have no
     * locking of their own.
     */
    public static synchronized MemModel instance(){
        if( g_memModel == null ){
            g_memModel = new MemModel();
        }
        return g_memModel;
    }
   
    public int studyCountByKbase(int kbaseId){
        int userId = Pref.instance().userId();
        Database database = Database.instance();
        Mems mems = database.Mems();
        
        return mems.studyCountByKbase(userId, kbaseId);
        
    }
    
    /**
     * Notebook ids skip the memo and always ask NoteKrecordModel. Any other id is computed once
     * and then served from mKrecordCountOfReview until clearBookRankCount removes it. A null or
     * empty id returns 0 and is not stored.
     */
    public int krecordsCountOfReview(String bkid) {
    	int result = 0;
    	if(BookModel.instance().isNotebook(bkid)){
    		return NoteKrecordModel.instance().krecordsCountOfReview();
    	} else if (mKrecordCountOfReview.containsKey(bkid)) {
            result = mKrecordCountOfReview.get(bkid);
        } else {
        	result = 0;
        	if (bkid != null && bkid.length() > 0) {
        		Book book = BookModel.instance().getBook(bkid);
        		result = Database.instance().Krecords().krecordsCountOfReview(book);
        		mKrecordCountOfReview.put(bkid, result);
        	}
        }
        return result;
    }
    
    /**
     * Same memoization as krecordsCountOfReview, but for unlearned records. getBkidForSchedule
     * calls this repeatedly, so the cache keeps its lookups cheap.
     */
    public int krecordsCountOfUnLearned(String book_mongoId) {
    	int result = 0;
        if (BookModel.instance().isNotebook(book_mongoId)) {
            return NoteKrecordModel.instance().krecordsCountOfUnLearned();
        } else if (m_krecordCountOfUnLearned.containsKey(book_mongoId)) {
            result = m_krecordCountOfUnLearned.get(book_mongoId);
        } else {
        	result = 0;
        	if (book_mongoId != null && book_mongoId.length() > 0) {
        		Book book = BookModel.instance().getBook(book_mongoId);
        		result = Database.instance().Krecords().krecordsCountOfUnLearned(book);
        		m_krecordCountOfUnLearned.put(book_mongoId, result);
        	}
        }
        return result;
    }
    
    
    /**
     * Builds one zero-count RankCountInfo per rank name of kbase kbiid, then fills the counts
     * either from UserBookCountCache or by recomputing. The name map must hold every key written
     * below (-1, -2, -100, 255, -200, 0 and each mapped krank), because the entries are
     * dereferenced without a null check.
     */
    @SuppressLint("UseSparseArrays")
    public Map<Integer,RankCountInfo> bookRankCount(
    		String bkid,
    		int kbiid,
    		boolean readCacheOnly 
     ) {
         if (BookModel.instance().isNotebook(bkid)) {
             return  NoteKrecordModel.instance().bookRankCount();
         }

        int t_userId = Pref.instance().userId();
        Database db = Database.instance();
        Mems t_mems = db.Mems(); 
        Map<Integer,RankCountInfo> results = new HashMap<Integer,RankCountInfo>();
        Map<Integer, String> _rankNames = KbaseModel.instance().getKrankNames(kbiid);
        
        // init RankCountInfo
        Iterator<java.util.Map.Entry<Integer, String>> nameIte = _rankNames.entrySet().iterator();
        while (nameIte.hasNext()) {
            Map.Entry<Integer,String> entry = nameIte.next();
            Integer rank = entry.getKey();
            String name = entry.getValue();
            
            RankCountInfo info = new RankCountInfo(0, rank, name);
            results.put(rank, info);
        }
        
        // get cached value
        long lastTime = t_mems.getLastModifiedTime();
        UserBookCountCache cache = db.UserBookCountCache();
        
        Boolean inCache = false;
        // The cache is accepted when its timestamp is no older than the mems last-modified time;
        // readCacheOnly accepts it at any age. An empty cached map leaves inCache false, which
        // forces a recompute unless readCacheOnly is set.
        if (readCacheOnly || cache.getTs(bkid) >= lastTime) {
            Map<Integer, Integer> bookCounts = cache.getData(bkid);
            
            Iterator<java.util.Map.Entry<Integer, Integer>> it = bookCounts.entrySet().iterator();
            if(it.hasNext()){
                inCache = true;
            }
            
            while (it.hasNext()) {
                Map.Entry<Integer, Integer> entry = it.next();
                Integer rank = entry.getKey();
                Integer count = entry.getValue();
                
                RankCountInfo info = results.get(rank);
                info.count = count;
            }
        } 
        
        // calculate each level count if not in cache
        if (!readCacheOnly && !inCache) {
            // calc counts
            Book book = BookModel.instance().getBook(bkid);
             
            int decorationCount = 0;
            Map<Integer, Integer> bookCounts = null;
            // If the book has no krecords, only rank 255 is set, to the item count, and nothing is
            // cached because bookCounts stays null.
            if(BookModel.instance().krecordExist(bkid)) {
                bookCounts = t_mems.bookLevelCount(t_userId, book);
    
                int totalCount = 0;
                
                Iterator<java.util.Map.Entry<Integer, Integer>> it = bookCounts.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, Integer> entry = it.next();
                    Integer level = entry.getKey();
                    Integer count = entry.getValue();
                    
                    // Levels 1 to 15 are folded into kranks through the kbase mapping. Level -1
                    // goes straight to rank -1. Every level except 0, including -1 and
                    // out-of-range ones, is added to totalCount.
                    if( level > 0 && level < 16) { // krank is good
                        int krank = KbaseModel.instance().getKrankFromLevel(kbiid, level);
                        RankCountInfo info = results.get(krank);
                        info.count = info.count + count;
                    } else if (level == -1) {
                        RankCountInfo info = results.get(-1);
                        info.count = info.count + count;
                    }
                    if(level != 0) {
                        totalCount += count;
                    }
                }
                
                // difficult
                RankCountInfo info = results.get(-2);
                info.count = t_mems.difficultyLevelCountOfBook(t_userId, book, Mems.DIFFICULTY_THRESHOLD_VALUE, kbiid);
                
                // unknown
                info = results.get(-100);
                info.count = t_mems.getUnKnownCountOfBook(book);
                
                // calc candidate 
                decorationCount = book.itemCount - Database.instance().Mems().getDecorationCountOfBook(book);
                
                // Candidates are the book's items minus its decoration count, for example 500 - 20
                // = 480.
                info = results.get(255);
                info.count = decorationCount;
                
                // remembered
                info = results.get(-200);
                info.count = t_mems.getRememberCountOfBook(book);
                
                // Rank 0 is the candidates left over once learned levels and remembered items are
                // taken out. For example, 480 - 300 - 50 = 130. If remembered were 200, the result
                // would be -20, which the clamp below raises to 0.
                info = results.get(0);
                info.count = decorationCount - totalCount - results.get(-200).count;
                
                if ( info.count < 0) {
                    info.count = 0;
                }
                
            } else {
                // set decoration count
                RankCountInfo info = results.get(255);
                info.count = book.itemCount;
            }
            
            /*
             * Save the calculated result into UserBookCache 
             */
            if (bookCounts != null) {
                // Stored with the lastTime read before the computation, so later calls hit the
                // cache until mems change again.
                Map<Integer, Integer> rankCounts =  new HashMap<Integer, Integer>();
                Iterator<java.util.Map.Entry<Integer, RankCountInfo>> it = results.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, RankCountInfo> entry = it.next();
                    Integer rank = entry.getKey();
                    Integer count = entry.getValue().count;
                    rankCounts.put(rank, count);
                }
                cache.putData(bkid, rankCounts, lastTime);
            }
        } 
        return results;
    }
    
    /**
     * Follows the same pattern as bookRankCount, but reads UserKbaseCountCache, which takes
     * lastTime itself. A cached result is treated as complete only when it has exactly 10 entries.
     * Unlike the book version, rank 0 is never set here.
     */
    @SuppressLint("UseSparseArrays")
    public Map<Integer,RankCountInfo> kbaseRankCount(int kbaseId, boolean readCacheOnly) {
        int t_userId = Pref.instance().userId();
        Database db = Database.instance();
        Mems t_mems = db.Mems(); 
        
        // init RankCountInfo
        Map<Integer,RankCountInfo> results = new HashMap<Integer,RankCountInfo>();
        Map<Integer, String> _rankNames = KbaseModel.instance().getKrankNames(kbaseId);
        Iterator<java.util.Map.Entry<Integer, String>> nameIte = _rankNames.entrySet().iterator();
        while (nameIte.hasNext()) {
            java.util.Map.Entry<Integer, String> entry = nameIte.next();
            Integer rank = entry.getKey();
            String name = entry.getValue();
            
            RankCountInfo info = new RankCountInfo(0, rank, name);
            results.put(rank, info);
        }
        
        // get cached value
        long lastTime = t_mems.getLastModifiedTime();
        UserKbaseCountCache cache = db.UserKbaseCountCache();
        
        Map<Integer, Integer> rankCounts = cache.kbaseRankCount(t_userId, kbaseId, lastTime);
        // A map with fewer or more than 10 entries triggers a recompute unless readCacheOnly is
        // set. In that case, whatever partial entries exist are copied in the else branch.
        if (!readCacheOnly && rankCounts.size() != 10) {
            // calc count
            Map<Integer, Integer> levelCounts = t_mems.kbaseLevelCount(t_userId, kbaseId);
            int totalcount = 0;
            Iterator<Map.Entry<Integer, Integer>> it = levelCounts.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Integer> entry = it.next();
                Integer level = entry.getKey();
                Integer count = entry.getValue();
                
                if( level > 0 && level < 16) { // krank is good, get krank from level
                    int krank = KbaseModel.instance().getKrankFromLevel(kbaseId, level);
                    RankCountInfo info = results.get(krank);
                    info.count = info.count + count;
                    
                    // Here totalcount sums only levels 1 to 15, whereas the book version also
                    // counts -1 and out-of-range levels.
                    totalcount += count;
                } else if (level == -1) {
                    RankCountInfo info = results.get(-1);
                    info.count = info.count + count;
                } 
            }
            // difficult
            RankCountInfo info = results.get(-2);
            info.count = t_mems.difficultyLevelCountOfKbase(t_userId, kbaseId, Mems.DIFFICULTY_THRESHOLD_VALUE);
            
            // unknown
            info = results.get(-100);
            info.count = t_mems.getUnKnownCountOfKbase(kbaseId);
            
            // remembered
            info = results.get(-200);
            info.count = t_mems.getRememberCountOfKbase(kbaseId);
            
            info = results.get(255);
            // Rank 255 here is learned plus remembered, for example 120 + 30 = 150, not the book's
            // candidate formula.
            info.count = totalcount + results.get(-200).count;
            
            // don't save result if it dose not have any learned item            
            if (levelCounts.size() > 0) {
                Iterator<java.util.Map.Entry<Integer, RankCountInfo>> resultIte = results.entrySet().iterator();
                while (resultIte.hasNext()) {
                    java.util.Map.Entry<Integer, RankCountInfo> entry = resultIte.next();
                    Integer rank = entry.getKey();
                    Integer count = entry.getValue().count;
                    // Writes into the map returned by the cache lookup, overwriting its keys with
                    // the fresh counts before saving.
                    rankCounts.put(rank, count);
                }
                cache.saveKbaseRankCount(t_userId, kbaseId, rankCounts);
            }
        } else {
            Iterator<java.util.Map.Entry<Integer, Integer>> it = rankCounts.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<Integer, Integer> entry = it.next();
                Integer rank = entry.getKey();
                Integer count = entry.getValue();
                
                RankCountInfo info = results.get(rank);
                info.count = count;
            }
        }
        
        return results;
        
    }
    
    /**
     * Converts the user's stored score into a major/minor rank. A score of zero or less keeps the
     * default of 1/0.
     */
    public HardRank hardrank() {
        int t_userId = Pref.instance().userId();
        Database db = Database.instance();
        MemStat memStat = db.MemStat();
        
        HardRank hardRank = new HardRank();
        hardRank.major = 1;
        hardRank.minor = 0;
        
        // total hours.
        int mySeconds = memStat.score(t_userId);
        if (mySeconds > 0) {
            // Integer division, so 7199 seconds gives 0 hours and 7200 seconds gives 1.
            int myHours = mySeconds/3600/2;
            
            List<Integer> rankHours = Database.instance().Hardranks().rankHours();
            // 0 marks that no rank has been matched yet
            hardRank.major = 0;
            int minLevelHours = 0;
            for (int i = 0; i < rankHours.size(); ++i) {
                // Rank i spans five times its listed hours, and minor counts how many of those
                // five steps are complete. With rankHours [10, 20] and myHours 70, rank 1 spans
                // 50, so 70 > 50 and the base becomes 50. Rank 2 spans 100, and 70 <= 150, giving
                // major 2 and minor (70 - 50) / 20 = 1.
                int currentRankHours = rankHours.get(i) * 5;
                if (myHours <= minLevelHours + currentRankHours) {
                    hardRank.major = i+1;
                    
                    hardRank.minor = (myHours - minLevelHours)/(rankHours.get(i));
                    return hardRank;
                }
    
                minLevelHours += currentRankHours;
            }
            // Reached only when the loop finds no match, because a match returns early.
            if (hardRank.major == 0) { // have learned more than the hours of the highest rank.
                hardRank.major = rankHours.size();
                hardRank.minor = 5;
            }
        }
        return hardRank;
    }
    
    /**
     * Sums study time for today and each of the six preceding days, stepping back 24 hours at a
     * time. The integer average and today's value drive a score between 35 and 40.
     */
    public HardAverageItem hardIndex() {
    	int t_userId = Pref.instance().userId();
        Database db = Database.instance();
        MemStat memStat = db.MemStat();
        HardAverageItem hardItem = new HardAverageItem();
        
        int learnedDays = 7;
        long averagetime = 0;
        long todaystudytime = 0;
        long adjTimeStamp = ErUtil.adjustedNowUtc();
        for (int i = 0; i < learnedDays; i++) {
        	averagetime = averagetime + memStat.userPeriodStudyTime(t_userId, 2, adjTimeStamp - i * 24 * 3600);
        	if (i == 0) {
        		// The first iteration adds only today's time, so averagetime at that point equals
        		// today's value.
        		todaystudytime = averagetime ;
        	}
        }
        averagetime = averagetime / learnedDays;
        // For example, an average of 14400 s is 4 h, giving 35 + 2 × 1.5 = 38. Today at 3600 s
        // gives 35 + 1 × 2 = 37, so max keeps 38 and the cap of 40 leaves it unchanged.
        hardItem.hardValue = 35 + Math.sqrt((double)averagetime / 3600.0) * 1.5;
        hardItem.hardValue = Math.max(hardItem.hardValue, 35 + Math.sqrt((double)todaystudytime / 3600.0) * 2.0);
        hardItem.hardValue = Math.min(hardItem.hardValue, 40.0);
        hardItem.averageStudyTime = (int)averagetime;
        return hardItem;
    }
    
    /**
     * Uses the same period argument and adjusted timestamp as the first day of hardIndex.
     */
    public int todayStudyTime() {
        int t_userId = Pref.instance().userId();
        Database db = Database.instance();
        MemStat memStat = db.MemStat();
        long adjTimeStamp = ErUtil.adjustedNowUtc();
    	return memStat.userPeriodStudyTime(t_userId, 2, adjTimeStamp);
    }
    
    
    public int totalStudyTime() {
        int t_userId = Pref.instance().userId();
        Database db = Database.instance();
        MemStat memStat = db.MemStat();
    	return memStat.totalStudyTime(t_userId);
    }
    
    /**
     * Invalidates every cache that depends on the pending books and kbases, and registers the
     * books as used. It leaves the pending lists in place, so it must run before
     * notifyAfterLearned or notifyAfterMark, which empty them.
     */
    public void resetAfterLearned() {
        setMemChangedTs();

        //   first we update kbase rank count cache
        Iterator<Integer> ite = mLearnedKbases.iterator();
        while (ite.hasNext()) {
            int kbaseId = ite.next();
            clearKbaseRankCache(kbaseId);
            KrecordModel.instance().resetKrecordIdsOfKbase(kbaseId);
        }

        // second we update the counts of krecords.
        Iterator<String> bkIte = mLearnedBkids.iterator();
        while (bkIte.hasNext()) {
            // reset count of krecord group
            String bkid = bkIte.next();
            clearBookRankCount(bkid);

            UserModel.instance().addUsedBook(bkid);
            
            KrecordModel.instance().resetKrecordIdsOfBook(bkid);
        }
    }

    /**
     * Sends one STAT_KBASE event per pending kbase, then one STAT_BOOK event per pending book,
     * then a single MEMS_ADDED, and clears both lists.
     */
    public void notifyAfterLearned() {
        setMemChangedTs();
    	
        Iterator<Integer> ite = mLearnedKbases.iterator();
        while (ite.hasNext()) {
            int kbiid = ite.next();
            notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_STAT_KBASE, "", kbiid));
        }
        
        mLearnedKbases.clear();
        
        Iterator<String> bkIte = mLearnedBkids.iterator();
        while (bkIte.hasNext()) {
            String bkid = bkIte.next();
            notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_STAT_BOOK, bkid, 0));
        }
        mLearnedBkids.clear();
        
        notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_ADDED));
        
        mNeedSync = true;
    }
    
    
    /**
     * Stores wall-clock milliseconds under a per-user preference key.
     */
    private void setMemChangedTs() {
        Date now = new Date();
        Pref.instance().setLongOfCurUser("pref_mem_changed_ts", now.getTime());
    }
    
    /**
     * Returns 0 for a user whose mems have never changed.
     */
    public long getMemChangedTs() {
        return Pref.instance().getLongOfCurUser("pref_mem_changed_ts", 0);
    }
    
    /**
     * Does exactly what notifyAfterLearned does.
     */
    public void notifyAfterMark() {
        setMemChangedTs();
        
        Iterator<Integer> ite = mLearnedKbases.iterator();
        while (ite.hasNext()) {
            int kbiid = ite.next();
            notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_STAT_KBASE, "", kbiid));
        }
        
        mLearnedKbases.clear();
        
        Iterator<String> bkIte = mLearnedBkids.iterator();
        while (bkIte.hasNext()) {
            String bkid = bkIte.next();
            notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_STAT_BOOK, bkid, 0));
        }
        mLearnedBkids.clear();
        
        notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_ADDED));
        
        mNeedSync = true;
    }
    
    public void nofityItemChanged(Krecord krecord) {
    	setMemChangedTs();
        // The notify object stores a clone of the krecord, not the caller's instance.
        notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_ITEM_CHANGED, krecord));
        
        mNeedSync = true;
    }
    
    public void nofityNeedSync() {
    	setMemChangedTs();
        notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_ADDED));
        
        mNeedSync = true;
    }
    
    /**
     * Kbase id 0 and an empty book id select the clear-everything branches of the two helpers.
     */
    public void resetAfterSync() {
        clearKbaseRankCache(0);
        clearBookRankCount("");
    }
    
    public void notifyAfterSync() {
        setMemChangedTs();
        // MEMS_RESET is classed as needing a refresh but not a sync, which matches resetting
        // mNeedSync to false.
        notifyChanged(new MemsChangedNotify(MemsChangedNotify.MEMS_RESET));
        mNeedSync = false;
    }
    
    /**
     * Saves a batch of learning results inside one transaction. Items with ts of 0 or less are
     * skipped silently, and items missing kbiid, krid, refId or bkid are logged and skipped. An
     * empty list returns before any transaction begins.
     */
    public void saveMems(List<MemorizeItem> learnInfos, boolean bsavememstatus) {
        if (learnInfos.size()==0) {
            return;
        }

        Database db = Database.instance();
        Mems t_mems = db.Mems();

        // Prepared before any item is processed, because SubKrecord.subKrecords may be called in
        // the loop.
        SubKrecord.initIgnoreWords();
        
        try {
            MemStat memStat = db.MemStat();
            Pref pref = Pref.instance();
            int t_userId = pref.userId();
            List<Integer> learnKbases = new ArrayList<Integer>();
            
            t_mems.beginTransaction();
            try {
            for (int i = 0; i < learnInfos.size(); ++i) {
                MemorizeItem item = learnInfos.get(i);
                if (item.ts > 0) {
                    if (item.kbiid==0 || item.krid==null || item.refId==null || item.bkid==null) {
                        Log.d(this.getClass().getSimpleName(), "saveMems error");
                        continue;
                    }
                    
                    // The next review time is derived from the item itself and must be set before
                    // the item is saved.
                    item.nrt = Mems.nextReviewTime(item);
                    
                    List<String> subkrecords = null;
                    // Sub-krecords are looked up only when the item has an answer and a dictionary
                    // book is configured; otherwise save receives null.
                    if (item.answer != null && BookModel.instance().dictBookId().length() > 0) {
                        int dictBkiid = BookModel.instance().getDictPkid();
	                	Log.d(this.getClass().getSimpleName(), "get sub krecords");
	                    subkrecords = SubKrecord.subKrecords(dictBkiid, item.answer);  
	                	Log.d(this.getClass().getSimpleName(), "get sub krecords end");
                    }
                    // Exceptions from one item are caught here, so the rest of the batch is still
                    // saved. The item is still added to the pending lists below.
                    try{
                    	Kbase kbase = KbaseModel.instance().getKbase(item.kbiid);
                    	Kbase relKbase = KbaseModel.instance().getKbase(kbase.rel_kbiid);
                    	// save fills learnKbases, which the bsavememstatus loop then feeds to
                    	// memStat.learn.
                    	t_mems.save(t_userId, item, subkrecords, relKbase, learnKbases);
                    	memStat.saveMemstats(t_userId, item, kbase, bsavememstatus);
                    }catch(Exception ex){
                        Log.e(this.getClass().getSimpleName(),"saveMems: catch an exception:"+ex.toString());                    	
                    }
                    
                    if (!mLearnedBkids.contains(item.bkid)) {
                        mLearnedBkids.add(item.bkid);
                    }
                    if (!mLearnedKbases.contains(item.kbiid)) {
                        mLearnedKbases.add(item.kbiid);
                    }
                }
            }
      	
            if(bsavememstatus){
              for (int i = 0; i < learnKbases.size(); ++i) {
                  memStat.learn(t_userId, learnKbases.get(i));
              }
            }
            
              
            // Reached only when nothing has thrown; the finally block below then ends the
            // transaction either way.
            t_mems.setTransactionSuccessful();
            } finally {
                // Always runs once the transaction has begun, even if an exception reaches the
                // outer catch.
                t_mems.endTransaction();
            }
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(),"saveMems: catch an exception:"+e.toString());
        }
    }
    
    public boolean hasSynced() {
        int t_userId = Pref.instance().userId();
         
        return Database.instance().Mems().hasSynced(t_userId);
    }
    
    public boolean needSync() {
        return mNeedSync;
    }
    
    /**
     * Returns an empty ReminderTask when the database is closed. Otherwise, every task with a
     * positive learnCount or time gets its bkid replaced by a book that still has unlearned
     * records, which may be empty. Tasks with neither keep their stored bkid.
     */
    public ReminderTask reminderTask(){
    	int userId = Pref.instance().userId();
    	ReminderTask rTask;
    	if (Database.instance().isOpen()) {
        	rTask = Database.instance().Mems().reminderTask(userId);
        	
        	// calc the true bookid
        	Iterator<java.util.Map.Entry<Integer, TaskItem>> it = rTask.tasks.entrySet().iterator();
            
            while (it.hasNext()) {
                Map.Entry<Integer, TaskItem> entry = it.next();
                int kbiid = entry.getKey();
                TaskItem item = entry.getValue();

                if (item.learnCount<=0 && item.time<=0) {
                    continue;
                }
                item.bkid = getBkidForSchedule(item.bkid, kbiid);
            }
    	} else {
    		rTask = new ReminderTask();
    	}
    	return rTask;
    }
    
    /**
     * The four lists are output parameters filled by MemStat. Any exception is swallowed, and 0 is
     * returned as the begin time.
     */
    public long getStudyInfoByTime(int kbaseId, int days, int cType, List<Double> learntypeValues, List<Double>remtypeValues, List<Double>testtypeValues, List<Double>apptypeValues) {
    	long begTime = 0;
        Database db = Database.instance();
        try {
        	MemStat memStat = db.MemStat();
           begTime = memStat.getStudyInfoByTime(kbaseId, days, cType, learntypeValues, remtypeValues, testtypeValues, apptypeValues);
        }
        catch(Exception e) {
        }
        return begTime;
    }
    
    
    /**
     * 
     * @param bkid, could be empty.
     * @param kbiid
     * @return the id of a book in the kbase of kbiid that still has unlearned krecords, or empty if none was found.
     */
    
    private String getBkidForSchedule(String bkid, int kbiid) {
        // Tries four sources in turn and stops at the first book with unlearned records: the given
        // book, the kbase's used books, its est_vocab books, then random picks.
        BookModel bookmodel = BookModel.instance();

        String rtvbkid = "";
        // get by fomer book id.
        if (bkid != null && bkid.length() > 0 && !bookmodel.isDict(bkid) && !bookmodel.isNotebook(bkid)) {
            Book book = bookmodel.getBook(bkid);
            if (book !=null && bookmodel.krecordExist(book.bkid)) {
                int count = krecordsCountOfUnLearned(book.bkid);
                if (count>0) {
                    rtvbkid = book.bkid;
                }
            }
        }
        
        // get by the books used in the kbase.
        if(rtvbkid.length() ==0) {
            // Used books are checked in the order returned, and the first match wins.
            List<String> books = UserModel.instance().getUsedBkidByKbase(kbiid);
            for (int i=0; i<books.size(); ++i) {
            	int count = 0;
                Book book = bookmodel.getBook(books.get(i));
                if (book!=null && !bookmodel.isDict(book.bkid)
                        && !bookmodel.isNotebook(book.bkid) 
                        && bookmodel.krecordExist(book.bkid)) {
                    count = krecordsCountOfUnLearned(book.bkid);
                    if (count>0) {
                        rtvbkid = book.bkid;
                        break;
                    }
                }
            }
        }
        
        // get by the est_vocab book
        if (rtvbkid.length() == 0) {
            // This pass rules out dictionaries but does not check for notebooks.
            Vector<String> estvocabBkids = Database.instance().Krecords().getEstvocabBkidsByKBiid(kbiid);
            for (int i = 0; i < estvocabBkids.size(); i++) {
            	int count = 0;
            	Book book = bookmodel.getBook(estvocabBkids.get(i));

            	if (book != null) {
            		if (!bookmodel.isDict(book.bkid) && bookmodel.krecordExist(book.bkid)) {
            			count = krecordsCountOfUnLearned(book.bkid);
            			if (count > 0) {
            				rtvbkid = book.bkid;
            				break;
            			}
            		}
            	}
            }
        }
        
        // get by other book id at random.
        if(rtvbkid.length() ==0) {
            // The do-while runs with tryNum 0, 1, 2 and 3, so there are at most four random picks.
            // An empty id from randomBookIdByKbase ends the search at once.
            int tryNum = 0;
            do {
                String book_mongoId = bookmodel.randomBookIdByKbase(kbiid);
                if (book_mongoId.length() == 0) {
                    break;
                }
                
                // skip the dict and the notebook
                if (!bookmodel.isDict(book_mongoId) && !bookmodel.isNotebook(book_mongoId)) { 
                    int count = krecordsCountOfUnLearned(book_mongoId);
                    if (count>0) {
                        rtvbkid = book_mongoId;
                        break;
                    }
                }
            }while(++tryNum <= 3);
        }
        
        return rtvbkid;
    }
    
    /**
     * A non-empty id drops just that book from both memo maps, while an empty id clears them
     * entirely. The id is then passed on unchanged to the database cache. A null bkid is not
     * allowed, because length() is called on it.
     */
    private void clearBookRankCount(String bkid) {
        if (bkid.length() > 0) {
            mKrecordCountOfReview.remove(bkid);
            m_krecordCountOfUnLearned.remove(bkid);
        } else {
            mKrecordCountOfReview.clear();
            m_krecordCountOfUnLearned.clear();
        }
        // clear cached bookRankCount
        
        int t_userId = Pref.instance().userId(); 
        
        Database.instance().UserBookCountCache().clearCount(t_userId, bkid);
    }
    
    /**
     * A positive id clears one kbase's cached rank counts; 0 or a negative id clears all of them
     * for the current user.
     */
    private void clearKbaseRankCache(int kbaseId) {
        int t_userId = Pref.instance().userId();
        if (kbaseId > 0) {
            Database.instance().UserKbaseCountCache().clearCount(t_userId, kbaseId);
        } else {
            Database.instance().UserKbaseCountCache().clearCount(t_userId);
        }
    }
    
    private void notifyChanged(DataChangedNotify notify) {
        // Observable only delivers notifications while its changed flag is set, and
        // notifyObservers clears the flag again, so each event needs its own setChanged.
        setChanged();
        notifyObservers(notify);
    }
}
