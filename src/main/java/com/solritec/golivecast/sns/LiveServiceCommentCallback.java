/*
 * Called after a comment query; FacebookLiveRTMPService passes the next cursor.
 */
package com.solritec.golivecast.sns;

public interface LiveServiceCommentCallback {
    void onReceivedComment(String commentID);
}
