/*
 * Payload given to ImageTrimmer observers, naming the record and sub id whose image finished.
 */
package com.zensara.controller.iamgetrimmer;

public class ImageTrimmerNotifyData
{
	public String krid;
	public int subId;
	
	public ImageTrimmerNotifyData(String kid, int subId) { krid = kid; this.subId = subId; }
}
