package com.zensara.database.krecord;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.mems.MemItem;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.util.device.ErUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Krecord {
    public static int KR_LOC_NORMAL = 1;
    public static int KR_LOC_CACHE = 0;
    public static int KR_LOC_USEREF = 2;
    public static int KR_LOC_NEED_DOWNLOAD = -1;
    public static int KR_LOC_DOWNLOAD_FAILED = -2;
    public static int KR_LOC_OFFLINE = -3;

    /**
     * Every record starts at KR_LOC_NORMAL with a fresh MemItem, so mem is non-null for clone,
     * isDf and the default getters unless it is reassigned.
     */
    public Krecord() {
        itemCount = "";
        addNotebookTs = 0;
        isNotebook = false;
        id = 0;
        location = KR_LOC_NORMAL;
        mem = new MemItem();
    }

    public String krid;
    public String refid;
    public String linkid;
    public String bkid;
    public String linkBkid;
    public int qtype;
    public int ord;
    public String question;
    public String answer;
    public boolean decoration;
    public String notes;
    public String notes1;
    public String itemCount;
    public long addNotebookTs;
    public boolean isNotebook;
    public int id;
    public int location;
    public MemItem mem;
    public int kbiid;

    @Override
    public Krecord clone() {
        Krecord kr = new Krecord();
        kr.id = id;
        kr.krid = krid;
        kr.refid = refid;
        kr.linkid = linkid;
        kr.bkid = bkid;
        kr.linkBkid = linkBkid;
        kr.qtype = qtype;
        kr.ord = ord;
        kr.question = question;
        kr.answer = answer;
        kr.notes = notes;
        kr.notes1 = notes1;
        kr.itemCount = itemCount;
        kr.addNotebookTs = addNotebookTs;
        kr.isNotebook = isNotebook;
        kr.location = location;
        kr.mem = mem.clone();
        kr.kbiid = kbiid;

        kr.decoration = decoration;

        return kr;
    }

    /**
     * The result depends on the answer text alone: a null or empty answer gives true.
     */
    public boolean isDecoration() {
        boolean rtv = false;

        if (answer == null || answer.length() == 0) {
            rtv = true;
        }

        return rtv;
    }

    public boolean isDf() {
        // Example: difficulty 4 at level 3 gives true, while difficulty 4 at level -1 or level 15,
        // or difficulty 3 at any level, gives false.
        return mem.difficulty > 3 && mem.level != -1 && mem.level < 15;
    }

    public boolean isLink        () { return !isEmpty (linkid);}

    // fills in missing kbiid and, for a link record, the linked record's content
    public boolean fixMe()
    {
        boolean rtv = false;
        Book book = null;
        // A positive kbiid is kept as it is. Only a missing one triggers the book lookup, and that
        // book is reused below so it is not fetched twice.
        if (this.kbiid <= 0)
        {
            book = BookModel.instance ().getBook(bkid);
            if (book != null && book.kbiid != this.kbiid)
            {
                this.kbiid = book.kbiid;
                rtv = true;
            }
        }

        // Only a link record with neither a question nor an answer is filled; a record with any
        // content is left untouched.
        if (!isEmpty(this.linkid) && isEmpty(this.question) && isEmpty(this.answer))
        {
            Krecord kr;
            if (book == null)
            {
                book = BookModel.instance().getBook(this.bkid);
            }
            if (book != null)
            {
                int pkid = Database.instance().Packs().validPkid(book);
                // A nonzero pkid from validPkid sends the lookup to that pack, keyed by the book's
                // bkid and the linkid.
                if (pkid != 0) // pack-style krecord
                {
                    kr = Database.instance().Krecords().getKrecord(pkid, book.bkid, this.linkid);
                }
                else // new-style krecord
                {
                    kr = Database.instance().Krecords().getKrecordFromCache(book.bkid, this.linkid);
                    // On a cache miss, or when the cached krid is not a Mongo id, a sync is
                    // requested for linkBkid and linkid. Only ids that pass isMongoId are sent,
                    // and nothing is sent if both lists end up empty. The cache is not read again,
                    // so this call copies only what kr already holds.
                    if (kr == null || !ErUtil.isMongoId(kr.krid)) {
                        DataSyncServiceController syncService = DataSyncServiceController.instance();
                        if (syncService.syncController != null) {
                            ArrayList<String> bkids = new ArrayList<>();
                            ArrayList<String> krids = new ArrayList<>();
                            if (ErUtil.isMongoId(linkBkid)) {
                                bkids.add(linkBkid);
                            }
                            if (ErUtil.isMongoId(linkid)) {
                                krids.add(linkid);
                            }
                            if (bkids.size() > 0 || krids.size() > 0) {
                                syncService.syncController.syncKrecords(bkids, krids);
                            }
                        }
                    }
                }
                // Null or empty fields of the linked record are stored as empty strings, so after
                // a copy none of these four fields is null.
                if (kr != null && kr.krid != null)
                {
                    this.question = isEmpty(kr.question) ? "" : kr.question;
                    this.answer = isEmpty(kr.answer) ? "" : kr.answer;
                    this.notes = isEmpty(kr.notes) ? "" : kr.notes;
                    this.notes1 = isEmpty(kr.notes1) ? "" : kr.notes1;
                    rtv = true;
                }
            }
        }

        // True when kbiid was set or linked content was copied, and false otherwise.
        return rtv;
    }

    private boolean isEmpty(String s)
    {
        if ((s == null) || (s.length() == 0)) return true;
        else return false;
    }

    public boolean isQtypeSupported (int qtype)
    {
        boolean rtv;
        // -1 acts as a wildcard that every record supports.
        rtv = qtype == -1 ? true : false;
        if (!rtv)
        {
            // The lookup uses the record's own qtype, so a record whose qtype is not 0, 6, 15
            // or 16 matches only its own qtype.
            ArrayList<Integer> qtypes = this.getSupportQtypes (this.kbiid, this.qtype);
            rtv = qtypes.contains(qtype);
        }
        return rtv;
    }

    /**
     * The list always starts with qtype itself, and the knowledge base type is looked up only for
     * 0 and 6. For example, 15 gives [15, 0, 6, 13, 14, 16]. Qtype 0 gives [0, 16, 15, 6, 13, 14]
     * in a vocabulary base and [0, 6] in an oral base. Any other qtype gives only itself.
     */
    public static ArrayList<Integer> getSupportQtypes (int kbiid, int qtype)
    {
        ArrayList<Integer> qtypes = new ArrayList<Integer>();

        qtypes.add(qtype);
        switch (qtype) {
            case 0:
                Kbase.KBASE_TYPE kbaseType = KbaseModel.instance ().getKbaseTypeById (kbiid);
                if (kbaseType == Kbase.KBASE_TYPE.KBASE_TYPE_VOCABULARY) {
                    qtypes.add (16);
                    qtypes.add (15);
                    qtypes.add (6);
                    qtypes.add (13);
                    qtypes.add (14);
                }
                else if (kbaseType == Kbase.KBASE_TYPE.KBASE_TYPE_ORAL)
                {
                    qtypes.add (6);
                }
                break;
            case 6:
                kbaseType = KbaseModel.instance ().getKbaseTypeById (kbiid);
                // Both branches add 0, so qtype 6 yields [6, 0] whatever the base type.
                if (kbaseType == Kbase.KBASE_TYPE.KBASE_TYPE_VOCABULARY || kbaseType == Kbase.KBASE_TYPE.KBASE_TYPE_ORAL) {
                    qtypes.add(0);
                }
                else
                {
                    qtypes.add(0);
                }
                break;
            case 15:
                qtypes.add(0);
                qtypes.add(6);
                qtypes.add(13);
                qtypes.add(14);
                qtypes.add(16);
                break;
            case 16:
                qtypes.add(0);
                qtypes.add(6);
                qtypes.add(13);
                qtypes.add(14);
                qtypes.add(15);
                break;
            default:
                break;
        }

        return qtypes;
    }

    public int getDefQtype() {
        // Starts from the stored qtype. Exam choice at the current level switches it to 16. A
        // plain qtype 0 with media attached then switches it to 6, and that check wins because it
        // runs last. For example, qtype 0 with media at an exam-choice level returns 6. The kbiid
        // comes from KrecordModel, not from this.kbiid.
        int rtv = qtype;
        int kbiid = KrecordModel.instance().getKbiid(this);
        boolean isExamChoice = KbaseModel.instance().isExamChoice(kbiid, mem.level, false);
        if (isExamChoice) // for exam-choice
        {
            rtv = 16;
        }

        if (qtype == 0 && KrecordModel.instance().mediaFilesAttached(this)) {
            rtv = 6;
        }

        return rtv;
    }

    public boolean getDefAtoq() {
        // True only when the view scheme for the current level has answer 1 and question 0. Any
        // other pair, or a missing scheme, gives false.
        boolean rtv = false;
        int kbiid = KrecordModel.instance().getKbiid(this);
        Kbase.TargetViewScheme viewScheme = KbaseModel.instance().getTargetViewScheme(kbiid, mem.level);
        if (viewScheme != null) {
            if (viewScheme.answer == 1 && viewScheme.question == 0)
            {
                rtv = true;
            }
            else
            {
                rtv = false;
            }
        }
        return rtv;
    }

    /**
     * Reads the first 8 hex digits as seconds since the epoch, the ObjectId timestamp, and formats
     * the result as yyMMdd in the default time zone. The id must have at least 8 characters. For
     * example, the prefix 0000003c is 60 seconds, or 60000 ms.
     */
    public static String dateOfMongoId(String mongoId) {
        String rst = "";

        String timeStampStr = mongoId.substring(0, 8);
        // Multiplying by 1000L makes the product a long, so the millisecond value cannot overflow
        // int.
        long timeStamp = Integer.decode("0x" + timeStampStr) * 1000L;
        Date date = new Date();
        date.setTime(timeStamp);

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
        rst = sdf.format(date);

        return rst;
    }
}
