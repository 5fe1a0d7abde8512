/*
 * Keeps a photo's file path and metadata, and lazily loads its encoded image bytes and thumbnail
 * bytes from that path through PhotoHelper, caching them in fields. Full-size bytes for
 * non-check-list photos use the image quality from SharedPref and the timestamping loader;
 * check-list photos use the plain loader. Bitmaps are decoded from the cached bytes on each call,
 * not stored.
 */
package com.quabero.vector.object;

import android.content.Context;
import android.graphics.Bitmap;

import com.quabero.vector.util.PhotoHelper;
import com.quabero.vector.util.SharedPref;

import java.util.Calendar;

public class Photo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;
	
	private byte[] bitmapByte;
	private byte[] bitmapByteThumbnail;
	/**
	 * Defaults to the moment the object is created, unless setCalendarCreation replaces it.
	 */
	private Calendar calendarCreation = Calendar.getInstance();
	private String filePath;
	private String text;
	private boolean isSelected;
	private int damageId; // relation with damage
	private String number;
	private boolean isIntervention;
	private boolean isServiceLead;
	private boolean isCheckList;

	public Photo() {
	}

	public void setFilePath(String newFilePath) {
		this.filePath = newFilePath;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public void setText(String newText) {
		this.text = newText;
	}

	public String getText() {
		return this.text;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public int getDamageId() {
		return damageId;
	}

	public void setDamageId(int damageId) {
		this.damageId = damageId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public boolean isIntervention() {
		return isIntervention;
	}

	public void setIntervention(boolean isIntervention) {
		this.isIntervention = isIntervention;
	}

	public boolean isServiceLead() {
		return isServiceLead;
	}

	public void setServiceLead(boolean isServiceLead) {
		this.isServiceLead = isServiceLead;
	}

	public boolean isCheckList() {
		return isCheckList;
	}

	public void setCheckList(boolean isCheckList) {
		this.isCheckList = isCheckList;
	}

	public Calendar getCalendarCreation() {
		return calendarCreation;
	}

	public void setCalendarCreation(Calendar calendarCreation) {
		this.calendarCreation = calendarCreation;
	}

	public byte[] getBitmapByte(Context ctx) {

		// Bytes are loaded at most once after a non-null result; later changes to filePath or the
		// quality setting do not reload them. A null result from the loader is retried on the next
		// call.
		if (bitmapByte == null && filePath != null && !filePath.isEmpty()) {

			if (!isCheckList) {
				SharedPref sharedPref = new SharedPref(ctx);
				int imgQuality = sharedPref.getImageQuality();

				bitmapByte = PhotoHelper.getBitmapByteTimestamp(
						filePath, imgQuality);

			} else {
				bitmapByte = PhotoHelper.getBitmapByte(filePath);
			}
		}

		return bitmapByte;
	}
	
	public Bitmap getBitmap(Context ctx) {
		
		// A new Bitmap is decoded on every call; only the bytes are cached.
		return PhotoHelper.getBitmapFromByte(getBitmapByte(ctx));
		
	}
	
	public Bitmap getBitmapThumbnail() {
		
		// Unlike the full image, the thumbnail ignores isCheckList and needs no Context. With a
		// null or empty path, the field is passed on unchanged.
		if (bitmapByteThumbnail == null && filePath != null && !filePath.isEmpty()) {
			
			bitmapByteThumbnail = PhotoHelper.getBitmapThumbnail(filePath);
			
		}
		
		return PhotoHelper.getBitmapFromByte(bitmapByteThumbnail);
		
	}
}
