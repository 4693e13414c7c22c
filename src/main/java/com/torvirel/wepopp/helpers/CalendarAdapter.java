/*
 * BaseAdapter over a fixed list of consecutive days starting today, each a Calendar at midnight,
 * plus a separate list of chosen entries compared by calendar day only. add and remove change that
 * list and notify the grid, so the cells redraw as selected or not. getView fills new or recycled
 * cells with the label, colours and tag of their day.
 */
package com.torvirel.wepopp.helpers;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvirel.wepopp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Grid adapter of the day picker: one cell per day, from today on. Each cell is tagged with its
 * day (a Calendar at midnight) and calls the activity's clickOnCalendar when tapped (set in
 * calendar_cell). Days that have an entry in the selection are drawn as selected.
 */
public class CalendarAdapter extends BaseAdapter {
    /**
     * Fixed after construction; getCount and getItem read it.
     */
    private ArrayList<Calendar> days = new ArrayList<Calendar>();
    /**
     * Holds entries, not days, so several entries may fall on the same day.
     */
    private ArrayList<Calendar> selected = new ArrayList<Calendar>();
    private LayoutInflater inflater;
    private Resources resources;

    /**
     * @param selected the entries already chosen; any entry on a day (with or without a time)
     *                 marks that day as selected. The entries are copied.
     * @param nbDays   how many days are shown, today being the first
     */
    public CalendarAdapter(Activity context, ArrayList<Calendar> selected, int nbDays) {
        super();
        inflater = context.getLayoutInflater();
        resources = context.getResources();
        this.selected.addAll(selected);

        Calendar today = Calendar.getInstance();
        // Time fields are zeroed, so every cell's Calendar stands for midnight of its day.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < nbDays; i++) {
            Calendar day = (Calendar) today.clone();
            // Adding to DAY_OF_MONTH rolls over months and years; e.g. 30 January plus 3 gives 2
            // February.
            day.add(Calendar.DAY_OF_MONTH, i);
            days.add(day);
        }
    }

    /**
     * Marks the day of date as selected.
     */
    public void add(Calendar date) {
        // Duplicates are allowed; remove drops them all, since it matches by day.
        selected.add(date);
        notifyDataSetChanged();
    }

    /**
     * Unmarks the day of date: every entry on that day is dropped.
     */
    public void remove(Calendar date) {
        // i steps back after a removal because the next entry has shifted into index i.
        for (int i = 0; i < selected.size(); i++) {
            if (sameDay(selected.get(i), date)) {
                selected.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView cell;
        if (view != null)
            cell = (TextView) view;
        else
            cell = (TextView) inflater.inflate(R.layout.calendar_cell, parent, false);

        Calendar day = days.get(position);
        // Week day on top, then the day of the month; the first cell and the first day of each
        // month also show the month.
        String text = day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())
                + "\n" + day.get(Calendar.DAY_OF_MONTH);
        // E.g. a 10-day grid starting on 28 March adds the month name to the first cell and to 1
        // April.
        if (position == 0 || day.get(Calendar.DAY_OF_MONTH) == 1)
            text += " " + resources.getString(DisplayHelpers.getMonth(day.get(Calendar.MONTH)));
        cell.setText(text);

        if (isSelected(day)) {
            cell.setBackgroundResource(R.color.$darkMediumGreen);
            cell.setTextColor(resources.getColor(R.color.$white));
        } else {
            // Shading alternates by month parity, as in the suggestion day picker.
            cell.setBackgroundResource((day.get(Calendar.MONTH) % 2 == 0) ? R.color.$menuGrey : R.color.$lightGrey);
            cell.setTextColor(resources.getColor(R.color.$black));
        }
        // clickOnCalendar reads the day from the tag.
        cell.setTag(day);
        return cell;
    }

    /**
     * A linear scan of the selection for each cell drawn.
     */
    private boolean isSelected(Calendar day) {
        for (Calendar c : selected) {
            if (sameDay(c, day))
                return true;
        }
        return false;
    }

    /**
     * Only year and day of year are compared, so the time of day is ignored; 31 December and the
     * next 1 January differ by YEAR.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
