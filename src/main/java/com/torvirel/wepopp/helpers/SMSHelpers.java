/*
 * Sends invitation SMS messages through the platform SmsManager and reports their outcome once per
 * batch. Each sendSms attaches a sent-status PendingIntent broadcasting the SMS_SENT action, and
 * the receiver registered by the constructor handles each report: it logs analytics events, writes
 * a copy into the SMS provider's sent or failed folder, and counts it. The counters smsId,
 * receivedSms and lastSmsId are shared between the sending methods and that receiver. The expected
 * call order is constructor, any number of sendSms calls, then doneSending. Once the count of
 * reports reaches the total fixed by doneSending, a single toast is shown and the receiver is
 * unregistered.
 */
package com.torvirel.wepopp.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.torvirel.wepopp.R;
import com.torvirel.wepopp.structure.WePopp;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSHelpers {
	
	private String SENT = "SMS_SENT";
	private Activity activity;
	private int smsId = 0;
	/**
	 * Stays -1 until doneSending, and receivedSms starts at 0 and only grows, so the receiver
	 * cannot finish the batch before the total is known.
	 */
	private int lastSmsId = -1;
	private int receivedSms = 0;
	/**
	 * Set by any failed report or failed handover, and only read when the batch completes, so one
	 * failure turns the final toast into the problem message.
	 */
	private boolean problemsWhileSending = false;
	private BroadcastReceiver broadcastReceiver;
	
	
	public SMSHelpers(Activity activity)
	{
		this.activity = activity;
		registerReceiver();
	}

	
	public void registerReceiver()
	{
		broadcastReceiver = (new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            // The result code is the sent status that SmsManager set on the PendingIntent
	            // broadcast for this message.
	            int resultCode = getResultCode();
	            // Row for the SMS content provider, built from the extras put on the intent in
	            // sendSms.
	            ContentValues values = new ContentValues();
	            values.put("address", intent.getExtras().getString("address"));
	            values.put("body", intent.getExtras().getString("body"));
	            // This event is tracked for every report, whatever the result code; a
	            // JSONException only skips the event.
	            try {
					JSONObject eventProperties = new JSONObject();
					eventProperties.put("user_id",intent.getExtras().getLong("user_id"));
					eventProperties.put("invitation_type", "sms");
					eventProperties.put("team_id",intent.getExtras().getInt("team_id"));
					eventProperties.put("distinct_id",intent.getExtras().getLong("user_id"));
					eventProperties.put("android_client_sms", true);
					((WePopp)context.getApplicationContext()).track("User invited",eventProperties);
				} catch (JSONException e) {}
				
	            // Only RESULT_OK and the four listed error codes are handled; any other code
	            // neither stores the message nor sets the failure flag, though it is still counted
	            // below.
	            switch (resultCode)
	            {
	                case Activity.RESULT_OK:
	                	try {
	        				JSONObject eventProperties = new JSONObject();
	        				eventProperties.put("user_id",intent.getExtras().getLong("user_id"));
	        				eventProperties.put("invitation_type", "Android SMS");
	        				eventProperties.put("team_id",intent.getExtras().getInt("team_id"));
	        				eventProperties.put("distinct_id",intent.getExtras().getLong("user_id"));
	        				((WePopp)context.getApplicationContext()).track("SMS sent by Android client",eventProperties);
						} catch (JSONException e) {}
	            		context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
	                    break;
	                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	                	problemsWhileSending = true;
	                	context.getContentResolver().insert(Uri.parse("content://sms/failed"), values);
	                	break;
	                case SmsManager.RESULT_ERROR_NO_SERVICE:
	                	problemsWhileSending = true;
	                	context.getContentResolver().insert(Uri.parse("content://sms/failed"), values);
	                	break;
	                case SmsManager.RESULT_ERROR_NULL_PDU:
	                	problemsWhileSending = true;
	                	context.getContentResolver().insert(Uri.parse("content://sms/failed"), values);
	                	break;
	                case SmsManager.RESULT_ERROR_RADIO_OFF:
	                	problemsWhileSending = true;
	                	context.getContentResolver().insert(Uri.parse("content://sms/failed"), values);
	                	break;
	            }
	            // Counted whatever the result, so each message handed over contributes exactly one
	            // report.
	            receivedSms++;
	            if (receivedSms == lastSmsId)
	            {
	            	if (problemsWhileSending)
	            		Toast.makeText(context.getApplicationContext(),context.getResources().getString(R.string.invitations_problem),Toast.LENGTH_LONG).show();
	            	else
	            		Toast.makeText(context.getApplicationContext(),context.getResources().getString(R.string.invitations_sent),Toast.LENGTH_LONG).show();
	            	// Unregistered on the same application context it was registered on in
	            	// registerReceiver.
	            	activity.getApplicationContext().unregisterReceiver(broadcastReceiver);
	            }
	        }
	    });
		// Registered on the application context, so it keeps receiving after the activity is gone,
		// until every message is accounted for.
		activity.getApplicationContext().registerReceiver(broadcastReceiver,new IntentFilter(SENT));
	}
	
	/**
	 * Call this after the last sendSms. The check against this total happens when a broadcast
	 * arrives; when every message is already accounted for (none sent, or all failed to send), no
	 * broadcast will come, so the receiver is released here.
	 */
	public void doneSending()
	{
		// From here the receiver compares its count with this total, so three sends with two
		// reports already in keep it registered until the third report arrives.
		lastSmsId = smsId;
		if (receivedSms == lastSmsId)
			activity.getApplicationContext().unregisterReceiver(broadcastReceiver);
	}
	
	public void sendSms(String phoneNumber, String message, long userId,  int teamId)
	{
		try
		{
			// The action must equal SENT so the broadcast matches the IntentFilter in
			// registerReceiver.
			Intent intent = new Intent(SENT);		
			intent.putExtra("address", phoneNumber);
			intent.putExtra("body", message);
			intent.putExtra("sms_id", smsId);
			intent.putExtra("user_id", userId);
			intent.putExtra("team_id", teamId);
			// A distinct request code per message keeps each PendingIntent separate; with one
			// shared code and flags 0 the platform would return the existing PendingIntent with
			// the first message's extras.
			PendingIntent sentPI = PendingIntent.getBroadcast(activity.getBaseContext(), smsId, intent, 0);
			smsId++;
			SmsManager smsMgr = SmsManager.getDefault();
			// No delivery intent is passed, so only the sent report is received, never a delivery
			// report.
			smsMgr.sendTextMessage(phoneNumber, null, message, sentPI, null);
		}catch (Exception e)
		{
			// No broadcast comes for a message that could not be handed over, so it is counted
			// here as a failed report.
			receivedSms++;
			problemsWhileSending = true;
			Toast.makeText(activity,e.getMessage()+"!\n"+"Failed to send SMS", Toast.LENGTH_LONG).show();
            e.printStackTrace();
		}
	}
}
