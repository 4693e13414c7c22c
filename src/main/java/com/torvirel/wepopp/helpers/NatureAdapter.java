/*
 * Supplies a list of event natures to a list view, with each row a nature_cell TextView that shows
 * a label and a drawable above it. Labels and drawable ids live in two parallel lists copied from
 * the constructor arguments. The add and remove methods each change only one list, so callers must
 * keep the two in step.
 */
package com.torvirel.wepopp.helpers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvirel.wepopp.R;
import com.torvirel.wepopp.activities.creation.NewPoppActivity;

import java.util.ArrayList;

public class NatureAdapter extends BaseAdapter
{
    ArrayList<String> texts = new ArrayList<String>();
    ArrayList<Integer> images = new ArrayList<Integer>();
    LayoutInflater inflater;
    NewPoppActivity contextAct;

    @Override
    public int getCount()
    {
        // With 5 labels and 4 images, 4 rows are shown, so no row is built without both a label
        // and an image.
        return Math.min(texts.size(),images.size());
    }

    @Override
    public Object getItem(int arg0)
    {
        return null;
    }

    @Override
    public long getItemId(int arg0)
    {
        return 0;
    }

    public NatureAdapter(Activity context,
                         ArrayList<String> text, ArrayList<Integer> image)
    {
        super();
        inflater = context.getLayoutInflater();
        // The cast requires a NewPoppActivity, whose cellHeight sets each row's minimum height.
        contextAct = (NewPoppActivity)context;
        for(String chunk : text) texts.add(chunk);
        for(Integer chunk : image) images.add(chunk);
    }

    public void addText(String newText){
        texts.add(newText);
    }

    public void addImage(int newImage){
        images.add(newImage);
    }

    public void removeText(int pos){
        texts.remove(pos);
    }

    public void removeImage(int pos){
        images.remove(pos);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewgroup)
    {
        TextView holder;

        if(view != null)
            holder = (TextView) view;
        else {
            // A new row is inflated from nature_cell, whose root must be a TextView for this cast
            // to succeed.
            holder = (TextView) inflater.inflate(R.layout.nature_cell, null);
        }

        holder.setMinHeight(contextAct.cellHeight);
        holder.setText(texts.get(position));
        // The label is also stored as the view's tag, where it can be read back from the clicked
        // view.
        holder.setTag(texts.get(position));
        holder.setClickable(true);
        // The image id goes in the top slot, so the drawable appears above the text.
        holder.setCompoundDrawablesWithIntrinsicBounds(0, images.get(position),
                0, 0);

        return holder;
    }
}
