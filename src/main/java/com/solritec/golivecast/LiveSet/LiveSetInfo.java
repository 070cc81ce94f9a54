package com.solritec.golivecast.LiveSet;

import java.io.Serializable;

/**
 * One saved live set: its title and the name of its pad file (a GoLiveMediaDataSet) in
 * OpeningActivity.GetLiveSetDir().
 */
public class LiveSetInfo implements Serializable {
	public String mTitle;
	public String mFileName;

	public LiveSetInfo(String title, String fileName) {
		mTitle = title;
		mFileName = fileName;
	}
}
