/*
 * Holds the single app-wide BookModel that answers book questions: it looks books up by id,
 * caching each found Book in a map so repeated lookups skip the database, and derives parents,
 * display text, pack membership and download state from Database and PackModel. The current user's
 * notebook is not read as a database book; resetNotebook builds it and puts it in the same cache,
 * so getBook returns it like any other book. A favorite flag records additions and removals until
 * a caller resets it, and as an Observable the model broadcasts numeric notifications to
 * observers.
 */
package com.zensara.model.books;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.books.Pack;
import com.zensara.database.krecord.BookKrecords;
import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.ErApplication;
import com.zensara.erielts.R;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class BookModel extends Observable {
	public static int NOTIFY_RELOADED = 1;

	/**
	 * Starts empty so the first resetNotebook call has no old cache entry to remove.
	 */
	private String m_noteBookId = "";
	private Book m_notebook;
	/**
	 * Set by addFavBook and removeFavBook and cleared only by resetFavOperation; BookListAdapter
	 * reads it to decide whether a favorites list must reload.
	 */
	private boolean m_favOp = false;
	private static BookModel g_model = null;
	/**
	 * Cache of books by id; the only entry ever removed is the notebook, which resetNotebook
	 * replaces.
	 */
	private Map<String, Book> mBooks;

	private BookModel() {
		super();
		mBooks = new HashMap<String, Book>();
		resetNotebook();
	}

	/**
	 * Synchronized so concurrent first calls still create one instance.
	 */
	public static synchronized BookModel instance() {
		if (null == g_model) {
			g_model = new BookModel();
		}
		return g_model;
	}

	/**
	 * Length of the longest answer seen by the last poem branch of bookText; other calls leave it
	 * unchanged.
	 */
	private int mcount = 0;

	public int charCount() {
		return mcount;
	}

	public String noteBookId() {
		return m_noteBookId;
	}

	public String dictBookId() {
		return Database.instance().Books().getDictBkid();
	}

	public int getDictPkid() {
		return Database.instance().Books().getDictPkid();
	}

	public boolean hasChildBook(int type) {
		// Types 1, 2 and 10 have child books.
		return ((type == 2)
				|| (type == 1) || (type == 10));
	}

	/**
	 * True for type 10 and for any type other than 1 and 2, so of the child-bearing types only 10
	 * can be studied.
	 */
	public boolean canStudy(int type) {
		return ((type == 10) || ((type != 2) && (type != 1)));
	}
	
	public Book currentBook() {
		return getBook(UserModel.instance().getCurBkid());
	}

	public Book lastLearnedBook() {
		String bkid = UserModel.instance().lastUsedBookId();
		return getBook(bkid);
	}

	public boolean isDict(String bkid) {
		return Database.instance().Books().isDict(bkid);
	}

	public boolean isNotebook(String bookId) {
		return ((m_noteBookId != null) ? m_noteBookId.equals(bookId) : false);
	}

	public boolean isFavorited(String bookId) {
		boolean rtv = false;
		try {
			rtv = Database.instance().FavBooks()
					.isFavorited(Pref.instance().userId(), bookId);
		} catch (Exception e) {
			Log.e("test", e.toString());
		}
		return rtv;
	}

	public void addFavBook(String bookId) {
		m_favOp = true;
		Database.instance().FavBooks().add(Pref.instance().userId(), bookId);
	}

	public void removeFavBook(String bookId) {
		m_favOp = true;
		Database.instance().FavBooks()
				.remove(Pref.instance().userId(), bookId);
	}

	public boolean hasFavOperation() {
		return m_favOp;
	}

	public void resetFavOperation() {
		m_favOp = false;
	}

	public Book noteBook() {
		return m_notebook;
	}

	public Book getBook(String bkid) {
		Book book = null;
		if (bkid != null && bkid.length() != 0) {
			// Misses are not cached, so a missing id is queried again on each call.
			if (!mBooks.containsKey(bkid)) {
				book = Database.instance().Books().bookById(bkid);
				if (book != null) {
					mBooks.put(bkid, book);
				}
			} else {
				book = mBooks.get(bkid);
			}
		}
		return book;
	}

	public Book getBook(String bkid, boolean includeCache) {
		Book book = null;
		if (bkid != null && bkid.length() != 0) {
			book = getBook(bkid);
			// The fallback result from getBookFromCache is returned but not stored in mBooks.
			if (includeCache && book == null) {
				book = Database.instance().Books().getBookFromCache(bkid);
			}
		}
		return book;
	}

	public Book rootParentBook(String childBookMongoId) {
		String parentId = "";
		String dummy = parentId(childBookMongoId);
		// Follows the first parent id upward until none remains: for C under B under A,
		// rootParentBook(C) returns A; with no parent, parentId stays empty and getBook returns
		// null.
		if (dummy.length() > 0) {
			do {
				parentId = dummy;
				dummy = parentId(dummy);
			} while (dummy.length() > 0);
		}
		return getBook(parentId);
	}

	public Book parentBook(String childBookMongoId) {
		String parentId = parentId(childBookMongoId);
		return getBook(parentId);
	}

	public String parentId(String childBookMongoId) {
		List<String> ids = Database.instance().Books()
				.getParentIds(childBookMongoId);
		// Only the first parent id is used when there are several; an empty string means none.
		if (ids.size() > 0) {
			return ids.get(0);
		}
		return "";
	}

	public String bookText(String bookMongoId) {
		String ret = "";
		Book book = BookModel.instance().getBook(bookMongoId, true);
		if (book == null) {
			return ret;
		}
		ret = Database.instance().Books().bookText(book);
		// Stored text wins; only when it is empty is a poem book's text rebuilt from its krecords.
		if (ret.length() == 0) {
			if (KbaseModel.instance().isPoem(book.kbiid)) {
				StringBuffer strbuf = new StringBuffer(40 * 1024);
				mcount = 0;
				BookKrecords bookKerecs = KrecordModel.instance()
						.getBookKrecords(book.bkid, 0, 0, 0, true);
				// At most 1000 krecords go into the text; the 40K-character initial capacity only
				// reduces buffer regrowth.
				int maxlines = 1000;
				for (int i = 0; ((i < bookKerecs.ids.size()) && (i < maxlines)); ++i) {
					Krecord krec = KrecordModel.instance().krecordById(
							bookKerecs.bkid, bookKerecs.ids.get(i));
					int len = krec.answer.length();
					if (len > mcount) {
						mcount = len;
					}
					// Each answer is wrapped in a krecord tag followed by a divider, and every
					// answer after the first gets a leading br inside its tag.
					if (strbuf.length() == 0) {
						strbuf.append(String
								.format("<krecord>%s</krecord><div class=\"border_bottom\"></div>",
										krec.answer));
					} else {
						strbuf.append(String
								.format("<krecord>%s</krecord><div class=\"border_bottom\"></div>",
										"<br/>" + krec.answer));
					}
				}
				ret = strbuf.toString();
			}
		} else {
			// pre tags are removed and newlines turned into br tags so plain text renders as HTML
			// lines.
			ret = ret.replaceAll("</?pre>", "").replaceAll("\n", "<br/>");
		}
		return ret;
	}

	public String bookDirections(String bookMongoId) {
		Book book = instance().getBook(bookMongoId);
		String strtext = Database.instance().Books().bookDirections(book);
		return strtext;
	}

	public String bookIntro(String bookMongoId) {
		Book book = instance().getBook(bookMongoId);
		String strtext = Database.instance().Books().bookIntro(book);
		// The trim runs before the p tags are removed, so whitespace that sat inside them is kept.
		String text = strtext.replaceAll("<br>", "\n").replaceAll("<br/>", "\n")
				.replaceAll("<br />", "\n").trim().replaceAll("<p>", "")
				.replaceAll("</p>", "");
		return text;
	}

	public int kbaseIdOfBook(String bookMongoId) {
		Book book = getBook(bookMongoId);
		if (null != book) {
			return book.kbiid;
		}
		// 0 when the book cannot be found.
		return 0;
	}

	public String bookNameById(String bkid) {
		// Uses the cache fallback so names also resolve for books found only by getBookFromCache.
		Book book = getBook(bkid, true);
		if (null != book) {
			return book.name;
		}
		return "";
	}

	public String bookFullNameById(String bkid) {
		Book book = getBook(bkid, true);
		if (null != book) {
			return book.getFullName();
		}
		return "";
	}

	public String randomBookIdByKbase(int kbaseId) {
		// The random pick is limited to the pack ids PackModel reports as installed.
		return Database.instance()
				.Books()
				.randomBookIdByKbase(kbaseId,
						PackModel.instance().getInstalledPkids());
	}

	public boolean inPack(String bookMongoId, int pkid) {
		boolean inThePack = false;
		Book book = getBook(bookMongoId);
		if (null != book) {
			// A book belongs to a pack through its main pkid or its extra pkids list.
			if (book.pkid == pkid) {
				inThePack = true;
			} else if (null != book.pkids && book.pkids.contains(pkid)) {
				inThePack = true;
			}
		}
		return inThePack;
	}

	public boolean krecordExist(String bkid) {
		boolean exist = false;
		if (isNotebook(bkid)) { // 需要判断记忆包是否存在?
			exist = true;
		} else {
			// Other books count only if the pack holding the book exists according to PackModel.
			Book book = getBook(bkid);
			if (book != null) {
				PackModel pm = PackModel.instance();
				Pack pack = pm.packByBook(book);
				if (pack != null && pm.existPack(pack)) {
					exist = true;
				}
			}
		}
		return exist;
	}

	public boolean isVoiceDownload(String bookMongoId) {
		boolean result = false;
		Book book = getBook(bookMongoId);
		if (book != null) {
			PackModel pm = PackModel.instance();
			Pack pack = pm.packByBook(book);
			if (pack != null) {
				// Compared against the PackModel threshold; a book or pack that cannot be found
				// gives false.
				if(pack.voicePackSyncFlag <= PackModel.SYNC_VOICE_NEED_DOWNLOAD) {
					result = true;
				}
			}
		}
		return result;
	}

	public List<String> packNames(String bookMongoId, boolean includeExistPack) {
		List<String> result = new ArrayList<String>();
		Book book = getBook(bookMongoId);
		if (book != null) {
			PackModel pm = PackModel.instance();
			Pack pack = pm.packByBook(book);
			// The main pack's name is always included whether or not it exists; extra packs are
			// added once by name, and existing ones only when includeExistPack is true.
			if (pack != null) {
				result.add(pack.name);
			}
			if (book.pkids != null) {
				for (int i = 0; i < book.pkids.size(); i++) {
					pack = pm.getPackById(book.pkids.get(i));
					if ((pack != null) && !result.contains(pack.name)) {
						boolean isExist = pm.existPack(pack);
						if(!isExist) {
							result.add(pack.name);
						} else if(isExist && includeExistPack) {
							result.add(pack.name);
						}
					}
				}
			}
		}
		return result;
	}

	public boolean downloading(String bookMongoId) {
		boolean result = false;
		Book book = getBook(bookMongoId);
		if (book != null) {
			PackModel pm = PackModel.instance();
			Pack pack = pm.packByBook(book);
			// The main pack is checked first; otherwise the first downloading extra pack decides.
			if (pack != null && pm.isPackDownloading(pack)) {
				result = true;
			} else if (book.pkids != null) {
				for (int i = 0; i < book.pkids.size(); i++) {
					int pkid = book.pkids.get(i);
					pack = pm.getPackById(pkid);
					if (pack != null) {
						if (pm.isPackDownloading(pack)) {
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}
	
	public int downloadProgress(String bookMongoId) {
		int result = 0;
		Book book = getBook(bookMongoId);
		if (book != null) {
			PackModel pm = PackModel.instance();
			Pack pack = pm.packByBook(book);
			if (pack != null && pm.isPackDownloading(pack)) {
				// Progress comes from the same pack downloading would pick, and is 0 when none is
				// downloading.
				result = pack.progress;
			} else if (book.pkids != null) {
				for (int i = 0; i < book.pkids.size(); i++) {
					int pkid = book.pkids.get(i);
					pack = pm.getPackById(pkid);
					if (pack != null) {
						if (pm.isPackDownloading(pack)) {
							result = pack.progress;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	public void sendNotify(int notifyId) {
		// Observable notifies only after setChanged, so without it the notification would be
		// dropped.
		setChanged();
		notifyObservers(notifyId);
	}

	public void resetNotebook() {
		// The constructor creates mBooks before calling this.
		if (mBooks != null) {
			if (m_noteBookId.length() > 0) {
				// The old notebook entry is removed first so a user switch leaves no notebook
				// under the previous id.
				mBooks.remove(m_noteBookId);
			}
			m_noteBookId = Database.instance().Users()
					.notebookIdById(Pref.instance().userId());
			// Falls back to a fixed id when the user has no notebook id.
			if (m_noteBookId == null)
				m_noteBookId = "notebook";
			m_notebook = new Book();
			m_notebook.bkid = m_noteBookId;
			m_notebook.fullName = ErApplication.instance().getString(
					R.string.notebook_title);
			m_notebook.name = m_notebook.fullName;
			// itemCount and count are taken from the notebook krecord count at the moment of
			// reset; later note changes are not reflected until the next resetNotebook.
			m_notebook.itemCount = NoteKrecordModel.instance().itemCount();
			m_notebook.count = m_notebook.itemCount;
			mBooks.put(m_noteBookId, m_notebook);
		}
	}
}
