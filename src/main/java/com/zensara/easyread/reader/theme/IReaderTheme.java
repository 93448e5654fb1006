/*
 * Theme provider for the reader. It resolves typefaces by family, bold and italic, looks up
 * per-word styles, and supplies the font-size range and the body, explanation, title and
 * page-number styles. A single listener is told about font, explanation and theme changes.
 */
package com.zensara.easyread.reader.theme;

import android.graphics.Typeface;

public interface IReaderTheme {	
	public interface IReaderThemeListener {
		public void onFontSizeChanged();
		public void onFontFamilyChanged();
		public void onExplanationStyleChanged();
		public void onThemeChanged(boolean updateStyleSheet);
	}	

	public void setListener(IReaderThemeListener listener);
	public Typeface typeface(String family, boolean isBold, boolean isItalic);
	public WordStyle wordStyle(String word);
	
	public FontSizeRange fontSizeRange();
	public BodyStyle bodyStyle();
	public ExplanationStyle explanationStyle();
	public PageTitleAndNumberStyle pageTitleStyle();
	public PageTitleAndNumberStyle pageNumberStyle();
}
