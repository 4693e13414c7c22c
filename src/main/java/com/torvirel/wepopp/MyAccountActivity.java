/*
 * Shows and edits the current user's member entry in one team, chosen by the "teamId" intent extra
 * and looked up in the teams cache. onCreate fills the name field. When the member already has a
 * Facebook id, onCreate also hides the import button and loads that profile picture. Layout clicks
 * go through clickHandle, and name clicks and the IME Done action go to editName. editName first
 * unlocks the field, and a later call from the edit control locks it and sends the new name
 * through NetworkHelpers. The import button opens a Facebook session, and its login result must be
 * passed back through onActivityResult.
 */
package com.torvirel.wepopp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.torvirel.wepopp.helpers.CacheHelpers;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.NetworkHelpers;
import com.torvirel.wepopp.structure.User;
import com.torvirel.wepopp.structure.WePopp;

import java.util.HashMap;

public class MyAccountActivity extends Activity {
	private InputMethodManager imm;
	/**
	 * Defaults to -1 when the intent has no "teamId"; every cache lookup in onCreate uses it as
	 * the key.
	 */
	private int teamId;
	/**
	 * Its focusable state doubles as the edit-mode flag that editName tests.
	 */
	private EditText	name;
	/**
	 * uid, fname and token are filled by the Facebook /me callback in clickHandle.
	 */
	String uid;
	String fname;
	String token;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myaccount);
	
		// Header
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.navigation_window_title);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Header set up
		TextView title = (TextView)findViewById(R.id.headerTitle);
		title.setText("My Account");
		findViewById(R.id.headerNextButton).setVisibility(View.VISIBLE);
		teamId = getIntent().getIntExtra("teamId", -1);
			
		
		TextView done = (TextView)findViewById(R.id.headerNextButton);
		done.setText("Done");
		done.setVisibility(View.VISIBLE);
				
		name = (EditText)findViewById(R.id.name);
		name.setText(CacheHelpers.readTeamsCache(this).get(teamId).getMyMember().getFullName().trim());
		name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
			    if (actionId == EditorInfo.IME_ACTION_DONE) {
			    	editName(R.id.editName);
			        handled = true;
			    }
			    return handled;
			}
		});
		
		Log.d("ACCOUNT", CacheHelpers.readTeamsCache(this).get(teamId).getMyMember().fbUid);
		// A non-blank Facebook id means the profile is already linked, so the import button is
		// hidden and the picture is loaded from that id; a blank id leaves the import button
		// visible.
		if (CacheHelpers.readTeamsCache(this).get(teamId).getMyMember().fbUid.trim().length() != 0)
		{
			Log.d("ACCOUNT", "Fetchin'!");
			findViewById(R.id.importFacebook).setVisibility(View.GONE);
			findViewById(R.id.profilePicture).setTag("flip");
			User.setBitmap((ImageView)findViewById(R.id.profilePicture), CacheHelpers.readTeamsCache(this).get(teamId).getMyMember().fbUid);
		}
		DisplayHelpers.setGlobalFont(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Passes the login activity's result to the active Facebook session so the session opened
	    // in clickHandle can finish opening.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
    @Override
    public void onPause()
    {
    	((WePopp)getApplication()).setIsAppRunning(false, this);
    	super.onPause();
    }
    @Override
    public void onResume()
    {
    	((WePopp)getApplication()).setIsAppRunning(true, this);
    	super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    }	
	
	
	/**
	 * Works as a two-step toggle. If the field is locked, any caller unlocks it, forces the
	 * keyboard open and focuses it. If it is already editable, only a call with R.id.editName
	 * saves, by hiding the keyboard, locking the field and sending the text. Example: tapping the
	 * name unlocks it, tapping it again does nothing, and pressing Done then saves.
	 */
	public void editName(int callerId) {
		if (name.isFocusable() == false) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			name.setFocusable(true);
			name.setFocusableInTouchMode(true);
			name.requestFocus();
		}
		else if (callerId == R.id.editName){
			imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
			name.setFocusable(false);
			name.setFocusableInTouchMode(false);
			
			NetworkHelpers	efm = new NetworkHelpers(this, NetworkHelpers.NEW_NAME);
			HashMap<String, String> params = new HashMap<String, String>();
			// The text is sent as typed, without the trim applied when it was loaded.
			params.put("full_name", name.getText().toString());
			efm.importData(params);
		}
	}
	
	public void clickHandle(View v) {
		switch(v.getId()) {
			case R.id.importFacebook:
				Log.d("ACCOUNT", "Import!");
				 // Passing true allows the login UI to appear. The callback can run on each state
				 // change, and on an exception it shows the no-connection toast, after which the
				 // opened check still runs.
				 Session.openActiveSession(this, true, new Session.StatusCallback() {
					// callback when session changes state
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (exception != null)
							facebookNetworkError();
						if (session.isOpened()) {
							// make request to the /me API
							Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
								// callback after Graph API response with user object
								@Override
								public void onCompleted(GraphUser user, Response response) {
									if (response.getError() != null)
										facebookNetworkError();
									if (user != null) {
										ImageView imageView = (ImageView)findViewById(R.id.profilePicture);
										imageView.setTag("flip");
										ProgressBar pBar = (ProgressBar)findViewById(R.id.loadPictureProgress);
										pBar.setVisibility(View.VISIBLE);
										
										uid = user.getId();
										fname = user.getName();
										token = session.getAccessToken();
										
										User.setBitmap(imageView, uid, pBar, (int)getResources().getDimension(R.dimen.photo_width), (int)getResources().getDimension(R.dimen.photo_height));
										findViewById(R.id.importFacebook).setVisibility(View.GONE);
									}
								}
							}).executeAsync();
						}
					}
				});
				break ;
			case R.id.facebookSync:
				Log.d("ACCOUNT", "Facebook!");
				break ;
			case R.id.deviceSync:
				Log.d("ACCOUNT", "Device!");
				Intent intent = new Intent(this, DeviceSyncActivity.class);
				startActivity(intent);
				break ;
			case R.id.name:
				Log.d("ACCOUNT", "Name!");
				editName(R.id.name);
				break ;
			case R.id.editName:
				Log.d("ACCOUNT", "Edit name!");
				editName(R.id.editName);
				break ;
			case R.id.headerNavImage:
				onBackPressed();
				break ;
			// Done only navigates back; the name is saved solely through editName.
			case R.id.headerNextButton:
				onBackPressed();
				break ;
		}
	}
	
	public void facebookNetworkError() {
		NetworkHelpers.displayNoConnectionToast(this);
	}
}
