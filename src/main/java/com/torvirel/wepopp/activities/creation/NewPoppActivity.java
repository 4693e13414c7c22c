/*
 * Runs the first creation step on two screens inside one activity: a grid of six nature cells, and
 * then the picked cell alone in a single column beside a name field. The return button's tag,
 * "stepOne" or "stepTwo", records which screen is showing, and onConfigurationChanged, clickHandle
 * and onBackPressed all branch on it. chooseSubNature moves to the second screen by trimming the
 * shared lists down to the chosen entry and sliding that cell to the top left. clickHandle
 * rebuilds the full lists and slides the cell back. The next and skip buttons store the nature and
 * the team name in inherited fields and open CalendarActivity, and onCreate rebuilds the second
 * screen directly when natureId is already set.
 */
package com.torvirel.wepopp.activities.creation;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvirel.wepopp.MainActivity;
import com.torvirel.wepopp.R;
import com.torvirel.wepopp.helpers.NatureAdapter;
import com.torvirel.wepopp.helpers.TouchBlackHoleView;
import com.torvirel.wepopp.structure.WePopp;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPoppActivity extends CreationActivity {
    /**
     * Label resources, read by index alongside imageId; the loops that fill the lists stop at the
     * shorter of the two arrays.
     */
    private int[] textId;
    private int[] imageId;
    /**
     * Entries the adapter shows, with textList at the same index; chooseSubNature trims both to
     * one entry and clickHandle refills them to six.
     */
    protected ArrayList<Integer> imageList;
    private ArrayList<String> textList;
    private TranslateAnimation translateAnimation;
    private AlphaAnimation alphaAnimation;
    private GridView grid;
    /**
     * Holds the inherited cellHeight minus one, captured before the grid-based height replaces it;
     * the restore path in onCreate copies it back.
     */
    private int cellHeightRes;
    private TextView headerNext;
    private TextView headerSkip;
    private View headerReturn;
    private NatureAdapter adapter;
    private TextView name;
    /**
     * Grid position of the chosen cell; it is set to textList's full length when the "other" entry
     * was chosen, which is one past the last of the six cells.
     */
    private int found;
    View clickedView;
    /**
     * Overlay whose touch is disabled while the cell animations run, so taps cannot land on views
     * that are being replaced.
     */
    TouchBlackHoleView blackHole;
    InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_new_popp);

        final ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.navigation_window_title);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        headerNext = (TextView) findViewById(R.id.headerNextButton);
        headerSkip = (TextView) findViewById(R.id.headerSkipButton);
        headerReturn = findViewById(R.id.headerNavImage);
        headerReturn.setTag("stepOne");
        imageList = new ArrayList<Integer>();
        textList = new ArrayList<String>();
        grid = (GridView) findViewById(R.id.newPoppGrid);
        blackHole = (TouchBlackHoleView) findViewById(R.id.blackHole);
        name = (TextView) findViewById(R.id.newPoppName);
        textId =  new int[]{R.string.team_nature_meal, R.string.team_nature_drink,R.string.team_nature_party, R.string.team_nature_other_movie,R.string.team_nature_other_sport,R.string.team_nature_meeting};
        imageId = new int[]{R.drawable.nature_food, R.drawable.nature_drink, R.drawable.nature_party, R.drawable.nature_other_movie, R.drawable.nature_other_sport, R.drawable.nature_meeting};
        // Fills the step-one lists in array order, so list index and grid position both match the
        // index into textId and imageId.
        for (int i = 0; i < textId.length && i < imageId.length; i++) {
            textList.add(getResources().getString(textId[i]));
            imageList.add(imageId[i]);
        }
        adapter = new NatureAdapter(this, textList, imageList);
        grid.setAdapter(adapter);
        // Deferred to the UI thread's queue, so getHeight is read after onCreate returns rather
        // than on an unmeasured grid.
        grid.post(new Runnable() {
            @Override
            public void run() {
                cellHeightRes = cellHeight - 1;
                // Divides the grid height by the row count, where the row count is six cells over
                // the column count with integer division. For example, a height of 900 with 2
                // columns gives 900 / 3 - 1 = 299.
                cellHeight = grid.getHeight() / (textId.length / grid.getNumColumns()) - 1;
                adapter.notifyDataSetChanged();
            }
        });
        // natureId is already set when this screen is reopened after a choice, so the second
        // screen is rebuilt without any animation.
        if (natureId != null) {
            textList.clear();
            imageList.clear();
            // found is the chosen cell's place in the full grid, as chooseSubNature records it.
            if (subNatureId == -1) {
                textList.add(getResources().getString(R.string.team_nature_other));
                imageList.add(R.drawable.nature_other);
                found = textId.length;
            } else {
                textList.add(getResources().getString(textId[subNatureId]));
                imageList.add(imageId[subNatureId]);
                found = subNatureId;
            }
            // Queued after the runnable above, so it runs second and replaces the computed height
            // with the saved value in cellHeightRes.
            grid.post(new Runnable() {
                @Override
                public void run() {
                    cellHeight = cellHeightRes;
                    adapter.notifyDataSetChanged();
                }
            });
            findViewById(R.id.newPoppNatureOther).setVisibility(View.GONE);
            headerReturn.setTag("stepTwo");
            name.setVisibility(View.VISIBLE);
            LinearLayout ll = (LinearLayout) findViewById(R.id.newPopp);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            headerSkip.setVisibility(View.VISIBLE);
            name.setText(teamName);
            grid.setNumColumns(1);
        }
        // The deferred runnables notify whichever adapter the field holds when they run, and that
        // is this one.
        adapter = new NatureAdapter(this, textList, imageList);
        grid.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // Step two keeps its single column and the chosen cell's height.
        if (headerReturn.getTag() == "stepTwo")
            return;
        if (newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            grid.setNumColumns(3); //nb colonnes a changer ici
        } else {
            grid.setNumColumns(2); //nb colonnes a changer ici
        }
        // Same row split as in onCreate: 3 columns in landscape give 2 rows, and 2 columns in
        // portrait give 3 rows. The grid height is read once the new orientation is laid out.
        grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed on its first call, so the height is recomputed once per
                // rotation and not on every later layout.
                grid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                cellHeight = grid.getHeight() / (textId.length / grid.getNumColumns()) - 1;
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPause() {
        ((WePopp) getApplication()).setIsAppRunning(false, this);
        super.onPause();
    }

    @Override
    public void onResume() {
        ((WePopp) getApplication()).setIsAppRunning(true, this);
        super.onResume();
        final NewPoppActivity activity = this;
        TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
        headerTitle.setText(getResources().getString(R.string.what_to_do));
        if (headerNext != null)
            headerNext.setVisibility(View.GONE);
        // When the name field already holds text, as on a return to this screen, next is shown in
        // place of skip.
        if (!name.getText().toString().isEmpty()) {
            headerSkip.setVisibility(View.GONE);
            headerNext.setVisibility(View.VISIBLE);


        }
        // Shows skip while the name is empty and next once it has any text, including text that is
        // only spaces.
        name.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals("")) {
                    headerSkip.setVisibility(View.VISIBLE);
                    headerNext.setVisibility(View.GONE);
                } else {
                    headerSkip.setVisibility(View.GONE);
                    headerNext.setVisibility(View.VISIBLE);
                }
            }
        });
        headerNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On the second screen the grid holds only the chosen cell, so the tag of child 0
                // is the chosen nature.
                natureId = grid.getChildAt(0).getTag().toString();
                // A name that is blank after trimming falls back to the hint, and chooseSubNature
                // set the hint to the chosen cell's label.
                if (name.getText().toString().trim().length() != 0)
                    teamName = name.getText().toString();
                else
                    teamName = name.getHint().toString();
                imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                startAnActivity(activity, new CalendarActivity());
            }
        });
        headerSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                natureId = grid.getChildAt(0).getTag().toString();
                // Skip always uses the hint, so the team is named after the chosen nature.
                teamName = name.getHint().toString();
                startAnActivity(activity, new CalendarActivity());
            }
        });
    }

    /**
     * Appends the "other" entry as a seventh cell, then picks it as if it had been tapped.
     */
    public void onOtherNatureClick(View v) {
        textList.add(getResources().getString(R.string.team_nature_other));
        imageList.add(R.drawable.nature_other);
        adapter = new NatureAdapter(this, textList, imageList);
        grid.setAdapter(adapter);
        // The grid stays transparent until the new adapter's children exist, so the extra cell
        // never shows before the selection starts.
        grid.setAlpha(0.0F);
        grid.post(new Runnable() {
            @Override
            public void run() {
                grid.setAlpha(1.0F);
                // The last child is the appended "other" cell.
                chooseSubNature(grid.getChildAt(grid.getChildCount() - 1));
            }
        });
    }

    public void chooseSubNature(View v) {
        headerSkip.setVisibility(View.VISIBLE);
        final View view = v;
        // The chosen cell is made unclickable at once so a second tap cannot restart the
        // transition.
        view.setClickable(false);
        try {
            JSONObject params = new JSONObject();
            // Logs the chosen cell's tag as the category of a "Category selected" event; a JSON
            // failure is only printed and the selection goes on.
            params.put("category_name", v.getTag());
            ((WePopp) getApplication()).track("Category selected", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        blackHole.disableTouch(true);
        findViewById(R.id.newPoppNatureOther).setVisibility(View.GONE);
        Animation out;
        out = AnimationUtils.loadAnimation(this, R.anim.team_nature_out);
        // Remove every entry except the chosen one; j walks the grid children while i tracks the shrinking lists
        int i = 0, j = 0;
        // Trace with six cells where child 2 is chosen: children 0 and 1 are removed at list index
        // 0, child 2 is kept and i moves to 1, and children 3 to 5 are removed at index 1. The
        // lists end with one entry, and both subNatureId and found are 2.
        for (int z = 0; i < textList.size() && i < imageList.size(); i++, z++) {
            if (view != grid.getChildAt(j)) {
                grid.getChildAt(j).startAnimation(out);
                textList.remove(i);
                imageList.remove(i);
                i--;
            } else {
                grid.getChildAt(j).setClickable(false);
                subNatureId = z;
                found = j;
            }
            j++;
        }
        grid.setVerticalScrollBarEnabled(false);

        // Offsets are recorded only from the full grid; with one child left there is no move to
        // undo.
        if (grid.getChildCount() > 1) {
            leftPos = view.getLeft();
            topPos = view.getTop();
            view.setClickable(false);
        }
        // The "other" cell is recognised by its label and follows a different path built from the
        // same offsets. Its subNatureId of -1 makes onCreate restore the "other" entry.
        if (!((TextView) v).getText().toString().equals(getResources().getString(R.string.team_nature_other)))
            translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -leftPos, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -topPos);
        else {
            subNatureId = -1;
            translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, -topPos, Animation.ABSOLUTE, -leftPos, Animation.ABSOLUTE, -topPos, Animation.ABSOLUTE, -topPos);
        }
        translateAnimation.setDuration(300);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The trimmed adapter is attached only after the slide ends, so the fading cells
                // stay visible during the slide.
                grid.setAdapter(adapter);
                grid.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout ll = (LinearLayout) findViewById(R.id.newPopp);
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                        grid.setNumColumns(1);
                        // Fade in the name field and the next button over 300 ms.
                        alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                        alphaAnimation.setDuration(300);
                        name.setVisibility(View.VISIBLE);
                        headerNext.setVisibility(View.VISIBLE);
                        name.startAnimation(alphaAnimation);
                        headerNext.startAnimation(alphaAnimation);
                        // The hint becomes the chosen label, and next and skip fall back to it as
                        // the team name.
                        name.setHint(((TextView) view).getText());
                        name.requestFocus();
                        // The keyboard is forced open so the name can be typed at once; touch is
                        // re-enabled as the last step.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        blackHole.disableTouch(false);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        // The tag changes before the animation starts, so back or rotation during the slide
        // already acts as the second screen.
        headerReturn.setTag("stepTwo");
        view.startAnimation(translateAnimation);
        view.setClickable(false);
        // This adapter is built over the trimmed lists and is attached when the slide ends.
        adapter = new NatureAdapter(this, textList, imageList);
    }


	/**
	 * Return handler: from the first screen it opens MainActivity, and from the second it undoes
	 * chooseSubNature and shows all six cells again.
	 */
	public void clickHandle(View v) {
        if (v.getTag() == "stepOne")
            startAnActivity(this, new MainActivity());
        else if (v.getTag() == "stepTwo") {
            imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
            blackHole.disableTouch(true);
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    synchronized (this) {
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }
            }, 0);
            headerReturn.setTag("stepOne");
            name.setText("");
            name.setVisibility(View.GONE);
            headerNext.setVisibility(View.GONE);
            headerSkip.setVisibility(View.GONE);

            // Child 0 slides back by the stored offsets, the reverse of the move in
            // chooseSubNature; the "other" cell uses its own path.
            if (!((TextView) grid.getChildAt(0)).getText().toString().equals(getResources().getString(R.string.team_nature_other)))
                translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, leftPos, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, topPos);
            else
                translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -topPos, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
            translateAnimation.setDuration(300);
            grid.getChildAt(0).startAnimation(translateAnimation);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                grid.setNumColumns(2); //nb colonnes a changer ici
            else
                grid.setNumColumns(3); //nb colonnes a changer ici
            // Fresh lists hold the six entries again, in the same order as in onCreate.
            textList = new ArrayList<String>();
            imageList = new ArrayList<Integer>();
            for (int i = 0; i < textId.length && i < imageId.length; i++) {
                textList.add(getResources().getString(textId[i]));
                imageList.add(imageId[i]);
            }
            grid.post(new Runnable() {
                @Override
                public void run() {
                    // Same row split as in onCreate, less a share of the name field's height for
                    // each column. With a height of 900, 2 columns and a name height of 120, this
                    // gives 900 / 3 - 1 - 60 = 239.
                    cellHeight = grid.getHeight() / (textId.length / grid.getNumColumns()) - 1 - name.getHeight() / grid.getNumColumns();
                    adapter.notifyDataSetChanged();
                }
            });
            adapter = new NatureAdapter(this, textList, imageList);
            // The grid is hidden until the new children are created in the runnable below.
            grid.setAlpha(0.0F);
            grid.setAdapter(adapter);
            name.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
            LinearLayout ll = (LinearLayout) findViewById(R.id.newPopp);
            ll.setOrientation(LinearLayout.VERTICAL);
            grid.post(new Runnable() {
                @Override
                public void run() {
                    grid.setAlpha(1.0F);
                    findViewById(R.id.newPoppNatureOther).setVisibility(View.VISIBLE);
                    Animation in;
                    in = AnimationUtils.loadAnimation(NewPoppActivity.this, R.anim.team_nature_in);
                    // Every cell fades in except the one at found, which stays hidden until the
                    // returning cell lands on it.
                    for (int i = 0; i < grid.getChildCount(); i++) {
                        if (i != found)
                            grid.getChildAt(i).startAnimation(in);
                        else
                            grid.getChildAt(i).setVisibility(View.INVISIBLE);
                    }
                }
            });
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // found equals the child count after "other" was chosen: found is 6, the grid
                    // has six children, and there is no cell to reveal.
                    if (found != grid.getChildCount())
                        grid.getChildAt(found).setVisibility(View.VISIBLE);
                    blackHole.disableTouch(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // On the second screen, back returns to the grid in the same way as the return button.
        if (headerReturn.getTag() == "stepTwo")
            clickHandle(headerReturn);
        else {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
        }
    }
}
