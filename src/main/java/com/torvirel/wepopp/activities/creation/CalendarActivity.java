/*
 * Runs the date-picking step of the creation flow. A grid backed by CalendarAdapter shows the
 * days. Each tap toggles that day both in the inherited selectedDatesTimesList and in the adapter,
 * then refreshes the count text. Next requires at least one date and passes all state to
 * TimePickerActivity through startAnActivity, while Back returns to NewPoppActivity.
 */
package com.torvirel.wepopp.activities.creation;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.torvirel.wepopp.R;
import com.torvirel.wepopp.helpers.CalendarAdapter;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.structure.WePopp;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarActivity extends CreationActivity {
	private Calendar 			calendar;
	private GridView 			grid;
	private CalendarAdapter 	ca;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		calendar = Calendar.getInstance();

		setContentView(R.layout.activity_calendar);
		ActionBar actionBar = getActionBar(); 
		actionBar.setCustomView(R.layout.navigation_window_title);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// Header setup
		TextView title = (TextView)findViewById(R.id.headerTitle);
		title.setText(getResources().getString(R.string.when_are_you_available));
		findViewById(R.id.headerNextButton).setVisibility(View.VISIBLE);


		grid = (GridView)findViewById(R.id.calendarGrid);
		ca = new CalendarAdapter(this, selectedDatesTimesList, 26);
		grid.setAdapter(ca);
		updateText();
		
		DisplayHelpers.setGlobalFont(this);
	}

	@Override
	public void onPause() {
		((WePopp)getApplication()).setIsAppRunning(false, this);
		super.onPause();
	}

	@Override
	public void onResume() {
		((WePopp)getApplication()).setIsAppRunning(true, this);

		super.onResume();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The adapter is rebuilt from the current selections after a configuration change, using
		// the same arguments as in onCreate, and taps go to the new one.
		ca = new CalendarAdapter(this, selectedDatesTimesList, 26);
		grid.setAdapter(ca);
	}
	
	/**
	 * The tapped cell's tag holds its Calendar. That same object is marked with millisecond 1,
	 * which updateText counts as a date picked here.
	 */
	public void clickOnCalendar(View v) {
		Calendar		date = (Calendar)v.getTag();
		ArrayList<Calendar>	toRemove = new ArrayList<Calendar>();
		date.set(Calendar.MILLISECOND, 1);
		
		// check if selected
		boolean saved = false;
		// Days match by DAY_OF_YEAR only, so the same day in another year counts as already
		// selected.
		for(Calendar c: selectedDatesTimesList) {
			if (c.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
				saved = true;
				break ;
			}
		}

		if (saved == true) {
			ca.remove(date);
			// Removes every entry for that day, and i-- keeps the loop from skipping the item that
			// shifts into the removed slot. Example: two entries for March 5 at indexes 0 and 1
			// are both removed.
			for(int i=0; i < selectedDatesTimesList.size(); i++) {
				if (selectedDatesTimesList.get(i).get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
					selectedDatesTimesList.remove(selectedDatesTimesList.get(i));
					i--;
				}
			}
		}
		else {
			ca.add(date);
			// contains compares with Calendar.equals, which includes the full time, so it only
			// guards against the exact same instant.
			if (!selectedDatesTimesList.contains(date)) {
				selectedDatesTimesList.add(date);
			}			
		}
		
		selectedDatesTimesList.removeAll(toRemove);
		updateText();
	}

    @Override
    public void onBackPressed() { startAnActivity(this, new NewPoppActivity()); }

	public void clickHandle(View v) { 
		switch(v.getId()) {
			case R.id.headerNavImage:
				onBackPressed();
				break ;
			case R.id.headerNextButton:

				if (selectedDatesTimesList.isEmpty())
				{
					TextView chosenDatesNb = (TextView)findViewById(R.id.CalendarDisplayDatesNb);
					String choose_one_date = getResources().getString(R.string.choose_one_date);
					chosenDatesNb.setText(choose_one_date);
				}
				else
				{
					// With two or more dates dateCount becomes 2; with one it keeps the "size"
					// value from the intent, which is -1 when absent.
					if (selectedDatesTimesList.size() >= 2)
						dateCount = 2;
					startAnActivity(this, new TimePickerActivity());
				}
				break ;
		}
	}

	public void updateText() {
		// Counts only entries marked with millisecond 1. Three marked dates give the plural string
		// with 3, one gives the singular string, and an empty list clears the text.
		int count = 0;
		for(Calendar c : selectedDatesTimesList) {
			if (c.get(Calendar.MILLISECOND) == 1)
				count++;
		}

		String resultString = (count > 1) ?
				getResources().getString(R.string.you_selected_x_dates, count)
				: getResources().getString(R.string.you_selected_1_date, count);
		TextView chosenDatesNb = (TextView)findViewById(R.id.CalendarDisplayDatesNb);
		chosenDatesNb.setText(selectedDatesTimesList.isEmpty() ? "" : resultString);
	}
}
