/*
 * Keeps fetched playlists as LocalProgram rows in LitePal, each stored with its token and save
 * time, and returns the newest one. Each save trims the table back toward MAX_RECORD rows by
 * deleting the first row.
 */
package com.mellenor.tplayer.utils;

import com.mellenor.tplayer.components.litepal.LocalProgram;

import java.util.Date;

import org.json.JSONObject;
import org.litepal.LitePal;

public class LitepalUtil {
	private static final String TAG = "LitepalUtil";
	/**
	 * With a cap of five, the sixth save makes the count 6, so one row is deleted.
	 */
	private static int MAX_RECORD = 5;

	public static void savePrograms(String token, JSONObject jobject) {
		if (jobject == null) return;
		LocalProgram localProgram = new LocalProgram();
		localProgram.setToken(token);
		localProgram.setPlaylist(jobject.toString());
		localProgram.setUpdateTime(new Date());
		localProgram.save();
		LogUtil.info(TAG, "savePrograms to local=" + jobject.toString());
		long count = LitePal.count(LocalProgram.class);
		if (count > MAX_RECORD) {
			LocalProgram first = LitePal.findFirst(LocalProgram.class);
			// The delete is asynchronous, so the count logged next may still include this row.
			first.deleteAsync();
			LogUtil.info(TAG, "deleteProgram one program total=" + LitePal.count(LocalProgram.class));
		}
	}

	public static LocalProgram readLocalPrograms() {
		// Returns null when nothing has been saved.
		LocalProgram localProgram = LitePal.findLast(LocalProgram.class);
		if(localProgram != null) {
			LogUtil.info(TAG, "readLocalPrograms localProgram=" + localProgram.getUpdateTime());
		}
		return localProgram;
	}
}
