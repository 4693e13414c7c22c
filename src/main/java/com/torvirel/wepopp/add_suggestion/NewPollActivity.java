/*
 * Screen where the user types a text suggestion for a poll. onCreate reads the poll and team id
 * passed as extras and starts a GPS tracker. onResume sets the header from the poll category and,
 * for a place poll, attaches a text listener that sends each non-empty input as a place search
 * through NetworkHelpers, adding the current coordinates when known. Clicks and the back key both
 * hand a view to EventHelpers and then close the screen. The tracker is stopped on finish and
 * again on destroy.
 */
package com.torvirel.wepopp.add_suggestion;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torvirel.wepopp.R;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.EventHelpers;
import com.torvirel.wepopp.helpers.GPSTracker;
import com.torvirel.wepopp.helpers.NetworkHelpers;
import com.torvirel.wepopp.structure.Poll;
import com.torvirel.wepopp.structure.WePopp;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPollActivity extends Activity {

	public int teamId;
	public Poll poll;
	public List<HashMap<String, String>> places;
	private GPSTracker gpsTracker;
	private TextWatcher placeWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_poll);
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.navigation_window_title);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		// Processing data from the previous activity
		Intent previousIntent = getIntent();
		try {
			poll=new Poll(new JSONObject(previousIntent.getStringExtra("pollBackbone")));
			// teamId falls back to -1 when the extra is absent.
			teamId = previousIntent.getIntExtra("teamId", -1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		gpsTracker = new GPSTracker(this);
	}
	
	@Override
	public void finish(){
		gpsTracker.stopUsingGPS();
		super.finish();
	}

	/**
	 * Also releases the tracker when the screen is destroyed without finish, as on a rotation.
	 */
	@Override
	protected void onDestroy(){
		gpsTracker.stopUsingGPS();
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		((WePopp) getApplication()).setIsAppRunning(false,this);
		super.onPause();
	}
	
	@Override
	public void onResume(){
		((WePopp) getApplication()).setIsAppRunning(true,this);
		super.onResume();
		
		// Setting polls category title
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(DisplayHelpers.getCall2Action(DisplayHelpers.getPollCodeExtended(poll.category)));
		// Setting prompt message
		final EditText suggestionPrompt = (EditText) findViewById(R.id.promptSuggestion);
		if(poll.category.equals("place")) {
			findViewById(R.id.add_place_tip).setVisibility(View.VISIBLE);
			final NewPollActivity activity = this;
			// EditText text changed listener; the previous resume's one is replaced
			suggestionPrompt.removeTextChangedListener(placeWatcher);
			placeWatcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// A screen opened with the forFinalize extra set to true runs no place
					// searches while typing.
					if(getIntent().getBooleanExtra("forFinalize", false)) return;
					if(!s.toString().isEmpty()){
						NetworkHelpers NH=new NetworkHelpers(activity, NetworkHelpers.PLACE_SEARCH);
				       	HashMap<String, String> params = new HashMap<String,String>();
				       	params.put("input", s.toString());
				       	double lat = gpsTracker.getLatitude();
				       	double lng = gpsTracker.getLongitude();
				       	// -1 on both coordinates means no location is known
				       	if(lat != -1.0 || lng != -1.0) {
				       		params.put("lat", lat+"");
				       		params.put("lng", lng+"");
				       	}
						NH.importData(params);
					}
				}
				@Override
				public void afterTextChanged(Editable s){}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			};
			suggestionPrompt.addTextChangedListener(placeWatcher);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		TextView addSuggestion = (TextView) findViewById(R.id.confirmAddSuggestionButton);
		// The poll id is stored as the submit button's tag, so the view handed to EventHelpers on
		// click carries it.
		addSuggestion.setTag(poll.id);
		
		DisplayHelpers.setGlobalFont(this);
	}
	
	public void clickHandle(View v){
		EventHelpers EvH=new EventHelpers(this);
		EvH.clickHandle(v);
		// The screen closes after EventHelpers has handled any click routed here.
		finish();
	}
	
	@Override
    public void onBackPressed(){
    	EventHelpers EvH= new EventHelpers(this);
    	// Back is handled as a click on the suggestion field before closing, not as a plain close.
    	EvH.clickHandle(findViewById(R.id.promptSuggestion));
		finish();
    }
	
	public void onNetworkError(){
		// Hides the progress spinner frame after a failed request.
		findViewById(R.id.spinnerFrame).setVisibility(View.GONE);
	}
}
