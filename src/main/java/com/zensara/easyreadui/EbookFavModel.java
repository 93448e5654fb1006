/*
 * Keeps an in-memory list of favourite books keyed by a path relative to a root directory, and
 * mirrors it to a text file with one tab-separated line per book: relative path, md5 and
 * timestamp. load fixes the file path and merges the file's lines into the list. Each add or
 * remove that changes the list rewrites the whole file through save. Call setRootDir before
 * passing in any absolute path, and call load before any add or remove, because save writes to the
 * path load recorded.
 */
package com.zensara.easyreadui;

import com.zensara.util.device.ErUtil;
import com.zensara.util.log.Log;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class EbookFavModel {
    static final int MAX_LINES = 1000;
    
    /**
     * One entry: relPath is the key used for duplicate checks, and md5 is stored as given, left
     * empty when the book is added by path.
     */
    static class FavBook {
        FavBook() {};
        FavBook(String relPath, String md5, long ts) {
            this.relPath = relPath;
            this.md5 = md5;
            this.ts = ts;
        }
        String relPath;
        String md5;
        long ts;
    };
    
    private ArrayList<FavBook> mFavBookList = new ArrayList<FavBook>();
    private String mRootDir;
    private String mFilePath;
    
    public void setRootDir(String rootDir) {
        mRootDir = rootDir;
        mRootDir.replaceAll("//+$", "");
    }
    
    public int getCount() {
        return mFavBookList.size();
    }
    
    /**
     * Returns null for any index outside the list instead of throwing.
     */
    public FavBook get(int index) {
        FavBook rtv = null;
        
        if (index >= 0 && index < getCount()) {
            rtv = mFavBookList.get(index);
        }
        
        return rtv;
    }
    
    /**
     * Entries with no path, or with a path already present, are dropped silently and nothing is
     * saved.
     */
    public void add(FavBook favBook) {
        if (favBook != null
                && favBook.relPath != null
                && find(favBook.relPath) < 0) {
            mFavBookList.add(favBook);
            save();
        }
    }

    public void add(String filePath) {  // wraps add(FavBook) for a plain file path
        FavBook fb = new FavBook();
        fb.relPath = getRelPath(filePath);
        fb.md5 = "";
        fb.ts = ErUtil.adjustedNowUtc();
        add(fb);
    }

    public void remove(String filePath) {
        int index = find(getRelPath(filePath));
        if (index != -1) {
            mFavBookList.remove(index);
            save();
        };
    }

    /**
     * Both sides are compared in relative form, so an absolute path under the root and its
     * relative form find the same entry; returns -1 when the path is absent.
     */
    public int find(String filePath) {
        int rtv = -1;
        
        int count = getCount();
        for (int i = 0; i < count; i++) {
            FavBook fb = get(i);
            if (fb.relPath.equals(getRelPath(filePath))) {
                rtv = i;
                break;
            }
        }
        
        return rtv;
    }
    
    
    public void load(String filePath) {
        mFilePath = filePath;
        
        try {
            FileReader fr = new FileReader(mFilePath);
            // Content beyond a single read of up to 200000 chars is not loaded.
            char[] buf = new char[200000];
            fr.read(buf);
            fr.close();
            String content = new String(buf);
            String[] lines = content.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String[] cols = lines[i].split("\t");
                // Lines without exactly three tab-separated columns are skipped. A timestamp that
                // does not parse as an int is logged and kept as 0.
                if (cols.length == 3) {
                    long ts = 0;
                    try {
                        ts = Integer.parseInt(cols[2]);
                    } catch (NumberFormatException e) {
                        Log.w(getClass().getSimpleName(), String.format("invalid ts value in file (%s)", cols[2]));
                    }
                    FavBook fb = new FavBook(cols[0], cols[1], ts);
                    // Entries already in the list, from an earlier load or add, are not
                    // duplicated.
                    if (find(cols[0]) == -1) {
                        mFavBookList.add(fb);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // do nothing
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Error read file: ", e);
        }
    }
    
    public void save() {
        try {
            FileWriter fw = new FileWriter(mFilePath, false);
            for (int i = 0; i < mFavBookList.size(); i++) {
                FavBook fb = mFavBookList.get(i);
                // Tabs and line breaks are stripped from the fields so each entry stays on one
                // line with three columns that load can split back.
                String relPath = fb.relPath.replaceAll("\t", "").replaceAll("\n", "").replaceAll("\r", "");
                String md5 = fb.md5.replaceAll("\t", "").replaceAll("\n", "").replaceAll("\r", "");
                String ts = String.format("%d", fb.ts);
                fw.append(relPath + "\t" + md5 + "\t" + ts + "\n");
                // The check runs after the write, so at most 1002 lines are written: index 1001 is
                // written before 1001 > MAX_LINES stops the loop.
                if (i > MAX_LINES) {
                    break;
                }
            }
            fw.close();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Error write file: ", e);
        }
    }
    
    private String getRelPath(String path) {
        String relPath = "";
        if (path != null && path.length() != 0) {
            // An absolute path drops the root plus one separator char: root "/sdcard/books" and
            // "/sdcard/books/a.epub" give "a.epub". Null or empty paths give "".
            if (path.substring(0, 1).equals("/")) {
                relPath = path.substring(mRootDir.length()+1);
            } else {
                relPath = path;
            }
        }
        return relPath;
    }
}
