/*
 * Settings for word explanations: whether they show, placement below or to the right, decoration
 * kind, and font family, colors, bold flag and size.
 */
package com.zensara.easyread.reader.theme;

public class ExplanationStyle {
	public enum EXP_DIRECTION {
		EXP_BOTTOM,
		EXP_RIGHT
	}
	
	public enum ExpDecorationType {
		EXP_DECORATION_NORMAL,
		EXP_DECORATION_UNDERLINE,
		EXP_DECORATION_RECT
	}
	
	public boolean 		showExplanation;
	public EXP_DIRECTION 	direction;
	public ExpDecorationType   decrorationType;
	public String 		family;
	public String		textColor;
	public String  		backgroundColor;
	public boolean		isBold;
	public int			fontSize;
	
	/**
	 * Shown at the bottom by default; decrorationType stays null and fontSize stays 0 unless the
	 * caller sets them.
	 */
	public ExplanationStyle() {
		showExplanation = true;
		direction = EXP_DIRECTION.EXP_BOTTOM;
		family = "";
		textColor = "";
		backgroundColor = "";
	}
}
