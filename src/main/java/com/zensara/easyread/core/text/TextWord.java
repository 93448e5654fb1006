/*
 * Abstract word element over a slice of a shared char array given by offset() and length(). The
 * concrete helpers read characters straight from that slice.
 */
package com.zensara.easyread.core.text;

public abstract class TextWord extends TextElement {

    public abstract boolean isExplanation();
    public abstract int offset();
    public abstract int wordOffset();
    public abstract int length();
    public abstract String word();
    public abstract boolean isPartWordWithTail();
    public abstract boolean isPartWordWithHead();
    public abstract char[] data();

    /**
     * True when every character is whitespace, including for a zero-length word.
     */
    public boolean isASpace() {
        final char[] chars = data();
        int start = offset();
        int len = length();
        for (int i=start; i<start+len; i++){
            if (!Character.isWhitespace(chars[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only single-character words qualify: any OTHER_PUNCTUATION character, or one of the listed
     * full-width marks and curly quotes when Java classifies it as OTHER_LETTER.
     */
    public boolean isPunctuation() {
        boolean isPunc = false;
        int len = length();
        if (len == 1) {
            final char[] chars = data();
            int start = offset();
            if (Character.getType(chars[start]) == Character.OTHER_PUNCTUATION) {
                isPunc = true;
            } else if (Character.getType(chars[start]) == Character.OTHER_LETTER) {
                if (chars[start] == '，' || chars[start] == '。'
                        || chars[start] == '！' || chars[start] == '？'
                        || chars[start] == '：' || chars[start] == '“'
                        || chars[start] == '”' || chars[start] == '‘'
                        || chars[start] == '’'){
                    isPunc = true;
                }
            }
        }
        return isPunc;
    }

    /**
     * index is relative to the word's start and is not checked against length().
     */
    public char charAt(int index) {
        final char[] chars = data();
        int start = offset();
        return chars[start+index];
    }

    /**
     * Trims the word, drops one trailing apostrophe, and returns it only if it begins and ends
     * with a letter whose first is not OTHER_LETTER; otherwise it returns an empty string. For
     * example "dogs'" gives "dogs", while "a" and "\"hi" give "".
     */
    public String getWordForExp() {
        String str = "";

        String word = word();
        word = word.trim();
        if (word.length() > 1) {
            char first = word.charAt(0);
            char last = word.charAt(word.length() - 1);
            if (last == '\'' || last == '’') {
                word = word.substring(0, word.length()-1);
                last = word.charAt(word.length() - 1);
            }
            if (Character.isLetter(first)
                    && Character.isLetter(last)
                    && Character.getType(first) != Character.OTHER_LETTER) {
                str = word;
            }
        }
        return str;
    }

}
