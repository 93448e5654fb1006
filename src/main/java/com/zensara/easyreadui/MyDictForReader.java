/*
 * Dictionary lookup for the reader, used as a single shared instance. A word is lowercased and
 * looked up first in an in-memory cache, then in the EsDicts database table. A hit is combined
 * with the user's memory data and with any entry from the current book, then cached.
 * getExplanation cuts the answer down to its first short phrase, and isSimple checks membership in
 * a fixed word list loaded when the instance is built.
 */
package com.zensara.easyreadui;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.dict.EsDict;
import com.zensara.database.dict.EsDicts;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.SubKrecord;
import com.zensara.easyread.reader.dict.DictForReader;
import com.zensara.model.books.BookModel;
import com.zensara.stardict.StarDicts;
import com.zensara.stardict.StarWordExplanation;
import com.zensara.util.device.ErUtil;
import com.zensara.view.question.QaView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyDictForReader implements DictForReader {
	private String mLanguage;
	private StarDicts mStarDicts;
    private Book mBook;
    private Map<String, Krecord> mCache;
    private static MyDictForReader gDict = null;
    private Set<String> mSimpleWords;
    /**
     * Fixed id of the book whose word list fills mSimpleWords.
     */
    private static String BASE300_BKID = "4c4ebf017e021e33400613b7";
    /**
     * Book entries keyed by their question text, filled by setBook and merged into dictionary
     * hits.
     */
    private Map<String, Krecord> mBookKrecords;
    
    /**
     * Only the first path ever takes effect; later calls keep the existing instance. Until this is
     * called, instance() returns null.
     */
    public static void createDictForReader(String path) {
        if (gDict == null) {
            gDict = new MyDictForReader(path);
        }
    }

    public static MyDictForReader instance() {
        return gDict;
    }
	
	public MyDictForReader(String path) {
		mCache = new HashMap<String, Krecord>();
	    mStarDicts = new StarDicts(path, path);
	    mStarDicts.open();

	    mSimpleWords = new HashSet<String>();
	    loadSimpleWords();
	    
	    mBookKrecords = new HashMap<String, Krecord>();
	}
	
	public boolean dictOpened() {
        setLanguage("eng");	    
	    return true;
	}

	public void setLanguage(String language) {
	    // Null, empty or "und" (case-insensitive) all fall back to "eng", so lookupErDict always
	    // has a language code to test.
	    if (language == null || language.length() == 0 || language.equalsIgnoreCase("und")) {
	        mLanguage = "eng";
	    } else {
	        mLanguage = language;    
	    }
	}

	/**
	 * Only successful lookups are cached, so a word that misses queries the database again each
	 * time it is asked for.
	 */
	public Krecord getKrecord(String word) {
		Krecord rtv = null;
		word = word.toLowerCase();
		if (mCache.containsKey(word))
			rtv = mCache.get(word);

		if (rtv == null) {
			rtv = lookupErDict(word);
		}
		return rtv;
	}

	public void setBook(Book book) {
	    mBook = book;
	    if (mBook != null) {
	        // Loads at most the first 1000 records of the book.
	        List<Krecord> krecords = Database.instance().Krecords().getKrecords(mBook, 0, 1000);
	        for (Krecord kr : krecords) {
	            mBookKrecords.put(kr.question, kr);
	        }
	    } else
	        mBookKrecords.clear();
	}
	
	@Override
	public String getExplanation(String word) {
		String rtv = "";
		// Single-character or empty words always give an empty explanation.
		if (word.length() > 1) {
			Krecord kr = getKrecord(word);
			if (kr == null) {
			    // On a miss, the form returned by SubKrecord.findPrototype is tried, but only if
			    // it differs from the word, which avoids a repeated lookup.
			    String word1 = SubKrecord.findPrototype(word);
				if (!word1.equals(word))
					kr = getKrecord(word1);
			}
			if (kr != null) {
				rtv = simplifyTrans(kr.answer);
			}
		}
		return rtv;
	}

	/**
	 * Of each exact (case-insensitive) match, this takes the second line of the first explanation
	 * if there is one, keeps the text after its last '.', and then takes the first comma part. For
	 * example, "n.\nn. apple, fruit" gives " apple". A later match overwrites an earlier one.
	 */
	private String lookupStarDict(String word) {
		String rtv = "";

		// 1 lookup word in dict
		List<StarWordExplanation> exps = mStarDicts.lookup(word);
		if (exps.size() > 0) {
            for (int i=0; i<exps.size(); i++) {
                StarWordExplanation wordExp = exps.get(i);
                if (wordExp.explanation().size() > 0 && wordExp.word().compareToIgnoreCase(word) == 0) {
                    // parse
                    String[] subValues = ((String) wordExp.explanation().get(0)).split("\n");
                    if (subValues.length > 0) {
                    	String lineValue = "";
                    	if (subValues.length > 1)
                    		lineValue = subValues[1];
                    	else
                    		lineValue = subValues[0];
                    	
                    	String explanation = "";
                    	int pos = lineValue.lastIndexOf(".");
                    	// A dot at index 0 is not treated as a cut point, because the test is pos
                    	// > 0.
                    	if (pos > 0)
                    		explanation = lineValue.substring(pos + 1);
                    	else
                    		explanation = lineValue;
                    		
                    	String[] wordExps = explanation.split(",");
                    	rtv = wordExps[0];
                    }
                }
            }
        }
		return rtv;
	}

	private void loadSimpleWords() {
	    Book book = BookModel.instance().getBook(BASE300_BKID);
        if (book != null) {
            List<String> words = Database.instance().Krecords().getWordList(book, 0, 1000, true);
            mSimpleWords.addAll(words);
        }
	}
	
	public boolean isSimple(String word) {
	    return mSimpleWords.contains(word);
	}
	
	private Krecord lookupErDict(String word) {
		Krecord krecord = null;
		// Only languages whose code starts with "en" are looked up. Every other language returns
		// null.
		if (mLanguage.startsWith("en")) {
			EsDicts dicts = Database.instance().EsDicts();
			EsDict mDictData = dicts.getItemContent(word);
			// The do-while(false) acts as a block that can be left with break. Any failed check
			// skips building and caching the record.
			do {
				if (mDictData == null)
					break;
				if (mDictData.question == null)
					break;
				if (mDictData.question.equalsIgnoreCase(word) == false)
					break;

				krecord = new Krecord();
				krecord.id = mDictData.id;
				krecord.krid = mDictData.mongoId;
				krecord.refid = mDictData.refId;
				krecord.question = mDictData.question;
				krecord.answer = ErUtil.stripHtml(mDictData.answer);
				krecord.bkid = mDictData.book_mongoId;
				krecord.notes = mDictData.notes;
				krecord.notes1 = mDictData.notes1;
				
				// The result of memsByKrecord replaces the record built above, so the cached
				// record includes the user's memory data.
				krecord = Database.instance().Krecords().memsByKrecord(krecord);
				
				Krecord kr = mBookKrecords.get(word.toLowerCase());
				if (kr != null) {
				    // The book's own answer goes first, separated by a blank line, unless both
				    // answers are the same. Either way, the difficulty is set to 5 for words in
				    // the current book.
				    if (!kr.answer.equals(krecord.answer)) {
			            krecord.answer = kr.answer + "\n\n" + krecord.answer;
				    }
		            krecord.mem.difficulty = 5;
				}
				
				mCache.put(word, krecord);
			} while (false);
		}
		return krecord;
	}

	public void clearCache() {
		mCache.clear();
	}
	
	public String simplifyTrans(String trans) {
		String rtv = QaView.simplifyAnswer(trans, false, "");
		// Splits on ASCII and full-width semicolons and commas, '?', '!' and newlines, then keeps
		// the first part. For example, "apple; fruit" gives "apple", and text that starts with a
		// delimiter gives "".
		String[] s = rtv.split("[;\uff1b,\uff0c?!\\n]");
		if (s.length > 0)
			rtv = s[0];
		return rtv;
	}
}
