/*
 * Ban details attachable to a comment: a temporary flag and a ban ID.
 */
package com.solritec.golivecast.sns;

public class LiveServiceCommentBan {
    public boolean mTemporary;
    public String mBanID;
}
