/*
 * Drives a study session as one shared observable: it loads batches of knowledge records through
 * StudyModel on a background task, sizes StudyAlgorithm to them, and relays the algorithm's
 * callbacks (add, remove, pass, finish) to observers as LearnNotify codes. The algorithm numbers
 * items across all batches, while the model numbers them within the current batch. mLearnedCount
 * is the offset between the two, applied by increaseIndex and decreaseIndex. start must run before
 * navigation; it also registers for data sync events so that missing records can be downloaded and
 * reloaded. stop detaches from sync, cancels downloads and clears the session state.
 */
package com.zensara.controller.learn;

import android.os.AsyncTask;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.dataSync.SyncNotify;
import com.zensara.controller.dataSync.SyncStatus;
import com.zensara.controller.dataSync.SyncType;
import com.zensara.controller.session.SessionController;
import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.SubKrecord;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.learn.StudyModel;
import com.zensara.model.mems.MemModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.ErUtil;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class StudyController extends Observable implements StudyAlgorithmInterface, DataSyncServiceController.DataSyncServiceListener {

    /**
     * Event codes that sendNotify passes to observers inside LearnNotify.
     */
    public static final int NOTIFY_STARTED = 0;
    public static final int NOTIFY_ADD = 1;
    public static final int NOTIFY_REMOVE = 2;
    public static final int NOTIFY_FINISH = 3;
    public static final int NOTIFY_FINISH_NODATA = 4;
    public static final int NOTIFY_KBASECHANGED = 5;
    public static final int NOTIFY_BOOKCHANGED = 6;
    public static final int NOTIFY_KRECORD_DOWNLOADED = 7;
    public static final int NOTIFY_KRECORD_DOWNLOAD_FAILED = 8;
    public static final int NOTIFY_USE_REFID = 9;

    /**
     * instance() creates this lazily, with no locking.
     */
    private static StudyController g_learnController = null;
    /**
     * Studied-record count per kbase above which checkActivateState and checkVisitorState report
     * that the limit has been reached.
     */
    private static final int MAX_LEARN_COUNT_UNACTIVATED_USER = 500;
    private static final int MAX_REVIEW_TIME = -1;

    private StudyAlgorithm mLearnAlgorithm = null;
    private StudyModel mModel = null;
    /**
     * Records in batches before the current one; adding it to a batch-local index gives the
     * algorithm's index.
     */
    private int mLearnedCount = 0;
    /**
     * Kbase of the record last shown; stays 0 until a record with a positive kbase id is reached.
     */
    private int mKbiid;
    private Map<Integer,String> mRankNames;
    /**
     * krids the user marked as known through updateMems. They are excluded from unLearnedKrids,
     * and whether this is set is passed to resetMems on stop.
     */
    private List<String> mMarkKnownIds;

    private StudyController() {
        mLearnAlgorithm = new StudyAlgorithm(this);
        mModel = new StudyModel();
    }

    public static StudyController instance() {
        if (g_learnController == null) {
            g_learnController = new StudyController();
        }
        return g_learnController;
    }

    public void setQueryCondition(String conditon) {
        mModel.setQueryConditon(conditon);
    }

    public void setKeepOrder(boolean  bKeepOrder) {
        mModel.setKeepOrder(bKeepOrder);
    }

    /**
     * Compares the expiry timestamp with the adjusted current UTC time in seconds. It returns 0
     * once expired, -1 when more than 30 days remain, and otherwise the whole days left; for
     * example, 10.5 days gives 10, and less than one day also gives 0.
     */
    public int checkDateForUpdate() {
        int result = 0;
        long expiredTs = Pref.instance().getExpiredTs();
        long nowTs = ErUtil.adjustedNowUtc();
        if(nowTs > expiredTs) {
            result = 0;
        }else {
            long days = (expiredTs - nowTs) / 86400L;
            if (days > 30) {
                result = -1;
            }else {
                result = (int) days;
            }
        }
        return result;
    }

    /**
     * True only for a non-activated user whose study count in this kbase exceeds 500; for example,
     * 501 gives true and 500 gives false.
     */
    public boolean checkActivateState(int kbaseId) {
        boolean result = false;
        if(!UserModel.instance().activated()) {
            if(MemModel.instance().studyCountByKbase(kbaseId) > MAX_LEARN_COUNT_UNACTIVATED_USER) {
                result = true;
            }else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Same 500-record limit as checkActivateState, but it applies while the session is in visitor
     * mode.
     */
    public boolean checkVisitorState(int kbaseId) {
        boolean result = false;
        if(SessionController.instance().isVisitorMode()) {
            if(MemModel.instance().studyCountByKbase(kbaseId) > MAX_LEARN_COUNT_UNACTIVATED_USER) {
                result = true;
            }else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Resets the batch offset, kbase and book, then configures the model. bkid selects a book only
     * when it is a Mongo id and not a notebook; otherwise mBook stays null until checkCurrentBook
     * meets a record with a bkid.
     */
    public void start(int option, int studyCount, int reviewCount, String bkid, ArrayList<Integer> kbiids) throws Exception {
        mKbiid = 0;
        mLearnedCount = 0;
        mBook = null;

        // Records may be fetched automatically only while online.
        boolean autoDownload = Pref.isOnline();
        mModel.start(option, studyCount, reviewCount, autoDownload);
        if(ErUtil.isMongoId(bkid)) {
            mModel.setBkid(bkid);
            mBook = BookModel.instance().getBook(bkid, true);
            mModel.setKbiids(kbiids);
            if(BookModel.instance().isNotebook(bkid))
                mBook = null;
        }else {
            mBook = null;
            mModel.setBkid("");
            mModel.setKbiids(kbiids);
        }

        checkCurrentKbase(0);
        // get learning data asynchronous.
        addListenService();
        // Commits pending memory saves before the new load starts.
        saveMem();
        new LoadDataTask().execute();
    }

    /**
     * Stops the algorithm, commits saves and loads the next batch. The background load adds the
     * current batch size to mLearnedCount, so algorithm indices keep growing across batches.
     */
    public void continueStudy() {
        mLearnAlgorithm.stop();
        saveMem();
        new LoadDataTask().execute();
    }

    public void saveMem() {
        mModel.commitSave();
    }

    /**
     * Detaches from sync, which also cancels downloads, before clearing the algorithm and the
     * model. resetMems is told whether any records were marked known in this session.
     */
    public void stop() {
        removeService();
        mLearnAlgorithm.stop();
        mModel.resetMems(mMarkKnownIds != null);
        mModel.stop();
        mLearnAlgorithm.clear();
        mMarkKnownIds = null;
        KrecordModel.instance().clearCache();
    }

    /**
     * Asks the algorithm for its next global index and converts it to a batch index; an
     * out-of-range index or a null item returns false. Book and kbase labels are refreshed only
     * for records with a positive id.
     */
    public boolean next() {
        boolean result = false;
        int index = decreaseIndex(mLearnAlgorithm.next());
        if((index >= 0) && (index < mModel.getKrecordsSize())) {
            mModel.setCurIndex(index);
            Krecord krecord = (Krecord) mModel.getItem();
            if (krecord != null) {
                if(krecord.id > 0) {
                    checkCurrentBook();  // maybe move to next book.
                    int kbiid = KrecordModel.instance().getKbiid(krecord);
                    checkCurrentKbase(kbiid);  // maybe move to next kbase.
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Steps back within the current batch only; at batch index 0 it returns false without
     * consulting the algorithm.
     */
    public boolean previous() {
        boolean result = false;
        int index = mModel.getCurIndex();
        if(index > 0) {
            mModel.setCurIndex(index - 1);
            Krecord krecord = mModel.getItem();
            if(krecord.id > 0) {
                checkCurrentBook();  // maybe move to previous book.
                int kbiid = KrecordModel.instance().getKbiid(mModel.getItem());
                checkCurrentKbase(kbiid);  // maybe move to previous kbase.
            }
            result = true;
        }
        return result;
    }

    /**
     * elapsed is recorded at the item's global index only when it is positive. Action -2 records
     * the time without passing the item.
     */
    public void learnAs(int action, int elapsed) {
        if (elapsed > 0)
            mLearnAlgorithm.setItemElapsedTime(increaseIndex(mModel.getCurIndex()), elapsed);

        if(action != -2) {
            mLearnAlgorithm.pass(action);
        }
    }

    /**
     * Converts the rank to a level through the record's kbase scheme and sets the next time to -1
     * for the current item. It returns false and changes nothing when the rank is already current.
     */
    public boolean markAs(int rank) {
        boolean result = false;
        int curRank = currentRank();
        if(curRank != rank) {
            int kbaseId = KrecordModel.instance().getKbiid(mModel.getItem());
            int newLevel = KbaseModel.instance().getLevelFromKrank(kbaseId, rank);
            mLearnAlgorithm.setItemLevel(increaseIndex(mModel.getCurIndex()), newLevel);
            mLearnAlgorithm.setItemNextTime(increaseIndex(mModel.getCurIndex()), -1);
            result = true;
        }
        return result;
    }

    /**
     * The first known list is kept as given, and later known lists are appended to it. Unknown
     * krids go straight to the model.
     */
    public void updateMems(List<String> knownKrids, List<String> unknownKrids) {
        if(mMarkKnownIds == null) {
            mMarkKnownIds = knownKrids;
        }else {
            mMarkKnownIds.addAll(knownKrids);
        }
        mModel.updateMems(unknownKrids);
    }
    public int rankCount() {
        return (mRankNames != null) ? mRankNames.size() : 0;
    }

    public String rankName(int rank) {
        String rtv = "";
        if(mRankNames != null && mRankNames.containsKey(rank)) {
            rtv = mRankNames.get(rank);
        }
        return rtv;
    }

    /**
     * Returns 0 when there is no item. A stored level 0 becomes 1 if the algorithm has a learn
     * time for the item; it becomes -2 (rank -200) if there is no learn time and the mem has a
     * krid. Any other level maps to a kbase rank.
     */
    public int currentRank() {
        int rank = 0;
        Krecord krecord = mModel.getItem();
        if(krecord != null) {
            int level = krecord.mem.level;
            if(level == 0) {
                if(mLearnAlgorithm.learnTime(increaseIndex(mModel.getCurIndex())) > 0) {
                    level = 1;  // label non-zero level for item had been learned but result is forgot now.
                }else {
                    if (krecord.mem.krid != null)
                        level = -2;   // label a phrase level for item never be learned before.
                }
            }

            if(level == -2) {
                rank = -200;
            }else {
                int kbaseId = KrecordModel.instance().getKbiid(krecord);
                rank = KbaseModel.instance().getKrankFromLevel(kbaseId, level);
            }
        }
        return rank;
    }

    public String currentRankName() {
        int rank = currentRank();
        return rankName(rank);
    }

    public String currentBookName() {
        String bookName = "";
        if(mBook != null) {
            bookName = mBook.getFullName();
        }
        return bookName;
    }

    public String currentKbaseName() {
        String rtv = "";
        Kbase kbase = KbaseModel.instance().getKbase(mKbiid);
        if(kbase != null) {
            rtv = kbase.name;
        }
        return rtv;
    }

    /**
     * True when the planned total exceeds what earlier batches plus the current batch cover. For
     * example, total 50, learned 20 and batch 20 give true. An empty batch always gives false.
     */
    public boolean hasMore() {
        boolean bResult = false;
        if(mModel.getKrecordsSize() != 0) {
            if (mModel.totalCountForLearn() > (mLearnedCount + mModel.getKrecordsSize()))
                bResult = true;
        }
        return bResult;
    }

    public int totalCount() {
        // With the review option the total grows as batches load. Other options use a fixed
        // planned total.
        if (mModel.learnOption() == StudyModel.OPTION_REVIEW) {   // review totalCount is changed as review progress.
            return mLearnedCount + mModel.getKrecordsSize();
        }else {   // studyCount is the total record count.
            return mModel.totalCountForLearn();
        }
    }

    /**
     * Uses the algorithm's learn time for the current item and falls back to the stored mem
     * timestamp when that is 0.
     */
    public long lastLearnTime() {
        long time = mLearnAlgorithm.learnTime(increaseIndex(mModel.getCurIndex()));
        if(time == 0) {        // the first time learn.
            Krecord krecord = mModel.getItem();
            time = krecord.mem.ts;
        }
        return time;
    }

    public int passedCount() {
        return mLearnAlgorithm.passedCount();
    }

    public int skipCount() {
        return mLearnAlgorithm.skipedCount();
    }

    public Krecord getItem() {
        Krecord krecord = mModel.getItem();
        if(krecord == null) {
            Log.e("test","getItem error");
        }
        return krecord;
    }

    public List<Krecord> randomSampling(int count) {
        return (List<Krecord>) mModel.randomSampling(count);
    }

    public List<Krecord> siblings(int count, boolean forward) {
        return mModel.siblings(count, forward);
    }

    /**
     * Observable sends nothing unless setChanged is called before notifyObservers.
     */
    private void sendNotify(LearnNotify object) {
        setChanged();
        notifyObservers(object);
    }

    @Override
    public void addItem(int index, int count) {
        sendNotify(new LearnNotify(StudyController.NOTIFY_ADD, index, count));
    }

    /**
     * Callback that receives a global index; records outside the current batch are ignored. For
     * passed values -1 and 2 the level is kept. Otherwise, a pass with noTimes 0 raises the level
     * by the kbase upgrade scheme, and any other outcome lowers it by the downgrade scheme. Every
     * record with a positive id is then saved asynchronously.
     */
    @Override
    public void passed(int index, int passed, int noTimes) {
        if(decreaseIndex(index) < mModel.getKrecordsSize()) {
            Krecord krecord = mModel.getItem(decreaseIndex(index));
            if(krecord.id > 0) {
                int level = krecord.mem.level;
                int kbiid = KrecordModel.instance().getKbiid(krecord);
                mLearnAlgorithm.setItemLastLevel(index, level);
                // The upgrade clamps to 0..15: level 14 with upgrade 3 gives 15, and level 15
                // stays 15. The downgrade keeps at least 1: level 2 with downgrade 3 gives 1.
                if (passed != -1 && passed != 2) {
                    if((passed > 0) && (noTimes == 0)) {
                        if(level <= 0)      // 0 is sync flag.
                            level = 0;
                        if(level < 15) {
                            level += KbaseModel.instance().upgradeScheme(kbiid, level);
                            if (level > 15)
                                level = 15;
                        }
                    }else {
                        level -= KbaseModel.instance().downgradeScheme(kbiid, level);
                        if (level < 1)
                            level = 1;
                    }
                    mLearnAlgorithm.setItemLevel(index, level);
                }

                // A removed record whose mem has a krid gets a manual next time and a failed count
                // of 3 before it is saved. Without a mem krid, nothing is saved.
                if(passed == -1) {
                    mLearnAlgorithm.setItemLevel(index, level);
                    if(krecord.mem != null && krecord.mem.krid != null) {
                        // if item is removed and next time is far future, this item will be learned next day if system crashed next time.
                        // so it's better to set next time according scheme, that make krecord shuffle next time at least.
                        long nrt;
                        // Stored levels below 0, or 15 and above, are set to the largest 32-bit
                        // timestamp. Other levels become due 10800 seconds (3 hours) from now.
                        if(krecord.mem.level < 0 || krecord.mem.level >= 15)
                            nrt = 2147483647L;
                        else
                            nrt = ErUtil.adjustedNowUtc() + 10800L;

                        mLearnAlgorithm.getItem(index).manualNrt = nrt;
                        mLearnAlgorithm.getItem(index).failed_count = 3;
                        mLearnAlgorithm.setItemInfo(index,krecord);
                        mModel.asyncSave(mLearnAlgorithm.getItem(index));
                    }
                }else {
                    // finish study will pass unlearned record with passed = 0
                    mLearnAlgorithm.setItemInfo(index,krecord);
                    mModel.asyncSave(mLearnAlgorithm.getItem(index));
                }
            }
        }
    }

    @Override
    public void removeItem(int index) {
        sendNotify(new LearnNotify(StudyController.NOTIFY_REMOVE, index));
    }

    @Override
    public void finishStudy() {
        sendNotify(new LearnNotify(StudyController.NOTIFY_FINISH));
    }

    public void reStartDownload() {
        startDownload();
    }

    /**
     * Asks the model which books and krecords are missing. A krecord sync starts only when at
     * least one book is listed and the sync controller exists.
     */
    public void startDownload() {
        List<String> bookIds = new ArrayList<String>();
        List<String> krecordIds = new ArrayList<String>();
        mModel.checkNeedDownload(bookIds, krecordIds, Pref.isOnline());
        if(bookIds.size() > 0) {
            DataSyncServiceController syncService = DataSyncServiceController.instance();
            if (syncService.syncController != null)
                syncService.syncController.syncKrecords(bookIds, krecordIds);
        }
    }

    public void cancelDownload() {
        DataSyncServiceController syncService = DataSyncServiceController.instance();
        if (syncService.syncController != null)
            syncService.syncController.cancelSyncKreocrds();
    }

    /**
     * Walks the current batch and converts each position to its global index. It keeps the krids
     * that the algorithm has neither passed nor skipped and that the user has not marked known.
     */
    public String [] unLearnedKrids() {
        List<String> ids = new ArrayList<String>();
        List<Integer> passedItems = mLearnAlgorithm.getPassedItems();
        List<Integer> skippedItems = mLearnAlgorithm.getSkippedItems();
        for(int i = 0; i < mModel.getKrecordsSize(); i++) {
            int index = increaseIndex(i);
            if(!passedItems.contains(index) && !skippedItems.contains(index)) {
                Krecord krecord = mModel.getItem(i);
                if(mMarkKnownIds == null || !mMarkKnownIds.contains(krecord.krid))
                    ids.add(krecord.krid);
            }
        }
        String[] krids = new String[ids.size()];
        ids.toArray(krids);
        return krids;
    }

    /**
     * Converts a global index to a batch index: with mLearnedCount 20, 23 gives 3. Values below 20
     * are returned unchanged.
     */
    private int decreaseIndex(int index) {
        return (index >= mLearnedCount) ? (index - mLearnedCount) : index;
    }

    /**
     * Converts a batch index to a global index: with mLearnedCount 20, batch index 3 gives 23.
     */
    private int increaseIndex(int index) {
        return mLearnedCount + index;
    }

    /**
     * Book of the record last shown. It is set from start's bkid and replaced when records from
     * another book appear.
     */
    private Book mBook = null;
    /**
     * Loads the current record's book and notifies observers only when its bkid differs from the
     * held book.
     */
    private void checkCurrentBook() {
        Krecord krecord = (Krecord) mModel.getItem();
        if(krecord != null && krecord.bkid != null) {
            String bkid = krecord.bkid;
            if(mBook == null || !mBook.bkid.equals(bkid)) {
                mBook = BookModel.instance().getBook(bkid, true);
                sendNotify(new LearnNotify(NOTIFY_BOOKCHANGED));
            }
        }
    }

    /**
     * Ignores non-positive ids and repeats of the current id. On a change it reloads the rank
     * names used by rankName and rankCount.
     */
    private void checkCurrentKbase(int kbiid) {
        if(kbiid > 0 && kbiid != mKbiid) {
            mKbiid = kbiid;
            mRankNames = KbaseModel.instance().getKrankNames(mKbiid);
            sendNotify(new LearnNotify(NOTIFY_KBASECHANGED));
        }
    }

    /**
     * loadData runs on a background thread. onPostExecute then sizes the algorithm and notifies
     * observers on the main thread.
     */
    class LoadDataTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... unused) {
            int error = loadData();
            return error;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(result < 0) {
                sendNotify(new LearnNotify(NOTIFY_FINISH_NODATA));
            }else {
                // Zero means no earlier batch was counted, so the algorithm is sized with the
                // planned total. Later batches extend it by their own size.
                if(mLearnedCount == 0) {
                    mLearnAlgorithm.setSize(mModel.totalCountForLearn(), mModel.getKrecordsSize());
                }else {
                    mLearnAlgorithm.addSize(mModel.getKrecordsSize());
                }

                // An empty batch ends the session: FINISH when earlier batches were learned,
                // FINISH_NODATA when there were none.
                if(mModel.getKrecordsSize() > 0) {
                    if(mModel.checkUseRefid() > 0)
                        sendNotify(new LearnNotify(NOTIFY_USE_REFID));
                    startDownload();
                    sendNotify(new LearnNotify(NOTIFY_STARTED));
                }else {
                    if(mLearnedCount > 0)
                        sendNotify(new LearnNotify(NOTIFY_FINISH));
                    else
                        sendNotify(new LearnNotify(NOTIFY_FINISH_NODATA));
                }
            }
        }
    }

    /**
     * Opens the krecords database for the dictionary pkid, then fetches a batch and builds the
     * choice items. Any exception yields -1, which onPostExecute reports as no data.
     */
    private int loadData() {
        int result = 0;
        try {
            int dictPkid = Database.instance().Books().getDictPkid();
            Database.instance().krecordsDb(dictPkid);

            getMoreKrecords();
            mModel.createChoiceItems();
            SubKrecord.initIgnoreWords();
        } catch (Exception e) {
            Log.e("learnCtrl", "LearnController.loadData() exception:" + e.toString());
            result = -1;
        }
        return result;
    }

    private void getMoreKrecords() {
        // The current batch is counted before getMore fetches the next one, so the new batch's
        // indices start after it in the algorithm.
        mLearnedCount += mModel.getKrecordsSize();
        mModel.getMore();
    }

    private void addListenService() {
        DataSyncServiceController syncService = DataSyncServiceController.instance();
        syncService.addListener(this);
    }

    private void removeService() {
        // Pending krecord downloads are cancelled before the listener is removed.
        cancelDownload();
        DataSyncServiceController syncService = DataSyncServiceController.instance();
        syncService.removeListener(this);
    }

    @Override
    public void onSyncServiceConnected() {

    }

    @Override
    public void onSyncNotify(SyncNotify notify) {
        // Only krecord sync results are handled. On success the model reloads records; if that
        // works, the current record's book and kbase are refreshed and DOWNLOADED is sent,
        // otherwise DOWNLOAD_FAILED is sent. On failure the model still reloads before
        // DOWNLOAD_FAILED is sent.
        if(notify.m_type == SyncType.SYNC_KRECORDS && notify.m_status != SyncStatus.SYNC_STARTED) {
            // reload the fail downloaded krecord
            if(notify.m_status == SyncStatus.SYNC_FINISHED) {
                if(mModel.reloadKrecord()) {
                    Krecord krecord = mModel.getItem();
                    if(krecord != null && krecord.id > 0) {
                        checkCurrentBook();  // maybe move to next book.
                        int kbiid = KrecordModel.instance().getKbiid(krecord);
                        checkCurrentKbase(kbiid);  // maybe move to next kbase.
                    }
                    sendNotify(new LearnNotify(NOTIFY_KRECORD_DOWNLOADED));
                }else {
                    sendNotify(new LearnNotify(NOTIFY_KRECORD_DOWNLOAD_FAILED));
                }
            }else if(notify.m_status == SyncStatus.SYNC_FAILED) {
                mModel.reloadKrecord();
                sendNotify(new LearnNotify(NOTIFY_KRECORD_DOWNLOAD_FAILED));
            }
        }
    }
}
