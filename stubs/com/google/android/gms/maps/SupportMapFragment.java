// Stand-in for the map service SDK's support map fragment, written from this app's callers: it
// shows a plain view and keeps the map's state in a GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		map.setView(view);
		return view;
	}

	/**
	 * The SDK's getMap gives null before the view exists; this one never does.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
