package com.torvirel.wepopp.activities.creation;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torvirel.wepopp.R;
import com.torvirel.wepopp.helpers.DateListAdapter;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.structure.WePopp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The Activity allowing the user to pick suggested meeting times
 *
 */
public class TimePickerActivity extends CreationActivity {

	/**
	 * Shares selectedDatesTimesList with the adapter built in onCreate, and onTimeAdded adds each
	 * new time to both, so the list and the adapter stay in step.
	 */
	private DateListAdapter dateAdapter;
	private DateFormat timeFormat;
	private ListView dateListView;
	private TimePicker timePicker;
	private Button addButton;
	private TextView headerNext;
	private int dateNumber;
	/** True just after times were added to the list */
	private boolean afterAddition;
	private TextView messageStart;
	private TextView messageTime;
	private TextView messageMiddle;
	private TextView messageEnd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timepicker);
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.navigation_window_title);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		TextView title = (TextView)findViewById(R.id.headerTitle);
		title.setText(getResources().getString(R.string.add_times));
		headerNext = (TextView)findViewById(R.id.headerNextButton);
		headerNext.setVisibility(View.VISIBLE);
		dateListView = (ListView) findViewById(R.id.dateList);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		addButton = (Button) findViewById(R.id.addTime);
		messageStart = (TextView)findViewById(R.id.messageStart);
		messageTime = (TextView)findViewById(R.id.messageTime);
		messageMiddle = (TextView)findViewById(R.id.messageMiddle);
		messageEnd = (TextView)findViewById(R.id.messageEnd);
		afterAddition = false;
		
		//Get the 24 or 12 hour preference from the preferences system of the phone
		boolean is24hour = android.text.format.DateFormat.is24HourFormat(this);
		timePicker.setIs24HourView(is24hour);
		//Find the locale to get the good time input
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		//Getting the good options (number of hours) by looking at the Locale and the preferences' phone
		if(timeFormat instanceof SimpleDateFormat) {
		    String pattern = ((SimpleDateFormat) timeFormat).toPattern();
		    if(is24hour) {
		        // In 24-hour mode "h" becomes "H" and the AM/PM marker is dropped, e.g. "h:mm a"
		        // becomes "H:mm". Otherwise "HH:mm" becomes "hh:mm a". The marker is removed
		        // before " a" is appended, so it never appears twice.
		        timeFormat = new SimpleDateFormat(pattern.replace("h", "H").replace(" a",""), Locale.getDefault());
		    }
		    else {
		        timeFormat = new SimpleDateFormat(pattern.replace("H", "h").replace(" a","").concat(" a"), Locale.getDefault());
		    }

		}

		//Disabling the add button whenever a date is not selected
		addButton.setEnabled(false);
		messageStart.setText(R.string.you_should_select_a_date);
		// The adapter gets the same list that onTimeAdded and onTimeDeleted change.
		dateAdapter = new DateListAdapter(this, selectedDatesTimesList, timeFormat);
		dateListView.setAdapter(dateAdapter);

		//Event handlers for the time picker
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				eventHandler(); //Event handler called if the time changes
				
			}
		});
		/**
		 * Handler to set the minutes values only at the quarters
		 */
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Snaps the minute to a quarter. A step of +1 from a quarter moves to the next
				// quarter; any other value drops to the quarter below. For example 30→31 gives 45,
				// 30→29 gives 15, 0→59 gives 45, and 45→46 gives 60, which wraps to 0 without
				// changing the hour.
				if(minute%15 != 0)
				{
					//We choose the good value among 0, 15, 30, 45 when rounding the number
					int timesFifteen = minute-minute%15;
					minute = timesFifteen+((minute == timesFifteen+1)?15:0);
					if(minute == 60)
					{
						minute  = 0;
					}
					// The new value is a multiple of 15, so the callback it triggers skips this
					// block.
					view.setCurrentMinute(minute);
				}
				eventHandler(); //Don't forget the handler
				
			}
		});

		//Rounding up to the next quarter for the displayed values; from 45 on that is the next hour

		int nextQuarter = timePicker.getCurrentMinute()+15-timePicker.getCurrentMinute()%15;
		timePicker.setCurrentMinute(nextQuarter%60);
		if(nextQuarter == 60)
			timePicker.setCurrentHour((timePicker.getCurrentHour()+1)%24);

		//Settings the good font
		DisplayHelpers.setGlobalFont(this);
		eventHandler();
	}
	
	@Override
	public void onPause() {
		((WePopp) getApplication()).setIsAppRunning(false, this);
		super.onPause();
	}

	@Override
	public void onResume() {
		((WePopp)getApplication()).setIsAppRunning(true,this);
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Handler when clicking on the check all button
	 * - deselects or select all the dates of the ListView
	 * - calls the event handler to manage the changes into the interface 
	 * @param view
	 */
	public void selectAll(View view)
	{
		// The tag must be a Boolean. True deselects every date; false selects them all.
		if((Boolean)view.getTag())
		{
			dateAdapter.selectAll(false);
		}
		else
		{
			dateAdapter.selectAll(true);
		}
		eventHandler();
	}

	/**
	 * Handler when a date item is clicked : select or unselect it
	 * Just after an addition, clicking a date that is not selected
	 * first deselects all the dates
	 * @param view
	 */
	public void onDateItemClick(View view)
	{


		// On the first click after times were added, clicking an unselected date starts a fresh
		// selection with only that date. Clicking a date that is already selected just deselects
		// it.
		if(afterAddition)
		{	
			afterAddition = false;
			if(!dateAdapter.getSelectedDates().contains((Calendar)view.getTag()))
			{
				dateAdapter.selectAll(false);
			}
		}

		dateAdapter.toggleSelect((Calendar)view.getTag());

		eventHandler();
	}

	/**
	 * Call the handler on pressing the add button
	 * - add the time(s) to the list of the selected dates/times
	 * - calls the eventHandler to update the interface
	 * @param view
	 */
	public void onTimeAdded(View view)
	{
		for(Calendar date : this.dateAdapter.getSelectedDates())
		{
			// Built the same way as in eventHandler: the picked date, the picker's hour and
			// minute, and zero seconds and milliseconds. contains() depends on Calendar.equals, so
			// both places must keep this construction identical.
			Calendar now = Calendar.getInstance();
			now.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			// A date/time that is already suggested is skipped. afterAddition is set only when at
			// least one time is really added.
			if(!selectedDatesTimesList.contains(now))
			{
				selectedDatesTimesList.add(now);
				this.dateAdapter.add(now);				
				afterAddition = true;
			}
		}
		eventHandler();
	}
	
	/**
	 * Handler called when the user delete a date at the top of the creation interface
	 * Deletes the date in the global selected set and in the date adapter
	 * @param view
	 */
	public void onTimeDeleted(View view)
	{
		Calendar timeToDelete = (Calendar)view.getTag();

		// Removed from both the shared list and the adapter, so the two stay in step.
		selectedDatesTimesList.remove(timeToDelete);//Delete date from general Dates list of the saught creation
		dateAdapter.remove(timeToDelete); // and from the date adapter list

		eventHandler(); //calling the handler
	}
	
	/**
	 * Called when the user presses the back button: goes back to the calendar
	 */
	@Override
	public void onBackPressed()
	{
		startAnActivity(this, new CalendarActivity());
	}

	/**
	 * Handles the click on the header, either call this function
	 * or the function onBackPressed()
	 * @param view
	 */
	public void clickHandle(View view)
	{
		switch(view.getId())
		{
		case R.id.headerNavImage:
			this.onBackPressed();
			break;
		case R.id.headerNextButton:
			// dateCount becomes 2 when the shared list has more than 2 entries or the adapter has
			// 3 or more; otherwise it is 1.
			if(selectedDatesTimesList.size() > 2)
			{
				dateCount = 2;
			}
			else
			{
				dateCount = 1;
			}
			if((dateAdapter.getCount() - 1) > 1)
			{
				dateCount = 2;
			}
			startAnActivity(this, new NewPollsActivity());
			break;
		}
	}
	
	/**
	 * Manages the modification into the interface
	 * - updates the messages and the add button depending on the selected dates
	 * - manages the case where the time to be added is already taken by 
	 * one of the suggested dates/times of the creation
	 */
	public void eventHandler()
	{

		// Re-run after every change to the picker, the selection or the list, to rebuild the
		// messages and the add button's state.
		ArrayList<Calendar> reallySelectedDates = dateAdapter.getSelectedDates();
		//Initialization of the ArrayList that will contain the dates that are valid
		//and can be selected with the same times
		ArrayList<Calendar> correctDates;
		//If there is no date selected :
		//disable the add button and hide the messages
		if(reallySelectedDates.size() == 0)
		{
			addButton.setEnabled(false);
			messageStart.setVisibility(View.VISIBLE);
			messageStart.setText(R.string.you_should_select_a_date);
			addButton.setBackgroundResource(R.drawable.add_button_disabled);
			messageTime.setVisibility(View.GONE);
			messageMiddle.setVisibility(View.GONE);
			messageEnd.setVisibility(View.GONE);
		}
		//Else We have to test if the selected time to be added corresponds
		//to dates that are already suggested in the selectedTime list of the activities		
		else
		{
			correctDates = new ArrayList<Calendar>();
			int alreadySuggested = 0; /** Number of time already suggested */
			for(Calendar date : reallySelectedDates)
			{
				// Must match the Calendar built in onTimeAdded, otherwise contains() never matches
				// and times already added would still be counted as addable.
				Calendar now = Calendar.getInstance();
				now.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				now.set(Calendar.SECOND, 0);
				now.set(Calendar.MILLISECOND, 0);
				if(!selectedDatesTimesList.contains(now))//Checking that the date is not on the list of already selected times
				{
					correctDates.add(now);
				}
				else
				{
					alreadySuggested ++;
				}
			}
			
			//If no time can be added
			if(correctDates.size() == 0)
			{
				messageStart.setVisibility(View.GONE);
				messageMiddle.setVisibility(View.VISIBLE);
				//We disable the button and display other message than
				//"... and ..."
				messageMiddle.setText(getResources().getString(R.string.added_to) + " " + alreadySuggested);
				addButton.setEnabled(false);
				addButton.setBackgroundResource(R.drawable.add_button_disabled);
				messageEnd.setText(getResources().getQuantityString(R.plurals.dates, alreadySuggested, alreadySuggested));
				messageEnd.setVisibility(View.VISIBLE);

			}
			//Else we show the valid date(s) to add to the creation of the polls
			else if(correctDates.size() <= 2)
			{
				addButton.setEnabled(true);
				addButton.setBackgroundResource(R.drawable.add_button);
				messageStart.setVisibility(View.VISIBLE);
				messageStart.setText(R.string.add);
				messageMiddle.setVisibility(View.VISIBLE);
				messageMiddle.setText(getResources().getString(R.string.to_spaces));
				messageEnd.setVisibility(View.VISIBLE);
				// Starts empty so the first day is written without "and"; with at most two days
				// the result reads like "Monday and Tuesday".
				messageEnd.setText(""); // because of the loop that automatically adds each day to be put
				for(Calendar date : correctDates)
				{
					if(messageEnd.getText().length() <= 1)
					{
						messageEnd.setText(date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,Locale.getDefault()));
					}
					else
					{
						messageEnd.setText(messageEnd.getText()+" "
								+getResources().getString(R.string.and)+" " +
								date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,Locale.getDefault()));
					}
				}
			}
			//More than two dates to display
			else
			{
				messageStart.setVisibility(View.VISIBLE);
				messageStart.setText(R.string.add);
				messageMiddle.setVisibility(View.VISIBLE);
				messageMiddle.setText(getResources().getString(R.string.to_spaces) + " "+ correctDates.size());
				addButton.setEnabled(true);
				addButton.setBackgroundResource(R.drawable.add_button);
				messageEnd.setVisibility(View.VISIBLE);
				messageEnd.setText(getResources().getQuantityString(R.plurals.dates, correctDates.size(), correctDates.size()));
			}
			
			messageTime.setVisibility(View.VISIBLE);
			messageTime.setText(timeFormat.format(fromPickerToDate()));
			
		}

	}

	/**
	 * Only the hour and minute matter, for display through timeFormat. The date part is today and
	 * is never shown.
	 */
	public Date fromPickerToDate()
	{
		Calendar toReturn = Calendar.getInstance();
		toReturn.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		toReturn.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		return toReturn.getTime();
		
	}

}
