/*
 * Holds one chat message parsed from a JSON object and turns its timestamp into a relative label.
 * The constructor copies the JSON fields, and dateToShowAsString compares the stored date with the
 * current time to pick a "seconds", "minutes", "hours", weekday or full-date form.
 */
package com.torvirel.wepopp.structure;

import android.app.Activity;

import com.torvirel.wepopp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage
{
	public String value;
	public String author;
	public String date;
	public long userId;
	public JSONObject backbone;
	public String fbUid;
	
	public ChatMessage(JSONObject jsonObject) {
		super();
		// The raw object is kept first, so it is set even if a later field is missing.
		this.backbone = jsonObject;
		// Fields are read in order; the first missing key throws, leaving that field and all later
		// ones at their defaults (null or 0).
		try {
			this.value = jsonObject.getString("value");
			this.date = jsonObject.getString("date");
			this.author = jsonObject.getString("author");
			this.userId = jsonObject.getLong("user_id");
			this.fbUid = jsonObject.getString("fb_uid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String dateToShowAsString(Activity activity)
	{
		String dateToShow;
		try {
			SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date messageDate = inFormat.parse(date);
			Calendar calendar = Calendar.getInstance();
			// Subtracting the zone and DST offsets from now cancels out parsing the date in the
			// local zone, so the difference is correct when the stored string is UTC time.
			int timeOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
			long currentDate = calendar.getTimeInMillis() - timeOffset;
			long diffTime = (currentDate - messageDate.getTime()) / 1000;
			if (diffTime < 10)
			{
				dateToShow = activity.getResources().getString(R.string.few_seconds_ago);
			}
			else if (diffTime < 60)
			{
				// Seconds are rounded down to tens, so a 47-second gap gives 40 both as the plural
				// quantity and as the shown number.
				dateToShow = activity.getResources().getQuantityString(R.plurals.x_seconds_ago, (int) ((diffTime/10)*10), (int) ((diffTime/10)*10));
			}
			else if (diffTime < 3600 )
			{
				// Whole minutes, rounded down, so 150 seconds shows as 2 minutes.
				dateToShow = activity.getResources().getQuantityString(R.plurals.x_minutes_ago, (int) (diffTime/60), (int) (diffTime/60));
			}
			else if (diffTime < 86400 )
			{
				dateToShow = activity.getResources().getQuantityString(R.plurals.x_hours_ago, (int) (diffTime/3600), (int) (diffTime/3600));
			}
			else if (diffTime < 604800 )
			{
				// Under seven days (604800 seconds) only the weekday name is shown, formatted in
				// the default locale.
				SimpleDateFormat outFormat = new SimpleDateFormat("EEEE");
				dateToShow = outFormat.format(messageDate);
			}
			else
			{
				SimpleDateFormat outFormat = new SimpleDateFormat("EEEE dd MMMM");
				dateToShow = outFormat.format(messageDate);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			// On an unparseable date the raw string is shown as is.
			dateToShow = date;
		}
		
		return dateToShow;
	}
}
