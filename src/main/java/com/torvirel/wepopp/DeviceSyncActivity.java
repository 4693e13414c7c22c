/*
 * Account screen for device syncing through merge codes. onCreate shows the header with a Done
 * button, and the lifecycle methods report running state to the application. clickHandle routes
 * taps by view id: the back and Done buttons close the screen, one button asks the server for a
 * new merge code, and another submits the typed code.
 */
package com.torvirel.wepopp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.NetworkHelpers;
import com.torvirel.wepopp.structure.WePopp;

import java.util.HashMap;

public class DeviceSyncActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicesync);

		ActionBar ab = getActionBar();
		// 1. Inflate this layout
		ab.setCustomView(R.layout.navigation_window_title);
		// then add this to the ab
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(getResources().getString(R.string.my_account));

		// Add the need elements to the ab
		findViewById(R.id.headerNextButton).setVisibility(View.VISIBLE);
		TextView done = (TextView) findViewById(R.id.headerNextButton);
		done.setText(getResources().getString(R.string.done));
		done.setVisibility(View.VISIBLE);
		
		DisplayHelpers.setGlobalFont(this);
	}

	@Override
	public void onPause()
	{
		WePopp app = (WePopp) this.getApplication();
		app.setIsAppRunning(false, this);

		super.onPause();
	}

	@Override
	public void onResume()
	{
		WePopp app = (WePopp) this.getApplication();
		app.setIsAppRunning(true, this);

		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only called for changes the manifest declares as handled; this override just defers to
		// Activity.
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Unknown ids fall to default and do nothing; both header buttons simply go back.
	 */
	public void clickHandle(View view) {
		NetworkHelpers md;
		HashMap<String, String> params;

		switch (view.getId()) {
			case R.id.headerNavImage:
				onBackPressed();
				break;
			case R.id.headerNextButton:
				onBackPressed();
				break;
			case R.id.generateCode:
				// A new merge code is requested with no parameters.
				NetworkHelpers gdmc = new NetworkHelpers(this, NetworkHelpers.NEW_MERGE_CODE);
				gdmc.importData();
				break;
			case R.id.verifyCode:
				md = new NetworkHelpers(this, NetworkHelpers.USE_MERGE_CODE);
				params = new HashMap<String, String>();
				// The code is sent exactly as typed, untrimmed and possibly empty.
				params.put("merge_code", ((EditText) findViewById(R.id.code)).getText().toString());

				md.importData(params);
				break;
			default:
				break;
		}
	}
}
