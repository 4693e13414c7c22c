/*
 * Parses a poll JSON object into public fields, including its suggestions, each with its votes and
 * a string map of its content. The suggestions array is parsed twice: into a SparseArray keyed by
 * suggestion_id and into an array kept in JSON order. The two therefore hold separate Suggestion
 * objects, and a change to one is not seen in the other. The nested Suggestion class offers
 * display helpers over its content map, and googlePlaces collects the content objects of place
 * suggestions.
 */
package com.torvirel.wepopp.structure;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poll
{
  public int id;
  public String category;
  public String question;
  public boolean validated;
  public boolean hasMap;
  public SparseArray<Suggestion> suggestions;
  public Suggestion[] sortedSuggestions;
  /**
   * The original JSON is kept so toString can return it unchanged.
   */
  JSONObject backbone;

  public Poll(JSONObject jsonObject)
  {
    this.backbone = jsonObject;
    try
    {
      this.id = jsonObject.getInt("poll_id");
      this.hasMap = jsonObject.getBoolean("has_map");
      this.validated = jsonObject.getBoolean("validated");
      this.question = jsonObject.getString("question");
      this.category = jsonObject.getString("poll_category");
      this.suggestions = setSuggestions(jsonObject.getJSONArray("suggestions"));
      this.sortedSuggestions = setSortedSuggestions(jsonObject.getJSONArray("suggestions"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String toString()
  {
    return this.backbone.toString();
  }

  public Suggestion[] setSortedSuggestions(JSONArray json) throws JSONException
  {
    Suggestion[] suggestions = new Suggestion[json.length()];

    for (int i = 0; i < json.length(); i++) {
      Suggestion suggestion = new Suggestion((JSONObject)json.get(i));
      suggestions[i] = suggestion;
    }
    return suggestions;
  }

  public SparseArray<Suggestion> setSuggestions(JSONArray json) throws JSONException
  {
    SparseArray<Suggestion> suggestions = new SparseArray<Suggestion>();

    for (int i = 0; i < json.length(); i++) {
      Suggestion suggestion = new Suggestion((JSONObject)json.get(i));
      // Suggestions with the same id overwrite one another, so only the last one is kept here,
      // while the sorted array keeps all of them.
      suggestions.put(suggestion.id, suggestion);
    }
    return suggestions;
  }

  public boolean isEmpty()
  {
    return this.suggestions.size() == 0;
  }

  public ArrayList<JSONObject> googlePlaces() { ArrayList<JSONObject> resultList = new ArrayList<JSONObject>();
    // Iterates by index over the SparseArray, which visits suggestions in ascending id order, not
    // JSON order.
    for (int i = 0; i < this.suggestions.size(); i++) {
      Suggestion sugg = this.suggestions.get(this.suggestions.keyAt(i));
      if (sugg.contentType.equals("GooglePlace")) {
        try {
          // Re-parses the suggestion's stored JSON text, so each returned content object is a
          // fresh copy, not the one held by the suggestion.
          resultList.add(new JSONObject(sugg.toString()).getJSONObject("suggestion_content"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    return resultList;
  }

  public class Suggestion
  {
    public int id;
    public String value;
    public String author;
    public Vote[] votes;
    public int yesAnswerRatio;
    public boolean myVote;
    public String contentType;
    public HashMap<String, String> content;
    public boolean iOwnIt;
    public boolean validated;
    private JSONObject backbone;

    public Suggestion(JSONObject jsonSuggestion)
    {
      try {
        this.id = jsonSuggestion.getInt("suggestion_id");
        this.value = jsonSuggestion.getString("value");
        this.yesAnswerRatio = jsonSuggestion.getInt("yes_answer_ratio");
        this.author = jsonSuggestion.getString("author");
        this.votes = setVotes(jsonSuggestion.getJSONArray("votes"));
        this.myVote = jsonSuggestion.getBoolean("my_vote");
        this.backbone = jsonSuggestion;
        this.contentType = jsonSuggestion.getString("suggestion_content_type");
        this.content = new HashMap<String, String>();
        this.validated = jsonSuggestion.getBoolean("validated");
        this.iOwnIt = jsonSuggestion.getBoolean("i_own_it");

        // Every content value is stored as its toString form, so numbers and nested objects become
        // strings; the helpers below parse them back as needed.
        JSONObject tmpContent = jsonSuggestion.getJSONObject("suggestion_content");
        Iterator iterator = tmpContent.keys();
        while (iterator.hasNext()) {
          String key = (String)iterator.next();
          this.content.put(key, tmpContent.get(key).toString());
        }
      }
      catch (JSONException e) {
        e.printStackTrace();
      } }

    public String richContent() {
      // With an empty name the plain value is returned; with a name but an empty address only the
      // name; otherwise name and address joined by one space.
      return this.content.get("name").equals("") ? this.value : this.content.get("address").equals("") ? this.content.get("name") : this.content.get("name") + " " + this.content.get("address");
    }

    public void copyContentToClipboard(Activity activity) {
      ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setText(richContent());
    }

    public String getPrice() {
      // The price string is parsed as a float and rounded to the nearest whole number, so "12.6"
      // becomes "13 €".
      return Math.round(Float.parseFloat(this.content.get("price"))) + " €";
    }

    public String getNotation() {
      // Appends "/10" to the stored notation string without parsing it.
      return this.content.get("notation") + "/10";
    }

    public String formattedValue(Locale locale)
    {
      String formatted;
      if (this.contentType.equals("Date")) {
        try {
          SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
          Date stringDate = inFormat.parse(this.value);
          SimpleDateFormat outFormat = new SimpleDateFormat("EEEE dd MMMM", locale);
          String tmpFormat = outFormat.format(stringDate);
          // Only for Date suggestions: the first character of the formatted text is upper-cased,
          // since some locales write weekday names in lower case.
          formatted = tmpFormat.substring(0, 1).toUpperCase() + tmpFormat.substring(1);
        } catch (Exception e) {
          // Any failure, from parsing or from an empty formatted string, falls back to the raw
          // value.
          formatted = this.value;
        }
      }
      else {
        formatted = this.value;
      }
      return formatted;
    }

    public String toString() {
      return this.backbone.toString();
    }

    public Vote[] setVotes(JSONArray json) throws JSONException
    {
      Vote[] votes = new Vote[json.length()];

      for (int i = 0; i < json.length(); i++)
        votes[i] = new Vote((JSONObject)json.get(i));
      return votes;
    }

    public class Vote
    {
      public String author;
      public String fbUid;
      public long authorId;

      /**
       * Reads author, fb_uid and user_id; a missing key leaves that field and the ones after it
       * unset.
       */
      public Vote(JSONObject jsonSuggestion)
      {
        try
        {
          this.author = jsonSuggestion.getString("author");
          this.fbUid = jsonSuggestion.getString("fb_uid");
          this.authorId = jsonSuggestion.getLong("user_id");
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
