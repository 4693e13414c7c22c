/*
 * Adapter whose rows are derived from one flat list of Calendar entries each time they are needed:
 * getDays filters and sorts the day entries, and getTimes the time entries of one day, so add and
 * remove only touch the flat list. Selection is a separate list of day entries matched with
 * Calendar.equals and read back in date order by getSelectedDates. Two view types keep the
 * select-all row and the day rows from being recycled into each other.
 */
package com.torvirel.wepopp.helpers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvirel.wepopp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * List adapter of the time picker. Row 0 is the select-all row (tag: a Boolean telling whether
 * every day is selected; click: selectAll). Each other row is one chosen day (tag: its Calendar;
 * click: onDateItemClick), checked when selected, with the times already added on that day listed
 * under it (tag: the time's Calendar; click: onTimeDeleted). The handlers are set in the row
 * layouts.
 *
 * Entries are told apart as in the rest of the creation flow: millisecond 1 marks a day, any
 * other value a time on that day.
 */
public class DateListAdapter extends BaseAdapter {
    /**
     * View type ids; they must stay within 0 to getViewTypeCount() - 1, as ListView requires.
     */
    private static final int TYPE_SELECT_ALL = 0;
    private static final int TYPE_DAY = 1;

    private ArrayList<Calendar> entries = new ArrayList<Calendar>();
    private ArrayList<Calendar> selected = new ArrayList<Calendar>();
    private LayoutInflater inflater;
    private DateFormat timeFormat;
    private SimpleDateFormat dayFormat;

    /**
     * @param dates      the days and times chosen so far; they are copied, so the caller adds and
     *                   removes entries on both its list and this adapter
     * @param timeFormat the format of the times shown under each day
     */
    public DateListAdapter(Activity context, ArrayList<Calendar> dates, DateFormat timeFormat) {
        super();
        inflater = context.getLayoutInflater();
        this.timeFormat = timeFormat;
        // Full week day name, two-digit day and full month name, in the device's language.
        dayFormat = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());
        entries.addAll(dates);
    }

    /**
     * The selected days, in date order.
     */
    public ArrayList<Calendar> getSelectedDates() {
        // Iterating getDays rather than selected gives date order and leaves out a selected day
        // whose entry was removed.
        ArrayList<Calendar> selectedDates = new ArrayList<Calendar>();
        for (Calendar day : getDays()) {
            if (selected.contains(day))
                selectedDates.add(day);
        }
        return selectedDates;
    }

    public void selectAll(boolean select) {
        selected.clear();
        // Clearing first means that select false leaves nothing selected.
        if (select)
            selected.addAll(getDays());
        notifyDataSetChanged();
    }

    public void toggleSelect(Calendar day) {
        // remove returns false when the day was not selected, and the day is then added, so one
        // call toggles it.
        if (!selected.remove(day))
            selected.add(day);
        notifyDataSetChanged();
    }

    public void add(Calendar date) {
        entries.add(date);
        notifyDataSetChanged();
    }

    public void remove(Calendar date) {
        // Only the first entry equal to date is removed.
        entries.remove(date);
        notifyDataSetChanged();
    }

    /**
     * The select-all row plus one row per day; times do not count, they are shown inside their
     * day's row.
     */
    @Override
    public int getCount() {
        // E.g. three day entries and five time entries give 4 rows.
        return getDays().size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Row 0 has no item; row n maps to getDays index n - 1.
        return (position == 0) ? null : getDays().get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? TYPE_SELECT_ALL : TYPE_DAY;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ArrayList<Calendar> days = getDays();

        if (position == 0) {
            CheckedTextView selectAllRow;
            if (view != null)
                selectAllRow = (CheckedTextView) view;
            else
                selectAllRow = (CheckedTextView) inflater.inflate(R.layout.date_list_select_all, parent, false);
            // Also true with no days at all, as 0 equals 0, so an empty list shows the row
            // checked.
            boolean allSelected = getSelectedDates().size() == days.size();
            selectAllRow.setChecked(allSelected);
            // selectAll reads whether everything is selected from the tag.
            selectAllRow.setTag(Boolean.valueOf(allSelected));
            return selectAllRow;
        }

        if (view == null)
            view = inflater.inflate(R.layout.date_list_item, parent, false);
        Calendar day = days.get(position - 1);

        CheckedTextView dayView = (CheckedTextView) view.findViewById(R.id.dateListDay);
        // Upper-cases only the first letter, e.g. "lundi 05 mars" becomes "Lundi 05 mars".
        String label = dayFormat.format(day.getTime());
        dayView.setText(label.substring(0, 1).toUpperCase() + label.substring(1));
        dayView.setChecked(selected.contains(day));
        dayView.setTag(day);

        LinearLayout timesView = (LinearLayout) view.findViewById(R.id.dateListTimes);
        // A recycled row still holds another day's times, so they are cleared before the new ones
        // are added.
        timesView.removeAllViews();
        for (Calendar time : getTimes(day)) {
            TextView timeView = (TextView) inflater.inflate(R.layout.date_list_time_item, timesView, false);
            timeView.setText(timeFormat.format(time.getTime()));
            timeView.setTag(time);
            timesView.addView(timeView);
        }
        return view;
    }

    /**
     * The day entries, in date order.
     */
    private ArrayList<Calendar> getDays() {
        ArrayList<Calendar> days = new ArrayList<Calendar>();
        for (Calendar c : entries) {
            if (c.get(Calendar.MILLISECOND) == 1)
                days.add(c);
        }
        // Calendar compares by instant, so the sort puts the days in date order.
        Collections.sort(days);
        return days;
    }

    /**
     * The time entries on the given day, in time order.
     */
    private ArrayList<Calendar> getTimes(Calendar day) {
        ArrayList<Calendar> times = new ArrayList<Calendar>();
        for (Calendar c : entries) {
            if (c.get(Calendar.MILLISECOND) != 1
                    && c.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR))
                times.add(c);
        }
        // Sorted by instant; e.g. 09:00 comes before 18:30.
        Collections.sort(times);
        return times;
    }
}
