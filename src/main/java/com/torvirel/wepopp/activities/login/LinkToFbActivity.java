/*
 * Profile step reached from HomeActivity with the entered name, offering an optional Facebook link
 * before the account is created. Turning the switch off opens a Facebook session, fetches the
 * user, stores uid, name and token, and loads the profile picture. "Done" creates the account with
 * the stored fields, while "skip" creates it with an empty id and token. The spinner shown during
 * creation is hidden again by onNetworkError, which also brings back "skip" when no Facebook id
 * was stored.
 */
package com.torvirel.wepopp.activities.login;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appscumen.example.MySwitch;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.torvirel.wepopp.R;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.EventHelpers;
import com.torvirel.wepopp.helpers.NetworkHelpers;
import com.torvirel.wepopp.structure.User;
import com.torvirel.wepopp.structure.WePopp;

public class LinkToFbActivity extends Activity {

	/**
	 * Stays empty until a Facebook user is fetched; onNetworkError relies on this to decide
	 * whether "skip" reappears.
	 */
	public String uid = "";
	public String name;
	public String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link_to_fb);
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.navigation_window_title);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// Comes from HomeActivity's "name" extra and is replaced by the Facebook name if the link
		// succeeds.
		name = getIntent().getStringExtra("name");

		final TextView title = (TextView)findViewById(R.id.headerTitle);
		title.setText(getResources().getString(R.string.customize_your_profile));
		MySwitch importFacebookProfilePictureSwitch = (MySwitch)findViewById(R.id.importFacebookProfilePicture);
		importFacebookProfilePictureSwitch.setChecked(true);
		importFacebookProfilePictureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				
				if(!isChecked)
				{
					clickHandle(compoundButton);
				}
				
			}
		});

	}


	@Override
	public void onPause() {
		((WePopp) getApplication()).setIsAppRunning(false, this);
		super.onPause();
	}

	@Override
	public void onResume() {
		((WePopp) getApplication()).setIsAppRunning(true, this);
		super.onResume();
		TextView nameInformations = (TextView) findViewById(R.id.informations);

		// Set on resume only, so a name changed later by the Facebook callback is not shown until
		// the next resume.
		nameInformations.setText(name);

		DisplayHelpers.setGlobalFont(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	public void clickHandle(View view) {

		switch (view.getId()) {
		case R.id.importFacebookProfilePicture:

			// Hidden during login; facebookNetworkError shows it again in the checked state.
			view.setVisibility(View.INVISIBLE);


			Session.openActiveSession(this, true, new Session.StatusCallback() {

				@Override
				public void call(final Session session, SessionState state,
						Exception exception) {
					if (exception != null)
						facebookNetworkError();
					//Ask for informations about user
					if (session.isOpened()) {
						Request.newMeRequest(Session.getActiveSession(),
								new Request.GraphUserCallback() {

									@Override
									public void onCompleted(GraphUser user,
											Response response) {
										if (response.getError() != null)
											facebookNetworkError();
										if (user != null) {
											//We have gotten your informations

											final ImageView photo = (ImageView) findViewById(R.id.profilePicture);
											photo.setTag("flip");
											final ProgressBar spinner = (ProgressBar) findViewById(R.id.loadPictureProgress);
											spinner.setVisibility(View.VISIBLE);
											uid = user.getId();
											name =  user.getName();
											token = session.getAccessToken();
											// The spinner is shown first and passed to
											// User.setBitmap with the Facebook id and the
											// picture's size in pixels, taken from the dimension
											// resources.
											User.setBitmap(photo, uid, spinner, (int)getResources().getDimension(R.dimen.photo_width), (int)getResources().getDimension(R.dimen.photo_height));
										}

									}
								}).executeAsync();
					}
				}
			});
			break;
		case R.id.done:
			findViewById(R.id.spinner).setVisibility(View.VISIBLE);
			// Without a Facebook link this sends the typed name, an empty uid and a null token,
			// because token is only assigned in the callback.
			EventHelpers.createAccountCall(name, uid, token, this);
			break;
		case R.id.skip:
			view.setVisibility(View.GONE);
			findViewById(R.id.spinner).setVisibility(View.VISIBLE);
			// The skip button is hidden during the call; if the call fails, uid is still empty, so
			// onNetworkError shows it again.
			EventHelpers.createAccountCall(name, "", "", this);
			break;
		case R.id.headerNavImage:
			this.onBackPressed();
			break;

		}
	}
	
	public void facebookNetworkError()
	{
		MySwitch importFacebookProfilePictureSwitch = (MySwitch)findViewById(R.id.importFacebookProfilePicture);
		importFacebookProfilePictureSwitch.setVisibility(View.VISIBLE);
		importFacebookProfilePictureSwitch.setChecked(true);
		findViewById(R.id.spinner).setVisibility(View.GONE);

		NetworkHelpers.displayNoConnectionToast(this);
	}
	
	
	public void onNetworkError()
	{
		findViewById(R.id.spinner).setVisibility(View.GONE);
		if(uid == "")
		{
			findViewById(R.id.skip).setVisibility(View.VISIBLE);
		}
	}
}
