/*
 * Renders one book row in a list: the name, an author and item-count line, markers for the current
 * book and for books with child books, and a download or update icon with a progress label.
 * updateContentByBook binds a BookBase, fills in the text, then works out the sync icon from the
 * book's pack and the progress text from BookModel. Each instance registers itself as an observer
 * of the PackModel singleton in init and stays registered until release is called. When PackModel
 * notifies with a pack id that contains the bound book, the row refreshes its progress and icon.
 * The last measured row width is kept in a static field shared by all rows, and rows built
 * afterwards use it to cap their text widths.
 */
package com.zensara.view.booklist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.books.BookBase;
import com.zensara.database.books.Pack;
import com.zensara.erielts.R;
import com.zensara.model.books.BookModel;
import com.zensara.model.books.PackModel;
import com.zensara.theme.Theme;
import com.zensara.util.device.UnitConverter;

import java.util.Observable;
import java.util.Observer;

public class BookListBookItem extends LinearLayout implements Observer
{
	/**
	 * Written by onSizeChanged of any row and read in init; while it is still 0, init sets no
	 * maximum text width.
	 */
	static private int  mViewWidth = 0;
	
	private BookBase	mBook;
	private View        mRootView;
	private TextView	bookNamePanel;
	private TextView	bookDescPanel;
	private ImageView	currentBookHolder;
	private ImageView	subBooksHolder;
	private ImageView	synHolder;
	private TextView	synProgress;
	private Context		mContext;
	public static final int	SYN_NONE = 0;
	public static final int	SYN_NEEDADD = 1;
	public static final int	SYN_ADD = 2;
	public static final int	SYN_UPDATE = 4;
	public static final int	SYN_NEEDUPDATE = 3;
	public static final int	SYN_UNKNOWN = -1;
	public static final int	SYN_WAITING = 5;
	/**
	 * Read from resources by the first row's init and reused by every later row.
	 */
	static private String	authorResource;
	static private String	itemCountResource;

	public BookListBookItem(Context context)
	{
		super(context, null);
		// inflate with attachToRoot set to true returns the root passed in, so mRootView is this
		// row.
		mRootView = LayoutInflater.from(context).inflate(R.layout.booklist_bookitem, this, true);
		mContext = context;
		init();
		Theme.stylizeView(mRootView);
	}

	public BookListBookItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.booklist_bookitem, this, true);		
		mContext = context;
		init();
		Theme.stylizeView(mRootView);
	}

	public void release(){
		PackModel.instance().deleteObserver(this);
	}
	
	private void init(){	
		View groupView = findViewById(R.id.bookinfo_layout);
		bookNamePanel = (TextView)groupView.findViewById(R.id.bookitem_bookname);
		bookDescPanel = (TextView)groupView.findViewById(R.id.bookitem_bookdesc);
		synHolder = (ImageView)groupView.findViewById(R.id.bookitem_syn);
		currentBookHolder = (ImageView)findViewById(R.id.bookitem_currentbook);
		subBooksHolder = (ImageView)findViewById(R.id.bookitem_subbooks);
		synProgress = (TextView)groupView.findViewById(R.id.bookitem_synprogress);
		
		// Both strings are loaded together, so checking authorResource alone is enough.
		if(authorResource == null){
			authorResource = getResources().getString(R.string.author);
			itemCountResource = getResources().getString(R.string.item_count);
		}
		
		if(mViewWidth != 0){
			// Reserves 30dp next to the text; for example, if dip2px yields 45px and the stored
			// width is 480px, each text view is capped at 435px.
			int moreLen = UnitConverter.dip2px(mContext, 30.0f);
			bookNamePanel.setMaxWidth(mViewWidth - moreLen);
			bookDescPanel.setMaxWidth(mViewWidth - moreLen);
		}
		
		// java.util.Observable keeps a reference to this row until release() removes it, and until
		// then the row keeps receiving pack notifications.
		PackModel.instance().addObserver(this);
	}
	
	private void synStateChangeTo(){
		// Returns early when the layout has no sync icon.
		if(synHolder == null ) return; 
	
		PackModel packMan = PackModel.instance();
		
		// mBook must already be bound; this method runs only from initSynState, after
		// updateContentByBook sets it, and from update, which checks it first.
		Pack pack = PackModel.instance().getPackById(mBook.pkid);
		// If the book's own pack is missing or needs an update, the pack id the database reports
		// as valid for the book is used when it is positive; otherwise the original pack, which
		// may be null, is kept.
		if(pack == null || packMan.needUpdate(pack)){
			Book bk = BookModel.instance().getBook(mBook.bkid);
			int pkid = Database.instance().Packs().validPkid(bk);
			if(pkid > 0) pack = PackModel.instance().getPackById(pkid);
		}

		// theme mode 0 is the night theme
		int mode = Theme.instance().getCurThemeMode();
		if(pack != null){
			boolean bPack = packMan.needDownload(pack);
			boolean bUpdate = packMan.needUpdate(pack);
			// The icon is shown only when the pack needs a download or an update, and the update
			// image takes precedence.
			synHolder.setVisibility( bPack || bUpdate ? View.VISIBLE : View.GONE);
			if(bUpdate) synHolder.setImageResource(mode == 0 ? R.drawable.icon_update_night : R.drawable.icon_update);
			else synHolder.setImageResource(mode == 0 ? R.drawable.icon_download_night : R.drawable.icon_download);
		}
		else{
			// When no pack is found, the download icon is shown.
			synHolder.setVisibility(View.VISIBLE);
			synHolder.setImageResource(mode == 0 ? R.drawable.icon_download_night : R.drawable.icon_download);
		}
		
	}

	private void updateProgress(){
		boolean bExecute = BookModel.instance().downloading(mBook.bkid);
		if(bExecute){
			int nProg = BookModel.instance().downloadProgress(mBook.bkid);
			// Progress 42 shows as "42%", while a negative value from BookModel shows as "...".
			if(nProg >= 0){
				synProgress.setText(nProg + "%");
			}
			else{
				synProgress.setText("...");
			}
		}
		else{
			synProgress.setText("");
		}
	}
	
	public void setCurrentBook(boolean bSelected){
		if(currentBookHolder != null){
			if(bSelected){
				if(currentBookHolder.getVisibility() != VISIBLE) currentBookHolder.setVisibility(View.VISIBLE);
			}
			else{
				if(currentBookHolder.getVisibility() == VISIBLE) currentBookHolder.setVisibility(View.GONE);
			}
		}
	}

	public String BookId(){
		return mBook.bkid;
	}

	public void updateContentByBook(BookBase book, int titleMode){
		// book must be non-null, because book.type is read directly below.
		mBook = book;
		updateBookNameAndDesc(titleMode);
		
		if(BookModel.instance().hasChildBook(book.type)){
			if(subBooksHolder.getVisibility() != VISIBLE) subBooksHolder.setVisibility(View.VISIBLE);
		}
		else{
			if(subBooksHolder.getVisibility() != GONE) subBooksHolder.setVisibility(View.GONE);
		}
		
		initSynState();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Stored in the shared static width, so it affects only rows whose init runs afterwards,
		// not rows already built.
		mViewWidth = w;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	private void initSynState(){
		synStateChangeTo();
		updateProgress();
	}
	
	private void updateBookNameAndDesc(int titleMode){
		if(mBook == null) return;
		
	    // Title modes 1 and 2 show the full name; any other mode shows the plain name.
	    if(titleMode == 1 || titleMode == 2)
	        bookNamePanel.setText(mBook.getFullName());
	    else
	        bookNamePanel.setText(mBook.name);
		
		String bookDesc;
		// count is added in parentheses only when it differs from itemCount and the book has no
		// child books; for example, itemCount 120 and count 80 end with "120 (80)", and otherwise
		// the line ends with itemCount alone.
		if(mBook.count != mBook.itemCount){
			if(BookModel.instance().hasChildBook(mBook.type) == true){
				bookDesc = String.format("%s %s，%s %d", authorResource, mBook.author, itemCountResource, mBook.itemCount);
			}
			else{
				bookDesc = String.format("%s %s，%s %d (%d)", authorResource, mBook.author, itemCountResource, mBook.itemCount, mBook.count);
			}
		}
		else{
			bookDesc = String.format("%s %s，%s %d", authorResource, mBook.author, itemCountResource, mBook.itemCount);
		}
		bookDescPanel.setText(bookDesc);
	}

	@Override
	public void update(Observable observable, Object data)
	{
		if(observable == PackModel.instance()){
			// PackModel notifications must carry an Integer pack id, or this cast throws
			// ClassCastException.
			Integer pkid = (Integer)data;
			if(mBook != null && BookModel.instance().inPack(mBook.bkid, pkid)){
				// Only rows whose book is in the notified pack refresh, first the progress text
				// and then the icon.
				updateProgress();
				synStateChangeTo();	
			}
		}
	}
}
