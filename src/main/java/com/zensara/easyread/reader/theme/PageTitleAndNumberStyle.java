/*
 * Style for page titles or page numbers: where it shows, how it is aligned, symmetry in
 * double-page mode, and font family, color and size.
 */
package com.zensara.easyread.reader.theme;

public class PageTitleAndNumberStyle {
	public enum ShowPostion {
		SHOW_UP,
		SHOW_DOWN,
		NO_SHOW
	}
	
	public enum Align
	{
		LEFT,
		CENTER,
		RIGHT
	}
	
	public ShowPostion showPositon;	 
	public Align align;
	public boolean symmetricInDoublePageMode;		// 是否双页对称显示,仅在doublePage时起作用
	public String family;
	public String fontColor;
	public int fontSize;
	
	/**
	 * Hidden and left-aligned by default, with empty family and color; fontSize stays 0.
	 */
	public PageTitleAndNumberStyle() {
		showPositon = ShowPostion.NO_SHOW;
		align = Align.LEFT;
		symmetricInDoublePageMode = false;
		family = "";
		fontColor = "";
	}
}
