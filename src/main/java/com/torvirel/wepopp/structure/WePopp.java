/*
 * Holds app-wide state on the Application instance: it initializes Parse and registers the
 * install, sends "Open app" Mixpanel events when the app returns after a pause, keeps a Pusher
 * connection for channel subscriptions, and keeps a SparseArray of teams mirrored to a cache
 * through CacheHelpers. Pusher connect, subscribe and unsubscribe run on AsyncTask background
 * threads. Each team update writes the whole array back to the cache. Public fields such as
 * shouldGoToTeamId and isAppRunning are shared state on the single application object.
 */
package com.torvirel.wepopp.structure;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.zenridex.android_pusher.Pusher;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.torvirel.wepopp.helpers.CacheHelpers;

import org.json.JSONException;
import org.json.JSONObject;

public class WePopp extends Application {

    public MixpanelAPI mMixpanel;

    private Pusher pusher;
    private SparseArray<Team> teams;

    public int shouldGoToTeamId = -1;
    public boolean shouldGoToTeamChat = false;

    public boolean isAppRunning = false;
    /**
     * Starting at 0 makes the first call with newState true count as an open, since the elapsed
     * time is far above 1000 ms.
     */
    private long lastPauseTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }

    public void setIsAppRunning(boolean newState, Activity currentViewController) {
        setIsAppRunning(newState, currentViewController, "home");
    }

    public void setIsAppRunning(boolean newState, Activity currentViewController, String origin) {

        // Only count an app open if the app was paused for more than a second
        if (newState && !isAppRunning && (System.currentTimeMillis() - lastPauseTime) > 1000) {

            try {
                JSONObject params = new JSONObject();
                params.put("from", origin);
                ((WePopp) currentViewController.getApplication()).track("Open app", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A false state records the pause time that the next resume is measured against; for
        // example, a pause at t and a resume at t+500 ms sends no event, but isAppRunning still
        // becomes true.
        if (!newState) {
            lastPauseTime = System.currentTimeMillis();
        }

        isAppRunning = newState;
    }

    public Pusher getPusher() {
        // A new client is built when there is none or it is disconnected; setPusher returns before
        // the background connect finishes.
        if (pusher == null || !pusher.isConnected()) {
            setPusher();
        }
        return pusher;
    }

    public void setPusher() {
        final Pusher mPusher = new Pusher("YOUR_PUSHER_KEY", "YOUR_PUSHER_SECRET");
        // The field is assigned before connecting, so later callers get this instance even while
        // it is still connecting.
        pusher = mPusher;

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                mPusher.connect();
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
            }

        }.execute(null, null, null);
    }

    public void subscribePusherChannel(String channelName) {
        if (pusher == null || !pusher.isConnected()) {
            setPusher();
        }

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                // This reads the pusher field when the task runs, not when it was queued, so it
                // uses whichever client is current then.
                pusher.subscribe(params[0]);
                return "";
            }

            @Override
            protected void onPostExecute(String result) {

            }

        }.execute(channelName, null, null);
    }

    public void unsubscribePusherChannel(String channelName) {
        // When there is no connected client, the unsubscribe is skipped and nothing is reported.
        if (pusher != null && pusher.isConnected()) {
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    pusher.unsubscribe(params[0]);
                    return "";
                }

                @Override
                protected void onPostExecute(String result) {

                }

            }.execute(channelName, null, null);
        }
    }

    public void track(String event, JSONObject param) {

        try {
            // This adds the key to the caller's own JSONObject, so the caller's params change.
            param.put("support", "native_Android");
            mMixpanel.track(event, param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public SparseArray<Team> getTeams() {
        // Teams are loaded from the cache on first access and kept in memory after that.
        if (teams == null)
            refreshTeamsFromCache();
        return teams;
    }

    public void refreshTeamsFromCache() {
        this.teams = CacheHelpers.readTeamsCache(this);
    }

    public int updateTeamFromObject(Team newTeam) {
        // put replaces any team with the same teamId, then the whole array is rewritten to the
        // cache.
        this.teams.put(newTeam.teamId, newTeam);
        CacheHelpers.writeTeamsCacheFromSparseArray(this.teams, this);
        return newTeam.teamId;
    }

    public int updateTeamFromDataString(String newTeamStringData) {
        return updateTeamFromObject(CacheHelpers.getTeamFromStringData(newTeamStringData));
    }

    public void updateTeamsWithStringData(String newStringData) {
        CacheHelpers.writeTeamsCacheFromString(newStringData, this);
        // Reading back the cache just written keeps the in-memory teams the same as the parsed
        // stored data.
        this.teams = CacheHelpers.readTeamsCache(this);
    }

    // Sum of unseen notifications over all teams except the given one
    public int getGlobalNotificationCountForTeam(Team teamException) {
        int globalNumber = 0;
        // Example: counts 2, 3 and 5, with the excepted team holding 3, give 10 − 3 = 7.
        for (int i = 0; i < teams.size(); i++) {
            int key = teams.keyAt(i);
            globalNumber += teams.get(key).unseenNotifsNb;
        }
        return globalNumber - teamException.unseenNotifsNb;
    }
}
