/*
 * Shows the summary of a new popp and sends it to the server as a create-team request built from
 * fields inherited from CreationActivity. onCreate turns the selected dates into JSON text with
 * getJsonDates. When dateCount is not 2 and nbPlaces is below 2, it shows the single date, the
 * first place and a switch, and then waits for clickHandle. Otherwise it hides the summary, shows
 * a spinner and sends the request at once as not validated. Both paths log a "Create team" event
 * before sending, and onNetworkError brings the validate button back after a failed request.
 */
package com.torvirel.wepopp.activities.creation;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.torvirel.wepopp.R;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.NetworkHelpers;
import com.torvirel.wepopp.structure.WePopp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPoppFinalActivity extends CreationActivity {
    private TextView promptPlace;
    private TextView promptCalendar;
    private TextView promptPlaceAddress;
    private TextView promptTitle;
    /**
     * JSON array text from getJsonDates, reused for display, tracking and the request.
     */
    private String selectedDates;
    private Switch sBtnFixedEvent;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_popp_final);

        final ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.navigation_window_title);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        promptPlace = (TextView) findViewById(R.id.promptPlace);
        promptPlaceAddress = (TextView) findViewById(R.id.promptPlaceAddress);
        sBtnFixedEvent = (Switch) findViewById(R.id.switchFixedEvent);
        // The switch starts checked, so a plain validation sends team_is_validated "0".
        sBtnFixedEvent.setChecked(true);
        promptTitle = (TextView) findViewById(R.id.promptTitle);
        promptCalendar = (TextView) findViewById(R.id.promptCalendar);
        promptCalendar.setText(selectedDates);
        promptTitle.setText(teamName);
        selectedDates = getJsonDates();
        if (dateCount != 2 && nbPlaces < 2) {
            // Picks the format by length. A one-entry array holding a date with a time is 16
            // characters plus 4 for the brackets and quotes, which is 20; a date-only entry gives
            // 14.
            if (selectedDates.length() > 16) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date d = new Date();
                try {
                    // Strips the leading bracket and quote and the trailing quote and bracket,
                    // leaving the one date string.
                    d = format.parse(selectedDates.substring(2, selectedDates.length() - 2));
                } catch (ParseException e1) {
                    // When parsing fails, d keeps the current time, so that time is what is
                    // displayed.
                    e1.printStackTrace();
                }

                // Five M letters print the month as its full name.
                DateFormat f = new SimpleDateFormat("dd MMMMM yyyy, HH:mm");
                Log.e("mmmmmmmmmmm", f.format(d));
                promptCalendar.setText(f.format(d));
            } else {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date d = new Date();
                try {
                    d = format.parse(selectedDates.substring(2, selectedDates.length() - 2));
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                SimpleDateFormat f = new SimpleDateFormat("dd MMMMM yyyy");
                promptCalendar.setText(f.format(d));
            }
            // Only the first selected place is shown; any failure, such as an empty array, is
            // printed and the place text is left as it was.
            try {
                JSONArray jArray = new JSONArray(jsonStringSelectedPlaces);
                JSONObject placeEntry = jArray.getJSONObject(0);
                // A value with a comma is split into a name and an address; without a comma, the
                // address line is hidden.
                if (placeEntry.get("value").toString().contains(",")) {
                    String currentValue[] = NewPollsActivity.splitOnFirst(placeEntry.get("value").toString(), ',');
                    firstName = currentValue[0];
                    firstNameAddress = currentValue[1];
                } else {
                    firstName = placeEntry.get("value").toString();
                    promptPlaceAddress.setVisibility(View.GONE);
                }
                promptPlace.setText(firstName);
                if (!firstNameAddress.isEmpty())
                    promptPlaceAddress.setText(firstNameAddress);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Two characters or fewer means an empty JSON array, so the place row is hidden.
            if (jsonStringSelectedPlaces.length() <= 2)
                findViewById(R.id.newPoppFinalPlace).setVisibility(View.GONE);
            sBtnFixedEvent.setVisibility(View.VISIBLE);
        } else {
            // Disabling the switch keeps clickHandle's value at "0" even if validation is reached
            // from this screen.
            sBtnFixedEvent.setVisibility(View.GONE);
            sBtnFixedEvent.setEnabled(false);
            findViewById(R.id.linearLayoutForHidden).setVisibility(View.GONE);
            findViewById(R.id.headerNavImage).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.headerTitle)).setText(getResources().getString(R.string.add_a_new_popp));
            findViewById(R.id.spinner).setVisibility(View.VISIBLE);


            // The analytics event records that this path never creates a fixed event; a JSON
            // failure skips only the event.
            try {
                JSONObject params = new JSONObject();
                params.put("number_of_dates_selected", new JSONArray(selectedDates).length());
                params.put("team_nature", DisplayHelpers.findNature(this, natureId));
                params.put("has_title", !teamName.isEmpty());
                params.put("is_fixed_event", false);
                params.put("places", jsonStringSelectedPlaces);
                ((WePopp) getApplication()).track("Create team", params);
            } catch (JSONException e) {
            }
            // The request is sent without waiting for the user, with the team marked as not
            // validated.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("name", this.teamName);
            params.put("team_nature", DisplayHelpers.findNature(this, natureId));
            params.put("dates", selectedDates);
            params.put("team_is_validated", "0");
            params.put("places", this.jsonStringSelectedPlaces);
            NetworkHelpers NH = new NetworkHelpers(this, NetworkHelpers.CREATE_TEAM);
            NH.importData(params);
        }

        ImageView logo = (ImageView) findViewById(R.id.currentTeamSubNatureIcon);
        // The icon follows the nature name that DisplayHelpers.findNature gives for natureId.
        logo.setImageResource(DisplayHelpers.getNatureImage(DisplayHelpers.getNatureCode(DisplayHelpers.findNature(this, natureId))));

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
        DisplayHelpers.setGlobalFont(this);
    }

    @Override
    public void onBackPressed() {
        // Back always returns to NewPollsActivity.
        startAnActivity(this, new NewPollsActivity());
    }

    @SuppressLint("NewApi")
	public void clickHandle(View v) {
        switch (v.getId()) {
            case R.id.headerNavImage:
                onBackPressed();
                break;
            case R.id.validatePoppCreation:
                findViewById(R.id.spinnerFix).setVisibility(View.VISIBLE);
                try {
                    JSONObject params = new JSONObject();
                    params.put("number_of_dates_selected", new JSONArray(selectedDates).length());
                    params.put("team_nature", DisplayHelpers.findNature(this, natureId));
                    params.put("has_title", !teamName.isEmpty());
                    params.put("is_fixed_event", !sBtnFixedEvent.isChecked());
                    params.put("places", this.jsonStringSelectedPlaces);
                    ((WePopp) getApplication()).track("Create team", params);
                } catch (JSONException e) {
                }
                // The team is validated ("1") only when the switch is enabled and unchecked; a
                // checked or disabled switch sends "0".
                String team_is_validated = "0";
                if (!sBtnFixedEvent.isChecked())
                    team_is_validated = "1";
                if (!sBtnFixedEvent.isEnabled())
                    team_is_validated = "0";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("name", this.teamName);
                params.put("team_nature", DisplayHelpers.findNature(this, natureId));
                params.put("dates", selectedDates);
                params.put("team_is_validated", team_is_validated);
                params.put("places", this.jsonStringSelectedPlaces);
                NetworkHelpers NH = new NetworkHelpers(this, NetworkHelpers.CREATE_TEAM);
                NH.importData(params);
                break;
            default:
                break;
        }
    }

    /**
     * The millisecond field marks the kind of entry: 1 is a date without a time, and any other
     * value carries a time. A date-only entry is sent only when no entry with millisecond 0 falls
     * on the same day.
     */
    public String getJsonDates() {
        JSONArray datesToSend = new JSONArray();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        // HH counts hours 0 to 23, so midnight is written as 00:00 of its own day.
        SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Trace: a date-only entry (millisecond 1) and an entry with millisecond 0 on the same day
        // send only the second one, with its time. An entry with millisecond 2 is also sent with
        // its time, but it does not suppress a date-only entry.
        for (Calendar date : selectedDatesTimesList) {
            if (date.get(Calendar.MILLISECOND) == 1) {
                boolean noSuggestion = true;
                for (Calendar eachDate : selectedDatesTimesList) {
                    if (eachDate.get(Calendar.DAY_OF_YEAR) == date
                            .get(Calendar.DAY_OF_YEAR)
                            && eachDate.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                            && eachDate.get(Calendar.MILLISECOND) == 0) {
                        noSuggestion = false;
                    }
                }
                if (noSuggestion)
                    datesToSend.put(dateformat.format(date.getTime()));
            }

            else
                datesToSend.put(timeformat.format(date.getTime()));
        }
        // Returns JSON text, which is an empty array when no dates are selected.
        return datesToSend.toString();
    }

    /**
     * Brings back the validate button and hides the spinners after a failed request.
     */
    public void onNetworkError() {
        findViewById(R.id.validatePoppCreation).setVisibility(View.VISIBLE);
        findViewById(R.id.spinner).setVisibility(View.GONE);
        findViewById(R.id.spinnerFix).setVisibility(View.GONE);
    }
}
