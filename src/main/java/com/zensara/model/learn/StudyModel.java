/*
 * Feeds a study session with pages of study records drawn from a book, a notebook or a whole
 * kbase, and keeps them in the inherited mKrecords list. start sets the totals and the first page
 * size. Each getMore then clears the list, loads new and/or review records through getKrecords and
 * the per-source loaders, moves the page windows forward, and resolves placeholder records before
 * asking for audio and picture downloads. Id lists are fetched once per session and cached in the
 * BookKrecords, KbaseKrecords and NotebookKrecords fields, so later pages only slice them.
 * checkNeedDownload, reloadKrecord, getItem and updateMems later swap placeholders or failed
 * entries for loaded records.
 */
package com.zensara.model.learn;

import android.util.Pair;

import com.zensara.controller.downloader.StaticFileDownLoadNotify;
import com.zensara.controller.downloader.StaticFileDownloader;
import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.BookKrecords;
import com.zensara.database.krecord.KbaseKrecords;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.NotebookKrecords;
import com.zensara.model.base.StudyBaseModel;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.ErUtil;
import com.zensara.util.fileutil.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StudyModel extends StudyBaseModel{


    /**
     * Page size for new records; review pages default to twice this, so reset gives 20 new and 40
     * review records per page.
     */
    private static final int LEARN_PAGE_SIZE = 20;

    //option
    public static final int OPTION_NEW_REVIEW = 1;
    public static final int OPTION_NEW_ALL = 2;
    public static final int OPTION_REVIEW = 3;
    /**
     * OPTION_NEW_REVIEW_ALL and any unlisted option fall into the else branches of countTotal and
     * getMore, which count only new records and load with KRECORD_ALL.
     */
    public static final int OPTION_NEW_REVIEW_ALL = 4;

    //condition flag
    public static final int KRECORD_NEW = 1;
    public static final int KRECORD_REVIEW = 2;
    /**
     * For books this loads every record of the book, for notebooks every learnable record; kbase
     * loading ignores the type.
     */
    public static final int KRECORD_ALL = 3;

    private int mStudyOption;  // study mode

    private int mStudyTotalCount; // total new krecords count
    private int mReviewTotalCount ; // total review krecords count
    private int mTotalCount; // total to learn krecord count

    private int mLimitLearnIndex; // limit start index of new krecords
    private int mLimitLearnCount; // limit count of per page for new krecords
    private int mLimitReviewIndex; // limit start index of review krecords
    private int mLimitReviewCount; // limit count of per page for review krecords
    /**
     * When non-empty it is passed to every query variant that accepts a condition; null or empty
     * selects the unfiltered variants.
     */
    private String mQryCond;//query Condition

       private BookKrecords mStudyBookKrecords; // krecords to study
    private BookKrecords mReviewBookKrecords; // krecords to review
    private KbaseKrecords mReviewKbaseKrecords; // krecords to review
    //note
    private NotebookKrecords mStudyNotebookKrecords; // krecords to study
    private NotebookKrecords mReviewNotebookKrecords; // krecords to review

    /**
     * Passed as the reqCloud flag to the loaders; start sets it to true.
     */
    private boolean mAutoDownload;
    /**
     * Read from user prefs on reset and overridden later: 3 means random, 7 original order for
     * poem books, 8 book id then ord for poem kbases, 9 when keep order is set; fixStudyOrder
     * turns 0 into 2 on review paths.
     */
    private int mStudyOrder;

    /**
     * When true, kbase loading forces order 9 and fixStudyOrder leaves an order of 0 unchanged.
     */
    private boolean mKeepOrder = false;

    @Override
    protected void reset() {
        // Clearing the cached id lists makes the next getMore requery every source.
        super.reset();
        mStudyBookKrecords = null;
        mReviewBookKrecords = null;
        mReviewKbaseKrecords = null;
        mStudyNotebookKrecords = null;
        mReviewNotebookKrecords = null;

        mStudyOption = OPTION_NEW_REVIEW;

        mTotalCount=0;

        mStudyTotalCount=0;
        mLimitLearnIndex=0;
        mLimitLearnCount = LEARN_PAGE_SIZE;

        mReviewTotalCount=0;
        mLimitReviewIndex=0;
        mLimitReviewCount = LEARN_PAGE_SIZE*2;

        mStudyOrder = UserModel.instance().userPref().study_item_order;
    }

    /**
     * Must run after loading, because the loaders overwrite mStudyTotalCount or mReviewTotalCount
     * with the sizes of the id lists they fetch.
     */
    private void countTotal(){
        if(mStudyOption == OPTION_NEW_REVIEW){
            mTotalCount = mStudyTotalCount+mReviewTotalCount;
        }else if(mStudyOption == OPTION_NEW_ALL){
            mTotalCount = mStudyTotalCount;
        }else if(mStudyOption == OPTION_REVIEW){
            mTotalCount = mReviewTotalCount;
        }else{
            mTotalCount = mStudyTotalCount;
        }
    }

    public void setQueryConditon(String cond){
        mQryCond = cond;
    }

    public void setKeepOrder(boolean keep){
        mKeepOrder = keep;
    }

    private void fixStudyOrder(){
        if(!mKeepOrder && mStudyOrder == 0){
            mStudyOrder = 2;
        }
    }

    /**
     * Must be called before getMore, since reset wipes the cached id lists. With studyCount 5 and
     * reviewCount 100 the learn count is 5 and the review count min(100,40)=40. With studyCount 50
     * the learn count is 20 and the review count 20*2=40.
     */
    public void start(int option,int studyCount, int reviewCount, boolean autoDownload){
        reset();
        mStudyOption = option;
        mStudyTotalCount = studyCount;
        mReviewTotalCount = reviewCount;
        mAutoDownload = true;

        countTotal();
        mLimitLearnIndex = 0;
        mLimitLearnCount = Math.min(studyCount, LEARN_PAGE_SIZE);
        mLimitReviewIndex = 0;
        if(studyCount>LEARN_PAGE_SIZE)
            mLimitReviewCount = mLimitLearnCount*2;
        else
            mLimitReviewCount = Math.min(reviewCount,LEARN_PAGE_SIZE*2);

    }

    public void stop(){
        reset();
    }

    public int learnOption(){
        return mStudyOption;
    }

    public int totalCountForLearn(){
        return mTotalCount;
    }

    /**
     * Counts entries served from the dictionary through their refid, as marked by
     * checkNeedDownload and reloadKrecord.
     */
    public int checkUseRefid(){
        int cnt = 0;
        for(int i=0; i<mKrecords.size(); i++){
            Krecord k = mKrecords.get(i);
            if(k.location == Krecord.KR_LOC_USEREF){
                ++cnt;
            }
        }
        return cnt;
    }

    /**
     * Fills the caller's lists for entries at or below KR_LOC_NEED_DOWNLOAD. bkids gets each
     * distinct book id; krids gets each krid, where duplicates are possible. Those entries are
     * also marked. Entries above that location are left as they are.
     */
    public void checkNeedDownload(List<String>bkids, List<String>krids, boolean isOnline){

        for(int i=0; i<mKrecords.size(); i++){
            Krecord kr = mKrecords.get(i);

            if(kr.location > Krecord.KR_LOC_NEED_DOWNLOAD ){
                continue;
            }

            if(!isOnline){
                // Offline, only a dictionary-kbase entry without a krid (kbiid 1) can be rescued,
                // by looking up its refid in the local dictionary book. If that lookup fails the
                // entry is stored back unchanged, while entries with a krid or from another kbase
                // are marked offline.
                if(kr.krid==null && kr.kbiid==1){//find if refid krecord is in local kb
                    Krecord nk = KrecordModel.instance().getKrecord(BookModel.instance().dictBookId(),kr.refid,1);
                    if(nk!=null && nk.id>0){
                        nk.mem = kr.mem;
                        nk.location = Krecord.KR_LOC_USEREF;
                        mKrecords.set(i,nk);
                        continue;
                    }
                }else{
                    kr.location = Krecord.KR_LOC_OFFLINE;
                }
                mKrecords.set(i,kr);
                continue;
            }

            if (kr.bkid != null && ! bkids.contains(kr.bkid)){
                bkids.add(kr.bkid);
            }

            // Online, an entry without a krid cannot be fetched by id, so it is marked failed
            // right away.
            if(kr.krid!=null){
                krids.add(kr.krid);

                kr.location = Krecord.KR_LOC_NEED_DOWNLOAD;
                mKrecords.set(i,kr);
            }else{
                kr.location = Krecord.KR_LOC_DOWNLOAD_FAILED;
                mKrecords.set(i,kr);
            }
        }
    }

    //re-load failed krecords in old list
    public boolean reloadKrecord(){
        // Stays true only if every entry below KR_LOC_CACHE gets resolved, either by its krid or
        // through its refid in the dictionary.
        boolean allDataReady = true;
        int cntDownload = 0;

        for(int i=0; i<mKrecords.size(); i++){
            Krecord k = mKrecords.get(i);

            if(k.location<Krecord.KR_LOC_CACHE){
                Krecord nk = KrecordModel.instance().getKrecord(k.bkid,k.krid,0);
                if(nk!=null && nk.id>0){ //Krecord is ready now
                    nk.mem = k.mem;
                    mKrecords.set(i,nk);
                    // Only records fetched by krid count toward triggering downloadVoices;
                    // dictionary substitutes do not.
                    ++cntDownload;
                }else{//Krecord still not ready, check for use refid
                    boolean find = false;

                    if(k.refid!=null && k.refid.length()>0) {//try findout in dictionary
                        nk = KrecordModel.instance().getKrecord(BookModel.instance().dictBookId(), k.refid, 1);
                        if (nk != null && nk.id > 0) {
                            nk.mem = k.mem;
                            nk.location = Krecord.KR_LOC_USEREF;
                            mKrecords.set(i, nk);
                            find = true;
                        }
                    }

                    if (!find) {//no biding dictionary Krecord, mark failed
                        allDataReady = false;

                        k.location = Krecord.KR_LOC_DOWNLOAD_FAILED;//failed
                        mKrecords.set(i,k);
                    }
                }
            }
        }

        if(cntDownload >0){ //download static file of downloaded krecord
            downloadVoices();
        }

        return allDataReady;
    }

    /**
     * Replaces each entry whose krid appears in krids with the result of memsByKrecord. Entries
     * without a krid are never touched, and the contains check scans krids once per entry.
     */
    public void updateMems(List<String> krids) {
        for(int i=0; i<mKrecords.size(); i++){
            Krecord k = mKrecords.get(i);
            if(k.krid!=null && krids.contains(k.krid)){
                Krecord nk = Database.instance().Krecords().memsByKrecord(k);
                mKrecords.set(i, nk);
            }
        }
    }

    @Override
    public Krecord getItem(int idx){
        // Resolves a placeholder (id 0, location above KR_LOC_NEED_DOWNLOAD) on first access and
        // stores the result back at idx, so later calls return the loaded record. An out-of-range
        // idx yields null.
        Krecord newK = null;

        if(idx>=0 && idx< mKrecords.size()) {
            Krecord k = mKrecords.get(idx);
            newK = k;

            if (k.id == 0 && k.location > Krecord.KR_LOC_NEED_DOWNLOAD) {
                if (k.krid!=null && k.krid.length() > 0) {
                    // With a krid but a location below KR_LOC_CACHE, newK stays the placeholder
                    // itself and is stored back unchanged by the else branch below.
                    if (k.location >= Krecord.KR_LOC_CACHE) {
                        newK = KrecordModel.instance().getKrecord(k.bkid, k.krid,k.location);
                        // If the cached lookup misses for a dictionary-kbase record (kbiid 1), the
                        // code falls back to a dictionary lookup by refid.
                        if(newK.id==0 && k.kbiid == 1){
                            int kbid = KrecordModel.instance().getKbiid(k);
                            newK = KrecordModel.instance().getKrecordFromDict(kbid, k.refid);
                        }
                    }
                }else {
                    int kbid = KrecordModel.instance().getKbiid(k);
                    newK = KrecordModel.instance().getKrecordFromDict(kbid, k.refid);
                }

                // If the lookup still yields id 0 at a cached location, the original entry is
                // marked failed instead of storing the empty result.
                if(newK.id==0 && newK.location>=Krecord.KR_LOC_CACHE)
                {
                    k.location = Krecord.KR_LOC_DOWNLOAD_FAILED;
                    mKrecords.set(idx,k);
                }else {
                    newK.mem = k.mem;
                    mKrecords.set(idx,newK);
                }
            }
        }

        return newK;
    }

    @Override
    public List<Krecord> randomSampling(int count){
        // The sample comes from the base class. Any placeholder in it is replaced by a loaded
        // record: a krid that ErUtil.isMongoId accepts is fetched by id, and anything else is
        // looked up in the dictionary by refid.
        List<Krecord> results = super.randomSampling(count);

        for(int i=0; i<results.size(); i++) {
            Krecord k = results.get(i);

            if (k.id == 0) {
                if (ErUtil.isMongoId(k.krid))
                    k = KrecordModel.instance().getKrecord(k.bkid, k.krid, 1);
                else {
                    int kbid = KrecordModel.instance().getKbiid(k);
                    k = KrecordModel.instance().getKrecordFromDict(kbid, k.refid);
                }
            }
            results.set(i,k);
        }

        return results;
    }

    /**
     * Replaces the current page rather than appending to it, and restarts mCurIndex at 0. New
     * records load first without alternation, so review records can then be woven between them.
     */
    public void getMore(){
        mKrecords.clear();
        mCurIndex = 0;

        int gotLearnCount = 0;
        int gotReviewCount = 0;

        if(mStudyOption == OPTION_NEW_REVIEW){
            if(mLimitLearnCount>0)
                gotLearnCount = getKrecords(KRECORD_NEW, mLimitLearnIndex, mLimitLearnCount,false);

            if(mLimitReviewCount>0)
                gotReviewCount = getKrecords(KRECORD_REVIEW, mLimitReviewIndex, mLimitReviewCount,true);
        }else if(mStudyOption == OPTION_NEW_ALL){
            if(mLimitLearnCount>0)
                gotLearnCount = getKrecords(KRECORD_NEW, mLimitLearnIndex, mLimitLearnCount,false);
        }else if(mStudyOption == OPTION_REVIEW){
            if(mLimitReviewCount>0)
                gotReviewCount = getKrecords(KRECORD_REVIEW, mLimitReviewIndex, mLimitReviewCount,false);
        }else{
            if(mLimitLearnCount>0)
                gotLearnCount = getKrecords(KRECORD_ALL, mLimitLearnIndex, mLimitLearnCount,false);
        }

        countTotal();

        if(gotLearnCount>0){
            mLimitLearnIndex +=gotLearnCount;
            // Moves the window forward and shrinks the last page to the remainder. With 45 new
            // records and pages of 20, the index goes 0, 20, 40. At index 40 the count becomes
            // 45-40=5, and after those five it becomes 0, so later calls load no new records.
            if((mLimitLearnIndex+mLimitLearnCount)>=mStudyTotalCount){
                mLimitLearnCount = mStudyTotalCount- mLimitLearnIndex;
            }
        }

        // Same windowing for review records. Once mLimitReviewCount reaches 0, getMore stops
        // requesting review pages.
        if(gotReviewCount>0){
            mLimitReviewIndex +=gotReviewCount;
            if((mLimitReviewIndex+mLimitReviewCount)>=mReviewTotalCount){
                mLimitReviewCount = mReviewTotalCount- mLimitReviewIndex;
            }
        }
        // Failures while resolving placeholders or starting downloads are printed and swallowed,
        // so the loaded page is kept.
        try {
            readyDataAndVoices();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Maps the user's stored choice to an internal order code. Stored values outside 0..6, the
     * default -1 included, fall back to the kbase's defaultStudyOrder, or to 0 without a kbase.
     * Then 0->0, 1->4, 2->5, 3->6 (reversed question) and 4->3 (random); anything else, including
     * stored 5 or 6, becomes 0.
     */
    public static int getStudyOrderOfNewItemOption(int kbid){
        int opt = Pref.instance().getIntOfCurUser("study_order_new_item", -1);
        if(opt<=-1 || opt>6){
            //default option from kbase
            Kbase kb;
            kb = Database.instance().Kbases().kbaseById(kbid);
            if (kb != null)
                opt = kb.defaultStudyOrder;
            else
                opt = 0;
        }

        switch (opt){
            case 0:
                opt = 0;
                break;

            case 1:
                opt = 4;
                break;

            case 2:
                opt = 5;
                break;

            case 3:
                opt = 6;
                break;

            case 4:
                opt = 3;
                break;

            default:
                opt = 0;
        }
        return opt;
    }

    /**
     * Book learn only: a book in a poem kbase is studied in original order (7), overriding the
     * user order.
     */
    private void fixPoemBookStudyOrder(){
        if(mBkid==null || mBkid.length()==0) {//kbase learn
            return;
        }
        Book b = BookModel.instance().getBook(mBkid);
        boolean poem = KbaseModel.instance().isPoem(b.kbiid);
        if(poem)
            mStudyOrder = 7;//order by origin
    }

    /**
     * Unlike the book variant, this also applies to kbase learn, where order 8 makes
     * readyDataAndVoices sort the page by book and ord.
     */
    private void fixPoemKbaseStudyOrder(){
        boolean poem = KbaseModel.instance().isPoem(getKbiid());
        if(poem){
            if(mBkid == null || mBkid.length()==0)//kbase learn
                mStudyOrder = 8;//order by bkid, ord
            else
                mStudyOrder = 7;//book learn
        }
    }

    /**
     * Returns one page of new book records. The order code comes from getStudyOrderOfNewItemOption
     * unless the poem order 7 is set. The unlearned id list is fetched once, and its size replaces
     * mStudyTotalCount.
     */
    private List<Krecord> getKrecordsBookNew(int limitIndex, int limitCount,boolean storeAlternate){
        List<Krecord> krecords;

        int newOption = mStudyOrder;
        if(newOption!=7) { //for poem book (origin order)
            int kbid = 0;
            // The book's kbase is looked up only when mKbiids is null; otherwise kbid stays 0 for
            // the pref fallback.
            if(mKbiids==null){
                Book b = BookModel.instance().getBook(mBkid);
                if(b!=null)
                    kbid = b.kbiid;
            }
            newOption = getStudyOrderOfNewItemOption(kbid);
        }

        if(mStudyBookKrecords == null || mStudyBookKrecords.ids.size()==0) {
            // A cached list that is non-null but empty is not refetched; it only resets the count
            // to zero.
            if(mStudyBookKrecords==null) {
                if (mQryCond != null && mQryCond.length() > 0)
                    mStudyBookKrecords = KrecordModel.instance().getUnLearnedBookKrecords(mBkid, newOption, mQryCond);
                else
                    mStudyBookKrecords = KrecordModel.instance().getUnLearnedBookKrecords(mBkid, newOption);
            }
            mStudyTotalCount = mStudyBookKrecords.ids.size();//count of new
            // Option 6 reorders the whole id list by each question reversed, compared ignoring
            // case. Paging then follows that order, and words sharing an ending sit together:
            // 'talking' reversed is 'gniklat', which sorts before 'gniklaw' from 'walking'.
            if(newOption==6){//sort by reversed question
                List<Pair<Integer, String>> idQus = KrecordModel.instance().getQuestionByIds(mStudyBookKrecords, 0);
                Collections.sort(idQus, new Comparator<Pair<Integer, String>>() {
                    @Override
                    public int compare(Pair<Integer, String> arg0, Pair<Integer, String> arg1) {
                        String s0 = new StringBuffer(arg0.second).reverse().toString();
                        String s1 = new StringBuffer(arg1.second).reverse().toString();
                        return s0.compareToIgnoreCase(s1);
                    }
                });
                mStudyBookKrecords.ids.clear();
                for(int i=0; i<idQus.size(); i++)
                    mStudyBookKrecords.ids.add(idQus.get(i).first);
            }
        }
        krecords = KrecordModel.instance().getKrecordsByIds(mStudyBookKrecords, limitIndex, limitCount, true, newOption);

        // Random order (3) shuffles within the page only. Option 6 re-sorts the page the same way,
        // using the answer text when the kbase id is 7.
        if(newOption==3) {
            Collections.shuffle(krecords);
        }else if(newOption==6) {
            //compare reversed question (answer for kbase 7)
            Collections.sort(krecords, new Comparator<Krecord>() {
                int kbid = getKbiid();
                @Override
                public int compare(Krecord arg0, Krecord arg1) {
                    String s0 = new StringBuffer(kbid!=7?arg0.question:arg0.answer).reverse().toString();
                    String s1 = new StringBuffer(kbid!=7?arg1.question:arg1.answer).reverse().toString();
                    return s0.compareToIgnoreCase(s1);
                }
            });
        }

        return krecords;
    }

    /**
     * Random order (3) loads and shuffles the whole review id list once, then shuffles each page
     * too. Any other order queries each page from the database at offset limitIndex, after
     * fixStudyOrder, and leaves mReviewTotalCount unchanged.
     */
    private List<Krecord> getKrecordsBookReview(int limitIndex, int limitCount,boolean storeAlternate){
        List<Krecord> krecords;
            //review
            if(3 == mStudyOrder){ //random
                //load all
                if(mReviewBookKrecords ==null || mReviewBookKrecords.ids.size() == 0) {
                    mReviewBookKrecords = KrecordModel.instance().getKrecordIdsOfReview(mBkid);
                    mReviewTotalCount = mReviewBookKrecords.ids.size();//count of review
                    Collections.shuffle(mReviewBookKrecords.ids);
                }

                krecords = KrecordModel.instance().getKrecordsByIds(mReviewBookKrecords, limitIndex, limitCount, true,3);
                Collections.shuffle(krecords);
            }else{
                fixStudyOrder();

                boolean reqCloud = mAutoDownload;
                if(mQryCond != null && mQryCond.length() > 0)
                    krecords = KrecordModel.instance().getKrecordsOfReview(mBkid,mKbiids, limitIndex, limitCount, mStudyOrder, mQryCond,reqCloud);
                else
                    krecords = KrecordModel.instance().getKrecordsOfReview(mBkid,mKbiids, limitIndex, limitCount, mStudyOrder,reqCloud);
            }
        return krecords;
    }

    private List<Krecord> getKrecordsBookAll(int limitIndex, int limitCount,boolean storeAlternate){
        // Poem books keep original order 7; all other books load with order 0. The full id list is
        // fetched once and sets mStudyTotalCount.
        int newOpt = mStudyOrder==7?7:0;
        if(mStudyBookKrecords == null ){

                mStudyBookKrecords = KrecordModel.instance().getBookKrecords(mBkid,newOpt,true);
                mStudyTotalCount = mStudyBookKrecords.ids.size();//count of new
        }

        return KrecordModel.instance().getKrecordsByIds(mStudyBookKrecords, limitIndex, limitCount, true,newOpt);
    }

    /**
     * Serves kbase learn for every krType. The review id list across mKbiids is fetched once with
     * order newOpt, its size replaces mReviewTotalCount, and pages are sliced from it.
     */
    private List<Krecord> getKrecordsKbase(int limitIndex, int limitCount,boolean storeAlternate){
        List<Krecord> krecords;

        // Keep order overrides any order already set, including the poem order that
        // fixPoemKbaseStudyOrder applies just before this call.
        if(mKeepOrder){
            mStudyOrder = 9;
        }

        int newOpt = mStudyOrder;
        if(3 == mStudyOrder){ //random order is passed on as -1
            newOpt = -1;
        }

        boolean matchAll = true;
        if (!matchAll && 3 != mStudyOrder) {
            boolean reqCloud = mAutoDownload;
            if(mQryCond!=null && mQryCond.length()>0)
                krecords = KrecordModel.instance().getKrecordsOfReview(mKbiids, 0,limitCount, mStudyOrder,reqCloud,mQryCond);
            else
                krecords = KrecordModel.instance().getKrecordsOfReview(mBkid,mKbiids, 0,limitCount, mStudyOrder,reqCloud);
        }else {
            if(mReviewKbaseKrecords ==null || mReviewKbaseKrecords.ids.size() == 0) {
                boolean reqCloud = mAutoDownload;
                if(mQryCond!=null && mQryCond.length()>0)
                    mReviewKbaseKrecords = KrecordModel.instance().getReviewKbaseKrecords(mKbiids,reqCloud,mQryCond,newOpt);
                else
                    mReviewKbaseKrecords = KrecordModel.instance().getReviewKbaseKrecords(mKbiids,reqCloud,newOpt);
                mReviewTotalCount = mReviewKbaseKrecords.ids.size();//count of review
                // In random order both the cached id list and each page are shuffled.
                if(3 == mStudyOrder) {
                    Collections.shuffle(mReviewKbaseKrecords.ids);
                }
            }
            krecords = KrecordModel.instance().getKrecordsByIds(mReviewKbaseKrecords, limitIndex,limitCount,true);
            if(3 == mStudyOrder) {
                Collections.shuffle(krecords);
            }
        }

        return krecords;
    }

    /**
     * Routes a page request by source, appends the result to mKrecords and returns how many
     * records were fetched. Outside notebooks mBkid must be non-null, since length() is called on
     * it; an empty mBkid means kbase learn.
     */
    private int getKrecords(int krType, int limitIndex, int limitCount,boolean storeAlternate){
        //Load Process
        int rtv = 0;
        List<Krecord> krecords;
        if (BookModel.instance().isNotebook(mBkid)){//notebook
            rtv = getNoteKrecords(krType, limitIndex, limitCount,storeAlternate);
        }else{
            if (mBkid.length() > 0) {

                // Runs before every book load, so poem books use order 7 even if the pref order
                // differs.
                fixPoemBookStudyOrder();

                if (krType == KRECORD_NEW){
                    krecords = getKrecordsBookNew(limitIndex,limitCount,storeAlternate);
                }else if (krType == KRECORD_REVIEW) {
                    krecords = getKrecordsBookReview(limitIndex,limitCount,storeAlternate);
                }else{
                    krecords = getKrecordsBookAll(limitIndex,limitCount,storeAlternate);
                }

            } else {//kbase learn
                fixPoemKbaseStudyOrder();
                krecords = getKrecordsKbase(limitIndex,limitCount,storeAlternate);
            }
            rtv = krecords.size();
            // Review pages of a poem book are merged with the new records already in the list, and
            // the whole list is sorted by ord ascending instead of alternating.
            if(mBkid.length()>0 && mStudyOrder==7 && storeAlternate){//order by origin.order
                mKrecords.addAll(krecords);
                Collections.sort(mKrecords, new Comparator<Krecord>() {
                    @Override
                    public int compare(Krecord arg0, Krecord arg1) {
                        return arg0.ord<arg1.ord?-1:1;
                    }
                });
            }else if(!storeAlternate) {
                mKrecords.addAll(krecords);
            }else{//store review with alternate
                // Inserts one review record after each new record already in the list, then
                // appends the rest. New [N0,N1,N2] with review [R0..R4]: inserts at 1, 3 and 5
                // give N0 R0 N1 R1 N2 R2, and then R3 and R4 are appended.
                int newCount = mKrecords.size();
                int reviewCount =krecords.size();

                int i=0;
                for(i=0; i<newCount && i<reviewCount; i++){
                    mKrecords.add(i*2+1,krecords.get(i));
                }
                for(;i<reviewCount; i++)
                    mKrecords.add(krecords.get(i));
            }

        }
        return rtv;
    }

    /**
     * Notebook counterpart of the book and kbase loaders. Each id list is fetched once per
     * session, and pages are sliced from it with the same limitIndex and limitCount.
     */
    private int getNoteKrecords(int krType, int limitIndex, int limitCount,boolean storeAlternate) {
        List<Krecord> rds = null;
        boolean reqCloud = mAutoDownload;

        if(krType == KRECORD_NEW){
            if(mStudyNotebookKrecords ==null){
                if(mQryCond!=null && mQryCond.length()>0)
                    mStudyNotebookKrecords = NoteKrecordModel.instance().getKrecordsOfUnLearnedByCondition(0,0, 3, reqCloud, mQryCond);
                else
                    mStudyNotebookKrecords = NoteKrecordModel.instance().getKrecordsOfUnLearned(0, 0, 3,reqCloud);

                mStudyTotalCount = mStudyNotebookKrecords.ids.size();
                // New notebook records are random whatever mStudyOrder holds: the id list is
                // shuffled once and each page is shuffled again.
                Collections.shuffle(mStudyNotebookKrecords.ids);
            }
            rds = NoteKrecordModel.instance().getKrecordsByIds(mStudyNotebookKrecords,limitIndex,limitCount,true);
            Collections.shuffle(rds);
        }else if(krType == KRECORD_REVIEW){
            if(mReviewNotebookKrecords ==null) {
                if (mQryCond != null && mQryCond.length() > 0)
                    mReviewNotebookKrecords = NoteKrecordModel.instance().getKrecordsOfReviewByCondition(0, 0, mStudyOrder, reqCloud, mQryCond);
                else
                    mReviewNotebookKrecords = NoteKrecordModel.instance().getKrecordsOfReview(0, 0, mStudyOrder, reqCloud);

                mReviewTotalCount = mReviewNotebookKrecords.ids.size();
                if(3 == mStudyOrder)
                    Collections.shuffle(mReviewNotebookKrecords.ids);
            }
            // In random order the id list is shuffled again only before the first page, so later
            // pages keep the same order.
            if(3 == mStudyOrder){
                if(limitIndex == 0)
                    Collections.shuffle(mReviewNotebookKrecords.ids);
                rds = NoteKrecordModel.instance().getKrecordsByIds(mReviewNotebookKrecords,limitIndex,limitCount,true);
                Collections.shuffle(rds);
            }else{
                fixStudyOrder();
                rds = NoteKrecordModel.instance().getKrecordsByIds(mReviewNotebookKrecords,limitIndex,limitCount,true);
            }
        }else if(krType == KRECORD_ALL){
            if(mStudyNotebookKrecords ==null){
                // Fetched without a condition, so mQryCond does not filter this mode.
                mStudyNotebookKrecords = NoteKrecordModel.instance().getKrecordsForLearn(0, 0,0,reqCloud);
            }
            rds = NoteKrecordModel.instance().getKrecordsByIds(mStudyNotebookKrecords,limitIndex ,limitCount,true);
        }

        int rtv = rds.size();
        if(!storeAlternate) {
            mKrecords.addAll(rds);
        }else{//store review with alternate
            // Same alternation as in getKrecords. With 20 new and 40 review records, the first 40
            // entries alternate new and review, and the last 20 are reviews.
            int newCount = mKrecords.size();
            int reviewCount =rds.size();

            int i=0;
            for(i=0; i<newCount && i<reviewCount; i++){
                mKrecords.add(i*2+1,rds.get(i));
            }
            for(;i<reviewCount; i++)
                mKrecords.add(rds.get(i));
        }

        return rtv;
    }

    /**
     * Resolves the placeholder entries (id 0) left by the loaders and copies mem onto the result.
     * An entry with a krid at a cached location is refetched; if that yields no krid, the
     * placeholder is kept and marked NEED_DOWNLOAD. A dictionary-kbase entry without a krid is
     * looked up by refid. Whatever still lacks a krid and is not awaiting download is marked
     * failed.
     */
    private void readyDataAndVoices(){
        for(int i=0; i<mKrecords.size(); i++) {
            Krecord k = mKrecords.get(i);
            Krecord newK = k;
            if (k.id == 0) {
                if (k.krid != null && k.krid.length() > 0) {
                    if (k.location >= Krecord.KR_LOC_CACHE) {
                        newK = KrecordModel.instance().getKrecord(k.bkid, k.krid,k.location);
                        if(newK.krid==null) {
                            newK = k;
                            newK.location = Krecord.KR_LOC_NEED_DOWNLOAD;
                        }
                    }
                }else if(k.refid!=null && k.kbiid == 1){
                    newK = KrecordModel.instance().getKrecordFromDict(k.kbiid, k.refid);
                }

                if(newK.krid==null&& newK.location != Krecord.KR_LOC_NEED_DOWNLOAD)
                    newK.location = Krecord.KR_LOC_DOWNLOAD_FAILED;

                newK.mem = k.mem;
                mKrecords.set(i,newK);
            }
        }

        // Order 8 groups poem kbase pages by book id ignoring case, then by ord. When either bkid
        // is null, the ord comparison alone decides.
        if(8==mStudyOrder){//sort by bkid, then ord
            Collections.sort(mKrecords, new Comparator<Krecord>() {
                @Override
                public int compare(Krecord arg0, Krecord arg1) {
                    int result = 0;
                    if(arg0.bkid!=null && arg1.bkid!=null)
                        result = arg0.bkid.compareToIgnoreCase(arg1.bkid);
                    if(result==0){
                        result = arg0.ord<arg1.ord?-1:1;
                    }
                    return result;
                }
            });
        }

        downloadVoices();
    }


    /**
     * Online only. Collects loaded records (id above 0) that have audio, no audio info in the
     * database and no local voice file. It then asks the downloader for both the voice and the
     * picture files of that same list.
     */
    private void downloadVoices(){
        if (Pref.isOnline()) {
            List<Krecord> krs = new ArrayList<>();

            for (int i = 0; i < mKrecords.size(); i++) {
                Krecord kr = mKrecords.get(i);

                if (kr.id > 0 && KrecordModel.instance().hasAudio(kr) && !KrecordModel.instance().hasAudioInfoInDb(kr)) {
                    String fs = StaticFileDownloader.getVoiceFileLocalPath(kr);
                    if (!FileUtil.fileExist(fs))
                        krs.add(kr);
                }
            }

            StaticFileDownloader.instance().downloadFiles(krs, StaticFileDownLoadNotify.VOICE_DOWNLOAD, true);
            StaticFileDownloader.instance().downloadFiles(krs, StaticFileDownLoadNotify.WPIC_DOWNLOAD, true);
        }
    }

}
