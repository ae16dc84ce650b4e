/*
 * Lists the kinds of note that can be added. Each string in R.array.notes_list is paired by
 * position with an icon from noteImages. getView then shows each label in R.id.line, with its icon
 * on the left.
 */
package com.jalvatra.geoopmobee.notes.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;

import java.util.ArrayList;
import java.util.List;

public class AddNoteAdapter extends ArrayAdapter<LineItem> {

    /**
     * Order must match R.array.notes_list, since entries are paired by index.
     */
    private static final int[] noteImages = new int[]{
            R.drawable.icon_note,
            R.drawable.icon_part,
            R.drawable.icon_time,
            R.drawable.icon_signature,
            R.drawable.icon_audio,
            R.drawable.icon_invoicing,

    };

    private final int mResId;
    private final LayoutInflater mInflater;

    public AddNoteAdapter(Context context, int resource) {
        super(context, resource, getNotesList(context.getResources()));
        mInflater = LayoutInflater.from(context);
        mResId = resource;
    }

    public static List<LineItem> getNotesList(Resources res) {
        // The string array may have at most as many entries as noteImages (six), or the lookup
        // below indexes past its end.
        String[] array = res.getStringArray(R.array.notes_list);
        List<LineItem> result = new ArrayList<LineItem>();
        int x = 0;
        for (String s : array) {
            result.add(new LineItem(noteImages[x++], s));
        }
        return result;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            // attachToRoot is false because the adapter returns the view and the list adds it
            // itself.
            view = mInflater.inflate(mResId, parent, false);
        } else {
            view = convertView;
        }

        TextView textView = (TextView) view.findViewById(R.id.line);
        textView.setText(getItem(position).mText);
        // Icon goes in the left slot; zeros leave the top, right and bottom slots empty.
        textView.setCompoundDrawablesWithIntrinsicBounds(getItem(position).mImageResId, 0, 0, 0);
        return view;
    }
}
