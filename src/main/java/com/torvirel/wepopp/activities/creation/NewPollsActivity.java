/*
 * Lets the user build the list of places for a new poll, each entry being either free text or a
 * pick from a place search, and then passes the list on to the final creation screen. Typing in
 * the place field moves the text into the prompt field, whose watcher starts a place search that
 * carries GPS coordinates when known. clickHandle, dispatching on the tapped view's id, appends to
 * or removes from three index-aligned lists (selectedPlacesSave, chosenPlaces and hasAnAdress) and
 * switches the header buttons by list size. onResume installs the watchers and header listeners,
 * and finalize turns selectedPlacesSave into a JSON array before starting NewPoppFinalActivity.
 */
package com.torvirel.wepopp.activities.creation;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvirel.wepopp.R;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.GPSTracker;
import com.torvirel.wepopp.helpers.NetworkHelpers;
import com.torvirel.wepopp.structure.WePopp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONValue;

public class NewPollsActivity extends CreationActivity
{
	/**
	 * Used only to hide the soft keyboard after a place is added or the prompt is cleared.
	 */
	private InputMethodManager	inputMethodManager;
	public EditText				suggestionPrompt;

	private ListView			lvListe;
	/**
	 * Searched by each entry's "reference" value when an autocomplete row is tapped, to find the
	 * place matching the row's tag.
	 */
	public List<HashMap<String, String>>	places;
	public HashMap<String, String>		hmPlaces;
	private LinearLayout		placesLayout;
	private EditText			suggestionPlace;
	private RelativeLayout		lastItem;
	private GPSTracker			gpsTracker;
	private MySimpleArrayAdapter adapter;
	private TextWatcher			placeWatcher;
	private TextWatcher			promptWatcher;

	/**
	 * Length of the last non-empty prompt text. When the prompt becomes empty, the list comes back
	 * only if this is below 2: typing "ab" and deleting back through "a" leaves 1, so the list
	 * returns, but clearing "Paris" in one setText("") leaves 5, so it does not.
	 */
	private int lastValue;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.activity_new_polls);

		ActionBar actionBar = this.getActionBar();
		actionBar.setCustomView(R.layout.navigation_window_title);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		places = new ArrayList<HashMap<String, String>>();
		inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		suggestionPrompt = (EditText) this.findViewById(R.id.promptSuggestion);
		suggestionPlace = (EditText) this.findViewById(R.id.suggestionPlace);

		lvListe = (ListView) this.findViewById(R.id.autoCompleteAdded);
		lastItem = (RelativeLayout) findViewById(R.id.autoCompleteAddingLastItem);
		// Supplies the coordinates for place searches; it is stopped in both finish and onDestroy.
		gpsTracker = new GPSTracker(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void finish() {
		gpsTracker.stopUsingGPS();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Also when the system destroys the screen without finish, as on a rotation.
		gpsTracker.stopUsingGPS();
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		((WePopp) getApplication()).setIsAppRunning(false, this);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		((WePopp) getApplication()).setIsAppRunning(true, this);
		super.onResume();
		((TextView) this.findViewById(R.id.headerTitle)).setText(R.string.suggest_a_destination);
		// If chosenPlaces is null, the adapter from an earlier resume, if any, is reattached.
		if (chosenPlaces != null) {
			adapter = new MySimpleArrayAdapter(this, chosenPlaces, hasAnAdress);
		}
		lvListe.setAdapter(adapter);
		lvListe.setVisibility(ListView.VISIBLE);
		this.findViewById(R.id.confirmAddSuggestionButton).setTag(natureId);
		suggestionPlace.setHint(getResources().getString(R.string.suggest_a_place).trim());
		DisplayHelpers.setGlobalFont(this);
		// Outside dateCount 2, two or more places show Finalize, exactly one shows Next, and none
		// shows Skip. With dateCount 2, only Finalize shows, whatever the count.
		if (dateCount != 2) {
			if (selectedPlacesSave.size() >= 2) {
				this.findViewById(R.id.headerSkipButton).setVisibility(View.GONE);
				this.findViewById(R.id.headerNextButton).setVisibility(View.GONE);
				this.findViewById(R.id.headerFinalizeButton).setVisibility(View.VISIBLE);
			} else {
				this.findViewById(R.id.headerSkipButton).setVisibility(View.VISIBLE);
				this.findViewById(R.id.headerNextButton).setVisibility(View.GONE);
				this.findViewById(R.id.headerFinalizeButton).setVisibility(View.GONE);
				if (selectedPlacesSave.size() == 1) {
					this.findViewById(R.id.headerSkipButton).setVisibility(View.GONE);
					this.findViewById(R.id.headerNextButton).setVisibility(View.VISIBLE);
					this.findViewById(R.id.headerFinalizeButton).setVisibility(View.GONE);
				}
			}
		} else {
			this.findViewById(R.id.headerSkipButton).setVisibility(View.GONE);
			this.findViewById(R.id.headerNextButton).setVisibility(View.GONE);
			this.findViewById(R.id.headerFinalizeButton).setVisibility(View.VISIBLE);
		}
		suggestionPlace.setHint(getResources().getString(R.string.suggest_a_place).trim());
		// The hint asks for another place as soon as one is selected.
		if (selectedPlacesSave.size() >= 1) {
			suggestionPlace.setHint(getResources().getString(R.string.add_an_other_place));
		}
		final NewPollsActivity activity = this;
		// The previous resume's watchers are replaced, so each change is handled once.
		suggestionPlace.removeTextChangedListener(placeWatcher);
		suggestionPrompt.removeTextChangedListener(promptWatcher);
		// Text typed in the place field is moved into the prompt field and the place field is
		// emptied, so the prompt's watcher runs the search. The posted task runs after the current
		// edit event finishes.
		placeWatcher = new TextWatcher(){
		    public void afterTextChanged(Editable s) {
		    	final String typed = s.toString();
		    	new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						synchronized(this) {
							// Emptying the place field fires this watcher again with "", and this
							// check stops that second pass from doing anything.
							if (!typed.equals("")) {
								activity.findViewById(R.id.globalSuggestion).setVisibility(View.VISIBLE);
								suggestionPrompt.setText(typed);
								suggestionPlace.setText("");
								activity.lastItem.setVisibility(View.GONE);
								activity.lvListe.setVisibility(View.GONE);
							    NewPollsActivity.this.suggestionPrompt.setSelection(NewPollsActivity.this.suggestionPrompt.getText().length());
							}
						}
					}
				}, 1);
		    }
		    public void beforeTextChanged(CharSequence s, int start, 
		                int count, int after){}
		    public void onTextChanged(CharSequence s, int start, 
		                int before, int count){
		    }
		};
		suggestionPlace.addTextChangedListener(placeWatcher);
		// A non-empty prompt shows the results area and starts a place search. An empty prompt may
		// restore the chosen list and hide the keyboard. Both cases then clear the results area
		// and reset the place hint.
		promptWatcher = new TextWatcher(){
		    public void afterTextChanged(Editable s) {
		    	final String typedText = s.toString();
		    	new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						synchronized(this) {
							if (!typedText.isEmpty()) {
								lastValue = typedText.length();
								findViewById(R.id.placesDisplayLayout).setVisibility(View.VISIBLE);
								lvListe.setVisibility(View.GONE);
								NetworkHelpers NH = new NetworkHelpers(activity, NetworkHelpers.PLACE_SEARCH);
								HashMap<String, String> params = new HashMap<String,String>();
								params.put("input", typedText);
								double lat = gpsTracker.getLatitude();
								double lng = gpsTracker.getLongitude();
								// Coordinates are sent unless both equal -1. A position with only
								// one of them at -1 is still sent.
								if (lat != -1 || lng != -1) {
									params.put("lat", lat + "");
									params.put("lng", lng + "");
								}
								NH.importData(params);
							}
							else {
								// This branch returns early when nothing has focus, so the results
								// clearing below is skipped in that case.
								if (lastValue < 2) {
									activity.lvListe.clearTextFilter();
									activity.lvListe.setVisibility(View.VISIBLE);
									activity.lastItem.setVisibility(View.VISIBLE);
									findViewById(R.id.globalSuggestion).setVisibility(View.GONE);
									View v = activity.getCurrentFocus();
							        if (v == null)
							            return;
							        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
								}
							}
							// Any rows shown in placesDisplayLayout are removed after every prompt
							// change, whether or not a search was started.
							placesLayout = (LinearLayout) findViewById(R.id.placesDisplayLayout);
							placesLayout.removeAllViews();
							suggestionPlace.setHint(getResources().getString(R.string.suggest_a_place).trim());
							if (selectedPlacesSave.size() >= 1) {
								suggestionPlace.setHint(getResources().getString(R.string.add_an_other_place));
							}
						}
					}
				}, 1);
		    }
		    public void beforeTextChanged(CharSequence s, int start, 
		                int count, int after){}
		    public void onTextChanged(CharSequence s, int start, 
		                int before, int count){
		    }
		};
		suggestionPrompt.addTextChangedListener(promptWatcher);
		// All three header buttons call finalize and so lead to the final screen. They differ only
		// in the number passed.
		this.findViewById(R.id.headerNextButton).setOnClickListener(new View.OnClickListener()
		{
	    	@Override
			public void onClick(View v)
			{
				activity.finalize(1);
			}
		});
		this.findViewById(R.id.headerSkipButton).setOnClickListener(new View.OnClickListener()
		{
	    	@Override
			public void onClick(View v)
			{
				activity.finalize(2);
			}
		});
		this.findViewById(R.id.headerFinalizeButton).setOnClickListener(new View.OnClickListener()
		{
	    	@Override
			public void onClick(View v)
			{
				activity.finalize(3);
			}
		});
	}

    /**
     * Joins each selected place's JSON object with commas inside brackets. For example, two
     * free-text entries give [{"value":"A"},{"value":"B"}], and an empty list gives "[]". It also
     * stores the count in nbPlaces, then starts NewPoppFinalActivity.
     */
    private void finalize(int action) {
		String hashMapToJson = "";
		for (HashMap<String,String> place: selectedPlacesSave)
		{
			if (!hashMapToJson.isEmpty())
				hashMapToJson += ",";
			hashMapToJson += JSONValue.toJSONString(place);
		}
		jsonStringSelectedPlaces = "[" + hashMapToJson + "]";
		nbPlaces = selectedPlacesSave.size();
		startAnActivity(this, new NewPoppFinalActivity());
    }
    
    /**
     * Whatever the case, the results area is emptied at the end. selectedPlacesSave, chosenPlaces
     * and hasAnAdress must stay the same length and in the same order, because deletion removes
     * one index from all three.
     */
    public void clickHandle(View view) {
		switch (view.getId())
		{
		case R.id.headerNavImage:
			onBackPressed();
			break;
		case R.id.iconDelete:
			// The tag is the row position that getView set on this icon. Removing that index from
			// all three lists keeps them aligned, for example deleting position 1 of 3 leaves 2
			// entries in each.
			int pos = (Integer) view.getTag();
			selectedPlacesSave.remove(pos);
			chosenPlaces.remove(pos);
			hasAnAdress.remove(pos);
			adapter.notifyDataSetChanged();
			suggestionPlace.setHint(getResources().getString(R.string.suggest_a_place).trim());
			if (selectedPlacesSave.size() >= 1) {
				suggestionPlace.setHint(getResources().getString(R.string.add_an_other_place));
			}
			if (dateCount != 2) {
				if (selectedPlacesSave.size() > 1)
				{
					this.findViewById(R.id.headerNextButton).setVisibility(View.GONE);
					this.findViewById(R.id.headerFinalizeButton).setVisibility(View.VISIBLE);
					this.findViewById(R.id.headerSkipButton).setVisibility(View.GONE);
				} else {
					this.findViewById(R.id.headerFinalizeButton).setVisibility(View.GONE);
					if (selectedPlacesSave.size() == 1)
					{
						this.findViewById(R.id.headerNextButton).setVisibility(View.VISIBLE);
						this.findViewById(R.id.headerSkipButton).setVisibility(View.GONE);
					} else {
						this.findViewById(R.id.headerNextButton).setVisibility(View.GONE);
						this.findViewById(R.id.headerSkipButton).setVisibility(View.VISIBLE);
					}
				}
			}
			break;
		// A tapped search result is added as a place with an address, carrying its description and
		// id.
		case R.id.autocompleteItemLayout:
			HashMap<String, String> chosenPlace = new HashMap<String, String>();
			String placeReference = "";
			try {
				// If the tag is not a String, the cast throws and the current prompt text is added
				// as a free-text entry instead. That path leaves the header buttons unchanged.
				placeReference = (String) view.getTag();
			} catch (Exception e)
			{
				hmPlaces = new HashMap<String,String>();
				hmPlaces.put("value", suggestionPrompt.getText().toString());
				addToInflater(suggestionPrompt.getText().toString(), 0);
				selectedPlacesSave.add(hmPlaces);
				suggestionPrompt.setText("");
				break;
			}
			// The last place whose reference matches wins. With no match, chosenPlace stays empty,
			// so the description and id stored below are null.
			for (HashMap<String, String> place: places)
			{
				if (place.get("reference").equals(placeReference))
					chosenPlace = place;
			}
			NetworkHelpers NH = new NetworkHelpers(this, NetworkHelpers.PICK_PLACE);
			NH.importData(chosenPlace);
			HashMap<String, String> hmPlaces = new HashMap<String, String>();
			System.out.println(chosenPlace.toString());
			hmPlaces.put("value", chosenPlace.get("description"));
			addToInflater(chosenPlace.get("description"), 1);
			// Search picks are marked "GooglePlace" and carry an "id", while free-text entries
			// hold only "value".
			hmPlaces.put("type", "GooglePlace");
			hmPlaces.put("id", chosenPlace.get("_id"));
			selectedPlacesSave.add(hmPlaces);
			suggestionPrompt.setText("");
			if (dateCount != 2) {
				if (selectedPlacesSave.size() > 1)
				{
					this.findViewById(R.id.headerNextButton).setVisibility(View.GONE);
					this.findViewById(R.id.headerFinalizeButton).setVisibility(View.VISIBLE);
					this.findViewById(R.id.headerSkipButton).setVisibility(View.GONE);
				} else {
					this.findViewById(R.id.headerFinalizeButton).setVisibility(View.GONE);
					if (selectedPlacesSave.size() == 1)
					{
						this.findViewById(R.id.headerNextButton).setVisibility(View.VISIBLE);
						this.findViewById(R.id.headerSkipButton).setVisibility(View.GONE);
					} else {
						this.findViewById(R.id.headerNextButton).setVisibility(View.GONE);
						this.findViewById(R.id.headerSkipButton).setVisibility(View.VISIBLE);
					}
				}
			}
			break;
		case R.id.confirmAddSuggestionButton:
			// Prompts that are blank after trimming are ignored, so no empty entry is added.
			if (!suggestionPrompt.getText().toString().trim().equals("")) {
				this.hmPlaces = new HashMap<String,String>();
				this.hmPlaces.put("value", suggestionPrompt.getText().toString());
				addToInflater(suggestionPrompt.getText().toString(), 0);
				selectedPlacesSave.add(this.hmPlaces);
				suggestionPrompt.setText("");
				if (dateCount != 2) {
					if (selectedPlacesSave.size() > 1)
					{
						this.findViewById(R.id.headerNextButton).setVisibility(View.GONE);
						this.findViewById(R.id.headerFinalizeButton).setVisibility(View.VISIBLE);
						this.findViewById(R.id.headerSkipButton).setVisibility(View.GONE);
					} else {
						this.findViewById(R.id.headerFinalizeButton).setVisibility(View.GONE);
						if (selectedPlacesSave.size() == 1)
						{
							this.findViewById(R.id.headerNextButton).setVisibility(View.VISIBLE);
							this.findViewById(R.id.headerSkipButton).setVisibility(View.GONE);
						} else {
							this.findViewById(R.id.headerNextButton).setVisibility(View.GONE);
							this.findViewById(R.id.headerSkipButton).setVisibility(View.VISIBLE);
						}
					}
				}
			}
			break;
		default:
			break;
		}
		placesLayout = (LinearLayout) findViewById(R.id.placesDisplayLayout);
		placesLayout.removeAllViews();
    }

	/**
	 * Hides the loading spinner when a network call fails.
	 */
	public void onNetworkError()
	{
		this.findViewById(R.id.spinnerFrame).setVisibility(View.GONE);
	}
	
	/**
	 * Back opens the time picker screen instead of simply closing this one.
	 */
	@Override
	public void onBackPressed()
	{
		startAnActivity(this, new TimePickerActivity());
	}

	// Splits at the first delimiter; the tail also skips the character right after it.
	public static String[] splitOnFirst(String str, char delimiter)
	{
		// For example, "Cafe, 1 Main St" gives idx 4, so the result is "Cafe" and "1 Main St".
		// Without the delimiter idx is -1 and substring throws. It also throws when the delimiter
		// is the last character, as in "Cafe,", since idx+2 then passes the end.
		int idx = str.indexOf(delimiter);

		String before;
		String after;

		before = str.substring(0,  idx);
		after = str.substring(idx+2);
		return new String[] {before, after};
	}

	/**
	 * Renders the chosen places, showing places from a search as a name line and an address line
	 * and free text as a single line. Each row's delete icon carries its position.
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private ArrayList<String> values;
		private ArrayList<Boolean> hasAnAdress;

		public MySimpleArrayAdapter(Context context, ArrayList<String> values, ArrayList<Boolean> hasAnAdress) {
			super(context, R.layout.autocomplete_adding_item, values);
			this.context = context;
			// super gets the live list, so getCount follows chosenPlaces. These fields only hold
			// copies until getView replaces them.
			this.values = new ArrayList<String>(values);
			this.hasAnAdress = new ArrayList<Boolean>(hasAnAdress);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call, and convertView is not reused.
			View rowView = inflater.inflate(R.layout.autocomplete_adding_item, parent, false);
			String nameAndAddress[];
			TextView textSecondView = (TextView) rowView.findViewById(R.id.secondLine);
			TextView textFirstView = (TextView) rowView.findViewById(R.id.firstLine);
			EditText promptPlace = (EditText) rowView.findViewById(R.id.suggestionPlace);
			ImageView iconDelete = (ImageView) rowView.findViewById(R.id.iconDelete);
			// Points rows at the activity's current lists so that deletions show up.
			values = NewPollsActivity.this.chosenPlaces;
			hasAnAdress = NewPollsActivity.this.hasAnAdress;
			// Entries that have an address are split at their first comma. If that split throws,
			// the whole text goes on the first line and the second line is hidden.
			if (hasAnAdress.get(position)) {
				try {
					nameAndAddress = NewPollsActivity.splitOnFirst(values.get(position), ',');
					textFirstView.setText(nameAndAddress[0]);
					textSecondView.setText(nameAndAddress[1]);
				} catch (Exception e) {
					textFirstView.setText(values.get(position));
					textSecondView.setVisibility(View.GONE);
				}
			} else {
				if (hasAnAdress.get(position) == null) {
					promptPlace.setVisibility(View.VISIBLE);
					textSecondView.setVisibility(View.GONE);
					textFirstView.setText(8);
				} else {
					textFirstView.setText(values.get(position));
					textSecondView.setVisibility(View.GONE);
				}
			}
			// clickHandle reads this position back when the icon is tapped to delete the row.
			iconDelete.setTag(position);
			return rowView;
		}

		@Override
		public int getCount() {
			return super.getCount();
		}
	}

	/**
	 * Appends a chosen entry, where placeOrNot 0 means free text and any other value means a place
	 * with an address. It then rebuilds the adapter, shows the chosen list in place of the
	 * suggestion panel, and moves focus to the place field.
	 */
	private void addToInflater(String string, int placeOrNot) {
		chosenPlaces.add(string);
		if (placeOrNot == 0)
			hasAnAdress.add(false);
		else
			hasAnAdress.add(true);
		adapter = new MySimpleArrayAdapter(this, chosenPlaces, hasAnAdress);
		lvListe.setAdapter(adapter);
		lvListe.setVisibility(View.VISIBLE);
		findViewById(R.id.globalSuggestion).setVisibility(View.GONE);
		findViewById(R.id.globalSuggestion).setVisibility(View.GONE);
		lvListe.setVisibility(View.VISIBLE);
		lastItem.setVisibility(View.VISIBLE);
		suggestionPlace.requestFocus();
		placesLayout = (LinearLayout) findViewById(R.id.placesDisplayLayout);
		placesLayout.removeAllViews();
		final NewPollsActivity activity = this;
		suggestionPlace.setHint(getResources().getString(R.string.suggest_a_place).trim());
		if (selectedPlacesSave.size() >= 1) {
			suggestionPlace.setHint(getResources().getString(R.string.add_an_other_place));
		}
		// Hiding the keyboard is posted for later, after the focus change above has taken effect.
		// Nothing is hidden if no view has focus.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				synchronized(this) {
					View v = activity.getCurrentFocus();
			        if (v != null)
			        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}, 1);
	}
}
