/*
 * Reads picture ids from a record's notes1 text and builds the on-disk paths for full images and
 * their thumbnails.
 */
package com.zensara.view.question;

import android.annotation.SuppressLint;

import com.zensara.database.krecord.Krecord;
import com.zensara.pref.Pref;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureInfoParser {

	/**
	 * @param notes1
	 *            comes from Krecord's notes1 field
	 * @return the ids of the pictures
	 */
	@SuppressLint("UseValueOf")
	public static List<Integer> getItems(String notes1) {
		List<Integer> items = new ArrayList<Integer>();
		if (notes1 != null && notes1.length() > 0) {
			String[] infoArray = notes1.trim().split(",");
			for (int i = 0; i < infoArray.length; i++) {
				String cell = infoArray[i];

				// to store the infomations
				String tmpArray[] = cell.trim().split("[(x)]");
				// (592)502x544
				if (tmpArray.length == 4) {
					items.add(new Integer(Integer.parseInt(tmpArray[1])));
				}
			}
		}
		return items;
	}

	/**
	 * Counts comma-separated entries without checking their format, so it can exceed the size of
	 * the list from getItems.
	 */
	public static int getPictureCount(String notes1) {
		int count = 0;
		if (notes1 != null && notes1.length() > 0) {
			String infoArray[] = notes1.split(",");
			count = infoArray.length;
		}
		return count;
	}

	/**
	 * @param krid
	 *            mongo id
	 */
	public static String imgPathFromId(String bkid, String krid, int subId,
			boolean normalImg) {
		// The folder name comes from krid through Krecord.dateOfMongoId, giving
		// bookDir/bkid/krs/folder/krid_subId.jpg, for example krid_3.jpg for subId 3.
		String gObjId = Krecord.dateOfMongoId(krid);
		String imgsPath = Pref.instance().bookDirForRead()
				+ String.format("/%s/krs/%s/", bkid, gObjId);
		File fImgPath = new File(imgsPath);
		// Creating folders here is a side effect of building the path, so callers can write to the
		// result straight away.
		if (!fImgPath.exists()) {
			fImgPath.mkdirs();
		}
		
		String finalImagePath;
		if (normalImg){
			finalImagePath = imgsPath + String.format("%s_%d.jpg", krid, subId);
		}else{
			// Thumbnails go in a micro_s subfolder; a plain mkdir is enough since its parent was
			// created above.
			imgsPath += "micro_s/";
			fImgPath = new File(imgsPath);
			if (!fImgPath.exists()) {
				fImgPath.mkdir();
			}
			finalImagePath = imgsPath + String.format("%s_%d.jpg", krid, subId);
		}
		return finalImagePath;
	}
}
