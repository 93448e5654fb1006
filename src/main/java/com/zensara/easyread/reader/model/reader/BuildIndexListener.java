/*
 * Callbacks for a page-index build: start with a page count, percent progress, then end or cancel.
 */
package com.zensara.easyread.reader.model.reader;

public interface BuildIndexListener
{	
	public void onBuildBegin(int pageCount);
	public void onBuildProgress(int percent);
	public void onBuildEnd();
	public void onBuildCanceled();
}
