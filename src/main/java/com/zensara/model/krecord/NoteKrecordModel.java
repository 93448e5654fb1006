/*
 * Keeps a single in-memory view of the notebook of saved records: it caches the count of live
 * notes and of removed notes, uses them to enforce a cap, and mirrors the live count onto the
 * notebook Book. Every change goes through Database.instance().NoteKrecords() first. Only on
 * success does it adjust the counters, copy m_total into the notebook Book via setNotebook, set
 * the edit flag and ask MemModel to sync. The single add and remove methods also notify Observers
 * with NOTIFY_NOTE_ADDED or NOTIFY_NOTE_REMOVE; the batch versions run their loop in one
 * transaction and send no observer notification. The query methods pass straight through to the
 * database, adding the dictionary book id where the lower layer takes it.
 */
package com.zensara.model.krecord;

import android.annotation.SuppressLint;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.NotebookKrecords;
import com.zensara.database.mems.Mems;
import com.zensara.database.mems.RankCountInfo;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.mems.MemModel;
import com.zensara.util.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class NoteKrecordModel extends Observable {

    /**
     * Codes passed to observers as the argument of notifyObservers, so they can tell an add from a
     * removal.
     */
    public static int NOTIFY_NOTE_ADDED = 1;
    public static int NOTIFY_NOTE_REMOVE = 2;

    /**
     * Created lazily by instance() and then shared by every caller.
     */
    private static NoteKrecordModel g_noteKrecordModel = null;

    /**
     * Limit on m_total + m_totalDel, so removed notes still count toward the cap.
     */
    private static int MAX_NOTE_NUM = 2000;

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized NoteKrecordModel instance() {
        if (g_noteKrecordModel == null) {
            g_noteKrecordModel = new NoteKrecordModel();
        }
        return g_noteKrecordModel;
    }

    /**
     * Counts come from the database at construction; the edit flag starts cleared.
     */
    private NoteKrecordModel() {
        m_edited = false;
        reset();
    }

    /**
     * Sends the valid kbase ids and the dictionary book id to the database update. A negative
     * result leaves the cached counts untouched; otherwise the live total is re-read and pushed to
     * the notebook Book, while m_totalDel is not re-read.
     */
    public int update(String[] wordKrids, String ftsDbName) {
        List<Integer> needFtsKbaseIds = KbaseModel.instance().getValidKbiids();
        String mongoId = BookModel.instance().dictBookId();
        int num = Database.instance().NoteKrecords().update(wordKrids, ftsDbName, needFtsKbaseIds, mongoId);
        if( num >= 0 ){
            m_total = Database.instance().NoteKrecords().total(false);
            setNotebook();
        }
        return num;
    }

    /**
     * A database failure is only logged, so the counters keep their previous values, which are
     * zero on first construction because int fields default to 0.
     */
    public void reset() {
        try{
            m_total = Database.instance().NoteKrecords().total(false);
            m_totalDel = Database.instance().NoteKrecords().totalOfDel();
        }catch(Exception e) {
            Log.e("test", e.toString());
        }
    }

    /**
     * Writes the same live total into both count and itemCount of the notebook Book.
     */
    private void setNotebook(){
        Book book = BookModel.instance().noteBook();
        book.count = m_total;
        book.itemCount = m_total;
    }

    public int itemCount(){
        return m_total;
    }

    /**
     * Set by every successful add or remove and cleared only by resetEditFlag, so callers can
     * detect changes since they last reset it.
     */
    public boolean editFlag(){
        return m_edited;
    }

    public void resetEditFlag()
    {
        m_edited = false;
    }

    public boolean isNoted(String krid)
    {
        return Database.instance().NoteKrecords().isNoted(krid);
    }

    /**
     * The test is <=, so 1990 live plus 10 removed (2000) still allows one more add, while 2001
     * refuses it.
     */
    public boolean canAddNote(){
        return m_total + m_totalDel <= MAX_NOTE_NUM ;
    }

    /**
     * Returns 0 on success and -1 when the cap is reached or the database add fails. The last
     * argument is true exactly when this add happens at the cap sum of 2000.
     */
    public int addNote(Krecord krecord){

        if( !canAddNote() )
            return -1;

        int kbiid = KrecordModel.instance().getKbiid(krecord);
        boolean ret = Database.instance().NoteKrecords().addNote(krecord, kbiid, m_total + m_totalDel == MAX_NOTE_NUM);

        if( ret ){
            m_edited = true;

            ++m_total;
            setNotebook();

            sendNotify(NOTIFY_NOTE_ADDED);
            
            MemModel.instance().nofityNeedSync();
        }else{
            return -1;
        }

        return 0;
    }

    /**
     * The cap is checked once before the loop and not for each record, so a batch can push the sum
     * past MAX_NOTE_NUM. Records already noted are skipped, and the at-cap flag is recomputed for
     * each record as m_total grows.
     */
    public void addNotes(List<Krecord> krecords){
        boolean ret;
        Boolean changed = false;
        if( canAddNote() == false )
            return;

        Database.instance().NoteKrecords().beginTransaction();
        for(int i = 0 ; i < krecords.size() ; i++){
            if (isNoted(krecords.get(i).krid)==false){
                int kbiid = KrecordModel.instance().getKbiid(krecords.get(i));
                ret = Database.instance().NoteKrecords().addNote(krecords.get(i), kbiid, m_total + m_totalDel == MAX_NOTE_NUM);
                if( ret ){
                    m_edited = true;
                    m_total++;
                    setNotebook();
                    changed = true;
                }
            }
        }
        // The transaction is marked successful even when some individual adds returned false.
        Database.instance().NoteKrecords().setTransactionSuccessful();
        Database.instance().NoteKrecords().endTransaction();
        if (changed){
            MemModel.instance().nofityNeedSync();
        }
    }

    /**
     * Each successful removal moves one note from the live count to the removed count, so m_total
     * + m_totalDel stays the same and canAddNote is not freed up.
     */
    public void removeNotes(List<String> krid_list){
        boolean ret;
        Boolean changed = false;
        Database.instance().NoteKrecords().beginTransaction();
        for( int i = 0; i < krid_list.size(); i ++){
            ret = Database.instance().NoteKrecords().removeNote(krid_list.get(i));
            if (ret) {
                m_edited = true;
                m_totalDel++;
                m_total--;
                setNotebook();
                changed = true;
            }
        }
        Database.instance().NoteKrecords().setTransactionSuccessful();
        Database.instance().NoteKrecords().endTransaction();
        if (changed){
            MemModel.instance().nofityNeedSync();
        }
    }

    /**
     * Returns the database result; the counters, the notebook Book and observers change only when
     * it is true.
     */
    public boolean removeNote(String krid){

        boolean ret = Database.instance().NoteKrecords().removeNote(krid);

        if( ret ){

            m_edited = true;
            ++m_totalDel;
            --m_total;
            setNotebook();

            sendNotify(NOTIFY_NOTE_REMOVE);
            
            MemModel.instance().nofityNeedSync();
        }

        return ret;
    }

    public NotebookKrecords getKrecordIds(int offset, int limit, boolean includeNeedDownload)
    {
        NotebookKrecords info = Database.instance().NoteKrecords().getNoteKrecordIds(offset, limit, includeNeedDownload);
        return info;
    }

    public int getKrecordCountByCondition(String filterString){
        return Database.instance().NoteKrecords().getNoteKrecordIdsCountByCondition(filterString);
    }

    public NotebookKrecords getKrecordIdsByCondition(int offset, int limit, boolean includeNeedDownload, String filterString)
    {
        NotebookKrecords info = Database.instance().NoteKrecords().getNoteKrecordIdsByCondition(offset, limit, includeNeedDownload, filterString);
        return info;
    }

    public int krecordsCountOfUnLearned() {
        return Database.instance().NoteKrecords().krecordsCountOfUnLearned();
    }

    public NotebookKrecords getKrecordsOfUnLearned(int offset, int limit, int order, boolean includeNeedDownload)
    {
        String word_dic_id = BookModel.instance().dictBookId();
        return Database.instance().NoteKrecords().getKrecordsOfUnLearned(offset, limit, order, includeNeedDownload, word_dic_id);
    }

    public NotebookKrecords getKrecordsOfUnLearnedByCondition(int offset, int limit, int order, boolean includeNeedDownload, String filterString)
    {
        String word_dic_id = BookModel.instance().dictBookId();
        return Database.instance().NoteKrecords().getKrecordsOfUnLearnedByCondition(offset, limit, order, includeNeedDownload, word_dic_id, filterString);
    }

    public int krecordsCountOfReview() {
        return Database.instance().NoteKrecords().krecordsCountOfReview();
    }

    public NotebookKrecords getKrecordsOfReview(int offset, int limit, int order, boolean includeNeedDownload)
    {
        String word_dic_id = BookModel.instance().dictBookId();
        return Database.instance().NoteKrecords().getKrecordsOfReview(offset, limit, order, includeNeedDownload, word_dic_id);
    }

    public NotebookKrecords getKrecordsOfReviewByCondition(int offset, int limit, int order, boolean includeNeedDownload, String filterString)
    {
        String word_dic_id = BookModel.instance().dictBookId();
        return Database.instance().NoteKrecords().getKrecordsOfReviewByCondition(offset, limit, order, includeNeedDownload, word_dic_id, filterString);
    }
    
    public NotebookKrecords getKrecordsForLearn(int offset, int limit, int order, boolean includeNeedDownload)
    {
        String word_dic_id = BookModel.instance().dictBookId();
        return Database.instance().NoteKrecords().getKrecordsForLearn(offset, limit, order, includeNeedDownload, word_dic_id);
    }

    public NotebookKrecords getKrecordIdsByLevel(Kbase.RANK_SCOPE rank)
    {
        return Database.instance().NoteKrecords().getKrecordIdsByLevel(rank);
    }
    
    public Krecord getKrecord(String bkid, String krid, int location)
    {
        return KrecordModel.instance().getKrecord(bkid, krid, location);
    }

    public List<Krecord> getKrecordsByIds(NotebookKrecords krecordIds, int offset, int limit, boolean withMems)
    {
        return Database.instance().Krecords().getKrecordsByIds(krecordIds, offset, limit, withMems);
    }

    /**
     * Seeds a zero entry for every rank name of the current kbase, then adds in the per-level
     * counts from the database and fills the special keys. get() is dereferenced directly, so the
     * rank names must include -1, -2, -100, 255, -200, 0 and every rank that getKrankFromLevel
     * returns; otherwise a NullPointerException is thrown.
     */
    @SuppressLint("UseSparseArrays")
    public Map<Integer, RankCountInfo> bookRankCount() {
        int kbiid = KbaseModel.instance().getCurKbiid();

        Map<Integer, RankCountInfo> rankCount = new HashMap<Integer, RankCountInfo>();
        Map<Integer, String> rankNames = KbaseModel.instance().getKrankNames(kbiid);
        for (Map.Entry<Integer, String> entry : rankNames.entrySet()){
            Integer rankid = entry.getKey();
            String name = entry.getValue();
            RankCountInfo info = new RankCountInfo(0, rankid, name);
            rankCount.put(rankid, info);
        }

        Map<Integer, Integer> countMap = Database.instance().NoteKrecords().LevelCount();
        Iterator it = countMap.entrySet().iterator();
        int valid_count = 0;
        while (it.hasNext()) {
            Integer rankid;
            Map.Entry entry = (Map.Entry) it.next();
            Integer level = (Integer) entry.getKey();
            Integer count = (Integer) entry.getValue();
            // Levels 1 to 15 map to a rank through the kbase, and -1 is kept as its own key. Other
            // non-zero levels are added to no rank but still count toward valid_count.
            if( level > 0 && level < 16 ){
                rankid = KbaseModel.instance().getKrankFromLevel(kbiid, level);
                rankCount.get(rankid).count += count;
            }else if( level == -1 ){
                rankid = level;
                rankCount.get(rankid).count += count;
            }

            // level 0 means the record has no rank yet
            if( level != 0 )
                valid_count += count;
        }

        rankCount.get(-2).count
                = Database.instance().NoteKrecords().difficultyLevelCountOfBook(Mems.DIFFICULTY_THRESHOLD_VALUE, kbiid);
        rankCount.get(-100).count = Database.instance().NoteKrecords().getUnKnownCountOfNoteBook();
        // Key 255 shows the live total, clamped so that a negative cached count displays as 0.
        rankCount.get(255).count = m_total < 0 ? 0 : m_total;
        rankCount.get(-200).count = Database.instance().NoteKrecords().getRememberOfNoteBook();
        // Key 0 holds notes not accounted for elsewhere: for example, a total of 50 with 30 valid
        // and 5 remembered gives 15, and a negative result is clamped to 0 below.
        rankCount.get(0).count = m_total - valid_count - rankCount.get(-200).count;

        if( rankCount.get(0).count < 0 )
            rankCount.get(0).count = 0;

        return  rankCount;
    }

    /**
     * setChanged must come first, or Observable skips delivering the notification.
     */
    public void sendNotify(int which) {
        setChanged();
        notifyObservers(which);
    }

    /**
     * Cached count of live notes, kept in step by add and remove instead of re-querying the
     * database.
     */
    private int m_total;
    /**
     * Cached count of removed notes, included in the cap check.
     */
    private int m_totalDel;
    private boolean m_edited;
}
