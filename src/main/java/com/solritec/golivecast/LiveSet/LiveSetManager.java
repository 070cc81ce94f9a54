/*
 * Keeps the ordered list of LiveSetInfo entries. The constructor loads it from the serialized list
 * file, and only Save writes it back, so adding, moving and removing change memory alone until
 * Save runs. NewLiveSet writes the broadcast screen's current media data set to a new file and
 * appends an entry for it. RemoveLiveSetAtIndex drops an entry and deletes its file.
 * OpeningActivity.gOpeningActivity must be set, and for NewLiveSet
 * BroadcastActivity.gBroadcastActivity as well.
 */
package com.solritec.golivecast.LiveSet;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.OpeningActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The named live sets, in order. The list is kept in OpeningActivity.GetLiveSetList(); each set's
 * pads are a GoLiveMediaDataSet file in OpeningActivity.GetLiveSetDir().
 */
public class LiveSetManager {
	private ArrayList<LiveSetInfo> mLiveSetArray = new ArrayList<LiveSetInfo>();

	@SuppressWarnings("unchecked")
	public LiveSetManager() {
		File listFile = OpeningActivity.gOpeningActivity.GetLiveSetList();
		// Without a list file the list stays empty.
		if (!listFile.exists()) return;
		try (ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(listFile))) {
			mLiveSetArray = (ArrayList<LiveSetInfo>) inputStream.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// A failed read leaves the empty list in place.
			e.printStackTrace();
		}
	}

	/**
	 * The list itself, not a copy: the live set adapter shows it.
	 */
	public List<LiveSetInfo> GetLiveSetArray() {
		return mLiveSetArray;
	}

	/**
	 * Adds a live set holding the console's current pads.
	 */
	public LiveSetInfo NewLiveSet(String title) {
		File dir = OpeningActivity.gOpeningActivity.GetLiveSetDir();
		// Names the file from the clock in milliseconds; while that name is taken an underscore is
		// appended, e.g. liveset1000, then liveset1000_.
		String fileName = "liveset" + System.currentTimeMillis();
		while (new File(dir, fileName).exists()) fileName += "_";
		BroadcastActivity.gBroadcastActivity.GetCurrentMediaDataSet().Save(BroadcastActivity.gBroadcastActivity, new File(dir, fileName).getPath());
		LiveSetInfo liveSetInfo = new LiveSetInfo(title, fileName);
		mLiveSetArray.add(liveSetInfo);
		return liveSetInfo;
	}

	public void SetName(LiveSetInfo liveSetInfo) {
		// Reads nothing from the argument and writes the whole list, so the new title must already
		// be set on the entry.
		Save();
	}

	public void MoveLiveSetFrom(int fromIndex, int toIndex) {
		// Removal happens first, so toIndex counts positions after it: moving 0 to 2 in [A,B,C]
		// leaves [B,C] and then gives [B,C,A].
		mLiveSetArray.add(toIndex, mLiveSetArray.remove(fromIndex));
	}

	public void RemoveLiveSetAtIndex(int index) {
		LiveSetInfo liveSetInfo = mLiveSetArray.remove(index);
		// The list file still names the removed set until Save runs.
		new File(OpeningActivity.gOpeningActivity.GetLiveSetDir(), liveSetInfo.mFileName).delete();
	}

	public void Save() {
		// Overwrites the whole list file with the in-memory list.
		try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(OpeningActivity.gOpeningActivity.GetLiveSetList()))) {
			outputStream.writeObject(mLiveSetArray);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
