package com.torvirel.wepopp.structure;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.torvirel.wepopp.MyAccountActivity;
import com.torvirel.wepopp.R;
import com.torvirel.wepopp.activities.login.LinkToFbActivity;
import com.torvirel.wepopp.helpers.AnimationFactory;
import com.torvirel.wepopp.helpers.DisplayHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * represent a user object
 * 
 */
public class User {

	public static final int	INVITED							= 0;
	public static final int	ATTENDING						= 1;
	public static final int	DECLINED						= 2;
	public static final int	WAITING_FOR_CONFIRMATION		= 3;
	public static final int	CONFIRMED						= 4;

	/**
	 * the user id
	 */
	public long				id;

	/**
	 * the facebook users id
	 */
	public String			fbUid;

	/**
	 * the avatar of the user
	 */
	public Bitmap			avatar;

	/**
	 * The complete backbone of this user
	 */
	JSONObject				backbone;

	/**
	 * tell if the user is an admin in the current group
	 */
	public boolean			admin;

	/**
	 * gives current users position, one of the constants in this class
	 */
	public int				status;

	public FrameLayout		img;

	private DownloadImageTask downloadTask;

	private ArrayList<ImageView> imageViewsToUpdate;

	/**
	 * Each key is read in its own try, so a missing key leaves only that field at its default.
	 * Fields left unset are id 0, fbUid null, admin false and status INVITED.
	 */
	public User(JSONObject data) {
		backbone = data;
		try {
			id = data.getLong("user_id");
		} catch (JSONException e) {
			Log.w("USER", "No user id!");
		}
		try {
			fbUid = data.getString("fb_uid");
		} catch (JSONException e) {
			Log.w("USER", "No user Facebook id!");
		}
		try {
			admin = data.getBoolean("admin");
		} catch (JSONException e) {
			Log.w("USER", "No user admin!");
		}
		try {
			// An unknown status string throws IllegalArgumentException, which is not a
			// JSONException, so it propagates out of the constructor.
			status = matchStatus(data.getString("status"));
		} catch (JSONException e) {
			Log.w("USER", "No status!");
		}
		
		// Initialized last; the tries above cannot skip it because each catches its own
		// JSONException.
		imageViewsToUpdate = new ArrayList<ImageView>();
		
	}

	@Override
	public String toString() {
		return backbone.toString();
	}

	/**
	 * internally store the status as int, but receive them as String
	 * 
	 * @param status string to be converted in an internal numeric code
	 * @return internal numeric code
	 */
	public static int matchStatus(String status) {
		// Matching ignores case, so "Declined" and "DECLINED" both map to DECLINED.
		if(status.equalsIgnoreCase("invited")){
			return INVITED;
		}else if (status.equalsIgnoreCase("attending")){
			return ATTENDING;
		}else if (status.equalsIgnoreCase("declined")){
			return DECLINED;
		}else if (status.equalsIgnoreCase("waiting_for_confirmation")){
			return WAITING_FOR_CONFIRMATION;
		}else if (status.equalsIgnoreCase("confirmed")){
			return CONFIRMED;
		}else{
			throw new IllegalArgumentException("unknown status  : "+status);
		}
	}
	
	public int getBeautifulStatusHeaderResource(){
		// Stays 0 when status matches no constant. 0 is not a valid resource id.
		int resource = 0;
		
		switch (status) {
		case INVITED:
			resource = R.string.they_invited;
			break;
		case ATTENDING:
			resource = R.string.they_attending;
			break;
		case DECLINED:
			resource = R.string.they_declined;
			break;
		case WAITING_FOR_CONFIRMATION:
			resource = R.string.they_waiting_for_confirmation;
			break;
		case CONFIRMED:
			resource = R.string.they_confirmed;
			break;

		default:
			break;
		}
		
		return resource;
	}
	

	public String getFirstName() {
		// Returns "" when first_name is missing, so callers can concatenate without null checks.
		String ret = "";

		try {
			ret = backbone.getString("first_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public String getFullName() {
		String ret = "";

		try {
			ret = backbone.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public Bitmap getBitmap(Activity activity, ImageView profImg) {
		return getBitmap(activity, profImg, DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * tap on the bitmap of the user renderer BM is it exist. Or return the MM
	 * instead and enqueue a fetch to enrich future call to getBitmap methods
	 * once data is retrieve from the network
	 * 
	 * @param activity
	 * @param profImg
	 *            the image view to set the bitmap once retrieved
	 * @param density
	 *            unused
	 */
	public Bitmap getBitmap(Activity activity, ImageView profImg, int density) {
		if (avatar == null) {
			// generate the color version
			Bitmap mmBtm = DisplayHelpers.makeDst(35, 35,
					DisplayHelpers.getUserRGBColor(id), getFullName().isEmpty() ? ' ' : getFullName().charAt(0));
			avatar = mmBtm;

			// A download starts only once, on the first call, and only when a Facebook id is
			// known.
			if (fbUid != null && fbUid.length() > 0) {
				downloadTask = new DownloadImageTask(avatar);
				imageViewsToUpdate.add(profImg);
				downloadTask.user = this;
				downloadTask.execute("https://graph.facebook.com/" + fbUid
						+ "/picture");
			}
		} else {
			if(downloadTask != null){
				// Views passed while the download is still pending are queued for the final image.
				// Views passed after it finishes just get the current avatar returned.
				if(downloadTask.isDone == false){
					imageViewsToUpdate.add(profImg);
				}
			}
		}
		return avatar;

	}

	/**
	 * Same as getBM but will not not attach any avatar to the user, just set
	 * the image view
	 * 
	 * @param profImg
	 */
	public static void setBitmap(ImageView profImg, String fbUid) {
		Bitmap bm = Bitmap.createBitmap(35, 35, Bitmap.Config.ARGB_8888);

		JSONObject fakeUserData = new JSONObject();
		try {
			fakeUserData.put("fb_uid", fbUid);

			// A throwaway User is needed only because DownloadImageTask is an inner class. The
			// task has no user, so only profImg is updated.
			User tmp = new User(fakeUserData);
			DownloadImageTask dl = tmp.new DownloadImageTask(bm);
			dl.v = profImg;
			dl.execute("https://graph.facebook.com/" + fbUid + "/picture?width=180&height=180");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as getBM but will not not attach any avatar to the user, just set
	 * the image view
	 * 
	 * @param profImg
	 */
	public static void setBitmap(ImageView profImg, String fbUid, ProgressBar spinner, int width, int height) {
		Bitmap bm = Bitmap.createBitmap(35, 35, Bitmap.Config.ARGB_8888);

			// An empty JSONObject leaves every field at its default and logs a warning for each
			// missing key.
			User tmp = new User(new JSONObject());
			DownloadImageTask dl = tmp.new DownloadImageTask(bm);
			dl.v = profImg;
			dl.spinner = spinner;
			dl.execute("https://graph.facebook.com/" + fbUid + "/picture?width=" + width + "&height=" + height);
			Log.d("FACEBOOK", "Fetching profile picture for user " + fbUid);
			Log.d("FACEBOOK", "URL: https://graph.facebook.com/" + fbUid + "/picture?width=" + width + "&height=" + height);
	}

	/**
	 * do the image clipping job to keep only the profile photo full circle
	 * 
	 * @param bitmap
	 * @return the processed bitmap
	 */
	public static Bitmap GetBitmapClippedCircle(Bitmap bitmap) {

		final int width =240 ;
		final int height = 240;

		final Bitmap outputBitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
		
		final Path path = new Path();
		// Radius is min(240, 120) = 120 around (120,120), so the circle exactly fills the 240x240
		// square.
		path.addCircle(120, 120, Math.min(width, height / 2),Path.Direction.CCW);

		final Canvas canvas = new Canvas(outputBitmap);
		canvas.clipPath(path);
		
		if(bitmap != null){
			// The source is stretched to 240x240 without keeping its aspect ratio. A null source
			// leaves a fully transparent bitmap.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
			canvas.drawBitmap(scaledBitmap, 0, 0, null);
		}
		return outputBitmap;
	}

	public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		Bitmap avatar;
		User user;
		ImageView v;
		ProgressBar spinner;
		boolean isDone;

		public DownloadImageTask(Bitmap avatar) {
			this.avatar = avatar;
			isDone = false;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			// Stays null on any download or decode failure, and onPostExecute receives that null.
			Bitmap picture = null;
			try (InputStream in = new URL(urldisplay).openStream()) {
				picture = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", "" + e.getMessage());
				e.printStackTrace();
			}
			return picture;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread, so the queued views can be updated directly.
			isDone = true;
			avatar = result;
			if (user != null) {
				// The placeholder avatar is replaced by the circular crop of the downloaded image,
				// or by a transparent one on failure.
				user.avatar = GetBitmapClippedCircle(result);
				for(ImageView img : user.imageViewsToUpdate){
					img.setImageBitmap(user.avatar);
					img.setVisibility(View.VISIBLE);
				}
			}
			
			if (spinner != null) {
				spinner.setVisibility(View.GONE);
			}

			// The "flip" tag marks an image inside a ViewFlipper that also holds profileFbPicture.
			// The flip reveals the fetched picture.
			if (v != null && v.getTag() != null && v.getTag().equals("flip")) {
				ViewFlipper flip = (ViewFlipper) v.getParent();
				ImageView imgFb = (ImageView) flip.findViewById(R.id.profileFbPicture);
				imgFb.setImageBitmap(GetBitmapClippedCircle(result));
				AnimationFactory.flipTransition(flip, AnimationFactory.FlipDirection.LEFT_RIGHT);

				Activity activity = (Activity) flip.getContext();
				// In LinkToFbActivity, the skip control is hidden and the done controls are shown
				// once the picture arrives.
				if (activity instanceof LinkToFbActivity) {
					RelativeLayout root = (RelativeLayout) flip.getParent();
					root.findViewById(R.id.skip).setVisibility(View.GONE);
					root.findViewById(R.id.linkToFbDone).setVisibility(View.VISIBLE);

					root.findViewById(R.id.done).setVisibility(View.VISIBLE);
				} else if (activity instanceof MyAccountActivity) {
					LinearLayout parent = (LinearLayout) flip.getParent();
				}
			}

		}
	}

}
