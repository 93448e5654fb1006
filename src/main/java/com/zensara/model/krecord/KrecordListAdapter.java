/*
 * Backs a list view of records in one of two modes: type 0 pages through records gathered for the
 * ids in mKbiids, and type 1 pages through one book's review records. Each constructor starts
 * loadDataTask, which fetches the first page and the full id list on a background thread and
 * publishes the full list to KrecordDetailModel. Back on the UI thread it prefetches media for the
 * first rows and starts a downloadTask that hands unreadable records to the sync controller.
 * loadMore appends later pages, and getView binds rows and tracks checked positions. The mLoading,
 * mReloading and mDownloading flags are checked before another task of the same kind is started.
 */
package com.zensara.model.krecord;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.downloader.ImageFileDownloader;
import com.zensara.controller.downloader.StaticFileDownLoadNotify;
import com.zensara.controller.downloader.StaticFileDownloader;
import com.zensara.database.books.Book;
import com.zensara.database.krecord.BookKrecords;
import com.zensara.database.krecord.KbaseKrecords;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.books.BookModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;
import com.zensara.view.booklist.CheckStatusListener;
import com.zensara.view.booklist.KrecordListItem;
import com.zensara.view.customview.CheckItemNotifyListener;
import com.zensara.view.question.QaPicView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KrecordListAdapter extends BaseAdapter {
    private Context  mContext;

    /**
     * Number of ids fetched per page by loadData and loadMore.
     */
    private static final int     mPageSize   = 100;
    /**
     * Holds only the ids paged in so far, which getCount reports; mAllBookKrecords is the list
     * fetched with a count of 0, whose size is taken as mTotalCount and which is published to
     * KrecordDetailModel.
     */
    private BookKrecords         mBookKrecords;
    private BookKrecords         mAllBookKrecords;
    /**
     * Same split as the book lists: paged-in ids here, and the count-0 result in
     * mAllKbaseKrecords.
     */
    private KbaseKrecords        mKbaseKrecords;
    private KbaseKrecords        mAllKbaseKrecords;
    
    private int                     mPkid;
    private String                  mBkid;
    private int                     mKrank;
    /**
     * Upper bound for loadMore and the range setSelectAll fills; the kbiids constructor seeds it
     * from its count argument until loadData overwrites it.
     */
    private int                     mTotalCount = 0;

    /**
     * Bkids and krids already passed to the sync controller, so startDownLoad doesn't request them
     * again; only the two list-mode constructors create these sets.
     */
    private Set<String>             mDownloadBkids = null;
    private Set<String>             mDownloadKrids = null;
    private boolean                 mDownloading = false;
    /**
     * startDownLoad resumes its scan here; load resets it to 0, while reload keeps it.
     */
    private int                     mLastDownloadIndex = 0;        // Start index of last download book and krecords.
    private boolean                 mReloading = false;
    private boolean                 mLoading = false;

    private ArrayList<Integer>         mKbiids;
    /**
     * The first constructor leaves this at -1, so loadData returns at once and getCount stays 0.
     */
    private int                     mListType = -1;              // 0 shows questions in KBase, 1 shows KReview.
    private String                  mQryCond = new String(); // query condition
    private Boolean                 mOrderByTs = false;
    private boolean m_updateAfterSync = false;

    private List<Integer>           mSelectedItemList;
    private CheckItemNotifyListener mListener = null;
    /**
     * A value of 0 or more caps how many rows onCheckStatus lets the user check.
     */
    private int                     mMaxCheckedItems = -1;  // no limit

    /**
     * Leaves the list type at -1, so the load task it starts returns without fetching anything.
     */
    public KrecordListAdapter(Context content) {
        mContext = content;
        (new loadDataTask()).execute();
    }

    /**
     * Review mode for one book; a krank other than 255 sets the rank flag passed to every review
     * query.
     */
    public KrecordListAdapter(Context content, String bkid,
            int krank, String query_cond, Boolean orderByTs ){
        mContext = content;
        mBkid = bkid;
        mKrank = krank;
        mListType = 1;
        mSelectedItemList = new ArrayList<Integer>();
        mQryCond = query_cond;
        mOrderByTs = orderByTs;
        mDownloadBkids = new HashSet<String>();
        mDownloadKrids = new HashSet<String>();
        (new loadDataTask()).execute();
    }
    
    /**
     * Kbase mode over the given kbiids; count stands as mTotalCount until loadData replaces it
     * with the size of the full list.
     */
    public KrecordListAdapter(Context content, ArrayList<Integer> kbiids, int krank,
            int count, String query_cond, Boolean orderByTs) {
        mContext = content;
        mKbiids = kbiids;
        mKrank = krank;
        mSelectedItemList = new ArrayList<Integer>();
        mListType = 0;
        mTotalCount = count;
        mQryCond = query_cond;
        mOrderByTs = orderByTs;
        mDownloadBkids = new HashSet<String>();
        mDownloadKrids = new HashSet<String>();        
        (new loadDataTask()).execute();
    }
    
    public void setListener(CheckItemNotifyListener listener){
        mListener = listener;
    }

    /**
     * Notifies only when something was selected, so an empty selection doesn't redraw the list.
     */
    public void cancelSelectItem(){
        if(mSelectedItemList != null && mSelectedItemList.size() > 0){
            mSelectedItemList.clear();
            notifyDataSetChanged();
        }
    }
    
    public void setMaxCheckedItems(int max){
        mMaxCheckedItems = max;
    }
    
    public List<Integer> getSelectItemIndexList(){
        return mSelectedItemList;
    }
    
    /**
     * Returns the record at position even if that row hasn't been paged in yet: positions inside
     * the loaded ids read them directly, and later positions run the page query at that offset
     * with a count of 1. Example: with 100 kbase ids loaded, position 150 queries offset 150 and
     * uses the first id returned. Returns null when the list type is -1, when the paged list isn't
     * loaded, or when the query returns no ids.
     */
    public Krecord getSelectKrecord( int position ){
        Krecord kr = null;
        if( mListType == 0 ){
            if( mKbaseKrecords != null && position >= 0 ){
                if( position < mKbaseKrecords.ids.size() )
                    kr = KrecordModel.instance()
                    .getKrecord( mKbaseKrecords.ids.get( position ).bkid,
                            mKbaseKrecords.ids.get( position ).krid,
                            mKbaseKrecords.ids.get( position ).location );
                else{
                    KbaseKrecords theKbaseIdInfo =
                       KrecordModel.instance().getKbaseKrecords( 
                               mKbiids, position,
                                1, mQryCond, mOrderByTs );
                    if( theKbaseIdInfo != null && theKbaseIdInfo.ids.size() > 0 )
                        kr = KrecordModel.instance()
                            .getKrecord( theKbaseIdInfo.ids.get(0).bkid,
                            theKbaseIdInfo.ids.get(0).krid,
                            theKbaseIdInfo.ids.get(0).location);
                }
            }
        } else if( mListType == 1 ){
            if( mBookKrecords != null ){
                if( position >= 0 && position < mBookKrecords.ids.size() )
                    kr = KrecordModel.instance().krecordById(
                            mBookKrecords.bkid,
                            mBookKrecords.ids.get( position ));
                else {
                    // As in the kbase branch, rows not yet paged in are fetched one at a time with
                    // the same query that pages them in.
                    boolean rank = ( mKrank != 255 );
                    BookKrecords theKrecordIdInfo = KrecordModel.instance()
                            .getReviewBookKrecords( mBkid, position, 1, mQryCond, 0, rank );
                    if( theKrecordIdInfo != null && theKrecordIdInfo.ids.size() > 0 )
                        kr = KrecordModel.instance().krecordById(
                                theKrecordIdInfo.bkid, theKrecordIdInfo.ids.get(0));
                }
            }
        }
        return kr;
    }
    
    public void setKbiids(ArrayList<Integer> kbiids) {
        mKbiids = kbiids;
    }
    
    public void setQueryCondition(String query_cond, Boolean orderByTs){
        mQryCond = query_cond;
        mOrderByTs = orderByTs;
    }
    
    public int pkid() {
        return mPkid;
    }

    /**
     * Clears the id lists in place, keeping the holder objects; the full list is touched only when
     * the paged list is non-null, and the copies KrecordDetailModel took earlier keep their
     * contents.
     */
    public void emptyData() {
        if (mListType == 0) {
            if (mKbaseKrecords != null) {
                mKbaseKrecords.ids.clear();
                if (mAllKbaseKrecords != null)
                    mAllKbaseKrecords.ids.clear();
            }
        } else {
            if (mBookKrecords != null) {
                mBookKrecords.ids.clear();
                if (mAllBookKrecords != null)
                    mAllBookKrecords.ids.clear();
            }
        }
    }
    
    /**
     * Restarts from the first page: clears the selection and ids, resets the download scan to
     * index 0, then runs loadDataTask unless one is already running, in which case that task's
     * result refills the lists.
     */
    public void load() {
        mSelectedItemList.clear();
        emptyData();
        mLastDownloadIndex = 0;
        if (!mLoading)
            (new loadDataTask()).execute();
    }

    /**
     * Runs the next page query on the calling thread and appends the ids, only while no load runs
     * and fewer rows are shown than mTotalCount. Example: 100 rows shown with a total of 250
     * fetches offset 100, size 100, giving 200 rows; the next call adds the last 50. A download
     * pass then starts for the new rows unless one is running.
     */
    public void loadMore() {
        KrecordModel krecord = KrecordModel.instance();

        if (!mLoading && getCount() < mTotalCount) {
            if (mListType == 0 ) {
                KbaseKrecords theKbaseIdInfo =
                        krecord.getKbaseKrecords(mKbiids, getCount(),
                                mPageSize, mQryCond, mOrderByTs );
                if( theKbaseIdInfo != null ){
                    mKbaseKrecords.ids.addAll(theKbaseIdInfo.ids);
                    notifyDataSetChanged();
                }
            } else {
                // 255 turns the rank flag off and any other krank turns it on, the same rule
                // loadData uses.
                boolean rank = ( mKrank != 255 );
                BookKrecords theKrecordIdInfo =
                    krecord.getReviewBookKrecords(
                        mBkid, getCount(), mPageSize,
                        mQryCond, 0, rank );
                if( theKrecordIdInfo != null ){
                    mBookKrecords.ids.addAll(theKrecordIdInfo.ids);
                    notifyDataSetChanged();
                }
            }
            if (!mDownloading)
                (new downloadTask()).execute();
        }
    }

    /**
     * Like load, but runs reloadDataTask and keeps mLastDownloadIndex, so a later download pass
     * continues where the last one stopped.
     */
    private void reload() {
        mSelectedItemList.clear();
        emptyData();
        if (!mReloading)
            (new reloadDataTask()).execute();
    }

    /**
     * Starts another download pass unless one is running; the pass continues from
     * mLastDownloadIndex.
     */
    public void updateAfterSync() {
        if(m_updateAfterSync == true){
        }
        if( !mDownloading )
            (new downloadTask()).execute();
    }

    /**
     * Publishes the full id list of the current mode to KrecordDetailModel, which copies the ids;
     * called at the end of loadData, so on a background thread.
     */
    public void setCurrentKrecordList() {
        if (mListType == 0) {
            KrecordDetailModel.instance().setKbaseKrecords(mAllKbaseKrecords);
        } else {
            KrecordDetailModel.instance().setBookKrecords(mAllBookKrecords);
        }
    }

    /**
     * Runs on a background thread inside the load tasks. Each mode runs the same query twice: once
     * for the first mPageSize ids and once with a count of 0 for the full list, whose size becomes
     * mTotalCount. Review mode first looks up the book to read its pkid.
     */
    private void loadData() {
        if (mListType == -1)
            return;
        if (mListType == 0) {
            mKbaseKrecords = KrecordModel.instance().getKbaseKrecords(
                    mKbiids, 0, mPageSize, mQryCond, mOrderByTs );
            mAllKbaseKrecords = KrecordModel.instance().getKbaseKrecords(
                    mKbiids, 0, 0, mQryCond, mOrderByTs );
            mTotalCount = mAllKbaseKrecords.ids.size();
        } else {
            Book book = BookModel.instance().getBook(mBkid);
            mPkid = book.pkid;
            boolean rank = ( mKrank != 255 );
            mBookKrecords = KrecordModel.instance().getReviewBookKrecords(
                    mBkid, 0, mPageSize, mQryCond, 0, rank);
            mAllBookKrecords = KrecordModel.instance().getReviewBookKrecords(
                    mBkid, 0, 0, mQryCond, 0, rank );
            mTotalCount = mAllBookKrecords.ids.size();
        }
        setCurrentKrecordList();
    }

    /**
     * Only kbase mode downloads, and only when the sync controller exists. Scans ids from
     * mLastDownloadIndex, collecting the bkid and krid of records stored below the cache location,
     * and of normal-location records whose krid reads back null, skipping ids already requested.
     * The scan stops once the two lists together hold more than 100 entries, saves where it
     * stopped, and passes both lists to syncKrecords in one call.
     */
    private void startDownLoad() {
        DataSyncServiceController syncService;
        if (mListType == 0) {

            syncService = DataSyncServiceController.instance();
            if(syncService.syncController == null)
                return;

            final int kDownloadPageSize = 100;
            int index = mLastDownloadIndex;
            List<String> bkids = new ArrayList<String>();
            List<String> krids = new ArrayList<String>();
            
            while (index < mKbaseKrecords.ids.size() ) {
                int loc = mKbaseKrecords.ids.get(index).location;
                String bkid = mKbaseKrecords.ids.get(index).bkid;
                String krid = mKbaseKrecords.ids.get(index).krid;
                if (loc < Krecord.KR_LOC_CACHE) { // real download anyway
                    if(!mDownloadBkids.contains(bkid))
                        bkids.add(bkid);
                    if(!mDownloadKrids.contains(krid))
                        krids.add(krid);
                } else if (loc == Krecord.KR_LOC_NORMAL) {// check integrity
                    Krecord kr = KrecordModel.instance().getKrecord(bkid,krid, loc);
                    if (kr.krid == null) {
                        if(!mDownloadBkids.contains(bkid))
                            bkids.add(bkid);
                        if(!mDownloadKrids.contains(krid))
                            krids.add(krid);
                    }      
                }
                // The check comes before index++, so the row that crossed the limit is scanned
                // again next pass, when its ids are skipped as already requested. Example: if the
                // lists reach 101 entries at index 60, mLastDownloadIndex becomes 60.
                if( bkids.size() + krids.size() > kDownloadPageSize )
                    break;
                index++;
            }
            mLastDownloadIndex = index;

            if( bkids.size() > 0 || krids.size() > 0 ){
                if( syncService.syncController.syncKrecords(bkids, krids) != false )
                    m_updateAfterSync = false;
                else
                    m_updateAfterSync = false;
                // Recorded after the call whatever it returned, so later passes skip these ids.
                mDownloadBkids.addAll(bkids);
                mDownloadKrids.addAll(krids);
            }
        }
    }

    /**
     * Counts only paged-in ids, not mTotalCount; 0 before the first load finishes or when the list
     * type is -1.
     */
    @Override
    public int getCount() {
        int cnt = 0;
        if (mListType == 0) {
            if (mKbaseKrecords != null)
                cnt = mKbaseKrecords.ids.size();
        } else if( mListType == 1 ){
            if (mBookKrecords != null)
                cnt = mBookKrecords.ids.size();
        }
        return cnt;
    }

    /**
     * Kbase mode reads the record at the id's stored location. If its krid comes back null, the
     * record named by refid is tried when refid differs from krid, and the krid is copied onto it.
     * When that first read gave a null krid and the stored location is normal, the location
     * becomes need-download when online or download-failed when offline, on both the returned
     * record and the stored id info, so later calls read from the new location.
     */
    @Override
    public Object getItem(int position) {
        Krecord kr = null;
        if (mListType == 0) {
            if (mKbaseKrecords != null) {
                if ( position >= 0 &&
                        position < mKbaseKrecords.ids.size()) {
                    KbaseKrecords.Info info = mKbaseKrecords.ids.get(position);
                    kr = KrecordModel.instance().getKrecord(info.bkid, info.krid, info.location);
                    kr.location = info.location;
                    int loc = info.location;
                    if (kr.krid == null) { // krid can't be got
                        if (!info.refid.equals(info.krid)) {
                            Krecord krRef = KrecordModel.instance()
                                            .getKrecord(info.bkid, info.refid, Krecord.KR_LOC_NORMAL);
                            if(krRef.krid != null){
                                kr = krRef;
                                kr.krid = info.krid;
                            }
                        }
                        if (loc == Krecord.KR_LOC_NORMAL) {
                            if( Pref.isOnline() ){
                                kr.location = Krecord.KR_LOC_NEED_DOWNLOAD;
                                info.location = Krecord.KR_LOC_NEED_DOWNLOAD;
                            }else{
                                kr.location = Krecord.KR_LOC_DOWNLOAD_FAILED;
                                info.location = Krecord.KR_LOC_DOWNLOAD_FAILED;
                            }
                        }
                    }
                }
            }
        } else {
            if (mBookKrecords != null) {
                if (position >= 0 && 
                        position < mBookKrecords.ids.size()) {
                    kr = KrecordModel.instance().krecordById(
                        mBookKrecords.bkid, mBookKrecords.ids.get(position));
                }
            }
        }
        return kr;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Shows a placeholder record when getItem returns null. A record marked need-download or
     * download-failed that still has a krid or refid is drawn as cached. convertView is reused
     * only when it is a KrecordListItem; a new item gets a check listener that writes into this
     * adapter's selection. ord is set to the 1-based position before binding.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Krecord kr = (Krecord)getItem(position);
        if(kr == null){
            kr = new Krecord();
            kr.question = "Error item question";
            kr.answer = "Error item answer";
            kr.location = Krecord.KR_LOC_OFFLINE;
        } else if( kr.location == Krecord.KR_LOC_NEED_DOWNLOAD || 
                kr.location == Krecord.KR_LOC_DOWNLOAD_FAILED){
            if(kr.krid != null || kr.refid != null)
                kr.location = Krecord.KR_LOC_CACHE;
        }
        
        KrecordListItem item;
        if (convertView != null && convertView instanceof KrecordListItem)
            item = (KrecordListItem) convertView;
        else{
            item = new KrecordListItem(mContext);
            item.setListener(new CheckStatusListener(){

                @Override
                public boolean onCheckStatus(boolean bcheck, Integer itempos) {
                    boolean rtv = true;
                    if(mMaxCheckedItems >= 0 && bcheck && mSelectedItemList.size() >= mMaxCheckedItems){
                        if(mListener != null)
                            mListener.onMaxCheckedItemsReached();
                       rtv = false;
                    } else {
                        if(bcheck){
                            if( !mSelectedItemList.contains(itempos) )
                                mSelectedItemList.add(itempos);
                        } else {
                            if( mSelectedItemList.contains(itempos))
                                mSelectedItemList.remove(itempos);
                        }
                        if(mListener != null) {
                            mListener.setCheckItemCount(mSelectedItemList.size());
                        }
                    }
                    return rtv;
                }

                @Override
                public void onItemClick(KrecordListItem item) {
                    mListener.onItemClick(item);
                }

                @Override
                public void onMarkButtonClick(View clickedView, Handler h, Krecord kr) {
                    mListener.onMarkButtonClick(clickedView,h,kr);
                }
            });
        }
        kr.ord = position + 1;
        item.setKrecord(mContext, kr, mSelectedItemList.contains(position));

        return item;
    }
    
    public void setSelected(int sel){
        this.notifyDataSetInvalidated();
    }

    /**
     * Selects positions 0 to mTotalCount-1, including rows not yet paged in, which
     * getSelectKrecord can still resolve.
     */
    public void setSelectAll(){
        mSelectedItemList.clear();
        for( int index = 0; index < mTotalCount; index ++){
            mSelectedItemList.add(index);
        }
        this.notifyDataSetChanged();
    }
    
    public void CancelSelectAll(){
        mSelectedItemList.clear();
        this.notifyDataSetChanged();
    }
    
    public void emptySelectList(){
        mSelectedItemList.clear();
    }
    
    public Krecord getSelectedItem(){
        return null;
    }
    
    /**
     * Prefetches media for rows first to last inclusive, clipped to the loaded ids;
     * getExtraData(0, 16) covers up to 17 rows. Records with qtype 1 go to QaPicView; others whose
     * audio isn't recorded in the database and whose non-empty local voice path has no file are
     * queued in one batch for both voice and picture download. Called from loadDataTask on the UI
     * thread and from downloadTask on a background thread.
     */
    public void getExtraData(int first, int last) {
        if (mListType == 0) {
            ImageFileDownloader.instance().clearWaiting();

            List<Krecord> downloadVoiceKrecords =  new ArrayList<Krecord>();
            int index = first;
            while (index <= last && index < mKbaseKrecords.ids.size()) {
                Krecord kr = KrecordModel.instance().getKrecord(
                        mKbaseKrecords.ids.get(index).bkid,
                        mKbaseKrecords.ids.get(index).krid,
                        mKbaseKrecords.ids.get(index).location);
                if( kr.qtype == 1) {
                    QaPicView.getImageForListType(mContext, kr);
                } else {
                    if( !KrecordModel.instance().hasAudioInfoInDb(kr) ){
                        String filename = StaticFileDownloader.getVoiceFileLocalPath(kr);
                        if( filename.length() > 0 ){
                            if( FileUtil.fileExist(filename) == false )
                                downloadVoiceKrecords.add(kr);
                        }
                    }
                }
                index++;
            }

            if( downloadVoiceKrecords.size() > 0 ){
                StaticFileDownloader.instance().downloadFiles(
                        downloadVoiceKrecords, StaticFileDownLoadNotify.VOICE_DOWNLOAD, true);
                StaticFileDownloader.instance().downloadFiles(
                        downloadVoiceKrecords, StaticFileDownLoadNotify.WPIC_DOWNLOAD, true);
                Log.d(this.getClass().getSimpleName(),
                        String.format("%d audio files added to download queue.", downloadVoiceKrecords.size()));                
            }
        } else if (mListType == 1) {
            ImageFileDownloader.instance().clearWaiting();

            List<Krecord> downloadVoiceKrecords =  new ArrayList<Krecord>();

            int index = first;
            while (index <= last && index < mBookKrecords.ids.size()) {
                Krecord kr = KrecordModel.instance().krecordById(
                        mBookKrecords.bkid,mBookKrecords.ids.get(index));
                if( kr.qtype == 1) {
                    QaPicView.getImageForListType(mContext, kr);
                } else {
                    if( !KrecordModel.instance().hasAudioInfoInDb(kr) ) {
                        String filename = StaticFileDownloader.getVoiceFileLocalPath(kr);
                        if( filename.length() > 0 ){
                            if( FileUtil.fileExist(filename) == false )
                                downloadVoiceKrecords.add(kr);
                        }
                    }
                }
                index++;
            }

            if( downloadVoiceKrecords.size() > 0 ){
                StaticFileDownloader.instance().downloadFiles(
                        downloadVoiceKrecords, StaticFileDownLoadNotify.VOICE_DOWNLOAD, true);
                StaticFileDownloader.instance().downloadFiles(
                        downloadVoiceKrecords, StaticFileDownLoadNotify.WPIC_DOWNLOAD, true);
                Log.d(this.getClass().getSimpleName(),
                        String.format("%d audio files added to download queue.", downloadVoiceKrecords.size()));
            }
        }
    }

    /**
     * Reloads in the background without starting a download pass. Afterwards, in kbase mode, each
     * id whose location is below the cache level is marked download-failed before the list
     * refreshes. The flag is set in the constructor, on the creating thread, so reload sees it
     * before the background work begins.
     */
    class reloadDataTask extends AsyncTask<Void, Void, Integer> {

        reloadDataTask() {
            mReloading = true;
        }

        @Override
        protected Integer doInBackground(Void... paramss) {
            loadData();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer rc) {
            if(mListener != null){
                mListener.loadDataFinish();
            }
            mReloading = false;
            if(mListType == 0 && mKbaseKrecords != null) {
                int downloadIndex = 0;
                while( downloadIndex < mKbaseKrecords.ids.size() ) {
                    if(mKbaseKrecords.ids.get(downloadIndex).location < Krecord.KR_LOC_CACHE) {
                        KbaseKrecords.Info info = mKbaseKrecords.ids.get(downloadIndex);
                        info.location = Krecord.KR_LOC_DOWNLOAD_FAILED;
                        mKbaseKrecords.ids.set(downloadIndex,info);
                    }
                    downloadIndex++;
                }
            }
            notifyDataSetChanged();
        }

    }

    /**
     * After the background load, on the UI thread: clears mLoading, tells the listener, prefetches
     * media for rows 0 to 16 when online, starts a download pass unless one is running, and
     * refreshes the list.
     */
    class loadDataTask extends AsyncTask<Void, Void, Integer> {

        loadDataTask() {
            mLoading = true;
        }

        @Override
        protected Integer doInBackground(Void... params) {
           loadData();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer rc) {
            mLoading = false;
            if(mListener != null){
                mListener.loadDataFinish();
            }
            if( Pref.isOnline() )
                getExtraData(0, 16);
            if( !mDownloading )
                (new downloadTask()).execute();
            KrecordListAdapter.this.notifyDataSetChanged();
        }

    }

    /**
     * Background pass that, when online, prefetches media for rows 0 to 16 and then sends
     * unreadable kbase records to sync; mDownloading is cleared on the UI thread afterwards so
     * loadMore and updateAfterSync can start another.
     */
    class downloadTask extends AsyncTask<Void, Void, Integer> {
        downloadTask(){
            mDownloading = true;
        }
        
        @Override
        protected Integer doInBackground(Void... paramss) {
            if(Pref.isOnline()){
                getExtraData(0, 16);
                startDownLoad();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer rc) {
            mDownloading = false;
        }
    }
    

}
