/*
 * Reads entries from one dictionary made of an index file and a data file at the path plus
 * ".dict". A StarDictIdx maps a word to an offset and size, and getExp reads those bytes from the
 * data file. It then splits them into sections according to the info's sameTypeSequence. open must
 * succeed before any lookup, since lookups need both the index and the data file. close releases
 * both.
 */
package com.zensara.database.dict;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class StarDict {
    static String DICT_DATA_TYPE_SEARCH_DATA_STR = "mgxtykwh";

    private StarDictInfo m_info;
    private StarDictIdx m_idx;
    private RandomAccessFile m_dictFile;
    private String m_path;

    public StarDict(String path, StarDictInfo info) {
        m_path = path;
        m_info = info;

        m_idx = new StarDictIdx(path, info);
    }

    /**
     * Returns false when the index fails to open or the data file is missing; in either case
     * m_dictFile is left unset.
     */
    public boolean open() {
        boolean result = true;
        if (m_idx.open()) {
            try {
                m_dictFile = new RandomAccessFile(m_path + ".dict", "r");
            } catch (FileNotFoundException e) {
                result = false;
                e.printStackTrace();
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The index is closed before the data file; an IOException is printed rather than thrown.
     */
    public void close() {
        try {
            m_idx.close();
            m_dictFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * word_suggest receives the matched index word, or the input word when nothing matched; null
     * is returned when idx.size is 0.
     */
    List<String> lookup(String word, StringBuilder word_suggest) {
        List<String> exps = null;
        DictIdx idx = m_idx.getIdx(word);
        if (idx.size > 0) {
            word_suggest.append(idx.word);
            exps = getExp(idx);

        } else {
            word_suggest.append(word);
        }
        return exps;
    }

    /**
     * Fetches up to 20 candidates, explains only the first, and appends every candidate word to
     * wordList.
     */
    List<String> lookup(String word, StringBuilder word_suggest, List<String> wordList) {
        List<String> exps = null;
        List<DictIdx> idxs = m_idx.getIdxList(word, 20);
        if (idxs.size() > 0) {
            word_suggest.append(idxs.get(0).word);
            exps = getExp(idxs.get(0));
        } else {
            word_suggest.append(word);
        }

        for (int i = 0; i < idxs.size(); ++i) {
            wordList.add(idxs.get(i).word);
        }

        return exps;
    }

    List<String> getExp(DictIdx idx) {
        List<String> exps = new ArrayList<String>();
        try {
            m_dictFile.seek(idx.offset);
            // The buffer is one byte larger and ends in a zero byte, so strlen on the last text
            // section stops at the end of the entry.
            byte data[] = new byte[idx.size + 1];
            m_dictFile.read(data, 0, idx.size);
            data[idx.size] = 0;

            String stSeq = m_info.sameTypeSequence();
            // With a type sequence, each character gives the type of one section in order.
            if (stSeq.length() > 0) {
                int stLen = stSeq.length();
                int offset = 0;
                int sec_size;
                // Every section but the last is either uppercase, read as a 4-byte size followed
                // by that many bytes, or otherwise zero-terminated, with the terminator skipped.
                // For sequence "mx", "m" is read up to its zero byte and then "x" starts after it.
                for (int i = 0; i < stLen - 1; ++i) {
                    if (is_dict_data_type_upper_case(stSeq.charAt(i))) {
                        sec_size = StarDictIdx.byteArrayToInt(data, offset);
                        offset += 4;
                        exps.add(new String(data, offset, sec_size));
                        offset += sec_size;
                    } else {
                        sec_size = StarDictIdx.strlen(data, offset) + 1;
                        exps.add(new String(data, offset, sec_size - 1));
                        offset += sec_size;
                    }
                }
                // By default the last section takes the remaining bytes; for example, size 30 at
                // offset 12 leaves 18. An uppercase type reads its own 4-byte size instead.
                sec_size = idx.size - offset;
                char v = stSeq.charAt(stLen - 1);
                if (is_dict_data_type_upper_case(v)) {
                    sec_size = StarDictIdx.byteArrayToInt(data, offset);
                    offset += 4;
                    exps.add(new String(data, offset, sec_size));
                } else {
                    exps.add(new String(data, offset, sec_size));

                }
            } else {

                // Without a type sequence, the whole buffer, including the appended zero byte, is
                // decoded as one string.
                exps.add(new String(data));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return exps;
    }

    boolean is_dict_data_type_lower_case(String c) {
        final String ptnStr = "mtygxkwhnr";

        return ptnStr.contains(c);
    }

    /**
     * Uppercase letters A to Z mark sections that carry a 4-byte size prefix.
     */
    boolean is_dict_data_type_upper_case(char c) {
        return c >= 'A' && c <= 'Z';
    }

    boolean is_dict_data_type_search_data(String c) {
        return DICT_DATA_TYPE_SEARCH_DATA_STR.contains(c);
    }
}
