/*
 * Holds one comment's ID, author name and message, plus channel and ban fields that
 * FacebookLiveRTMPService leaves unset.
 */
package com.solritec.golivecast.sns;

public class LiveServiceComment {
    public String mID;
    public String mName;
    public String mMessage;
    public String mChannelID;
    public LiveServiceCommentBan mBan;
    public String mChannelURL;
}
