/*
 * Lets the user share a team's invitation URL by SMS, Facebook Messenger, email or the system
 * share chooser, or copy it to the clipboard. onCreate reads the team id, name and URL from the
 * launching intent, hides the SMS option on devices without a phone and the Messenger option when
 * that package is not installed. One listener serves all four share options: it builds the message
 * and subject from string resources, replacing TEAMNAME with the team name and appending the URL,
 * then picks the intent by which view was tapped. Pause and resume report running state to the
 * application object.
 */
package com.torvirel.wepopp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.EventHelpers;
import com.torvirel.wepopp.structure.WePopp;

import java.util.List;

public class InviteFriendsChoiceActivity extends Activity {

	public int teamId;
	public String teamName;
	public String teamUrl;
	public View.OnClickListener listener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends_choice);
		// teamId falls back to -1, while the name and URL are null when the extras are absent.
		this.teamId = getIntent().getIntExtra("teamId",-1);
		this.teamName = getIntent().getStringExtra("teamName");
		this.teamUrl = getIntent().getStringExtra("teamUrl");
		
		final TextView sms = (TextView) findViewById(R.id.inviteSms);
		final TextView facebook = (TextView) findViewById(R.id.inviteFacebook);
		final TextView mail = (TextView) findViewById(R.id.inviteMail);
		final TextView other = (TextView) findViewById(R.id.inviteOther);

		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.navigation_window_title);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		final TextView inviteUrl = (TextView) findViewById(R.id.inviteUrl);
		inviteUrl.setText(teamUrl);
		
		final Button copyInviteUrl = (Button) findViewById(R.id.copyInviteUrl);
		copyInviteUrl.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
				// The clip is labelled "URL" with a text/plain MIME type and holds just the URL.
				ClipData clip = new ClipData("URL", new String[]{"text/plain"}, new ClipData.Item(teamUrl));
				clipboard.setPrimaryClip(clip);
				inviteUrl.setText(R.string.copied);
				// After one copy the URL text shows the "copied" string and the button stops
				// taking clicks for this activity instance.
				copyInviteUrl.setClickable(false);
			}
		});
		
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// The SMS option is hidden on devices without telephony.
		if(manager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
			sms.setVisibility(View.GONE);
		}
		
		PackageManager packageManager = this.getPackageManager();
		boolean isMessengerInstalled = false;
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, so the flag
			// is set only when the lookup succeeds.
			packageManager.getPackageInfo("com.facebook.orca", PackageManager.GET_ACTIVITIES);
			isMessengerInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		if(!isMessengerInstalled) {
			facebook.setVisibility(View.GONE);
		}
		
		// The tapped view is compared by reference with the four option views; a click from any
		// other view does nothing.
		listener = new View.OnClickListener() {
			
			public void onClick(View source) {
				// teamId and teamName are read again from the intent on each click rather than
				// reusing the values set in onCreate.
				teamId = getIntent().getIntExtra("teamId",-1);
				teamName = getIntent().getStringExtra("teamName");
				
				String text = getResources().getString(R.string.invitation_message_gmail);
				String subject = getResources().getString(R.string.invitation_subject_gmail);
				text = text.replace("TEAMNAME", teamName);
				// The URL is appended directly after the message text, with no separator added
				// here.
				text += teamUrl;
				subject = subject.replace("TEAMNAME", teamName);
				
				Intent intent = null;
				
				if(source==sms) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("sms:"));
					intent.putExtra("sms_body", text);
					// If no app can handle the intent, the tap is ignored without any message to
					// the user.
					if(intent.resolveActivity(getPackageManager()) != null) {
					  startActivity(intent);
					}
				}
				else if(source==mail) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, text);
					// An empty recipient list leaves the address field for the user to fill in.
					intent.putExtra(Intent.EXTRA_EMAIL,new String[]{});
					if(intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
				}
				else if(source==facebook) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					PackageManager pm = getPackageManager();
					// Lists apps that accept a plain-text send; the intent is aimed at Messenger's
					// package and started only when Messenger appears among them.
					List<ResolveInfo> appsToIntent = pm.queryIntentActivities(intent, 0);
					if(!appsToIntent.isEmpty()) {
						for(ResolveInfo app : appsToIntent) {
							if(app.activityInfo.packageName.equals("com.facebook.orca")) {
								intent.putExtra(Intent.EXTRA_TEXT, text);
								intent.setPackage("com.facebook.orca");
								startActivity(intent);
							}
						}
					}
				}
				else if(source==other){
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					String title = getResources().getString(R.string.send_invitation_via);
					// The chooser title comes from string resources, and the wrapped intent keeps
					// the message text.
					intent = Intent.createChooser(intent,title);
					if(intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
				}
				
			}
		};

		sms.setOnClickListener(listener);
		facebook.setOnClickListener(listener);
		mail.setOnClickListener(listener);
		other.setOnClickListener(listener);
	}
	
	@Override
	public void onPause() {
		((WePopp)this.getApplication()).setIsAppRunning(false,this);
		super.onPause();
	}
	
	@Override
	public void onResume(){
		((WePopp)this.getApplication()).setIsAppRunning(true,this);
		super.onResume();
		
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(getResources().getString(R.string.invite_friends));
		
		DisplayHelpers.setGlobalFont(this);
	}
	
	public void clickHandle(View view) {
		EventHelpers EvH = new EventHelpers(this);
		EvH.clickHandle(view);
	}
}
