/*
 * Base activity for the creation flow that carries its state from step to step through intent
 * extras. onCreate reads every extra, using -2 for missing ints (-1 for dateCount) and empty lists
 * for missing lists, and rebuilds hasAnAdress from a boolean array. startAnActivity writes the
 * same keys into a new intent aimed at the given activity's class and starts it. Subclasses must
 * call super.onCreate before touching the lists.
 */
package com.torvirel.wepopp.activities.creation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class CreationActivity extends Activity {
	protected String		natureId;
	protected int			subNatureId;
	protected int			dateCount;
	protected String		jsonStringSelectedPlaces;

	protected int			nbPlaces;

	protected String		teamName;
	protected String		firstName;
	protected String		firstNameAddress;
	protected int			teamId;
	
	protected TextView		choosingView; 
	protected ArrayList<String>	chosenPlaces;
	protected ArrayList<Calendar> selectedDatesTimesList;

	protected int			leftPos;
	protected int			topPos;
	public int			cellHeight;

	
    protected ArrayList<Boolean>	hasAnAdress;

    public ArrayList<HashMap<String, String>> selectedPlacesSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		chosenPlaces = new ArrayList<String>();
        hasAnAdress = new ArrayList<Boolean>();
		selectedDatesTimesList = new ArrayList<Calendar>();
		selectedPlacesSave = new ArrayList<HashMap<String, String>>();

		leftPos = getIntent().getIntExtra("leftPos", -2);
		topPos = getIntent().getIntExtra("topPos", -2);
		cellHeight = getIntent().getIntExtra("cellHeight", -2);
		
		subNatureId = getIntent().getIntExtra("subNatureId", -2);
		natureId = getIntent().getStringExtra("natureId");
		dateCount = getIntent().getIntExtra("size", -1);
		jsonStringSelectedPlaces = getIntent().getStringExtra("listOfPlaces");
		
		nbPlaces = getIntent().getIntExtra("nbPlaces", -2);
		teamName = getIntent().getStringExtra("teamName");
		firstName = getIntent().getStringExtra("firstName");
		firstNameAddress = getIntent().getStringExtra("firstNameAddress");
		// The lists created above are replaced here, and the null checks below restore empty lists
		// when an extra is missing. hasAnAdress is never replaced, only appended to.
		chosenPlaces = getIntent().getStringArrayListExtra("chosenPlaces");
		selectedPlacesSave = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("selectedPlacesSave");
		selectedDatesTimesList = (ArrayList<Calendar>)getIntent().getSerializableExtra("sDatesTime");
		if (selectedPlacesSave == null) 
			selectedPlacesSave = new ArrayList<HashMap<String, String>>();
		if (chosenPlaces == null)
			chosenPlaces = new ArrayList<String>();
		if (selectedDatesTimesList == null)
			selectedDatesTimesList = new ArrayList<Calendar>();
		
		boolean[] cob = getIntent().getBooleanArrayExtra("hasAnAdress");
		if (cob != null){
            // Reading index 0 of an empty array throws, and the catch ignores that so the copy
            // loop still runs.
            try {
                Log.e("COB : ", Boolean.toString(cob[0]));
            }catch (Exception e){}
			for(int i = 0; i < cob.length; i++)
			{
				hasAnAdress.add(cob[i]);
                Log.e("POUUUU 1 ", "JAJOUTE DANS LE HASANADDRESS");
			}
		}
	}
	
	/* ----------------- Getters ----------------------- */	
	
	public int getTeamId() { return teamId; }
	public int getSubNatureId() { return subNatureId; }

	/**
	 * a is used only for its class, so callers pass a fresh, never-started instance. c is cast to
	 * CreationActivity, so any other Context throws ClassCastException. Some values come from c
	 * and others from this, but the calls in CalendarActivity pass this as c, so both read the
	 * same object.
	 */
	public void startAnActivity(Context c, Activity a)	{
		Intent 	intent = new Intent(c, a.getClass());
		intent.putExtra("natureId", 			 		((CreationActivity)c).natureId);
		intent.putExtra("subNatureId",					((CreationActivity)c).subNatureId);		
		intent.putExtra("size", 						((CreationActivity)c).dateCount);
		intent.putExtra("listOfPlaces", 				((CreationActivity)c).jsonStringSelectedPlaces);
		intent.putExtra("nbPlaces", 					((CreationActivity)c).nbPlaces);
		intent.putExtra("teamName", 					((CreationActivity)c).teamName);
		intent.putExtra("firstName", 					((CreationActivity)c).firstName);
		intent.putExtra("firstNameAddress", 			((CreationActivity)c).firstNameAddress);
		intent.putExtra("chosenPlaces", 				((CreationActivity)c).chosenPlaces);
		intent.putExtra("listOfPlaces", 				((CreationActivity)c).jsonStringSelectedPlaces);
		intent.putExtra("selectedPlacesSave",			selectedPlacesSave);
		intent.putExtra("sDatesTime",				((CreationActivity)c).selectedDatesTimesList);
		intent.putExtra("leftPos",						leftPos);
		intent.putExtra("topPos",						topPos);
		intent.putExtra("cellHeight",					cellHeight);
			
		if (hasAnAdress != null)	{
			// hasAnAdress is sent as boolean[] because that is the form onCreate reads it back in.
			boolean[] cob = toPrimitiveArray(((CreationActivity)c).hasAnAdress);
			intent.putExtra("hasAnAdress", 	cob);
            Log.e("POUUUU 2 ", "JAJOUTE DANS LE HASANADDRESS");
		}
	
		startActivity(intent);
	}

    /**
     * Unboxes each element in order, so [true, false] gives {true, false}. A null element would
     * throw NullPointerException, though onCreate only fills the list from primitives.
     */
    private boolean[] toPrimitiveArray(final List<Boolean> booleanList) {
        final boolean[] primitives = new boolean[booleanList.size()];
        int index = 0;
        for (Boolean object : booleanList) {
            primitives[index++] = object;
        }
        return primitives;
    }

}
