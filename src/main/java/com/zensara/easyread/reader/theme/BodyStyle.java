/*
 * Mutable settings for body text in the reader theme. It holds a background as a stream, a
 * selection bitmap, the font family, colors given as strings, and a first-line indent given as a
 * length string in em, pt or px. It also holds line and paragraph spacing percentages, explanation
 * padding, kerning and margins.
 */
package com.zensara.easyread.reader.theme;

import android.graphics.Bitmap;

import java.io.InputStream;

public class BodyStyle {
	public InputStream 	background;
	public Bitmap 		textSelectedBackground;
	
	public String  		family;
	public String		defaultFontColor;
	public String  		backgroundColor;
	public String  		textSelectedBackgroundColor;
	public String  		textSelectedColor;
	public String  		firstLineIndent;	// 1.2em 20pt 10px
	public int	   		lineSpacePercent;
	public int     		paragraphSpacePercent;
	public int      	explanationPaggingTop;
	public int      	explanationPaggingBottom;
	public int			kerning;	//字符间距
	public ReaderMargin margin;
	
	/**
	 * Defaults are empty strings for family and colors, a 1em indent, 120% line spacing, 30%
	 * paragraph spacing and top explanation padding 5. The margin and both backgrounds stay null.
	 */
	public BodyStyle() {
		family = "";
		defaultFontColor = "";
		backgroundColor = "";
		textSelectedBackgroundColor = "";
		textSelectedColor = "";
		firstLineIndent = "1em";
		lineSpacePercent = 120;
		paragraphSpacePercent = 30;
		explanationPaggingTop = 5;
		explanationPaggingBottom = 0;
		kerning = 0;
	}
}
