/*
 * A list row view that shows one book's title, author, publisher, file name, language and cover,
 * plus a button that toggles the book's favourite state in a shared EbookFavModel. Callers feed it
 * through setBookInfo, setBookPath and setFavModel, then call updateUI, which refreshes the text,
 * cover and button label from the cached fields. Construction inflates the row layout into the
 * view itself and wires the click handlers. The text fields stay empty at that point because no
 * book info is set yet.
 */
package com.zensara.easyreadui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyread.reader.bookManager.BookInfo;
import com.zensara.easyread.util.fileutil.FileUtil;
import com.zensara.erielts.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class EbookListItem extends LinearLayout {
    private BookInfo mBookInfo;
    private String mBookPath;
    private String mBookName;
    private String mBookAuthor;
    private String mBookPublisher;
    private String mBookCoverFilePath;
    private EbookFavModel mFavModel;

    public EbookListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root and attach set to true makes the layout's views its
        // children, so the findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.ebook_list_item, this, true);
        init();
    }

    public EbookListItem(Context context) {
        super(context, null);
        LayoutInflater.from(context).inflate(R.layout.ebook_list_item, this, true);
        init();
    }
    
    /**
     * Runs before any book is set, so initBookInfo leaves the text views untouched and only the
     * listeners and the favourite label take effect.
     */
    private void init() {
        initBookInfo();
        initBookCover();
        initFavIt();
    }

    private void initBookInfo() {
        updateUIBookInfo();
    }
    
    private void initFavIt() {
        View vCmdFavIt = findViewById(R.id.vCmdFavIt);
        if (vCmdFavIt != null) {
            vCmdFavIt.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // With no model set, a tap changes nothing and only relabels the button. add
                    // and remove each save the model's file right away.
                    if (mFavModel != null) {
                        if (!isFav()) {
                            mFavModel.add(mBookPath);
                        } else {
                            mFavModel.remove(mBookPath);
                        }
                    }
                    updateUIFav();
                }
            });
            updateUIFav();
        }
    }

    private void initBookCover() {
        ImageView vBookCover = (ImageView)findViewById(R.id.vBookCover);
        if (vBookCover != null) {
            // A tap on the cover only writes a debug log line.
            vBookCover.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Log.d(getClass().getSimpleName(), "book cover clicked!");
                }
            });
        }
    }

    public void setBookPath(String bookPath) {
        mBookPath = bookPath;
    }
    
    public String bookPath() {
        return mBookPath;
    }
    
    public void setFavModel(EbookFavModel favModel) {
        mFavModel = favModel;
    }
    
    /**
     * bookInfo must be non-null. A missing author, publisher or cover becomes an empty string, and
     * the view is not redrawn until updateUI runs.
     */
    public void setBookInfo(BookInfo bookInfo) {
        mBookInfo = bookInfo;
        
        String bookAuthor = "";
        if (mBookInfo.author != null) {
            bookAuthor = mBookInfo.author.name();
        }
        
        String bookPublisher = "";
        if (mBookInfo.publisher != null) {
            bookPublisher = mBookInfo.publisher.name();
        }

        String bookCoverFilePath = "";
        if (mBookInfo.cover != null) {
            bookCoverFilePath = mBookInfo.cover.imgFilePath();
        }
        
        mBookName = mBookInfo.title;
        mBookAuthor = bookAuthor;
        mBookPublisher = bookPublisher;
        mBookCoverFilePath = bookCoverFilePath;
    }
    
    /**
     * Call this after setBookInfo, since the cover step builds a File from the cover path that
     * setBookInfo stores.
     */
    public void updateUI() {
        updateUIBookInfo();
        updateUIBookCover();
        updateUIFav();
    }
    
    public boolean isFav() {
        boolean rtv = false;
        
        if (mFavModel != null) {
            // True only when the model holds an entry for this path; find compares paths in
            // relative form.
            rtv = (mFavModel.find(mBookPath) != -1) ? true : false;
        }
        
        return rtv;
    }
    
    private void updateUIFav() {
        TextView vCmdFavIt = (TextView)findViewById(R.id.vCmdFavIt);
        if (vCmdFavIt != null) {
            // The label offers the change a tap makes: removing a favourite, or adding one.
            vCmdFavIt.setText(isFav() ? R.string.cancel_collect_fivestar : R.string.collect_fivestar);
        }
    }

    private void updateUIBookInfo() {
        // Does nothing until setBookInfo has run. Each label is a string-resource prefix followed
        // by the value, and an empty field clears the label instead of showing the bare prefix.
        if (mBookInfo != null) {
            TextView vBookName = (TextView)findViewById(R.id.vBookName);
            if (vBookName != null) {
                vBookName.setText(mBookName);
            }

            TextView vBookAuthor = (TextView)findViewById(R.id.vBookAuthor);
            if (vBookAuthor != null) {
                if (mBookAuthor != null && mBookAuthor.length() > 0) {
                    vBookAuthor.setText(getResources().getString(R.string.label_author) + mBookAuthor);
                } else {
                    vBookAuthor.setText("");
                }
            }
            
            TextView vBookPublisher = (TextView)findViewById(R.id.vBookPublisher);
            if (vBookPublisher != null) {
                if (mBookPublisher != null && mBookPublisher.length() > 0) {
                    vBookPublisher.setText(getResources().getString(R.string.label_publisher) + mBookPublisher);
                } else {
                    vBookPublisher.setText("");
                }
            }
            
            TextView vBookFileName = (TextView)findViewById(R.id.vBookFileName);
            if (vBookFileName != null) {
                if (mBookInfo.path != null) {
                    String fileName = FileUtil.getFileName(mBookInfo.path);
                    vBookFileName.setText(getResources().getString(R.string.label_book_filename) + fileName);
                } else {
                    vBookFileName.setText("");
                }
            }

            TextView vBookLanguage = (TextView)findViewById(R.id.vBookLanguage);
            if (vBookLanguage != null) {
                if (mBookInfo.language != null && mBookInfo.language.length() > 0) {
                    // The stored language code becomes a Locale whose language name is shown in
                    // the device's default locale, so "fr" shows as "French" under an English
                    // default.
                    Locale locale = new Locale(mBookInfo.language);
                    String language = locale.getDisplayLanguage();
                    vBookLanguage.setText(getResources().getString(R.string.label_book_language) + language);
                } else {
                    vBookLanguage.setText("");
                }
            }
        }
    }

    private void updateUIBookCover() {
        ImageView vBookCover = (ImageView)findViewById(R.id.vBookCover);
        if (vBookCover != null) {
            // An empty cover path, or a missing or undecodable file, yields null here, and the row
            // falls back to the bundled book_cover image.
            Bitmap bmp = decodeFile(new File(mBookCoverFilePath));
            if (bmp == null) {
                vBookCover.setImageResource(R.drawable.book_cover);
            } else {
                vBookCover.setImageBitmap(bmp);
            }
        }
    }
    
    /**
     * Decodes twice: first only the bounds, then the pixels at a power-of-two sample size so the
     * shorter side stays at least 120 px. Returns null when the file is missing or reading fails.
     */
    private Bitmap decodeFile(File f) {
        
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();
            
            // Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = 120;
            int width_tmp = o.outWidth,
                    height_tmp = o.outHeight;
            int scale = 1;
            // Halves while both halved sides stay at least 120: 1000x800 becomes 500x400, then
            // 250x200, and stops because 200 / 2 = 100 < 120, so scale is 4.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE
                        || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            // Decode with inSampleSize option
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // An inSampleSize of 4 makes the decoder keep one pixel in four along each side.
            o2.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bmp = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bmp;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
}
