/*
 * Maps each row of a leads cursor onto a list item showing company, contact name and a star
 * rating. newView inflates the row once and caches its three child views in a ViewHolder stored as
 * the view's tag. bindView runs for every row shown, including recycled ones, reads that tag back
 * and fills the views from the cursor's current position.
 */
package com.quatavan.leadslist;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quatavan.R;

public class LeadsListAdapter extends CursorAdapter {

    /**
     * Holds direct references to a row's child views so bindView avoids repeated findViewById
     * lookups.
     */
    public class ViewHolder {
        public TextView companyName;
        public TextView name;
        public RatingBar star_view;
    }

    public LeadsListAdapter(Context c, Cursor cursor) {
        super(c, cursor, 0);
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        // The tag is only set in newView, so this relies on every view passed in having been
        // created there.
        final ViewHolder vh = (ViewHolder) view.getTag();

        vh.companyName.setText(cursor.getString(cursor.getColumnIndexOrThrow("company")));
        vh.name.setText(cursor.getString(cursor.getColumnIndexOrThrow("contact_name")));
        // The rating is read as a whole number and widened to a float by setRating.
        int rating = cursor.getInt(cursor.getColumnIndexOrThrow("starRating"));
        vh.star_view.setRating(rating);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // attachToRoot is false so the ListView, not this call, adds the row to parent.
        View rowView = LayoutInflater.from(context).inflate(R.layout.listitem_lead, parent, false);
        ViewHolder vh = new ViewHolder();
        vh.companyName = (TextView) rowView.findViewById(R.id.companyName);
        vh.name = (TextView) rowView.findViewById(R.id.name);
        vh.star_view = (RatingBar) rowView.findViewById(R.id.star_view);
        rowView.setTag(vh);
        return rowView;
    }

}
