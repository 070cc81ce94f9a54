/*
 * Sets the Facebook login and the broadcast target, stored in the FacebookLiveRTMPService
 * singleton. The button either logs in, asking for read and then publish permissions, or revokes
 * all permissions and then logs out. Login results come through onActivityResult into the
 * CallbackManager, whose callback refreshes the button and asks the service to reload targets. A
 * radio group picks the target type (0 timeline, 1 page, 2 group), and the list below it shows
 * privacy options, pages or groups; each choice is written straight to the service. Title and
 * description are saved on pause.
 */
package com.solritec.golivecast.fragment.livesetting;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.sns.FacebookLiveRTMPService;

import java.util.Arrays;
import java.util.Set;

public class SNSFacebookFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

	/**
	 * One CallbackManager per fragment instance; onActivityResult has to forward to it, or the
	 * login callback below never runs.
	 */
	private final CallbackManager mFacebookCallbackManager = CallbackManager.Factory.create();
	
	private Button mLoginButton;
	private EditText mTitleTextView;
	private EditText mDescriptionTextView;
	private ListView mTargetPageListView;
	private RadioGroup mTargetPageTypeRadioGroup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_snsfacebook, container, false);
	}

	@Override
	public void onViewCreated(View baseView, Bundle savedInstanceState) {
		super.onViewCreated(baseView, savedInstanceState);
		final Resources rsrc = getResources();
		final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
		final FacebookLiveRTMPService svr = FacebookLiveRTMPService.gFacebookLiveRTMPService;
		mLoginButton = baseView.findViewById(R.id.snsfacebook_loginCustom_button);
		mLoginButton.setOnClickListener(v -> {
			onClicked_LoginButton();
        });

        UpdateLoginButton();

		// Registered with the shared LoginManager each time the view is created, and bound to this
		// fragment's CallbackManager.
		LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {

						Set<String> permissions = loginResult.getRecentlyGrantedPermissions();
						Log.d("FB", permissions.toString());
						UpdateLoginButton();
						// After a successful login the service reloads the targets and receives
						// this fragment.
						svr.UpdateTargetPage(SNSFacebookFragment.this);
					}
					@Override
					public void onCancel() {
						UpdateLoginButton();
					}
					@Override
					public void onError(FacebookException exception) {
						UpdateLoginButton();
					}
				});

		mTitleTextView = baseView.findViewById(R.id.snsfacebook_title_editText);
		mTitleTextView.setText(svr.GetTitle());
		
		mDescriptionTextView = baseView.findViewById(R.id.description_textView);
		mDescriptionTextView.setText(svr.GetDescription());

		mTargetPageTypeRadioGroup = baseView.findViewById(R.id.targetpage_type_radiogroup);
		mTargetPageTypeRadioGroup.setOnCheckedChangeListener(this);
		
		mTargetPageListView = baseView.findViewById(R.id.listview_targetpage);
		mTargetPageListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mTargetPageListView.setOnItemClickListener((adapterView, view, position, id) -> {
			OnClicked_TargetPageList(position);
        });
		
		final AccessToken access_token_obj = AccessToken.getCurrentAccessToken();
		if (access_token_obj == null)
		{
			// With no token, the cached pages and groups are cleared so the list cannot show a
			// previous account's targets.
			svr.ClearPageArray();
	        svr.ClearGroupArray();
	        UpdateTargetPageListView();
		}
		else
		{
			// Targets are fetched only while the page array is empty; otherwise the cached arrays
			// are shown as they are.
			if(svr.GetPageArray().length <= 0)
			{
				svr.UpdateTargetPage(SNSFacebookFragment.this);
			}
			else
			{
				UpdateTargetPageListView();
			}
		}
		// The flag defaults to false and is set to true on the first view creation whether or not
		// the warning appeared, so the warning shows only if the user is already logged in at that
		// first opening.
		final boolean first_facebook_login = preference.getBoolean("FirstLoginToFacebook", false);
		if(!first_facebook_login)
		{
			if(access_token_obj != null)
			{
				new AlertDialog.Builder(getActivity())
				.setTitle("Warning")
				.setMessage(rsrc.getString(R.string.msg_warning_logintofacebook))
				.setPositiveButton("OK", null)
				.show();
			}
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("FirstLoginToFacebook", true);
			editor.apply();
		}
	}
	private void UpdateLoginButton()
	{
		// Also reached from the logout reply, which may come after the fragment was detached.
		if(!isAdded())
        {
        	return;
        }
		final Resources rsrc = getResources();
        final AccessToken access_token_obj = AccessToken.getCurrentAccessToken();
        // The label depends only on whether a current access token exists.
        if(access_token_obj == null)
        {
        	mLoginButton.setText(rsrc.getString(R.string.snslogin_login));
        }
        else
        {
        	mLoginButton.setText(rsrc.getString(R.string.snslogin_logout_withoutaccount));
        }
	}
	private void onClicked_LoginButton()
	{
		final AccessToken access_token_obj = AccessToken.getCurrentAccessToken();
        if(access_token_obj == null)
        {
        	// Read and publish permissions are requested through two separate calls, one after the
        	// other.
        	LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("pages_show_list", "groups_access_member_info"));
    		LoginManager.getInstance().logInWithPublishPermissions(this,Arrays.asList("publish_video", "publish_to_groups"));
        }
        else
        {
        	// Revoke all permissions, then log out locally
        	GraphRequest request = new GraphRequest(
        			  access_token_obj,
        			  "/me/permissions/",
        			  null,
        			  HttpMethod.DELETE,
        			  new GraphRequest.Callback() {
        			      @Override
        			      public void onCompleted(GraphResponse response) {
        			          // Runs when the DELETE request completes, and the response is not
        			          // checked for an error, so the local logout happens either way.
        			          LoginManager.getInstance().logOut();
        			          UpdateLoginButton();
        			      }
        			});
        	request.executeAsync();
        }
	}
	@Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Forwarding comes first so the registered FacebookCallback handles the login result.
	        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
	        super.onActivityResult(requestCode, resultCode, data);
	}
	private void UpdateTargetPageListView()
	{
		if(!isAdded())
        {
        	return;
        }
        final FacebookLiveRTMPService svr = FacebookLiveRTMPService.gFacebookLiveRTMPService;
        final int target_type_index = svr.GetTargetPageType();
        final int[] page_type_radio_id = new int[]{R.id.type_timeline, R.id.type_page, R.id.type_group};
        // The stored type is used as an index into this table, so only 0, 1 or 2 are valid.
        final int radio_id = page_type_radio_id[target_type_index];
        // check() fires onCheckedChanged when the selection changes, which sets the same type and
        // calls this method again; on that second pass the button is already checked, so the
        // nesting stops there.
        mTargetPageTypeRadioGroup.check(radio_id);
        
        String[] item_array = null;
        int target_index = 0;
        switch(target_type_index)
        {
        case 1:
        	item_array = svr.GetPageArray();
        	target_index = svr.GetSelectedTargetPageIndex();
        	break;
        case 2:
        	item_array = svr.GetGroupArray();
        	target_index = svr.GetSelectedTargetGroupIndex();
        	break;
        default:
        	// Timeline (type 0 or any other value) lists three privacy choices; their positions
        	// match the indices into facebook_scope_opts used in OnClicked_TargetPageList.
        	item_array = new String[]{getResources().getString(R.string.snsprogram_everyone), getResources().getString(R.string.snsprogram_allfriend), getResources().getString(R.string.snsprogram_self)};
        	target_index = svr.GetPrivacyScopeIndex();
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(BroadcastActivity.gBroadcastActivity, android.R.layout.simple_list_item_checked, item_array);
        mTargetPageListView.setAdapter(adapter);
        mTargetPageListView.setItemChecked(target_index,true);
        // Writes the shown selection back to the service; for example, type 1 with selected page
        // index 2 checks row 2 and calls SetTargetPageID(2).
        OnClicked_TargetPageList(target_index);
	}
	
	/**
	 * Public so that code outside this fragment can redraw the target list.
	 */
	public void OnNotify_FinishLoadGroup()
    {
        UpdateTargetPageListView();
    }
	@Override
	public void onResume() {
		super.onResume();
		// Login state and targets may have changed while the page was away, for example during the
		// login activity.
		UpdateLoginButton();
		UpdateTargetPageListView();
	}
	@Override
	public void onPause() {
		super.onPause();
		FacebookLiveRTMPService svr = FacebookLiveRTMPService.gFacebookLiveRTMPService;
		// Title and description reach the service only here, so edits made before a pause are not
		// visible to it until then.
		svr.SetTitle(mTitleTextView.getText().toString());
		svr.SetDescription(mDescriptionTextView.getText().toString());
		BroadcastActivity.gBroadcastActivity.hideSystemUI();
	}
	@Override
	public void onCheckedChanged(RadioGroup radiogroup, int checkedId) {
		FacebookLiveRTMPService svr = FacebookLiveRTMPService.gFacebookLiveRTMPService;
		if(radiogroup == mTargetPageTypeRadioGroup)
		{
			final int[] page_type_radio_id = new int[]{R.id.type_timeline, R.id.type_page, R.id.type_group};
			// Maps the checked radio id to type index 0..2; ids not in the table are ignored.
			for(int i = 0; i < 3; i++)
			{
				if(checkedId == page_type_radio_id[i])
				{
					svr.SetTargetPageType(i);
					UpdateTargetPageListView();
					break;
				}
			}
		}
	}
	private void OnClicked_TargetPageList(int on_index)
	{
		FacebookLiveRTMPService svr = FacebookLiveRTMPService.gFacebookLiveRTMPService;
		int list_type = svr.GetTargetPageType();
		switch(list_type)
		{
		case 1:
			// For pages and groups, the list position is passed on as the index.
			svr.SetTargetPageID(on_index);
			break;
		case 2:
			svr.SetTargetGroupID(on_index);
			break;
		default:
			// For the timeline, the row picks the privacy scope and the target is always "me".
			svr.SetPrivacyScope(FacebookLiveRTMPService.facebook_scope_opts[on_index]);
			svr.SetTargetID("me");
		}
	}
}
