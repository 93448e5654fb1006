/*
 * Highlight style for a marked word: text and background colors, a bold flag, an optional
 * background bitmap and margin, and whether its explanation shows.
 */
package com.zensara.easyread.reader.theme;

import android.graphics.Bitmap;

public class WordStyle {
	public String 		textColor;				//单词里的句子的字体颜色
	public boolean		isBold;
	public String  		backgroundColor;		//单词里句子的背景色
	public Bitmap		background;			
	public boolean 		showExplanation;		//已标记的单词是否显示解释
	public ReaderMargin backgroundMargin;
	
	public WordStyle() {
		textColor = "";
		isBold = false;
		backgroundColor = "";
		background = null;
		showExplanation = false;
	}
}
