/*
 * Landing screen with two switches, "get started" and Facebook login, that both begin checked and
 * act only when the user turns them off, which routes the switch into clickHandle. "Get started"
 * slides the home container out and the name-input container in, and sets isOnLogin so the back
 * key slides back instead of sending the task to the background. Typing a name shows a confirm
 * button that opens LinkToFbActivity with the name as the "name" extra. The Facebook switch opens
 * a session, fetches the current user and hands its name, id and token to
 * EventHelpers.createAccountCall. onActivityResult passes login results on to the active Session
 * so that flow can finish.
 */
package com.torvirel.wepopp.activities.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.appscumen.example.MySwitch;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.torvirel.wepopp.R;
import com.torvirel.wepopp.animation.ActivitySwitcher;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.EventHelpers;
import com.torvirel.wepopp.helpers.NetworkHelpers;
import com.torvirel.wepopp.structure.WePopp;

import org.json.JSONObject;

public class HomeActivity extends Activity {

	public String uid = "";
	public String name;
	public String token;
	/**
	 * True while the name-input form is shown; it is changed only in the animation-finished
	 * callbacks, so during a slide it still holds the previous screen's value.
	 */
	private boolean isOnLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // manage the title
		setContentView(R.layout.activity_home);
		MySwitch getStartedSwitch = (MySwitch) findViewById(R.id.getStartedSwitch);
		// Checked before the listener is attached, so this initial state does not trigger
		// clickHandle.
		getStartedSwitch.setChecked(true);
		MySwitch loginWithFacebookSwitch = (MySwitch) findViewById(R.id.loginWithFacebookSwitch);
		loginWithFacebookSwitch.setChecked(true);
		
		// One listener for both switches: clickHandle tells them apart by view id, and only a
		// change to unchecked counts as a press, so re-checking a switch in code never starts an
		// action.
		CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if(!isChecked)
				{
					clickHandle(compoundButton);
				}
				
			}
		};
		
		getStartedSwitch.setOnCheckedChangeListener(switchListener);
		loginWithFacebookSwitch.setOnCheckedChangeListener(switchListener);
		
		new EventHelpers(this);
		
		DisplayHelpers.retroCompatibleSetLayerTypeSoftware(findViewById(R.id.dottedLine1));
		DisplayHelpers.retroCompatibleSetLayerTypeSoftware(findViewById(R.id.dottedLine2));

		DisplayHelpers.setGlobalFont(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook login screen returns its result here, and passing it to the active Session
		// lets the status callback given in clickHandle run.
		Session.getActiveSession().onActivityResult(this, requestCode,resultCode, data);
	}

	@Override
	public void onPause() {
		((WePopp) getApplication()).setIsAppRunning(false, this);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the button BACK is pressed
		boolean key = false;
		// Back on the name form returns to the home container; back on home moves the task to the
		// background instead of finishing the activity, and in both cases the event is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isOnLogin)
			{
				this.createAccountToHome();
			}
			else
			{
			moveTaskToBack(true);
			}
			key = true; // we send the return corresponding to "it is done"
		} else {
			key = super.onKeyDown(keyCode, event);
		}
		return key;
	}

	@Override
	public void onResume() {
		// set app running
		((WePopp) getApplication()).setIsAppRunning(true, this);

		// tracking
		((WePopp) getApplication()).track("Landing page", new JSONObject());

		super.onResume();

		getWindow().setBackgroundDrawableResource(R.color.$black);
		
		final EditText nameField = (EditText)findViewById(R.id.promptName);
		
		final TextView accountNameButton = (TextView)findViewById(R.id.setAccountName);
		
		// The confirm button follows the field's text: clearing the last character hides it, and
		// typing one character shows it again.
		nameField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				accountNameButton.setVisibility(nameField.getText().length()==0?View.INVISIBLE:View.VISIBLE);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * Hides the soft keyboard of the name field
	 * @param view
	 * The clicked view
	 */
	public void dismissTextView(View view)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.promptName).getWindowToken(), 0);
	}

	/**
	 * Animate transition from Home page to the login form for
	 * the creation of the account
	 */
	public void homeToCreateAccount()
	{
		// The switch that started this was left unchecked by the user, so it is checked again once
		// the slide-in ends, making it ready for the next use.
		ActivitySwitcher.animationOutLeft(findViewById(R.id.container), getWindowManager(), 
				new ActivitySwitcher.AnimationFinishedListener() {

					@Override
					public void onAnimationFinished() {
						findViewById(R.id.containerHome).setVisibility(View.GONE);
						findViewById(R.id.containerInputName).setVisibility(View.VISIBLE);
						isOnLogin = true;
						ActivitySwitcher.animationInLeft(findViewById(R.id.container), getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
							
							@Override
							public void onAnimationFinished() {
								MySwitch getStartedSwitch = (MySwitch) findViewById(R.id.getStartedSwitch);
								getStartedSwitch.setChecked(true);
							}
						});
					}
				});
	}

	/**
	 * Animate transition from login form to the Home page
	 */
	public void createAccountToHome()
	{
		// Reverse of homeToCreateAccount: slides out to the right, brings the home container back
		// and clears isOnLogin before sliding in.
		ActivitySwitcher.animationOutRight(findViewById(R.id.container), getWindowManager(), 
				new ActivitySwitcher.AnimationFinishedListener() {

					@Override
					public void onAnimationFinished() {
						findViewById(R.id.containerHome).setVisibility(View.VISIBLE);
						findViewById(R.id.containerInputName).setVisibility(View.GONE);
						isOnLogin = false;
						ActivitySwitcher.animationInRight(findViewById(R.id.container), getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {

							@Override
							public void onAnimationFinished() {}
						});
					}
				});
	}
	/**
	 * Handler for the buttons of the Home activity
	 * 
	 * @param view
	 * the button
	 */
	public void clickHandle(View view){
		switch(view.getId()){
		case R.id.getStartedSwitch:
			((WePopp) getApplication()).track("Click on get started",
					new JSONObject());
			homeToCreateAccount();
			break;
		case R.id.CGU:
			Intent intentCGU = new Intent( Intent.ACTION_VIEW,
					Uri.parse(getResources().getString(R.string.cgu_url)));
			startActivity(intentCGU);
			break;

		case R.id.backToHome:
			this.createAccountToHome();
			break;
		case R.id.loginWithFacebookSwitch:
			// The switch stays hidden and the spinner stays shown until facebookNetworkError or
			// onNetworkError puts them back.
			view.setVisibility(View.INVISIBLE);//disappear facebook button
			findViewById(R.id.spinner).setVisibility(View.VISIBLE);//appear spinner


			// The true argument lets the session show the login UI; once the session is open, the
			// "me" request runs asynchronously and a non-null user starts account creation with
			// this activity passed along.
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				
				@Override
				public void call(final Session session, SessionState state,
						Exception exception) {
					//Ask for informations about user
					if (exception != null)
						facebookNetworkError();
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

											EventHelpers.createAccountCall(user.getName(), 
													user.getId(), session.getAccessToken(), 
													HomeActivity.this);
										}

									}
								}).executeAsync();
					}
				}
			});


			break;
		case R.id.setAccountName:
			((WePopp) getApplication()).track("User name entered",
					new JSONObject());
			Intent intentCreateAccount = new Intent(this,
					LinkToFbActivity.class);
			// Read at click time; the button is only visible while the field holds text, so the
			// extra is normally non-empty.
			final String name = ((EditText) findViewById(R.id.promptName))
					.getText().toString();
			intentCreateAccount.putExtra("name", name);
			startActivity(intentCreateAccount);
		}
	}
	
	/**
	 * Puts the Facebook switch back to visible and checked, hides the spinner and shows the
	 * no-connection toast; onNetworkError does the same without the toast.
	 */
	public void facebookNetworkError()
	{
		MySwitch loginWithFacebookSwitch = (MySwitch) findViewById(R.id.loginWithFacebookSwitch);
		loginWithFacebookSwitch.setVisibility(View.VISIBLE);
		loginWithFacebookSwitch.setChecked(true);
		findViewById(R.id.spinner).setVisibility(View.GONE);

		NetworkHelpers.displayNoConnectionToast(this);
	}
	
	public void onNetworkError()
	{
		MySwitch loginWithFacebookSwitch = (MySwitch) findViewById(R.id.loginWithFacebookSwitch);
		loginWithFacebookSwitch.setVisibility(View.VISIBLE);
		loginWithFacebookSwitch.setChecked(true);
		findViewById(R.id.spinner).setVisibility(View.GONE);
	}
}
