/*
 * Screen for suggesting a movie that sends an HTTP POST to the movie service each time the
 * suggestion text changes. onCreate sets the layout, the action-bar title and the team id.
 * onResume installs the text watcher. Each request runs in an AsyncTask, and a non-null reply is
 * only logged.
 */
package com.torvirel.wepopp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.torvirel.wepopp.structure.WePopp;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CinemaActivity extends Activity {
	public int currentTeamId;
	private EditText suggestionPrompt;
	private TextWatcher promptWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cinema);
		ActionBar ab = getActionBar();
		ab.setCustomView(R.layout.navigation_window_title);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		Intent intent = getIntent();
		// Without a teamId extra this is -2.
		currentTeamId = intent.getIntExtra("teamId", -2);
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(R.string.suggest_a_movie);
	}

	@Override
	public void onPause() {
		WePopp app = (WePopp) this.getApplication();
		app.setIsAppRunning(false, this);

		super.onPause();
	}

	@Override
	public void onResume() {
		WePopp app = (WePopp) this.getApplication();
		app.setIsAppRunning(true, this);

		super.onResume();

		suggestionPrompt = (EditText) findViewById(R.id.promptSuggestion);
		// The previous resume's watcher is replaced, so one request goes out per change.
		suggestionPrompt.removeTextChangedListener(promptWatcher);
		promptWatcher = new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The URL is the resource base plus a fixed query, so it is the same for every
				// keystroke, and the typed text s is not sent.
				String requete = getString(R.string.movie_service_url) + "request.php?format=json&ask=lol";

				// The request runs off the main thread because Android forbids network calls there.
				new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... params) {
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(params[0]);
						try {
							HttpResponse response = httpclient.execute(httppost);
							return EntityUtils.toString(response.getEntity());

						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Any protocol or I/O failure ends here with null, which onPostExecute
						// skips.
						return null;
					}

					@Override
					protected void onPostExecute(String reply) {
						if (reply != null)
							Log.e("myapp", "REPONSE " + reply);
					}
				}.execute(requete);

			}
		};
		suggestionPrompt.addTextChangedListener(promptWatcher);

	}

}
