/*
 * Supplies rows for a spinner-style list of LeaveCategory items, each row showing one category
 * name in a single TextView. Rows are inflated from the layout id given at construction and
 * reused: a NoteTypeHolder stored in the row's tag keeps the looked-up TextView. The list must be
 * non-null, since count, id and item all read it directly.
 */
package com.jalvatra.geoopmobee.unavailability.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveCategory;

import java.util.List;

public class LeaveCategoryAdapter extends BaseAdapter {

    public Context mContext;
    public int layoutResID;
    private final List<LeaveCategory> itemsData;

    public LeaveCategoryAdapter(Context context, int layoutResourceID, List<LeaveCategory> listItems) {

        super();
        mContext = context;
        layoutResID = layoutResourceID;
        itemsData = listItems;

    }

    @Override
    public int getCount() {
        return itemsData.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the category's own id, not the position.
        return itemsData.get(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        NoteTypeHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated with no parent, so the row is not attached here and the list adds it.
            row = inflater.inflate(layoutResID, null);
            holder = new NoteTypeHolder();
            holder.SPINNER_DISPLAY_TV = row.findViewById(R.id.SPINNER_DISPLAY_TV);
            row.setTag(holder);
        } else {
            // A reused row already carries its holder, so findViewById runs only once for each new
            // row.
            holder = (NoteTypeHolder) row.getTag();
        }

        LeaveCategory noteType = itemsData.get(position);
        holder.SPINNER_DISPLAY_TV.setText(noteType.getCategory_name());

        return row;
    }

    @Override
    public LeaveCategory getItem(int position) {
        return itemsData.get(position);
    }

    /**
     * Caches the row's TextView; StafAdapter uses this same type as well.
     */
    public static class NoteTypeHolder {
        public TextView SPINNER_DISPLAY_TV;
    }
}
