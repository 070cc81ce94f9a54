/*
 * Runs Facebook live broadcasts through Graph API requests, keeping the title, description,
 * target, target type and privacy in default SharedPreferences under the "Facebook_" prefix.
 * UpdateTargetPage loads the user's pages and then chains into loading groups, which fetches
 * results in pages of up to 50 before notifying the settings fragment. When the target type is 1,
 * creating, stopping and comment queries replace the user token with the page token that
 * SetTargetPageID copied from the loaded page list. That means a page must be chosen after the
 * list is filled. CreateLiveService fills the video ID and stream URL that GetRTMPStreamURL,
 * QueryComments and StopLiveService rely on.
 */
package com.solritec.golivecast.sns;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.common.GoLivecastReasonCallback;
import com.solritec.golivecast.fragment.livesetting.SNSFacebookFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLiveRTMPService extends LiveServiceBase {

    /**
     * GetPrivacyScopeIndex returns positions in this array, so the order matters, and the chosen
     * string is sent as the privacy value unchanged.
     */
    public static String[] facebook_scope_opts = { "EVERYONE" , "ALL_FRIENDS", "SELF" };
    /**
     * Lazily creates one shared instance; the constructor reads
     * BroadcastActivity.gBroadcastActivity and OpeningActivity.gOpeningActivity, so both must
     * already be set before the first call.
     */
    public static FacebookLiveRTMPService SharedInstance() {
        if(gFacebookLiveRTMPService == null) {
            gFacebookLiveRTMPService = new FacebookLiveRTMPService();
        }
        return  gFacebookLiveRTMPService;
    }

    public static FacebookLiveRTMPService gFacebookLiveRTMPService = null;
    /**
     * Graph ID of the live video from CreateLiveService; null before any creation and set to ""
     * once an end request completes.
     */
    private String mLiveVideoID;
    /**
     * Filled from "stream_url" of a successful create response; StopLiveService does not reset it.
     */
    private String mLiveStreamURL = "";

    /**
     * Set by UpdateTargetPage and used by group loading to call OnNotify_FinishLoadGroup, so it
     * must be set before any group load finishes.
     */
    private SNSFacebookFragment mReturnFragment;

    /**
     * While a flag is true, another call to the matching Update method returns at once.
     */
    private boolean mUpdatingTargetPage;
    private boolean mUpdatingTargetGroup;

    /**
     * Copied from the chosen page entry and kept only in memory, so after a restart it stays ""
     * until pages are reloaded and one is picked.
     */
    private String mTargetPageAccessToken = "";
    /**
     * Page entries carry name, ID and token; group entries carry only name and ID. Positions match
     * the arrays from GetPageArray and GetGroupArray.
     */
    private ArrayList<FacebookLiveRTMPServiceTarget> mTargetPageList;
    private ArrayList<FacebookLiveRTMPServiceTarget> mTargetGroupList;
    /**
     * Graph "after" cursor used for the next group request; "" requests the first page.
     */
    private String mNextGroupCursor = "";

    public FacebookLiveRTMPService() {
        mPrefix = "Facebook_";
        mTargetPageList = new ArrayList<FacebookLiveRTMPServiceTarget>();
        mTargetGroupList = new ArrayList<FacebookLiveRTMPServiceTarget>();

        // The client token is set before sdkInitialize, which takes the application context of the
        // opening activity.
        String tClientToken = BroadcastActivity.gBroadcastActivity.getResources().getString(R.string.facebook_client_token);
        FacebookSdk.setClientToken(tClientToken);
        FacebookSdk.sdkInitialize(OpeningActivity.gOpeningActivity.getApplicationContext());
    }

    @Override
    public String GetServiceName()
    {
        return BroadcastActivity.gBroadcastActivity.getResources().getString(R.string.sns_facebook);
    }
    @Override
    public Fragment GetSettingFragment()
    {
        return new SNSFacebookFragment();
    }

    public String GetTitle()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        // Defaults to "GO:LIVECAST", and SetTitle stores that for null, so CanStart's title check
        // fails only when an empty string was saved.
        String tTitle = pref.getString(mPrefix + "Title", "GO:LIVECAST");
        return tTitle;
    }
    public void SetTitle(String aTitle)
    {
        if(aTitle == null) {
            aTitle = "GO:LIVECAST";
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(mPrefix + "Title", aTitle);
        ed.apply();
    }

    public String GetDescription()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        String tDescription = pref.getString(mPrefix + "Description", "GO:LIVECAST");
        return tDescription;
    }
    public void SetDescription(String aDescription)
    {
        if(aDescription == null) {
            aDescription = "GO:LIVECAST";
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(mPrefix + "Description", aDescription);
        ed.apply();
    }

    public void SetTargetPageType(int aType)
    {
        //0 = Myself
        //1 = Page Fan
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        SharedPreferences.Editor ed = pref.edit();
        // CreateLiveService, StopLiveService and QueryComments read this value; only 1 makes them
        // switch to the page token.
        ed.putInt(mPrefix + "TargetType", aType);
        ed.apply();
    }

    public int GetTargetPageType()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        int tType = pref.getInt(mPrefix + "TargetType", 0);
        return tType;
    }

    public String GetTargetID()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        // The default "me" targets the user's own timeline; CreateLiveService sends privacy only
        // when the target is exactly "me".
        String tTargetID = pref.getString(mPrefix + "TargetID", "me");
        return tTargetID;
    }
    public void SetTargetID(String aTarget)
    {
        if(aTarget == null) {
            aTarget = "me";
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(mPrefix + "TargetID", aTarget);
        ed.apply();
    }

    /**
     * Finds the saved scope in facebook_scope_opts, for example "SELF" gives 2. Any other value,
     * including the "" stored for null, gives 0.
     */
    public int GetPrivacyScopeIndex() {
        String tCurrent = GetPrivacyScope();
        for(int i = 0 ; i < 3; i++) {
            if(tCurrent.equals(facebook_scope_opts[i])) {
                return i;
            }
        }
        return 0;
    }

    public String GetPrivacyScope()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        String tPrivacy = pref.getString(mPrefix + "PrivacyScope", "EVERYONE");
        return tPrivacy;
    }
    public void SetPrivacyScope(String aPrivacy)
    {
        if(aPrivacy == null) {
            // The "" stored here is still sent by CreateLiveService as the privacy value when the
            // target is "me".
            aPrivacy = "";
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(mPrefix + "PrivacyScope", aPrivacy);
        ed.apply();
    }

    /**
     * Leaves the target ID and page token unchanged when no pages are loaded; otherwise aIndex
     * must be within the list, or get throws IndexOutOfBoundsException.
     */
    public void SetTargetPageID(int aIndex) {
        if(mTargetPageList.size() > 0)
        {
            FacebookLiveRTMPServiceTarget tPage = mTargetPageList.get(aIndex);
            SetTargetID(tPage.mPageID);
            mTargetPageAccessToken = tPage.mPageAccessToken;
        }
    }

    /**
     * Returns the saved target's position in the page list, or 0 when it is absent or the list is
     * empty, so the first entry shows as selected even when it is not the saved target.
     */
    public int GetSelectedTargetPageIndex()
    {
        String tCurID = GetTargetID();
        for(int i = 0; i < mTargetPageList.size(); i++)
        {
            FacebookLiveRTMPServiceTarget tPage = mTargetPageList.get(i);
            if(tPage.mPageID.equals(tCurID))
            {
                return i;
            }
        }

        return 0;
    }

    /**
     * Like SetTargetPageID, but leaves mTargetPageAccessToken as it was, because group entries
     * carry no token.
     */
    public void SetTargetGroupID(int aIndex) {
        if(mTargetGroupList.size() > 0) {
            FacebookLiveRTMPServiceTarget tGroup = mTargetGroupList.get(aIndex);
            SetTargetID(tGroup.mPageID);
        }
    }

    public int GetSelectedTargetGroupIndex() {
        String tCurID = GetTargetID();
        for(int i = 0; i < mTargetGroupList.size(); i++) {
            FacebookLiveRTMPServiceTarget tGroup = mTargetGroupList.get(i);
            if(tGroup.mPageID.equals(tCurID))
            {
                return i;
            }
        }

        return 0;
    }

    public void ClearPageArray() {
        mTargetPageList.clear();
    }

    /**
     * Names come out in list order, so an index picked from this array maps straight back through
     * SetTargetPageID.
     */
    public String[] GetPageArray() {
        int tSize = mTargetPageList.size();
        String[] tRet = new String[tSize];
        for(int i = 0 ; i <tSize; i++)
        {
            FacebookLiveRTMPServiceTarget tTarget = mTargetPageList.get(i);
            tRet[i] = tTarget.mName;
        }
        return tRet;
    }

    public void ClearGroupArray() {
        mTargetGroupList.clear();
    }

    public String[] GetGroupArray() {
        int tSize = mTargetGroupList.size();
        String[] tRet = new String[tSize];
        for(int i = 0 ; i <tSize; i++)
        {
            FacebookLiveRTMPServiceTarget tTarget = mTargetGroupList.get(i);
            tRet[i] = tTarget.mName;
        }
        return tRet;
    }

    /**
     * Entry point for loading targets: clears the page list, requests pages, and the page callback
     * then starts group loading. The fragment is notified only from the group callback.
     */
    public void UpdateTargetPage(SNSFacebookFragment aReturnFragment) {
        if(mUpdatingTargetPage == true)
        {
            return;
        }
        mUpdatingTargetPage = true;
        mReturnFragment = aReturnFragment;

        mTargetPageList.clear();

        privateUpdateTargetPage();
    }

    private void privateUpdateTargetPage() {
        // Needs a logged-in user; with no current token, getUserId throws a NullPointerException.
        AccessToken token = AccessToken.getCurrentAccessToken();

        // For a user ID of 123 this gives "/123/accounts".
        String tPath = String.format("/%s/accounts", token.getUserId());
        new GraphRequest(token,
        tPath,
        null,
        HttpMethod.GET,
        new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError tError = response.getError();
                // On a Graph error the page list stays empty, but group loading still starts
                // below.
                if(tError == null)
                {
                    JSONObject tObj = response.getJSONObject();

                    try {
                        JSONArray tData = tObj.getJSONArray("data");
                        int tSize = tData.length();
                        for(int i = 0 ; i < tSize; i++)
                        {
                            JSONObject tDataObj = tData.getJSONObject(i);
                            String name = tDataObj.getString("name");
                            String id = tDataObj.getString("id");
                            // An entry without name, id or access_token throws, which ends the
                            // loop; entries added before it stay in the list.
                            String access_token = tDataObj.getString("access_token");

                            FacebookLiveRTMPServiceTarget tTarget = new FacebookLiveRTMPServiceTarget();
                            tTarget.mName = name;
                            tTarget.mPageID = id;
                            tTarget.mPageAccessToken = access_token;

                            mTargetPageList.add(tTarget);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // The flag is cleared before groups load, so a new page load can begin while
                // groups are still loading.
                mUpdatingTargetPage = false;

                mTargetGroupList.clear();
                UpdateTargetGroup();
            }
        }
        ).executeAsync();
    }

    /**
     * Restarts group loading from the first page with an empty list; it returns at once while the
     * flag is set.
     */
    public void UpdateTargetGroup()
    {
        if(mUpdatingTargetGroup == true) {
            return;
        }
        mUpdatingTargetGroup = true;
        mNextGroupCursor = "";
        mTargetGroupList.clear();

        privateUpdateTargetGroup();
    }

    public void privateUpdateTargetGroup()
    {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // The SDK drops the current token when Graph refuses it, as the page request may have.
        if(token == null) {
            mUpdatingTargetGroup = false;
            return;
        }
        Bundle param = new Bundle();
        param.putString("fields", "");
        // Asks for up to 50 groups per request; further groups come through the "after" cursor.
        param.putString("limit", "50");

        if(mNextGroupCursor.length() > 0) {
            // Later requests in the chain send the cursor saved from the previous response.
            param.putString("after", mNextGroupCursor);
        }

        String tPath = String.format("/%s/groups", token.getUserId());
        GraphRequest req = new GraphRequest(token,
                tPath,
                param,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError tError = response.getError();
                        if(tError == null)
                        {
                            JSONObject tObj = response.getJSONObject();
                            Log.d("Facebook", tObj.toString());

                            try {
                                JSONArray tData = tObj.getJSONArray("data");
                                JSONObject tPaging = null;
                                // Without "paging" no cursor is found, so no further page is
                                // requested.
                                if(tObj.has("paging") == true)
                                {
                                    tPaging = tObj.getJSONObject("paging");
                                }

                                int tSize = tData.length();
                                for(int i = 0 ; i < tSize; i++)
                                {
                                    JSONObject tDataObj = tData.getJSONObject(i);
                                    String name = tDataObj.getString("name");
                                    String id = tDataObj.getString("id");

                                    FacebookLiveRTMPServiceTarget tTarget = new FacebookLiveRTMPServiceTarget();
                                    tTarget.mName = name;
                                    tTarget.mPageID = id;

                                    mTargetGroupList.add(tTarget);
                                }

                                String tNextCursor = null;
                                if(tPaging != null)
                                {
                                    // getJSONObject and getString throw JSONException when
                                    // "cursors" or "after" is missing, which ends paging through
                                    // the catch below.
                                    JSONObject tCursors = tPaging.getJSONObject("cursors");
                                    if(tCursors != null)
                                    {
                                        tNextCursor = tCursors.getString("after");
                                    }
                                }

                                // Fetch the next page of groups while the cursor keeps advancing
                                if(tNextCursor != null && tNextCursor.equals(mNextGroupCursor) == false)
                                {
                                    // The cursor is saved before posting so the next request sends
                                    // it, and getting the same cursor again stops the chain.
                                    mNextGroupCursor = tNextCursor;
                                    // The Handler posts to the Looper of the thread running this
                                    // callback and spaces requests 100 ms apart.
                                    Handler tHandler = new Handler();
                                    tHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            privateUpdateTargetGroup();
                                        }
                                    }, 100);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }



                        // This runs after every response, including one that has just scheduled
                        // another page, so the fragment can be notified once per page and the flag
                        // is false while pages are still arriving.
                        mUpdatingTargetGroup = false;

                        mReturnFragment.OnNotify_FinishLoadGroup();
                    }
                });

        req.executeAsync();
    }

    @Override
    public boolean CanStart()
    {
        // Needs a current token that has not expired and a non-empty title; the target and page
        // token are not checked.
        AccessToken token = AccessToken.getCurrentAccessToken();
        boolean tAvailable = (token != null && token.isExpired() == false);
        if(tAvailable == false) {
            return false;
        }

        if(GetTitle().length() <= 0) {
            return false;
        }
        return true;
    }
    @Override
    public void CreateLiveService(GoLivecastReasonCallback callback)
    {
        // Comments from an earlier broadcast are dropped before the new video is created.
        ClearComment();

        AccessToken tToken = AccessToken.getCurrentAccessToken();

        switch (GetTargetPageType())
        {
            case 0:
            {
                //페지 사용자자신
                break;
            }
            case 1:
            {
                //페지 팬
                //Page Access Token 을 요구함. 획득후 이게 필요함..

                String tAppID = BroadcastActivity.gBroadcastActivity.getResources().getString(R.string.facebook_app_id);
                // Here the user token must exist, or getUserId throws a NullPointerException.
                String tUserID = tToken.getUserId();
                try {
                    // Builds a token from the page token, app ID and user ID only; if construction
                    // throws, the user token is kept.
                    tToken = new AccessToken(mTargetPageAccessToken, tAppID, tUserID, null, null, null, null, null, null, null);
                } catch (Exception e)
                {}
                break;
            }
            default:
            {
                //현재는 페지만 지원
                break;
            }
        }

        // The target is whatever was saved: "me", a page ID or a group ID, for example
        // "/me/live_videos".
        String tPath = String.format("/%s/live_videos", GetTargetID());
        GraphRequest req = new GraphRequest(tToken, tPath, null, HttpMethod.POST, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                FacebookRequestError tError = graphResponse.getError();

                if(tError != null) {
                    // The callback gets Graph's error message and no video ID or URL is stored.
                    callback.onFinished(false, tError.getErrorMessage());
                    return;
                }

                JSONObject tObj = graphResponse.getJSONObject();
                try {
                    // If either key is missing, the exception is printed and the callback is not
                    // called.
                    mLiveStreamURL = tObj.getString("stream_url");
                    mLiveVideoID = tObj.getString("id");

                    callback.onFinished(true, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Parameters are attached after the request is built but before executeAsync, so they go
        // with the POST.
        Bundle tParam = new Bundle();
        tParam.putString("title", GetTitle());
        tParam.putString("description", GetDescription());

        if(GetTargetID().equals("me")) {
            // For scope "SELF" this sends {"value": "SELF" }.
            String tPrivacy = String.format("{\"value\": \"%s\" }", GetPrivacyScope());
            tParam.putString("privacy", tPrivacy);
        }
        req.setParameters(tParam);
        req.executeAsync();
    }
    @Override
    public void StopLiveService() {
        // Sends the end request only when a video was created and not yet ended; otherwise only
        // the base reset runs.
        if(mLiveVideoID != null && mLiveVideoID.length() > 0) {
            //end_live_video
            AccessToken tToken = AccessToken.getCurrentAccessToken();

            switch (GetTargetPageType()) {
                case 0: {
                    //페지 사용자자신
                    break;
                }
                case 1: {
                    //페지 팬
                    //Page Access Token 을 요구함. 획득후 이게 필요함..

                    String tAppID = BroadcastActivity.gBroadcastActivity.getResources().getString(R.string.facebook_app_id);
                    String tUserID = tToken.getUserId();
                    // As in CreateLiveService, an empty page token leaves the user token.
                    try {
                        tToken = new AccessToken(mTargetPageAccessToken, tAppID, tUserID, null, null, null, null, null, null, null);
                    } catch (Exception e)
                    {}
                    break;
                }
                default: {
                    //현재는 페지만 지원
                    break;
                }
            }

            // Ending a video is a POST to the video's own ID with end_live_video set to true.
            String tPath = String.format("/%s", mLiveVideoID);

            GraphRequest req = new GraphRequest(tToken, tPath, null, HttpMethod.POST, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // Clears the ID when the response arrives, whether or not Graph reported an
                    // error.
                    mLiveVideoID = "";
                }
            });
            Bundle tParam = new Bundle();
            tParam.putString("end_live_video", "true");
            req.setParameters(tParam);
            req.executeAsync();
        }

        // The base reset of the comment cursor runs at once, without waiting for the end request.
        super.StopLiveService();
    }
    @Override
    public String GetRTMPStreamURL()
    {
        // Returns the URL Graph gave for the created video, not one built from a saved URL and
        // key.
        return mLiveStreamURL;
    }
    @Override
    public int GetRecommendVideoBitRate()
    {
        // 3670016 is 3.5 × 1048576, above the base's 3145728, which is 3 × 1048576.
        return 3670016;
    }
    @Override
    public void QueryComments(String aCommentCursorID, int aRetCount, final LiveServiceCommentCallback aCommentCallback)
    {
        AccessToken tToken = AccessToken.getCurrentAccessToken();
        switch (GetTargetPageType()) {
            case 0: {
                //페지 사용자자신
                break;
            }
            case 1: {
                //페지 팬
                //Page Access Token 을 요구함. 획득후 이게 필요함..

                String tAppID = BroadcastActivity.gBroadcastActivity.getResources().getString(R.string.facebook_app_id);
                String tUserID = tToken.getUserId();
                // As in CreateLiveService, an empty page token leaves the user token.
                try {
                    tToken = new AccessToken(mTargetPageAccessToken, tAppID, tUserID, null, null, null, null, null, null, null);
                } catch (Exception e)
                {}
                break;
            }
            default: {
                //현재는 페지만 지원
                break;
            }
        }

        Log.d("FacebookLiveRTMPService", "QueryComments");
        String tPath = String.format("/%s/comments", mLiveVideoID);
        GraphRequest tRequest = new GraphRequest(tToken, tPath, null, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError tError = response.getError();
                        if(tError != null) {
                            // On an error or an empty body the callback is not called.
                            return;
                        }

                        JSONObject tObj = response.getJSONObject();
                        if(tObj == null)
                        {
                            return;
                        }
                        try {
                            // A response without paging.cursors.after throws here, so none of its
                            // comments are added and the callback is not called.
                            JSONObject tPaging = tObj.getJSONObject("paging");
                            JSONObject tCursor = tPaging.getJSONObject("cursors");
                            String tNextCursorID = tCursor.getString("after");
                            JSONArray tData = tObj.getJSONArray("data");

                            if(tNextCursorID != null)
                            {
                                // Stored in the base field, which StopLiveService resets to "".
                                mLastCommentCursorID = tNextCursorID;
                            }
                            int tLoopCount = tData.length();
                            for(int i = 0 ; i<tLoopCount ; i++)
                            {
                                JSONObject tItem = tData.getJSONObject(i);
                                AppendComment(tItem);
                            }

                            if(aCommentCallback != null) {
                                // The caller can pass this cursor back as aCommentCursorID so the
                                // next poll continues from this point.
                                aCommentCallback.onReceivedComment(tNextCursorID);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        Bundle tParam = new Bundle();
        // For example, aRetCount 25 sends limit "25".
        tParam.putString("limit", String.valueOf(aRetCount));

        // A null cursor fetches from the start of the comment list.
        if(aCommentCursorID != null) {
            tParam.putString("after", aCommentCursorID);
        }
        tRequest.setParameters(tParam);
        tRequest.executeAsync();
    }

    /**
     * Adds a comment only if its ID is new, keeping the map and the list in step. An item without
     * id, from.name or message is skipped by the catch.
     */
    private void AppendComment(JSONObject aItem) {
        try {
            String tCommentID = aItem.getString("id");
            JSONObject tMessageFrom = aItem.getJSONObject("from");
            String tName = tMessageFrom.getString("name");
            String tMsg = aItem.getString("message");

            // Comments seen again, for example when a poll overlaps earlier results, are ignored.
            if(mCommentLineMap.containsKey(tCommentID) == false) {
                LiveServiceComment tComment = new LiveServiceComment();
                mCommentLineMap.put(tCommentID, tComment);
                mCommentLineArray.add(tComment);

                tComment.mID = tCommentID;
                tComment.mName = tName;
                tComment.mMessage = tMsg;

                // Keep only the latest 50 comments
                if(mCommentLineArray.size() > 50)
                {
                    // On the 51st comment, the oldest (index 0) is removed from both the list and
                    // the map, leaving 50.
                    LiveServiceComment tFirst = mCommentLineArray.get(0);
                    mCommentLineMap.remove(tFirst.mID);
                    mCommentLineArray.remove(0);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public String GetCurrentCursorID() {
        // Returns "" rather than mLastCommentCursorID.
        return "";
    }

    /**
     * Used for both pages and groups; for a group, mPageID holds the group ID and mPageAccessToken
     * stays null.
     */
    class FacebookLiveRTMPServiceTarget {
        public String mName;
        //The Page ID
        public String mPageID;
        //The Access Token to activate.
        public String mPageAccessToken;
    }
}
