/*
 * Shows an editable invite SMS text and hands the send button's click to EventHelpers. The
 * "contacts" extra is kept in a field and is null when the extra is absent.
 */
package com.torvirel.wepopp;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torvirel.wepopp.helpers.EventHelpers;
import com.torvirel.wepopp.structure.WePopp;

import java.util.ArrayList;

public class SMSSendActivity extends Activity {
   ArrayList<String> contacts;
	  
	  @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_smssend);
	        
	        ActionBar actionBar = getActionBar();
			actionBar.setCustomView(R.layout.navigation_window_title);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);	
			
			contacts = getIntent().getStringArrayListExtra("contacts");

	    }
	
	  @Override
	    public void onPause()
	    {
	    	((WePopp)getApplication()).setIsAppRunning(false, this);
	    	super.onPause();
	    }
	    @Override
	    public void onResume()
	    {
	    	((WePopp)getApplication()).setIsAppRunning(true, this);
	    	super.onResume();
	    	// The template is written on every resume, so text edited before the activity was
	    	// paused is replaced on return; $name and LINK stay literal here.
	    	EditText edit = (EditText)findViewById(R.id.SMSContent);
	    	String name = "Hi, I'm using WePopp in order to plan $name. Click on the link in order to respond the invite and let me know your preferences: LINK";
	    	edit.setText(name);
	    }
	  
	  public void sendSMS(View v)
	  { 
		  // A new EventHelpers bound to this activity handles each click, given the clicked view.
		  EventHelpers 		EH = new EventHelpers(this);
		  EH.clickHandle(v);
	  }
	
}
