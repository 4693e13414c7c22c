/*
 * Screen where the user picks a time of day for a suggestion on two scrolling wheels, one of hours
 * 00 to 23 and one of minutes in steps of five. Each wheel's list has two blank rows at each end
 * as padding. While a list scrolls, its listener finds the row nearest the middle, highlights it
 * through the adapter and updates hour and minute. When scrolling stops, it snaps that row to the
 * center. Each time change rewrites the prompt field in the locale's short time style, and clicks
 * go to EventHelpers.
 */
package com.torvirel.wepopp.add_suggestion;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvirel.wepopp.R;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.EventHelpers;
import com.torvirel.wepopp.structure.Poll;
import com.torvirel.wepopp.structure.WePopp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class TimePickActivity extends Activity
	{

	/**
	 * Chosen time, set from the clock in onCreate; minute is kept as a multiple of five.
	 */
	int hour, minute;
	public Poll poll;
    public int teamId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_pick);
		
		// Setting up the ActionBar
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.navigation_window_title);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		// Processing data from the previous activity
		Intent previousIntent = getIntent();
		try {
			poll = new Poll(new JSONObject(previousIntent.getStringExtra("pollBackbone")));
			// teamId is -1 when the extra is absent.
			teamId = previousIntent.getIntExtra("teamId", -1);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		final ListView hoursListView = (ListView) findViewById(R.id.pickHour);
		// Hour h sits at position h + 2, so values fill positions 2 to 25 between two blank rows
		// at each end.
		String[] hours = new String[] { " ", " ", "00", "01", "02", "03",
				"04", "05", "06", "07", "08", "09", "10",
				"11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
				"21", "22", "23" , " ", " "};
		ArrayList<String> hoursList = new ArrayList<String>();
		for (int i = 0; i < hours.length; i++)
			hoursList.add(hours[i]);
		final StableArrayAdapter hoursAdapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, hoursList);
		hoursListView.setAdapter(hoursAdapter);

		final ListView minutesListView = (ListView) findViewById(R.id.pickMinute);
		// Minute m sits at position m / 5 + 2, e.g. 30 at position 8; values fill positions 2 to
		// 13.
		String[] minutes = new String[] { " ", " ", "00", "05", "10", "15", "20",
				"25", "30", "35", "40", "45", "50", "55" , " ", " "};
		ArrayList<String> minutesList = new ArrayList<String>();
		for (int i = 0; i < minutes.length; i++)
			minutesList.add(minutes[i]);
		final StableArrayAdapter minutesAdapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, minutesList);
		minutesListView.setAdapter(minutesAdapter);
		// Only the minute list switches to the minute row layout; the hour list keeps the
		// adapter's default hour row.
		minutesAdapter.setRowLayoutId(R.layout.minute_picker_row);

		hoursListView.setOnScrollListener(new OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				switch (scrollState)
				{
					case OnScrollListener.SCROLL_STATE_IDLE:
						// When the rows stop moving, center to the closest one.
						int firstVisibleItem = view.getFirstVisiblePosition();
						int lastVisibleItem = view.getLastVisiblePosition();
						// Index of the middle visible child, counted from the first visible one;
						// e.g. rows 4 to 10 visible gives (10 - 4) / 2 = 3.
						int centerItem = (lastVisibleItem - firstVisibleItem) / 2;
						View item = view.getChildAt(0);
						// When more than half of the top row has scrolled out, the center moves
						// one row lower, e.g. rows 4 to 9 give (9 - 4 + 1) / 2 = 3 instead of 2.
						if (item != null && item.getTop() < (-(item.getHeight() / 2)))
							centerItem = (lastVisibleItem - firstVisibleItem + 1) / 2;
						// The row is placed so its top lies at half of the list height minus the
						// row height, which centers it vertically.
						View v = view.getChildAt(centerItem);
						((ListView) view).setSelectionFromTop(centerItem + firstVisibleItem, (view.getHeight() - v.getHeight()) / 2);
					break;
					default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				int firstVisibleItemInt = view.getFirstVisiblePosition();
				int lastVisibleItem = view.getLastVisiblePosition();
				int centerItem = (lastVisibleItem - firstVisibleItemInt) / 2;
				View item = view.getChildAt(0);
				if (item != null && item.getTop() < (-(item.getHeight() / 2)))
					centerItem = (lastVisibleItem - firstVisibleItemInt + 1) / 2;
				// To account for non-highlighted rows below the one we want highlighted
				View v = view.getChildAt(centerItem);
				if (v == null)
					return;
				final int pos = centerItem + firstVisibleItemInt;
				// Positions 0, 1, 26 and 27 are padding, so a centered blank row changes neither
				// the highlight nor the time.
				if (pos <= 1 || pos >= 26)
					return;
				// Highlight the centered row
				if (hoursAdapter.selectedItem != pos)
				{
					/*
					 * Hour 0 := position 2 
					 * Hour 1 := position 3
					 * Hour 2 := position 4 
					 * Hour 3 := position 5...
					 */
					hoursAdapter.setSelectedItem(centerItem + firstVisibleItemInt);
					// Rebind
					hoursAdapter.notifyDataSetChanged();
				}
				// updateTime takes minute first; the hour is the position minus 2, e.g. position 9
				// gives hour 7, and the current minute is kept.
				updateTime(minute, centerItem + firstVisibleItemInt - 2);

			}
		});

		minutesListView.setOnScrollListener(new OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				switch (scrollState)
				{
					case OnScrollListener.SCROLL_STATE_IDLE:
						// When the rows stop moving, center to the closest one.
						int firstVisibleItem = view.getFirstVisiblePosition();
						int lastVisibleItem = view.getLastVisiblePosition();
						int centerItem = (lastVisibleItem - firstVisibleItem) / 2;
						View item = view.getChildAt(0);
						if (item != null && item.getTop() < (-(item.getHeight() / 2)))
							centerItem = (lastVisibleItem - firstVisibleItem + 1) / 2;
						View v = view.getChildAt(centerItem);
						((ListView) view).setSelectionFromTop(centerItem + firstVisibleItem, (view.getHeight() - v.getHeight()) / 2);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Everything here is pretty much the same than the previous listener
				int firstVisibleItemInt = view.getFirstVisiblePosition();
				int lastVisibleItem = view.getLastVisiblePosition();
				int centerItem = (lastVisibleItem - firstVisibleItemInt) / 2;
				View item = view.getChildAt(0);
				if (item != null && item.getTop() < (-(item.getHeight() / 2)))
					centerItem = (lastVisibleItem - firstVisibleItemInt + 1) / 2;
				View v = view.getChildAt(centerItem);
				if (v == null)
					return;
				final int pos = centerItem + firstVisibleItemInt;
				// Blank rows at positions 0, 1, 14 and 15 are ignored; only positions 2 to 13 hold
				// minute values.
				if (pos <= 1 || pos >= 14)
					return;
				// Highlight the centered row
				if (minutesAdapter.selectedItem != pos)
				{
					/*
					 * Minute 0 := position 2 
					 * Minute 5 := position 3
					 * Minute 10 := position 4 
					 * Minute 15 := position 5...
					 */
					minutesAdapter.setSelectedItem(centerItem + firstVisibleItemInt);
					// Rebind
					minutesAdapter.notifyDataSetChanged();
				}
				// Position p gives minute (p - 2) * 5, e.g. position 8 gives 30; the current hour
				// is kept.
				updateTime((centerItem + firstVisibleItemInt - 2) * 5, hour);
			}
		});

		// The -1 values make the updateTime call below see a change, so the label is written on
		// creation.
		hour = -1;
		minute = -1;

        Calendar c = Calendar.getInstance();
		// The current minute is rounded down to a five-minute step, e.g. 14:37 becomes 14:35.
		updateTime((c.get(Calendar.MINUTE)/5)*5, c.get(Calendar.HOUR_OF_DAY));
		// Uses the same position mapping as the scroll listeners, so 14:35 selects hour row 16 and
		// minute row 9.
		hoursAdapter.setSelectedItem(hour + 2);
		minutesAdapter.setSelectedItem(minute / 5 + 2);
	}

    /**
     * Stores a new time and refreshes the label only when it differs from the stored one; the
     * parameters come minute first.
     */
    public void updateTime(int minute, int hour){
        if(minute != this.minute || hour != this.hour){
            this.minute = minute;
            this.hour = hour;
            updateHourLabel();
        }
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

		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(getResources().getString(R.string.another_time));

		ListView hoursListView = (ListView) findViewById(R.id.pickHour);
		ListView minutesListView = (ListView) findViewById(R.id.pickMinute);

		final int margin=dpToPx(80);
		// Scrolls each wheel so the chosen row sits 80 dp below the list top.
		hoursListView.setSelectionFromTop(hour+2,margin);
		minutesListView.setSelectionFromTop(minute/5+2,margin);

        updateHourLabel();
		DisplayHelpers.setGlobalFont(this);
	}

    private void updateHourLabel(){
        try {
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("H:m");
            // The time is parsed into a Date only to be reformatted; e.g. hour 9 and minute 5 give
            // "9:5", which pattern H:m reads as 09:05.
            Date date = inputDateFormat.parse(hour+":"+minute);

            // The Joda style "-S" means no date part and a short time, so the label follows the
            // locale's own clock format.
            SimpleDateFormat outputDateFormat = new SimpleDateFormat(DateTimeFormat.patternForStyle("-S",getResources().getConfiguration().locale));
            ((TextView) findViewById(R.id.promptSuggestion)).setText(outputDateFormat.format(date));
        } catch(ParseException e){
            e.printStackTrace();
        }
    }
	
	/**
	 * The screen is not closed here after the click is handled.
	 */
	public void clickHandle(View v){
		EventHelpers EvH= new EventHelpers(this);
		EvH.clickHandle(v);
	}
	
	/**
	 * Adapter for one wheel that gives each string a fixed id and styles rows by their distance
	 * from selectedItem: red at 24 sp for the selected row, grey at 16 sp for its direct
	 * neighbours, and lighter grey at 16 sp for the rest.
	 */
	private class StableArrayAdapter extends ArrayAdapter<String>
	{

		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
		public int selectedItem;
        public int rowLayoutId;

		public StableArrayAdapter(Context context, int textViewResourceId, List<String> objects)
		{
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i)
			{
				// Repeated strings such as the blank padding rows share one id, the index of their
				// last occurrence.
				mIdMap.put(objects.get(i), i);
			}
			// Starts on position 1, a padding row, until the activity selects a real row.
			selectedItem = 1;
            rowLayoutId = R.layout.hour_picker_row;
		}

        public void setRowLayoutId(int rowLayoutId){
            this.rowLayoutId = rowLayoutId;
        }

		public void setSelectedItem(int i)
		{
			this.selectedItem = i;
		}

		@Override
		public long getItemId(int position)
		{
			String item = getItem(position);
			return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{

			View row = convertView;
			// Only a new row is inflated, from the layout set at that moment; colour and size are
			// set on every call because a reused row keeps the styling of its previous position.
			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(rowLayoutId, parent, false);
			}

			TextView tv = (TextView) row.findViewById(R.id.value);
			tv.setText(getItem(position));

			if (position == selectedItem)
			{
				tv.setTextColor(getResources().getColor(R.color.$red));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			}
			else if (Math.abs(position - selectedItem) == 1)
			{
				tv.setTextColor(getResources().getColor(R.color.$textGrey));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			else
			{
			tv.setTextColor(getResources().getColor(R.color.$mediumLightGrey));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}

			return row;

		}

	}


	public int dpToPx(int dp)
	{
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Converts with the horizontal physical density xdpi over the 160 baseline, e.g. 80 dp at
		// 320 xdpi gives 160 px.
		int px = Math.round(dp * (displayMetrics.xdpi / (float)DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	public void onNetworkError(){
		// After a failed request the spinner is hidden and the submit button is shown again.
		findViewById(R.id.spinner).setVisibility(View.GONE);
		findViewById(R.id.confirmAddSuggestionButton).setVisibility(View.VISIBLE);
	}
	
}
