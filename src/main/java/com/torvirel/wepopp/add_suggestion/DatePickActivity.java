package com.torvirel.wepopp.add_suggestion;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvirel.wepopp.R;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.EventHelpers;
import com.torvirel.wepopp.structure.Poll;
import com.torvirel.wepopp.structure.WePopp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calendar activity for picking a date for a calendar poll category.
 */


@SuppressLint("NewApi")
public class DatePickActivity extends Activity{

	public int teamId;
	public Poll poll;
	public Calendar calendar;
	public ArrayList<Date> selectedDates;
	public ArrayList<String> proposedDates;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		calendar=Calendar.getInstance();
		selectedDates=new ArrayList<Date>();
		proposedDates=new ArrayList<String>();
		
		if(getIntent().hasExtra("dates")) {
			for(String dateSuggested : getIntent().getStringArrayListExtra("dates")) {
				proposedDates.add(dateSuggested);
			}
		}
		Log.e("Haha",proposedDates.toString()+"");
		
		// Processing data from the previous activity
		Intent previousIntent = getIntent();
		try {
			// If parsing fails, poll stays null and teamId stays 0, because teamId is read after
			// the parse. The -1 default applies only when the extra is absent.
			poll=new Poll(new JSONObject(previousIntent.getStringExtra("pollBackbone")));
			teamId = previousIntent.getIntExtra("teamId", -1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		setContentView(R.layout.activity_date_pick);
		
        // Setting up the ActionBar
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.navigation_window_title);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}
	
	// Managing Lifecycle
	@Override
    public void onPause(){
		((WePopp) getApplication()).setIsAppRunning(false,this);
		super.onPause();
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onResume(){
		((WePopp) getApplication()).setIsAppRunning(true,this);
		super.onResume();
		
		// Setting the navigation bar title
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(getResources().getString(R.string.suggest_a_date));
		
		// inflate the calendar
		LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout calendarView = (LinearLayout) findViewById(R.id.weeksFrame);
		// The weeks are built on the first resume; later resumes keep them and the selection.
		if (calendarView.getChildCount() > 0)
			return;
		
		// get current date and set monday as first day of week
    	Date currentDate = new Date();
    	// Start from today; the loop below steps calendar through the cells' dates.
    	calendar.setTime(currentDate);
    	// Step back to the Monday of the current week so that each row starts on a Monday.
    	while (calendar.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY) {
    		calendar.add(Calendar.DAY_OF_YEAR, -1);
    	}
    	SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");  	
  		// inflate each week and set the date as tag of each week day
       	for (int i=0; i<50; i++) {
    		// 50 weeks of 7 cells, so 350 days from this week's Monday.
    		View weekView=inflater.inflate(R.layout.week_view, null);
			for(int j=0; j<7; j++) {
				// Current date information
				Date currentClonedDate=calendar.getTime();
				// Each cell keeps currentDate's time of day, which is slightly before now, so
				// today counts as past. The today check below makes it clickable again.
				boolean isPast=calendar.before(Calendar.getInstance());
				// Exact equality works because only the day fields are rolled, so every cell keeps
				// currentDate's time of day.
				boolean isTodayDate=(currentDate.compareTo(calendar.getTime())==0);
				boolean isFirstMonthDay=(calendar.get(Calendar.DATE)==calendar.getActualMinimum(Calendar.DATE));
				boolean isYearEnding=((calendar.get(Calendar.MONTH)==Calendar.DECEMBER)&&(calendar.get(Calendar.DATE)==calendar.getActualMaximum(Calendar.DATE)));
				// Matches only when proposed dates use the yyyy-MM-dd pattern.
				boolean isTaken=proposedDates.contains(dateformat.format(currentClonedDate));
				
				// Stylize date cell
		     	final TextView dayCell=(TextView) weekView.findViewById(matchDay(calendar.get(Calendar.DAY_OF_WEEK)));
		     	dayCell.setClickable(true);
	     		dayCell.setText(calendar.get(Calendar.DAY_OF_MONTH)+"");
		     	// Shading alternates by month parity. clickOnCalendar restores a cell with the
		     	// same rule, so keep both together.
		     	if(calendar.get(Calendar.MONTH) % 2 ==0){
		     		dayCell.setBackgroundResource(R.color.$menuGrey);	
		     	} else {
		     		dayCell.setBackgroundResource(R.color.$lightGrey);
		     	}
		     	
		     	// if the date corresponds to a past one, then no clicks
		     	if((isPast)&&(!isTodayDate)){
		     		dayCell.setBackgroundColor(Color.WHITE);
		     		dayCell.setTextColor(getResources().getColor(R.color.$menuGrey));
		     		
		     		dayCell.setClickable(false);
		     	}
		     	
		     	// if the date corresponds to today, stylize differentely and allow click
		     	if(isTodayDate){
		     		dayCell.setBackgroundColor(Color.BLACK);
		     		dayCell.setTextColor(Color.WHITE);
		     		dayCell.setTextSize(12);
		     		dayCell.setText(getResources().getString(DisplayHelpers.getMonth(calendar.get(Calendar.MONTH)))+"\n"+calendar.get(Calendar.DAY_OF_MONTH));
		     		dayCell.setClickable(true);
		     	}
		     	
		     	// if the date corresponds to the first of a month, add the month to it
		     	if(isFirstMonthDay){
		     		dayCell.setTextSize(12);
		     		dayCell.setText(getResources().getString(DisplayHelpers.getMonth(calendar.get(Calendar.MONTH)))+"\n"+calendar.get(Calendar.DAY_OF_MONTH));
		     	}
		     	
		     	// if the date is in the list of already taken dates disable its use (cannot be suggested again)
		     	if(isTaken){
		     		// This check runs last, so a taken date stays unclickable even when it is
		     		// today.
		     		dayCell.setBackgroundColor(getResources().getColor(R.color.$menuBack));
		     		dayCell.setClickable(false);
		     	}
		     	
		     	
		     	// clickOnCalendar reads this Date tag, and getViewsByTag matches it to find the
		     	// previously selected cell.
		     	dayCell.setTag(calendar.getTime());
		     	// roll wraps DAY_OF_YEAR inside the same year and never changes YEAR, hence the
		     	// explicit year bump after 31 December.
		     	calendar.roll(Calendar.DAY_OF_YEAR, true);
		     	
		     	// if 1 year limit is reached, move one year up
		     	if(isYearEnding){
	     			calendar.roll(Calendar.YEAR,true);
		     	}
			}		
	       	calendarView.addView(weekView);
       	}
       	
		DisplayHelpers.setGlobalFont(this);
	}
	
	/**
	 * Maps a Calendar.DAY_OF_WEEK value to its cell id in week_view. Any other value throws.
	 */
	public int matchDay(int dayNumber){
		switch(dayNumber){
			case Calendar.SUNDAY: return R.id.weekSun;
			case Calendar.MONDAY: return R.id.weekMon;
			case Calendar.TUESDAY: return R.id.weekTue;
			case Calendar.WEDNESDAY: return R.id.weekWed;
			case Calendar.THURSDAY: return R.id.weekThu;
			case Calendar.FRIDAY: return R.id.weekFri;
			case Calendar.SATURDAY: return R.id.weekSat;
			default: throw new IllegalArgumentException("Wrong Calendar.DAY "+dayNumber);
		}
	}
	
	/**
	 * Recursively collects the views below root whose tag equals the given tag.
	 */
	private static ArrayList<View> getViewsByTag(ViewGroup root,
												 Object tag)
	{
	    // Matches nested in a group are added before the group itself. When nothing matches, the
	    // result is an empty list, not null.
	    ArrayList<View> views = new ArrayList<View>();
	    final int childCount = root.getChildCount();
	    for (int i = 0; i < childCount; i++)
	    {
	        final View child = root.getChildAt(i);
	        if (child instanceof ViewGroup)
	            views.addAll(getViewsByTag((ViewGroup) child, tag));

	        final Object tagObj = child.getTag();
	        if (tagObj != null && tagObj.equals(tag))
	            views.add(child);
	    }
	    return views;
	}
	
	/**
	 * Keeps a single selection. The old cell gets its month shading back, then the clicked cell is
	 * highlighted and its label is shown.
	 */
	public void clickOnCalendar(View v){
		Date attachedDay=(Date) v.getTag();
		
		// Deletes the currently selected date before adding the new one
		if(selectedDates.size()>0) {
			// Find this current date on the calendar and update its coloring
			LinearLayout calendarView= (LinearLayout) findViewById(R.id.weeksFrame);
			final Date currentSelectedDate=selectedDates.get(0);
			ArrayList<View> currentSelectedDateList = getViewsByTag(calendarView, currentSelectedDate);
			Calendar tmpCal = Calendar.getInstance();
			tmpCal.setTime(currentSelectedDate);
			// Same month-parity rule that onResume uses for cell backgrounds.
			int colorToChangeTo=(tmpCal.get(Calendar.MONTH) % 2 ==0)?R.color.$menuGrey:R.color.$lightGrey;
			currentSelectedDateList.get(0).setBackgroundResource(colorToChangeTo);
			selectedDates.clear();
		}
		
		// Add the new date in the ArrayList
		selectedDates.add(attachedDay);
		v.setBackgroundResource(R.color.$darkMediumGreen);
		
		// Defines the label of the date to be displayed
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEEE dd MMMM",getResources().getConfiguration().locale);
        String newString = outputDateFormat.format(attachedDay);
        // Upper-cases only the first letter, e.g. "lundi 05 mars" becomes "Lundi 05 mars".
        newString=newString.substring(0, 1).toUpperCase() + newString.substring(1);

		TextView selectDates= (TextView) findViewById(R.id.selectDates);
		selectDates.setText((selectedDates.size()==0)?getResources().getString(R.string.choose_one_date):newString);
	}
	
	/**
	 * Without a selection, only the back button (headerNavImage) goes through. Any other button
	 * just shows the choose-a-date prompt.
	 */
	public void clickHandle(View v){
		// User clicks on either "go back" or "submit" button
		if((selectedDates.isEmpty())&&(v.getId()!=R.id.headerNavImage)){
			TextView selectDates= (TextView) findViewById(R.id.selectDates);
			selectDates.setText(getResources().getString(R.string.choose_one_date));
		} else {
			// if there is one or more elements in selectedDates, populate the promptSuggestion text with the corresponding stringyfied date
			if(!selectedDates.isEmpty()){
				// The selection is written into promptSuggestion as yyyy-MM-dd before the event
				// handler runs.
				TextView promptSuggestion = (TextView) findViewById(R.id.promptSuggestion);
				SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
				promptSuggestion.setText(dateformat.format(selectedDates.get(0)));
			}
    	    EventHelpers EvH= new EventHelpers(this);
			EvH.clickHandle(v);
		}
	}
	
	/**
	 * Hides the spinner and shows the submit button again.
	 */
	public void onNetworkError(){
		findViewById(R.id.spinner).setVisibility(View.GONE);
		findViewById(R.id.confirmAddSuggestionButton).setVisibility(View.VISIBLE);
	}
}
