package com.zensara.easyread.reader.view;

/**
 * filterClick and filterLongClick are separate hooks from onClick and onLongClick; both sets
 * return boolean.
 */
public interface ReaderViewListener {	
	public void onIndexBuildBegin(int pageCount);
	public void onIndexBuildProgress(int percent);
	public void onIndexBuildEnd();
	public void onIndexBuildCanceled();
	
	public boolean onLinkClicked(String link);
	public boolean onClick(float clickX, float clickY);
	public boolean onLongClick(float clickX, float clickY);

	public void onTextSelected();
	
	public void onPageChanged();
	public void beforePageRender(String[] sentences);
	public boolean filterClick(float clickX, float clickY);
	public boolean filterLongClick(float clickX, float clickY);
}
