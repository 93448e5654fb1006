/*
 * Keeps a process-wide singleton that answers questions about krecords and passes most queries on
 * to the krecord tables of Database. Book-based queries first resolve the bkid through BookModel
 * and return an empty result when the book is unknown or has no positive id. Three synchronized
 * lookups keep one cached BookKrecords each, for the full list, the unlearned list and the review
 * list. That cache is reused while the book id, and where checked the order, still match. Audio
 * checks join a set of pronounced kbase ids, audio tags inside the record text and a voice
 * database with its pack file on disk.
 */
package com.zensara.model.krecord;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.AudioFileInfo;
import com.zensara.database.krecord.BookKrecords;
import com.zensara.database.krecord.KbaseKrecords;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;
import com.zensara.util.log.Log;
import com.zensara.view.question.PictureInfoParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class KrecordModel {
	/**
	 * Created lazily by instance() and never replaced afterwards.
	 */
	private static KrecordModel gKecordModel = null;
	
	/**
	 * Shared cache for the full id list of one book; clearCache() empties it.
	 */
	private BookKrecords mCacheBookKrecords = new BookKrecords();
	private BookKrecords mCacheUnLearnedBookKrecords = new BookKrecords();
	private BookKrecords mCacheReviewBookKrecords = new BookKrecords();
	
	private KbaseKrecords mCacheKbaseKrecords = new KbaseKrecords();
	/**
	 * Ids of kbases whose pronounced flag is non-zero, filled only once, in the constructor, so
	 * kbases added later are not in it.
	 */
	private HashSet<Integer> mK2sound = new HashSet<Integer>();
	
	private KrecordModel() {
		List<Kbase> kbases = KbaseModel.instance().getKbaseList();
		for (Kbase kbase : kbases) {
			if (kbase.pronounced != 0)
				mK2sound.add(kbase.id);
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot build two models.
	 */
	public synchronized static KrecordModel instance() {
		if (gKecordModel == null)
			gKecordModel = new KrecordModel();
		return gKecordModel;
	}
	
	/**
	 * Clears the id lists and blanks each cached bkid, so the cached bkid no longer matches a
	 * requested book and the next cached lookup reloads from the database. mCacheKbaseKrecords is
	 * only emptied here.
	 */
	public void clearCache() {
		mCacheBookKrecords.ids.clear();
		mCacheBookKrecords.bkid = "";
		mCacheKbaseKrecords.ids.clear();
		clearCacheUnLearnedBookKrecords();
		clearCacheReviewBookKrecords();
	}
	
	public boolean hasAudio(Krecord krecord) {
		return canSpeak(krecord) || mediaFilesAttached(krecord);
	}
	
	// only check kbase, never check krecord
	public boolean canSpeak(Krecord krecord) {
		boolean rtv = false;
		int kbiid = getKbiid(krecord);
		if (kbiid == 0 || (mK2sound.contains(kbiid))) {
			rtv = true;
		}
		return rtv;
	}
	
	/**
	 * Only records with qtype 0 are checked. String.matches needs the whole field to be a single
	 * audio tag, so "[[audio(a.mp3)]]" counts but "hi [[audio(a.mp3)]]" does not.
	 */
	public boolean mediaFilesAttached(Krecord krecord) {
		boolean result = false;
		if (krecord.qtype == 0) {
			if (krecord.question != null && krecord.question.length()>0
					&& krecord.question.matches("\\[\\[audio\\(.*\\.mp3\\)\\]\\]")) {
				result = true;
			}
			else if (krecord.answer != null && krecord.answer.length()>0
					&& krecord.answer.matches("\\[\\[audio\\(.*\\.mp3\\)\\]\\]")) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Gives false straight away when the text already carries an audio tag. Otherwise it needs an
	 * open voice database for the base voice kbase and its pack file under cachePath() before it
	 * queries anything.
	 */
	public boolean hasAudioInfoInDb(Krecord krecord) {
		boolean result = false;
		if (!mediaFilesAttached(krecord)) {
			int baseVoiceKbaseId = KbaseModel.instance().getBaseVoiceKbiid();
			SQLiteDatabase db = Database.instance().kbaseVoiceDb(baseVoiceKbaseId);
			if (db != null) {
				String voiceFileName = String.format("%s/books/voices/pack_kbase_%d_voices.dat", Pref.instance().cachePath(), baseVoiceKbaseId);
				File file = new File(voiceFileName);
				if (file.exists()) {
					int kbaseId = getKbiid(krecord);
					// A record whose kbase id resolves to 0 is logged and left as false.
					if (kbaseId > 0) {
						Kbase kbase = KbaseModel.instance().getKbase(kbaseId);
						String key = krecord.question;
						boolean multi = false;
						if (key != null) {
							// For kbases with pronounced == 2 the answer is the key and the record
							// is treated as multi-sound. The lookup below is then skipped, so the
							// result stays false.
							if ((kbase != null) && (kbase.pronounced == 2)) {
								key = krecord.answer;
								multi = true;
							} else
								key = key.replaceAll("[ \\-,.?!:;'\"!`\\(\\)\\[\\]{}\\*\\/]+", "_");
							
							if (!multi)	//multisounds krecords currently do not support krecord sounds included
								result = Database.instance().Krecords().hasAudioInfo(key, baseVoiceKbaseId);
						}
						else
							Log.e("test", "error krecord");
					}
					else
						Log.e("test", "error kbaseId");
				}
			}
		}
		return result;
	}
	
	/**
	 * Always returns an AudioFileInfo. When the database, the pack file or the lookup fails, the
	 * returned object is left as constructed. The pack path here comes from
	 * getCommonStaticCachePath.
	 */
	public AudioFileInfo getAudioFileFromDb(Krecord krecord) {
		AudioFileInfo info = new AudioFileInfo();

		int voiceKbiid = KbaseModel.instance().getBaseVoiceKbiid();
		SQLiteDatabase db = Database.instance().kbaseVoiceDb(voiceKbiid);
		if (db != null) {
			String voiceFileName = Pref.instance().getCommonStaticCachePath(String.format("books/voices/pack_kbase_%d_voices.dat", voiceKbiid));
			File file = new File(voiceFileName);
			if (file.exists()) {
				int kbiid = getKbiid(krecord);
				Kbase kbase = KbaseModel.instance().getKbase(kbiid);
				String key = krecord.question;
				boolean multi = false;
				// Uses the same key rules as hasAudioInfoInDb, but the multi flag is passed to
				// getAudioInfo instead of skipping the lookup.
				if ((kbase != null) && (kbase.pronounced == 2)) {
					key = krecord.answer;
					multi = true;
				} else
					key = key.replaceAll("[ \\-,.?!:;'\"!`\\(\\)\\[\\]{}\\*\\/]+", "_");
				
				boolean result = Database.instance().Krecords().getAudioInfo(key, voiceKbiid, multi, info);
				// fileName is set only when getAudioInfo reports success, so callers can use it as
				// the sign that audio was found.
				if (result)
					info.fileName = voiceFileName;
			}
		}
		return info;
	}
	
	/**
	 * Prefers the record's own positive kbiid and otherwise falls back to the kbiid of its book.
	 * Gives 0 for a null record, for no bkid, or for an unknown book.
	 */
	public int getKbiid(Krecord krecord) {
		int rtv = 0;
		if (krecord != null) {
			if (krecord.kbiid > 0) {
				rtv = krecord.kbiid;
			}
			else if (krecord.bkid != null) {
				Book book = BookModel.instance().getBook(krecord.bkid);
				if (book != null)
					rtv = book.kbiid;
			}
		}
		return rtv;
	}
	
	public List<Krecord> getKrecords(String bkid, int offset, int limit) {
		List<Krecord> rtv = new ArrayList<Krecord>();
		Book book = BookModel.instance().getBook(bkid);
		if (book != null && book.id > 0) {
			rtv = Database.instance().Krecords().getKrecords(book, offset, limit);
		}
		return rtv;
	}
	
	public BookKrecords getKrecordIds(String bkid, int offset, int limit, int studyOrder) {
		BookKrecords rtv = new BookKrecords();
		Book book = BookModel.instance().getBook(bkid);

		if (book != null && book.id > 0) {
			rtv = Database.instance().Krecords().getBookKrecords(book, offset, limit, studyOrder, false);
		}
		return rtv;
	}
	
	public BookKrecords getReviewBookKrecords(String bkid, int offset, int limit, String cond, int studyOrder, boolean noDecoration) {
		BookKrecords rtv = new BookKrecords();
		Book book = BookModel.instance().getBook(bkid);

		if (book != null && book.id > 0) {
			rtv = Database.instance().Krecords().getReviewBookKrecords(book, offset, limit, cond, studyOrder, noDecoration);
		}
		return rtv;
	}
	
	public int getReviewBookKrecordsCount(String bkid, String cond) {
		int rtv = 0;
		Book book = BookModel.instance().getBook(bkid);

		if (book != null && book.id > 0) {
			rtv = Database.instance().Krecords().getReviewBookKrecordsCount(book, cond, false);
		}
		return rtv;
	}
	
	/**
	 * Unlike the other book queries, an unknown book still goes to the cache store by bkid instead
	 * of returning an empty result.
	 */
	public BookKrecords getBookKrecords(String bkid, int offset, int limit, int studyOrder, boolean noDecoration) {
		BookKrecords rtv = new BookKrecords();
		Book book = BookModel.instance().getBook(bkid);

		if (book != null && book.id > 0)
			rtv = Database.instance().Krecords().getBookKrecords(book, offset, limit, studyOrder, noDecoration);
		else	//try cache
			rtv = Database.instance().Krecords().getBookKrecordFromCache(bkid, offset, limit, studyOrder, noDecoration);
		
		return rtv;
	}
	
	/**
	 * Reloads only when the bkid or studyOrder differs from the cached entry. It returns the
	 * cached object itself, so every caller shares one instance and any change to it changes the
	 * cache.
	 */
	public synchronized BookKrecords getBookKrecords(String bkid, int studyOrder, boolean noDecoration) {
		BookKrecords rtv = new BookKrecords();
		Book book = BookModel.instance().getBook(bkid);

		if (book != null && book.id > 0) {
			// noDecoration is not part of the cache check, so a later call with another flag gets
			// the list loaded under the first flag.
			if (!mCacheBookKrecords.bkid.equals(bkid) || studyOrder != mCacheBookKrecords.order) {
				mCacheBookKrecords = Database.instance().Krecords().getBookKrecords(book, 0, 0, studyOrder, noDecoration);
			}
			rtv = mCacheBookKrecords;
		}
		return rtv;
	}
	
	/**
	 * Uses the same cache as the overload with cond. Whichever call loads it first decides the
	 * contents until the bkid or order changes or the cache is cleared.
	 */
	public synchronized BookKrecords getUnLearnedBookKrecords(String bkid, int studyOrder) {
		BookKrecords rtv = new BookKrecords();
		Book book = BookModel.instance().getBook(bkid);
		if (book != null && book.id > 0) {
			if (!mCacheUnLearnedBookKrecords.bkid.equals(bkid) || studyOrder != mCacheUnLearnedBookKrecords.order) {
				mCacheUnLearnedBookKrecords = Database.instance().Krecords().getUnLearnedBookKrecords(book,studyOrder, true);
			}
			rtv = mCacheUnLearnedBookKrecords;
		}
		return rtv;
	}
	
	public synchronized BookKrecords getUnLearnedBookKrecords(String bkid, int studyOrder, String cond) {
		BookKrecords rtv = new BookKrecords();
		Book book = BookModel.instance().getBook(bkid);
		if (book != null && book.id > 0) {
			// cond is not compared, so a cached list loaded with another condition is returned as
			// it is.
			if (!mCacheUnLearnedBookKrecords.bkid.equals(bkid) || studyOrder != mCacheUnLearnedBookKrecords.order) {
				mCacheUnLearnedBookKrecords = Database.instance().Krecords().getUnLearnedBookKrecords(book,studyOrder, cond, true);
			}
			rtv = mCacheUnLearnedBookKrecords;
		}
		return rtv;
	}
	
	public BookKrecords getKrecordIdsByLevelKbase(String bkid, Kbase kbase, Kbase.RANK_SCOPE filter) {
		BookKrecords rtv = new BookKrecords();
		
		Book book = BookModel.instance().getBook(bkid);
		if (book != null && book.id > 0)
			rtv = Database.instance().Krecords().getKrecordIdsByLevelKbase(book, kbase, filter);
		
		return rtv;
	}
	
	public void clearCacheUnLearnedBookKrecords() {
		mCacheUnLearnedBookKrecords.bkid = "";
		mCacheUnLearnedBookKrecords.ids.clear();
	}
	
	public void clearCacheReviewBookKrecords() {
		mCacheReviewBookKrecords.bkid = "";
		mCacheReviewBookKrecords.ids.clear();
	}
	
	/**
	 * Only the bkid decides whether to reload, so no study order is applied to this cache.
	 */
	public synchronized BookKrecords getKrecordIdsOfReview(String bkid) {
		BookKrecords rtv = new BookKrecords();
		Book book = BookModel.instance().getBook(bkid);
		if (book != null && book.id > 0) {
			if (!mCacheReviewBookKrecords.bkid.equals(bkid)) {
				mCacheReviewBookKrecords = Database.instance().Krecords().getKrecordIdsOfReviewFromBook(book, true);
			}
			rtv = mCacheReviewBookKrecords;
		}	
		return rtv;
	}
	
	/**
	 * The single-id overloads wrap the id in a one-item list and pass an empty condition string.
	 */
	public KbaseKrecords getReviewKbaseKrecords(int kbiid, boolean reqCloud, int studyOrder) {
		ArrayList<Integer> kbiids = new ArrayList<Integer>();
		kbiids.add(kbiid);
		return Database.instance().Krecords().getReviewKbaseKrecords(kbiids, reqCloud, "", studyOrder);
	}
	
	public KbaseKrecords getReviewKbaseKrecords(ArrayList<Integer> kbiids, boolean reqCloud, int studyOrder) {	
		return Database.instance().Krecords().getReviewKbaseKrecords(kbiids, reqCloud, "", studyOrder);
	}
	
	public KbaseKrecords getReviewKbaseKrecords(int kbiid, boolean reqCloud, String cond, int studyOrder) {
		ArrayList<Integer> kbiids = new ArrayList<Integer>();
		kbiids.add(kbiid);
		return Database.instance().Krecords().getReviewKbaseKrecords(kbiids, reqCloud, cond, studyOrder);
	}
	
	public KbaseKrecords getReviewKbaseKrecords(ArrayList<Integer> kbiids, boolean reqCloud, String cond, int studyOrder) {	
		return Database.instance().Krecords().getReviewKbaseKrecords(kbiids, reqCloud, cond, studyOrder);
	}
	
	public int getKbaseKrecordsCount(int kbiid, String cond) {
		return Database.instance().Krecords().getKbaseKrecordsCount(kbiid, cond);
	}
	
	public int getKbaseKrecordsCount(ArrayList<Integer> kbiids, String cond) {
		return Database.instance().Krecords().getKbaseKrecordsCount(kbiids, cond);
	}
	
	public KbaseKrecords getKbaseKrecords(int kbiid, int offset, int limit, String cond, Boolean orderByTs) {
		return Database.instance().Krecords().getKbaseKrecords(kbiid, offset, limit, cond, true, orderByTs);
	}
	
	public KbaseKrecords getKbaseKrecords(ArrayList<Integer> kbiids, int offset, int limit, String cond, Boolean orderByTs) {
		return Database.instance().Krecords().getKbaseKrecords(kbiids, offset, limit, cond, true, orderByTs);
	}
	
	public List<Krecord> getKrecordsByIds(BookKrecords info, int offset, int limit, boolean withMems, int studyOrder) {
		return Database.instance().Krecords().getKrecordsByIds(info, offset, limit, withMems, studyOrder);
	}
	
	public List<Krecord> getKrecordsByIds(KbaseKrecords info, int offset, int limit, boolean withMems) {
		return Database.instance().Krecords().getKrecordsByIds(info, offset, limit, withMems);
	}
	
	/**
	 * Records located at or beyond KR_LOC_CACHE are fetched again through getKrecord. A location
	 * equal to KR_LOC_CACHE reads the cache store there, and greater values try the pack database
	 * first.
	 */
	public Krecord getRandomLearnedKrecord(int kbiid) {
		String dictBkid = KbaseModel.instance().getDictBkid(kbiid);
		Krecord krecord = Database.instance().Krecords().getRandomLearnedKrecord(kbiid, dictBkid);
		if (krecord.location >= Krecord.KR_LOC_CACHE)
			krecord = KrecordModel.instance().getKrecord(krecord.bkid, krecord.krid, krecord.location);
		return krecord;
	}
	
	public String getRandomLearnedKrecordInfo(int kbiid, StringBuilder pic) {
		Krecord krecord = getRandomLearnedKrecord(kbiid);
		return getKrecordInfoForWeibo(krecord, pic);
	}
	
	/**
	 * Builds share text as "item url": question and answer joined by a space, or whichever is
	 * non-empty. Returns an empty string for a null record or one whose id is 0.
	 */
	public String getKrecordInfoForWeibo(Krecord krecord, StringBuilder pic) {
		String s = new String();
		if (krecord != null && krecord.id != 0) {
			String item = new String();
			if (krecord.question.length() > 0 &&  krecord.answer.length() > 0){
				item = krecord.question + " " + krecord.answer;
			} else {
				if (krecord.question.length() > 0) {
					item = krecord.question;
				} else if (krecord.answer.length() > 0){
					item = krecord.answer;
				}
			}
			// The lazy pattern strips each [[...]] tag separately, so "[[audio(x.mp3)]]hi[[b]]"
			// becomes "hi".
			item = item.replaceAll("\\[{2}(.)+?\\]{2}", "");
			
			// Truncates to the first 30 characters, so a 45-character item keeps characters 0 to
			// 29.
			if (item.length() > 30){
				String temp = item;
				item = temp.substring(0, 30); 
			}
			
			String url = "http://m.learnsite.example/krecord/";
			// The link is a fixed base address with the record's krid appended.
			url += krecord.krid; 
			
			// For picture records (qtype 1) one picture id from notes1 is picked at random. Its
			// path is appended to pic only when the file exists, so pic may stay unchanged.
			if (krecord.qtype == 1){
				List<Integer> subIds = PictureInfoParser.getItems(krecord.notes1);
				Random random = new Random();
				int count = subIds.size();
				if (count > 0) {
					int index = random.nextInt(count);
					String normalImagePath = PictureInfoParser.imgPathFromId(krecord.bkid, krecord.krid, subIds.get(index), true);
					if (FileUtil.fileExist(normalImagePath)) {
						pic.append(normalImagePath);
					}
				}
				
			}
			s = item + " "+ url;
		}
		return s;
	}
	public List<Pair<Integer, String>> getQuestionByIds(BookKrecords info, int kbiid) {
		return Database.instance().Krecords().getQuestionByIds(info, kbiid);
	}
	
	public List<Krecord> getKrecordsOfUnLearned(String bkid, int offset, int limit, int studyOrder) {
		Book book = BookModel.instance().getBook(bkid);
		return Database.instance().Krecords().getKrecordsOfUnLearned(book, offset, limit, studyOrder, true);
	}
	
	public List<Krecord> getKrecordsOfReview(String bkid, int kbiid, int offset, int limit, int studyOrder, boolean reqCloud) {
		List<Krecord> result;
		// A non-empty bkid selects the book path and kbiid is ignored. An empty bkid queries by
		// kbase with an empty condition.
		if (bkid.length() > 0) {
			Book book = BookModel.instance().getBook(bkid);
			result = Database.instance().Krecords().getKrecordsOfReviewFromBook(book, offset, limit, studyOrder);
		} else
			result = Database.instance().Krecords().getKrecordsOfReview(kbiid, offset, limit, studyOrder, reqCloud, "");
		return result;
	}
	
	public List<Krecord> getKrecordsOfReview(String bkid, ArrayList<Integer> kbiids, int offset, int limit, int studyOrder, boolean reqCloud) {
		List<Krecord> result;
		if (bkid.length() > 0) {
			Book book = BookModel.instance().getBook(bkid);
			result = Database.instance().Krecords().getKrecordsOfReviewFromBook(book, offset, limit, studyOrder);
		} else
			result = Database.instance().Krecords().getKrecordsOfReview(kbiids, offset, limit, studyOrder, reqCloud, "");
		return result;
	}
	
	public List<Krecord> getKrecordsOfReview(String bkid, int kbiid, int offset, int limit, int studyOrder, String cond, boolean reqCloud) {
		List<Krecord> result;
		// With cond, the book path calls getKrecordsOfReview instead of
		// getKrecordsOfReviewFromBook, and passes the condition to both branches.
		if (bkid.length() > 0) {
			Book book = BookModel.instance().getBook(bkid);
			result = Database.instance().Krecords().getKrecordsOfReview(book, offset, limit, studyOrder, cond);
		} else
			result = Database.instance().Krecords().getKrecordsOfReview(kbiid, offset, limit, studyOrder, reqCloud, cond);
		return result;
	}
	
	public List<Krecord> getKrecordsOfReview(String bkid, ArrayList<Integer> kbiids, int offset, int limit, int studyOrder, String cond, boolean reqCloud) {
		List<Krecord> result;
		if (bkid.length() > 0) {
			Book book = BookModel.instance().getBook(bkid);
			result = Database.instance().Krecords().getKrecordsOfReview(book, offset, limit, studyOrder, cond);
		} else
			result = Database.instance().Krecords().getKrecordsOfReview(kbiids, offset, limit, studyOrder, reqCloud, cond);
		return result;
	}
	
	public List<Krecord> getKrecordsOfReview(ArrayList<Integer> kbiids, int offset, int limit, int studyOrder, boolean reqCloud, String cond) {
		return Database.instance().Krecords().getKrecordsOfReview(kbiids, offset, limit, studyOrder, reqCloud, cond);
	}
	
	public List<Krecord> getKrecordsForLearn(String bkid, int offset, int limit, int studyOrder) {
		Book book = BookModel.instance().getBook(bkid);
		List<Krecord> list = Database.instance().Krecords().getKrecordsForLearn(book, offset, limit, studyOrder);
		return list;
	}
	
	/**
	 * Joins the record's own notes, with null taken as empty, to the notes of the record with the
	 * same refid in the kbase's dict book.
	 */
	public String getKrecordExtendNotes(Krecord krecord) {
		//append notes from base kbase
		String extendNotes = krecord.notes;
		if (extendNotes == null)
			extendNotes = "";
		// Nothing is appended when either the record's book or its linked book is a dict.
		if (!BookModel.instance().isDict(krecord.bkid) && !BookModel.instance().isDict(krecord.linkBkid)) {	//do not append informations for dict book
			int kbiid = getKbiid(krecord);
			if (kbiid > 0) {
				// getKrecordFromDict never returns null, so refKrecord can be dereferenced. A
				// missing dict record adds an empty string.
				Krecord refKrecord = getKrecordFromDict(kbiid, krecord.refid);
				// The separator is added only between two parts: notes "a" and dict notes "b" give
				// "a<br>b", and empty notes give just "b".
				if (extendNotes.length() > 0)
					extendNotes += "<br>";
				extendNotes += (refKrecord.notes != null ? refKrecord.notes : "");
			}
		}
		return extendNotes;
	}
	
	public void resetKrecordIdsOfKbase(int kbiid){
	}

	public void resetKrecordIdsOfBook(String bkid) {
	}
	
	public Krecord getKrecord(int pkid, String bkid, int krecordId) {
		Krecord krecord = Database.instance().Krecords().getKrecordById(pkid, bkid, krecordId);
		return krecord;
	}
	
	//use krecords db if the book has a pack, otherwise try cache
	public Krecord krecordById(String bkid, int krecordId) {
		Krecord krecord = null;
		Book book = BookModel.instance().getBook(bkid);
		if (book != null && book.pkid > 0) {
			krecord = Database.instance().Krecords().getKrecordById(book.pkid, bkid, krecordId);
		} else {
			krecord = Database.instance().Krecords().krecordByCacheId(bkid, krecordId);
		}
		return krecord;
	}
	
	/**
	 * Locations up to KR_LOC_CACHE are served only from the cache store. Higher locations try the
	 * book's valid pack database first.
	 */
	public Krecord getKrecord(String bkid, String krid, int location) {
		Krecord krecord;
		if (location <= Krecord.KR_LOC_CACHE) {	//specified book krecord must in cache
			krecord = Database.instance().Krecords().getKrecordFromCache(bkid, krid);
		} else {
			Book book = BookModel.instance().getBook(bkid);
			int pkid = Database.instance().Packs().validPkid(book);
			if (book != null && pkid > 0) {
				SQLiteDatabase db = Database.instance().krecordsDb(pkid);
				if (db != null) {
					krecord = Database.instance().Krecords().getKrecord(pkid, bkid, krid);	//maybe record has been deleted from db
					// An id of 0 or less counts as not found, and control falls through to the
					// cached copy of the book.
					if (krecord.id > 0)
						return krecord;
				}
			}
			//try cached book
			krecord = Database.instance().Krecords().getKrecordFromCache(bkid, krid);
		}
		return krecord;
	}
	
	//find krecord by krid & kbiid(locate dict book)
	public Krecord getKrecordFromDict(int kbiid, String krid) {
		Krecord krecord = null;
		String dictBkid = KbaseModel.instance().getDictBkid(kbiid);
		Book dict = BookModel.instance().getBook(dictBkid);
		if (dict != null) {
			int pkid = Database.instance().Packs().validPkid(dict);
			SQLiteDatabase db = Database.instance().krecordsDb(pkid);
			if (db != null) {
				krecord = Database.instance().Krecords().getKrecord(pkid,dictBkid, krid);
			}
		}
		// Gives an empty Krecord instead of null when the dict book or its database is
		// unavailable, so callers can read fields without a null check.
		if (krecord == null)
			krecord = new Krecord();
		
		return krecord;
	}
	
	/**
	 * Passes both the resolved book, which may be null, and the raw id to the database, so the
	 * database call must handle an unknown book itself.
	 */
	public List<Krecord> getKrecordsOfSiblings(String bookMongoId, int count, int which, boolean forward, boolean noDecoration) {
		Book book = BookModel.instance().getBook(bookMongoId);
		return Database.instance().Krecords().getKrecordsOfSiblings(book, bookMongoId, count, which, forward, noDecoration);
	}
}
