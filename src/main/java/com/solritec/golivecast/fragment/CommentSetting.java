/*
 * Shows the live chat of the current service during a live (non-record) broadcast and, on YouTube,
 * lets the user moderate a tapped comment. While broadcasting, a Handler calls QueryComment every
 * 5 s. Each reply with a new cursor leads to ReceiveComments, which rebuilds the text on the main
 * thread and keeps fetching pages until the cursor stops changing. Each comment line carries a
 * CommentClickableSpan that routes a tap through the static instance to OnClickComment, which
 * selects the target for the show-URL, timeout and hide buttons. Those actions clear the selection
 * and disable the buttons again.
 */
package com.solritec.golivecast.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.sns.LiveServiceBase;
import com.solritec.golivecast.sns.LiveServiceComment;
import com.solritec.golivecast.sns.LiveServiceCommentCallback;
import com.solritec.golivecast.sns.YouTubeLiveRTMPService;

import java.util.ArrayList;

public class CommentSetting extends Fragment {
    private final String LOG_TAG = "CommentSetting";
    /**
     * The most comments asked for per query, passed to QueryComments.
     */
    private static final int MAX_QUERYCOMMET_COUNT = 5;
    private static final int QUERYCOMMENT_INTERVAL = 5000;
    /**
     * The last constructed instance; GetSharedInstance reuses it, and comment spans call through
     * it.
     */
    public static CommentSetting gCommentSetting;
    private Button mHideUserButton, mTimeoutButton, mShowURLButton;
    private TextView mChannelURLTextView;
    private EditText mCommentEditText;
    private LiveServiceComment mTargetComment;
    private Handler mQueryHandler;

    public static CommentSetting GetSharedInstance() {
        if( gCommentSetting != null ) return gCommentSetting;
        else return new CommentSetting();
    }

    public CommentSetting() {
        gCommentSetting = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LiveServiceBase base = BroadcastActivity.gBroadcastActivity.GetOutputManager().GetCurrentService();
        mCommentEditText = view.findViewById(R.id.snscomment_editText);
        // Not focusable, so the comment box acts as a read-only view. Link taps work only when a
        // LinkMovementMethod is set below.
        mCommentEditText.setFocusable(false);
        mCommentEditText.setTextSize(12);
        mCommentEditText.setText("");

        mShowURLButton = view.findViewById(R.id.showurl_button);
        mShowURLButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnClick_ShowChannelURL();
            }
        });
        mTimeoutButton = view.findViewById(R.id.timeout_button);
        mTimeoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnClick_Timeout();
            }
        });
        mHideUserButton = view.findViewById(R.id.hideuser_button);
        mHideUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnClick_Hide();
            }
        });
        mChannelURLTextView = view.findViewById(R.id.channelurl_textView);


        // Moderation needs a live YouTube broadcast. Otherwise the buttons and URL text are GONE
        // and the comment text gets no movement method, so the spans don't react to taps.
        boolean showButtons =
                BroadcastActivity.gBroadcasting && !BroadcastActivity.gRecordMode && base.IsYoutube();
        if(showButtons) {
            mShowURLButton.setVisibility(View.VISIBLE);
            mTimeoutButton.setVisibility(View.VISIBLE);
            mHideUserButton.setVisibility(View.VISIBLE);
            mChannelURLTextView.setVisibility(View.INVISIBLE);
            mCommentEditText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mShowURLButton.setVisibility(View.GONE);
            mTimeoutButton.setVisibility(View.GONE);
            mHideUserButton.setVisibility(View.GONE);
            mChannelURLTextView.setVisibility(View.GONE);
        }
        // The buttons stay disabled until a comment is tapped and becomes mTargetComment.
        mShowURLButton.setEnabled(false);
        mTimeoutButton.setEnabled(false);
        mHideUserButton.setEnabled(false);

        if(BroadcastActivity.gBroadcasting && !BroadcastActivity.gRecordMode) {
            // Queries once right away, then every QUERYCOMMENT_INTERVAL ms (5 s). The runnable
            // reposts itself on every run until the broadcast ends or the view is destroyed.
            final Handler handler = mQueryHandler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Returning without reposting stops polling for good; it resumes only when the
                    // view is created again during a broadcast.
                    if(BroadcastActivity.gBroadcasting == false) return;
                    QueryComment();
                    handler.postDelayed(this, QUERYCOMMENT_INTERVAL);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending poll so it does not run against views that no longer exist.
        if(mQueryHandler != null) mQueryHandler.removeCallbacksAndMessages(null);
    }

    private void MakeCommentText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        ArrayList<LiveServiceComment> commentArray = BroadcastActivity
                .gBroadcastActivity
                .GetOutputManager()
                .GetCurrentService()
                .GetCommentArray();

        // Each line is name: message, then [TIMEOUT] for a temporary ban or [HIDDEN] for a lasting
        // one, then a newline. The span covers the line without its newline. For example, Al: hi
        // plus a newline is 7 chars; starting at 0 it spans 0 to 6, and the next line starts at 7.
        int spanStart = 0;
        for(int i = 0, n = commentArray.size(); i < n; i++) {
            LiveServiceComment comment = commentArray.get(i);
            CommentClickableSpan span = new CommentClickableSpan();
            span.mComment = comment;
            String utterance = String.format("%s: %s", comment.mName, comment.mMessage);
            if(comment.mBan != null) {
                if(comment.mBan.mTemporary)
                    utterance += " [TIMEOUT]";
                else
                    utterance += " [HIDDEN]";
            }
            utterance += "\n";
            builder.append(utterance);
            int spanEnd = spanStart + utterance.length() - 1;
            builder.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStart += utterance.length();
        }
        mCommentEditText.setText(builder);
        // Puts the caret at the end of the text, after the last comment.
        mCommentEditText.setSelection(builder.length());
    }

    private void ReceiveComments(String querycursor) {
        // The rebuild is posted to the main looper so the views are touched on the UI thread,
        // whichever thread the callback runs on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                MakeCommentText();
            }
        });

        if(BroadcastActivity.gBroadcasting == false) return;

        LiveServiceBase base = BroadcastActivity.gBroadcastActivity.GetOutputManager().GetCurrentService();
        // A null cursor only triggers the redraw above. Otherwise the next page is fetched, and
        // each reply whose cursor differs from the one asked for recurses. Paging therefore
        // continues until the service hands back the same cursor.
        if (querycursor != null) {
            base.QueryComments(querycursor, MAX_QUERYCOMMET_COUNT, new LiveServiceCommentCallback() {
                @Override
                public void onReceivedComment(String nextcursor) {
                    if(querycursor.equals(nextcursor) == false) ReceiveComments(nextcursor);
                }
            });
        }
    }

    private void QueryComment(){
        LiveServiceBase base = BroadcastActivity.gBroadcastActivity.GetOutputManager().GetCurrentService();
        // Starts from the service's own current cursor. When the reply's cursor equals it, nothing
        // has changed and the text is not rebuilt.
        final String cursorID = base.GetCurrentCursorID();
        base.QueryComments(cursorID, MAX_QUERYCOMMET_COUNT, new LiveServiceCommentCallback() {
            @Override
            public void onReceivedComment(String nextcursor) {
                if (cursorID.equals(nextcursor) == false) ReceiveComments(nextcursor);
            }
        });
    }
    /**
     * Enables all three buttons, then narrows them. A timed-out comment allows only showing the
     * URL, and a hidden one turns the hide button into unhide. Any open URL text is closed for the
     * new target.
     */
    private void OnClickComment(LiveServiceComment comment) {
        mShowURLButton.setEnabled(true);
        mTimeoutButton.setEnabled(true);
        mHideUserButton.setEnabled(true);
        if(comment.mBan != null) {
            if(comment.mBan.mTemporary) {
                mTimeoutButton.setEnabled(false);
                mHideUserButton.setEnabled(false);
            } else {
                // unban
                mHideUserButton.setText("UNHIDE USER");
            }
        } else {
            mHideUserButton.setText("HIDE USER");
        }
        mChannelURLTextView.setVisibility(View.GONE);
        mTargetComment = comment;
    }

    private void OnClick_ShowChannelURL() {
        if(mTargetComment == null) return;
        // Toggles the channel URL of the selected comment in and out of view.
        if(mChannelURLTextView.getVisibility() == View.VISIBLE){
            mChannelURLTextView.setVisibility(View.GONE);
        } else {
            mChannelURLTextView.setText(mTargetComment.mChannelURL);
            mChannelURLTextView.setVisibility(View.VISIBLE);
        }
    }

    private void OnClick_Timeout() {
        if(mTargetComment == null) return;
        ((YouTubeLiveRTMPService)(BroadcastActivity.gBroadcastActivity.GetOutputManager().GetCurrentService())).SetBan(mTargetComment, true);
        // The selection is cleared, so the buttons stay disabled until another comment is tapped.
        mTargetComment = null;
        mShowURLButton.setEnabled(false);
        mTimeoutButton.setEnabled(false);
        mHideUserButton.setEnabled(false);
        mChannelURLTextView.setVisibility(View.GONE);
    }

    private void OnClick_Hide() {
        if(mTargetComment == null) return;
        YouTubeLiveRTMPService service =
                (YouTubeLiveRTMPService)(BroadcastActivity.gBroadcastActivity.GetOutputManager().GetCurrentService());
        // hide
        if(mTargetComment.mBan == null)
            service.SetBan(mTargetComment, false);
        else
            service.UnBan(mTargetComment);
        mTargetComment = null;
        mShowURLButton.setEnabled(false);
        mTimeoutButton.setEnabled(false);
        mHideUserButton.setEnabled(false);
        mChannelURLTextView.setVisibility(View.GONE);
    }

    /**
     * Draws a comment line in white without an underline and, on tap, hands its comment to the
     * static instance's OnClickComment.
     */
    class CommentClickableSpan extends ClickableSpan {
        public LiveServiceComment mComment;
        public void updateDrawState(TextPaint textPaint) {
            textPaint.linkColor = Color.WHITE;
            textPaint.setUnderlineText(false);
        }
        public void onClick(View view) {
            gCommentSetting.OnClickComment(mComment);
        }
    }
}
