/*
 * Maps server text and integer codes for event natures, poll categories, users, months and days
 * onto Android resource ids, and also holds a few small view utilities; every member is static.
 * Text such as "meal" or "time" goes through getNatureCode or getPollCode into one shared int code
 * space defined by the constants below. Those codes then drive the image and prompt lookups.
 * findNature turns a localized label back into the text key that getNatureCode accepts. User ids
 * pick a palette entry by their remainder modulo 5. The remaining methods draw a round letter
 * avatar, apply one asset font across a view tree, and wrap alpha and layer calls by API level.
 */
package com.torvirel.wepopp.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.appscumen.example.MySwitch;
import com.torvirel.wepopp.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayHelpers extends ContextThemeWrapper
{
    /**
     * Top-level event natures, 1 to 7, returned by getNatureCode and read by getNatureImage.
     */
    public static final int DRINK = 2;
    public static final int MEAL = 1;
    public static final int PARTY = 3;
    public static final int TRIP = 4;
    public static final int WEEK_END = 5;
    public static final int OTHER = 6;
    public static final int MEETING = 7;

    /**
     * Sub-types carry their parent nature in the tens digit: MEAL_AT_SOMEONE 10 through OTHER_MEAL
     * 13 belong to MEAL 1, and the groups below follow the same scheme, e.g. BAR 22 under DRINK 2
     * and BIRTHDAY 31 under PARTY 3.
     */
    public static final int MEAL_AT_SOMEONE = 10;
    public static final int OTHER_MEAL = 13;
    public static final int RESTAURANT = 11;
    public static final int PARK = 12;

    public static final int BAR = 22;
    public static final int OTHER_DRINK = 24;

    public static final int BIRTHDAY = 31;
    public static final int GOING_AWAY_PARTY = 32;
    public static final int OTHER_PARTY = 34;

    public static final int TRIP_AT_SOMEONE = 41;
    public static final int ROAD_TRIP = 42;
    public static final int CULTURAL_TRIP = 43;
    public static final int OTHER_TRIP = 44;

    public static final int WEEK_END_AT_SOMEONE = 51;
    public static final int CULTURAL_WEEK_END = 52;
    public static final int SPORT_WEEK_END = 53;
    public static final int OTHER_WEEK_END = 54;

    /**
     * These are the remaining sub-types: CINEMA 61, CULTURE 62, SPORT 63 and OTHER_ACTIVITY 64 sit
     * in the 60s, while ACTIVITY and CINEMA_SESSION take values in the 1000s range used by poll
     * codes.
     */
    public static final int ACTIVITY = 1015;
    public static final int DRINK_AT_SOMEONE = 21;
    public static final int HOUSE_WARMING = 33;
    public static final int CINEMA = 61;
    public static final int CINEMA_SESSION = 1014;
    public static final int CULTURE = 62;
    public static final int SPORT = 63;
    public static final int OTHER_ACTIVITY = 64;
    public static final int DRINK_OUTSIDE = 23;

    /**
     * Poll category codes start at 1001, apart from the nature codes. getCall2Action and getThumb
     * switch on both kinds together, and a switch cannot hold two equal case labels.
     */
    public static final int BUDGET = 1001;
    public static final int DATE = 1003;
    public static final int HOUR = 1006;
    public static final int MOVIE = 1007;
    public static final int PLACE = 1008;
    public static final int TRANSPORTATION = 1010;
    public static final int WHOSE_PLACE = 1011;
    public static final int DESTINATION = 1012;
    public static final int STARTING_TIME = 1013;


    // Events data
    public static ArrayList<String> getEventsHandled(){
        // A new list is built on each call, so a caller may modify the result without affecting
        // later calls.
        ArrayList<String> eventsHandled = new ArrayList<String>();
        eventsHandled.add("update_ios_chat");
        eventsHandled.add("update_ios_app");
        return eventsHandled;
    }

    /**
     * Builds the notification text for a pushed event. "update_chat" yields
     * "<from_user.short_name> : <latest message>", "update_dates" yields a fixed prompt, and any
     * other event keeps the "Event not handled" text set on the next line.
     */
    public static String getTextToNotify(String event, JSONObject eventData){
        String notificationContent = "Event not handled : "+event;

        if(event.equals("update_chat")){
            Log.e("eventData",eventData.toString());
            // Find the highest message number, i.e. the latest message
            int latestMessageNumber = 0;
            // With message keys "3", "12" and "7", the loop ends at 12, so message "12" is read.
            // An empty messages object leaves 0, whose lookup throws JSONException and produces
            // the parsing-error text.
            try {
                Log.e("eventData", eventData.getJSONObject("team_data").getJSONObject("messages").toString());

                for (Iterator<String> messageIter = eventData.getJSONObject("team_data").getJSONObject("messages").keys(); messageIter.hasNext(); ){
                    // Keys must be numeric strings; Integer.parseInt throws NumberFormatException
                    // otherwise, and the catch below handles only JSONException.
                    int currentMessageNumber = Integer.parseInt(messageIter.next());
                    if(currentMessageNumber > latestMessageNumber){
                        latestMessageNumber = currentMessageNumber;
                    }
                }
                // latestMessageNumber+"" turns the int back into the string key that the messages
                // object uses.
                notificationContent = eventData.getJSONObject("from_user").get("short_name")+" : "+
                        eventData.getJSONObject("team_data").getJSONObject("messages").getJSONObject(latestMessageNumber+"").get("message");
            } catch (JSONException e) {
                e.printStackTrace();
                // Any missing field (team_data, messages, from_user, short_name or message) ends
                // here, and the result becomes an error string naming the event.
                notificationContent = "JSONParsingError : " +event;
            }
        }
        else if(event.equals("update_dates")){
            Log.e("eventData",eventData.toString());
            notificationContent = "Vote on a date";
        }
        return notificationContent;
    }

    /**
     * Case-insensitive match from server nature text to a code. "drink" and "bar" both give DRINK,
     * "cinema" gives the sub-type CINEMA 61 rather than a top-level code, and any unmatched text
     * falls back to OTHER.
     */
    public static int getNatureCode(String nature){
        int nat_code;

        if(nature.equalsIgnoreCase("meal")){
            nat_code = DisplayHelpers.MEAL;
        }
        else if(nature.equalsIgnoreCase("cinema")){
            nat_code = DisplayHelpers.CINEMA; // other movie
        }
        else if(nature.equalsIgnoreCase("drink") || nature.equalsIgnoreCase("bar")){
            nat_code = DisplayHelpers.DRINK;
        }
        else if(nature.equalsIgnoreCase("week_end")){
            nat_code = DisplayHelpers.WEEK_END;
        }
        else if(nature.equalsIgnoreCase("party")){
            nat_code = DisplayHelpers.PARTY;
        }
        else if(nature.equalsIgnoreCase("sport")){
            nat_code = DisplayHelpers.SPORT;
        }
        else if(nature.equalsIgnoreCase("meeting")){
            nat_code = DisplayHelpers.MEETING;
        }
        else if(nature.equalsIgnoreCase("other")){
            nat_code = DisplayHelpers.OTHER;
        }
        else{
            nat_code = DisplayHelpers.OTHER;
        }
        return nat_code;
    }

    /**
     * Resolves a nature code to its drawable. OTHER, TRIP and every sub-type except CINEMA and
     * SPORT get nature_other.
     */
    public static int getNatureImage(int nature_code){
        int resource;

        switch (nature_code){
            case DRINK:
                resource = R.drawable.nature_drink;
                break;
            case MEAL:
                resource = R.drawable.nature_food;
                break;
            case WEEK_END:
                resource = R.drawable.nature_week_end;
                break;
            case PARTY:
                resource = R.drawable.nature_party;
                break;
            case MEETING:
                resource = R.drawable.nature_meeting;
                break;
            case CINEMA:
                resource = R.drawable.nature_other_movie;
                break;
            case SPORT:
                resource = R.drawable.nature_other_sport;
                break;
            default:
                resource = R.drawable.nature_other;
        }
        return resource;
    }

    /**
     * Collapses poll category text into the coarse codes that the image lookups handle. place,
     * whose_place and destination all become PLACE; time, starting_time and cinema_session all
     * become HOUR; unknown text becomes ACTIVITY. For example, "Starting_Time" yields HOUR 1006.
     */
    public static int getPollCode(String poll_category){
        int cat_code;

        if(poll_category.equalsIgnoreCase("transportation")){
            cat_code = DisplayHelpers.TRANSPORTATION;
        }
        else if(poll_category.equalsIgnoreCase("restaurant")){
            cat_code = DisplayHelpers.RESTAURANT;
        }
        else if(poll_category.equalsIgnoreCase("bar")){
            cat_code = DisplayHelpers.BAR;
        }
        else if(poll_category.equalsIgnoreCase("place") || poll_category.equalsIgnoreCase("whose_place") || poll_category.equalsIgnoreCase("destination")){
            cat_code = DisplayHelpers.PLACE;
        }
        else if(poll_category.equalsIgnoreCase("movie")){
            cat_code = DisplayHelpers.MOVIE;
        }
        else if(poll_category.equalsIgnoreCase("time") || poll_category.equalsIgnoreCase("starting_time") || poll_category.equalsIgnoreCase("cinema_session")){
            cat_code = DisplayHelpers.HOUR;
        }
        else if(poll_category.equalsIgnoreCase("budget")){
            cat_code = DisplayHelpers.BUDGET;
        }
        else if(poll_category.equalsIgnoreCase("cinema")) {
            cat_code = DisplayHelpers.CINEMA;
        }
        else if(poll_category.equalsIgnoreCase("date") || poll_category.equalsIgnoreCase("dates")){
            cat_code = DisplayHelpers.DATE;
        }
        else if(poll_category.equalsIgnoreCase("activity")){
            cat_code = DisplayHelpers.ACTIVITY;
        }
        else{
            cat_code = DisplayHelpers.ACTIVITY;
        }
        return cat_code;
    }

    /**
     * Matches text the same way as getPollCode but keeps WHOSE_PLACE, DESTINATION, STARTING_TIME
     * and CINEMA_SESSION as separate codes, which lets getCall2Action pick a distinct prompt for
     * each; "time" still maps to HOUR.
     */
    public static int getPollCodeExtended(String poll_category){
        int cat_code;

        if(poll_category.equalsIgnoreCase("transportation")){
            cat_code = DisplayHelpers.TRANSPORTATION;
        }
        else if(poll_category.equalsIgnoreCase("restaurant")){
            cat_code = DisplayHelpers.RESTAURANT;
        }
        else if(poll_category.equalsIgnoreCase("bar")){
            cat_code = DisplayHelpers.BAR;
        }
        else if(poll_category.equalsIgnoreCase("place")){
            cat_code = DisplayHelpers.PLACE;
        }
        else if(poll_category.equalsIgnoreCase("whose_place")){
            cat_code = DisplayHelpers.WHOSE_PLACE;
        }
        else if(poll_category.equalsIgnoreCase("destination")){
            cat_code = DisplayHelpers.DESTINATION;
        }
        else if(poll_category.equalsIgnoreCase("movie")){
            cat_code = DisplayHelpers.MOVIE;
        }
        else if(poll_category.equalsIgnoreCase("time")){
            cat_code = DisplayHelpers.HOUR;
        }
        else if(poll_category.equalsIgnoreCase("starting_time")){
            cat_code = DisplayHelpers.STARTING_TIME;
        }
        else if(poll_category.equalsIgnoreCase("cinema_session")){
            cat_code = DisplayHelpers.CINEMA_SESSION;
        }
        else if(poll_category.equalsIgnoreCase("budget")){
            cat_code = DisplayHelpers.BUDGET;
        }
        else if(poll_category.equalsIgnoreCase("cinema")) {
            cat_code = DisplayHelpers.CINEMA;
        }
        else if(poll_category.equalsIgnoreCase("date") || poll_category.equalsIgnoreCase("dates")){
            cat_code = DisplayHelpers.DATE;
        }
        else if(poll_category.equalsIgnoreCase("activity")){
            cat_code = DisplayHelpers.ACTIVITY;
        }
        else{
            cat_code = DisplayHelpers.ACTIVITY;
        }
        return cat_code;
    }

    /**
     * Transparent poll icon for a coarse code. Any code not listed, such as MOVIE or ACTIVITY,
     * shares the movie icon.
     */
    public static int getValidatedPollImage(int poll_code){
        int resource;

        switch (poll_code){
            case TRANSPORTATION:
                resource = R.drawable.poll_transport_transparent;
                break;
            case PLACE:
                resource = R.drawable.poll_place_transparent;
                break;
            case HOUR:
                resource = R.drawable.poll_hour_transparent;
                break;
            case DATE:
                resource = R.drawable.poll_date_transparent;
                break;
            case BUDGET:
                resource = R.drawable.poll_budget_transparent;
                break;
            default:
                resource = R.drawable.poll_movie_transparent;
                break;
        }
        return resource;
    }

    /**
     * Green poll icon. HOUR and TRANSPORTATION share the hour image, while MOVIE, ACTIVITY and
     * every unlisted code use the movie image.
     */
    public static int getPollImage(int poll_code){
        int resource;

        switch (poll_code){
            case HOUR:
            case TRANSPORTATION:
                resource = R.drawable.poll_hour_green;
                break;
            case PLACE:
                resource = R.drawable.poll_place_green;
                break;
            case MOVIE:
                resource = R.drawable.poll_movie_green;
                break;
            case DATE:
                resource = R.drawable.poll_date_green;
                break;
            case BUDGET:
                resource = R.drawable.poll_budget_green;
                break;
            case ACTIVITY:
                resource = R.drawable.poll_movie_green;
                break;
            default:
                resource = R.drawable.poll_movie_green;
                break;
        }
        return resource;
    }

    /**
     * Reverses the localized nature labels: compares the displayed text with each team_nature_*
     * string in the activity's resources and returns the lowercase key that getNatureCode accepts.
     * Calling findNature, then getNatureCode, then getNatureImage leads from a label to its icon.
     * Matching here is exact and case-sensitive, unlike getNatureCode; unmatched text returns
     * "other".
     */
    public static String findNature(final Activity act, String nature){
        if(nature.equals(act.getResources().getString(R.string.team_nature_meal))){
            return "meal";
        }
        else if(nature.equals(act.getResources().getString(R.string.team_nature_drink ))){
            return "drink";
        }
        else if(nature.equals(act.getResources().getString(R.string.team_nature_party))){
            return "party";
        }
        else if(nature.equals(act.getResources().getString(R.string.team_nature_other_movie))){
            return "cinema";
        }
        else if(nature.equals(act.getResources().getString(R.string.team_nature_other_sport))){
            return "sport";
        }
        else if(nature.equals(act.getResources().getString(R.string.team_nature_meeting))){
            return "meeting";
        }
        else if(nature.equals(act.getResources().getString(R.string.team_nature_other))){
            return "other";
        }
        else{
            return "other";
        }
    }

    /**
     * Picks one of five member colour resources by id modulo 5; for example, id 7 gives remainder
     * 2 and $member2. Java's % keeps the sign, so a negative id such as -3 gives -3 and reaches
     * the default, $member0.
     */
    public static int getUserColor(long id){
        int resource;

        switch ((int)(id%5)){
            case 0:
                resource = R.color.$member0;
                break;
            case 1:
                resource = R.color.$member1;
                break;
            case 2:
                resource = R.color.$member2;
                break;
            case 3:
                resource = R.color.$member3;
                break;
            case 4:
                resource = R.color.$member4;
                break;
            default:
                resource = R.color.$member0;
        }
        return resource;
    }

    /**
     * Returns a new {r, g, b} array chosen by the same id modulo 5 as getUserColor, so an id lands
     * on the same index in both methods. The array is the form makeDst takes as rgb, and negative
     * remainders fall to the default green.
     */
    public static int[] getUserRGBColor(long id){
        int [] color;

        switch ((int)(id % 5)){
            case 0:
                color = new int[] {0, 170, 0};
                break; // green
            case 1:
                color = new int[] {170, 0, 102};
                break; // purple
            case 2:
                color = new int[] {0, 102, 170};
                break; // blue
            case 3:
                color = new int[] {102, 170, 221};
                break; // blue
            case 4:
                color = new int[] {238, 102, 0};
                break; // orange
            default:
                color = new int[] {0, 170, 0};
        }
        return color;
    }

    /**
     * Short month name resource for a zero-based month, 0 for January through 11 for December; any
     * other value throws IllegalArgumentException.
     */
    public static int getMonth(int nb){
        final int resource;
        switch (nb){
            case 0: resource = R.string.short_month_jan;
                break;
            case 1: resource = R.string.short_month_feb;
                break;
            case 2: resource = R.string.short_month_mar;
                break;
            case 3: resource = R.string.short_month_apr;
                break;
            case 4: resource = R.string.short_month_may;
                break;
            case 5: resource = R.string.short_month_jun;
                break;
            case 6: resource = R.string.short_month_jul;
                break;
            case 7: resource = R.string.short_month_aug;
                break;
            case 8: resource = R.string.short_month_sep;
                break;
            case 9: resource = R.string.short_month_oct;
                break;
            case 10: resource = R.string.short_month_nov;
                break;
            case 11: resource = R.string.short_month_dec;
                break;
            default:
                throw new IllegalArgumentException("Unhandled month nb : " + nb);
        }
        return resource;
    }

    /**
     * Day name resource for 1 (Sunday) through 7 (Saturday); 0, 8 or any other value throws
     * IllegalArgumentException.
     */
    public static int getLongDay(int nb){
        final int resource;
        switch (nb){
            case 1: resource = R.string.day_sun;
                break;
            case 2: resource = R.string.day_mon;
                break;
            case 3: resource = R.string.day_tue;
                break;
            case 4: resource = R.string.day_wed;
                break;
            case 5: resource = R.string.day_thu;
                break;
            case 6: resource = R.string.day_fri;
                break;
            case 7: resource = R.string.day_sat;
                break;
            default:
                throw new IllegalArgumentException("Unhandled day nb : " + nb);
        }
        return resource;
    }

    /**
     * Long month name resource, with the same zero-based 0 to 11 range and exception as getMonth.
     */
    public static int getLongMonth(int nb){
        final int resource;
        switch (nb){
            case 0: resource = R.string.month_jan;
                break;
            case 1: resource = R.string.month_feb;
                break;
            case 2: resource = R.string.month_mar;
                break;
            case 3: resource = R.string.month_apr;
                break;
            case 4: resource = R.string.month_may;
                break;
            case 5: resource = R.string.month_jun;
                break;
            case 6: resource = R.string.month_jul;
                break;
            case 7: resource = R.string.month_aug;
                break;
            case 8: resource = R.string.month_sep;
                break;
            case 9: resource = R.string.month_oct;
                break;
            case 10: resource = R.string.month_nov;
                break;
            case 11: resource = R.string.month_dec;
                break;
            default:
                throw new IllegalArgumentException("Unhandled month nb : " + nb);
        }
        return resource;
    }

    /**
     * Prompt string for a poll code, taking the fine-grained codes from getPollCodeExtended so
     * that WHOSE_PLACE, DESTINATION, STARTING_TIME and CINEMA_SESSION get their own prompts.
     * Anything unlisted, ACTIVITY included, falls back to suggest_an_activity.
     */
    public static int getCall2Action(int nature_code){
        final int resource;
        switch (nature_code){
            case DATE: resource = R.string.suggest_a_date;
                break;
            case HOUR: resource = R.string.suggest_an_hour;
                break;
            case STARTING_TIME: resource = R.string.suggest_a_starting_time;
                break;
            case PLACE: resource = R.string.suggest_a_place;
                break;
            case WHOSE_PLACE: resource = R.string.suggest_whose_place;
                break;
            case DESTINATION: resource = R.string.suggest_a_destination;
                break;
            case RESTAURANT: resource = R.string.suggest_a_restaurant;
                break;
            case CINEMA: resource = R.string.suggest_a_cinema;
                break;
            case CINEMA_SESSION: resource = R.string.suggest_a_cinema_session;
                break;
            case MOVIE: resource = R.string.suggest_a_movie;
                break;
            case BAR: resource = R.string.suggest_a_bar;
                break;
            case BUDGET: resource = R.string.suggest_a_budget;
                break;
            case TRANSPORTATION: resource = R.string.suggest_a_transport;
                break;
            default:
                resource = R.string.suggest_an_activity;
        }
        return resource;
    }

    /**
     * Add-button drawable for a poll code. BUDGET reuses the transparent budget poll icon, and
     * every unlisted code, CINEMA and ACTIVITY among them, gets the cinema button.
     */
    public static int getThumb(int suggest_type){
        final int resource;
        switch (suggest_type){
            case DATE: resource = R.drawable.add_date_button_red;
                break;
            case HOUR: resource = R.drawable.add_hour_button_red;
                break;
            case TRANSPORTATION: resource = R.drawable.add_transport_button_red;
                break;
            case PLACE: resource = R.drawable.add_place_button_red;
                break;
            case MOVIE: resource = R.drawable.add_movie_button_red;
                break;
            case RESTAURANT: resource = R.drawable.add_restaurant_button_red;
                break;
            case BUDGET:
                resource = R.drawable.poll_budget_transparent;
                break;
            default:
                resource = R.drawable.add_cinema_button_red;
        }
        return resource;
    }

    /**
     * DENSITY_DEFAULT is the baseline (mdpi) density, so this overload applies no density scaling.
     */
    public static Bitmap makeDst(int w, int h, int[] rgb, char letter) {

        return makeDst(w, h, rgb, letter, DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Draws a filled circle in the given colour with the upper-cased letter centred on it in
     * white, as a round avatar.
     */
    public static Bitmap makeDst(int w, int h, int[] rgb, char letter, int density) {

        int scaled_width = w * density / DisplayMetrics.DENSITY_DEFAULT;
        int scaled_height = h * density / DisplayMetrics.DENSITY_DEFAULT;

        // The bitmap is 240 by 240 pixels, and the oval drawn below spans the whole square, so it
        // comes out as a circle.
        int real_width = 240;
        int real_height = 240;

        // Create a Bitmap object
        Bitmap b = Bitmap.createBitmap(real_width, real_height, Bitmap.Config.ARGB_8888);

        // create a Canvas with a Bitmap
        Canvas canvas = new Canvas(b);
        // Anti-aliasing smooths the edge of the circle and the outline of the letter.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // rgb needs at least three entries, as getUserRGBColor returns; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        paint.setColor(Color.rgb(rgb[0],rgb[1], rgb[2]));

        // Shapes
        canvas.drawOval(new RectF(0,0,real_width,real_height),paint);

        // Text
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setTextSize(100);

        // Upper-casing gives the same avatar whether the letter arrives in lower or upper case.
        String label = Character.toString(letter).toUpperCase();
        float text_width = paint.measureText(label);
        // Horizontal centring: a label measuring 60 px wide gives text_x = (240 - 60) / 2 = 90.
        float text_x = (real_width-text_width)/2;
        // drawText positions the baseline, not the top of the text, so a baseline at two thirds of
        // the height, 160 px, places the size-100 glyph near the vertical middle.
        float text_y = 2*real_height/3f;

        canvas.drawText(label , text_x, text_y, paint);

        return b;
    }

    /**
     * Replace the font of the text in the activity's content view
     */
    public static void setGlobalFont(Activity act) {
        // android.R.id.content is the frame holding the layout set with setContentView, so only
        // the activity's own views are walked, not the window decor.
        ViewGroup root = (ViewGroup)act.getWindow().getDecorView().findViewById(android.R.id.content);
        setGlobalFontForView(root,act);
    }

    public static void setGlobalFontForView(ViewGroup root, Activity contextAct){
        // The typeface is loaded from the app's assets on every call, and the font file must exist
        // at this path.
        Typeface font = Typeface.createFromAsset(contextAct.getAssets(), "fonts/Futura_Medium.ttf");
        setFont(root,font);
    }

    // Recursively applies the font to the text views of the group
    public static void setFont(ViewGroup group, Typeface font) {
        int count = group.getChildCount();
        View v;
        for (int i = 0; i < count; i++) {
            v = group.getChildAt(i);
            // Classes are compared exactly, so subclasses don't match this branch: EditText
            // extends TextView and needs its own branch, and other subclasses such as CheckBox are
            // left unchanged. OR-ing SUBPIXEL_TEXT_FLAG keeps the existing paint flags, and only
            // ViewGroups are recursed into.
            if (v.getClass().equals(TextView.class) || v.getClass().equals(Button.class)) {
                ((TextView) v).setTypeface(font);
                ((TextView) v).setPaintFlags(((TextView) v).getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            } else if (v.getClass().equals(EditText.class)) {
                ((EditText) v).setTypeface(font);
                ((EditText) v).setPaintFlags(((EditText) v).getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            } else if (v.getClass().equals(MySwitch.class)) {
                ((MySwitch) v).setSwitchTypeface(font);
            } else if (v instanceof ViewGroup)
                setFont((ViewGroup) v, font);
        }
    }

    /**
     * Will perform either device alfa setting or api related alpha setting
     *
     * @param alfa value between 0 and 1.0
     */
    public static void retroCompatibleSetAlpha(View view, float alfa) {
        // HONEYCOMB is API 11, where View.setAlpha appeared. Below it, an animation that ends and
        // stays at the 0–1 value does the same.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // The animation starts and ends at the same value, so with duration 0 and fill-after
            // it holds the view at that alpha. The view's alpha property itself is unchanged, and
            // clearing the animation removes the effect.
            AlphaAnimation alphaAnimation = new AlphaAnimation(alfa, alfa);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            view.startAnimation(alphaAnimation);
        } else {
            view.setAlpha(alfa);
        }
    }

    /**
     * Forces software rendering on Honeycomb and later; hardware layers don't exist before API 11,
     * so nothing is done there.
     */
    public static void retroCompatibleSetLayerTypeSoftware(View view){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
