package com.zensara.theme;

/**
 * Sent by Theme to its observers when the theme mode changes.
 */
public class ChangeThemeNotify
{
	/**
	 * The new mode, as passed to Theme.setCurThemeMode.
	 */
	public final int mode;

	public ChangeThemeNotify(int mode)
	{
		this.mode = mode;
	}
}
