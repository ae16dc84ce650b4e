/*
 * Supplies spinner rows for a list of User records, showing each user's first and last name joined
 * by a space. Rows are inflated from the layout id given at construction and reused through a
 * holder kept in the row's tag. The list must be non-null.
 */
package com.jalvatra.geoopmobee.unavailability.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.User;

import java.util.List;

public class StafAdapter extends BaseAdapter {

    public Context mContext;
    public int layoutResID;
    private final List<User> itemsData;

    public StafAdapter(Context context, int layoutResourceID, List<User> listItems) {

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
        // The user's id is used as the item id, so it differs from the position.
        return itemsData.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // LeaveCategoryAdapter's holder type is used here, and the tag cast below relies on the
        // same type.
        LeaveCategoryAdapter.NoteTypeHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The layout must contain SPINNER_DISPLAY_TV, or the holder's TextView is null when
            // the text is set.
            row = inflater.inflate(layoutResID, null);
            holder = new LeaveCategoryAdapter.NoteTypeHolder();
            holder.SPINNER_DISPLAY_TV = row.findViewById(R.id.SPINNER_DISPLAY_TV);
            row.setTag(holder);
        } else {
            holder = (LeaveCategoryAdapter.NoteTypeHolder) row.getTag();
        }

        User noteType = itemsData.get(position);
        // String concatenation turns a null first or last name into the text "null".
        holder.SPINNER_DISPLAY_TV.setText(noteType.getFirstName() +" "+ noteType.getLastName());

        return row;
    }

    @Override
    public User getItem(int position) {
        return itemsData.get(position);
    }

    public static class NoteTypeHolder {
        public TextView SPINNER_DISPLAY_TV;
    }
}
