/*
 * Renders MenuItem lists with two row layouts, one for headers and one for lines, using each
 * item's type as its view type so a recycled row always has the matching layout. Line rows show a
 * selected or normal background and a count, while header rows only show the label.
 */
package com.jalvatra.geoopmobee.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;

import java.util.List;

public class MenuListAdapter extends ArrayAdapter<MenuItem> {
	private final LayoutInflater inflater;
	private final int layoutId;
	private final int headerId;

	public MenuListAdapter(Context context, int layoutResource,
			int headerLayoutResource, final List<MenuItem> objects) {
		super(context, layoutResource, objects);
		layoutId = layoutResource;
		inflater = LayoutInflater.from(context);
		headerId = headerLayoutResource;
	}

	/**
	 * Both layouts are searched for the item and count views; the header branch never touches the
	 * count view. On a line row a count of 0 makes the count INVISIBLE, which keeps its space, and
	 * any other value shows the number.
	 */
	private View bindView(View view, int position) {
		TextView item = (TextView) view.findViewById(R.id.item);
		TextView count = (TextView) view.findViewById(R.id.count);

		MenuItem menuItem = getItem(position);

		switch (menuItem.type) {
		case MenuItem.HEADER_ITEM:
			item.setText(menuItem.label);
			break;
		case MenuItem.LINE_ITEM:

			if (menuItem.isSelected()) {
				view.setSelected(true);
				view.setBackgroundResource(R.drawable.menu_item_selected);
			} else {
				view.setSelected(false);
				view.setBackgroundResource(R.drawable.menu_item_selector);
			}
			item.setText(menuItem.label);
			if (menuItem.count == 0) {
				count.setVisibility(View.INVISIBLE);
				
			} else {
				count.setText(String.valueOf(menuItem.count));
				count.setVisibility(View.VISIBLE);
			}
			break;
		}


		return view;
	}

	@Override
	public int getItemViewType(int position) {
		// The type returned is 0 or 1, inside the 0 to getViewTypeCount minus 1 range that the
		// ListView's recycler requires.
		return this.getItem(position).type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// The ListView only passes a convertView of the same view type, so a reused row already
		// has the right layout and only needs rebinding.
		if (convertView == null) {
			switch (getItemViewType(position)) {
			case MenuItem.HEADER_ITEM:
				view = inflater.inflate(headerId, parent, false);
				break;
			case MenuItem.LINE_ITEM:
				view = inflater.inflate(layoutId, parent, false);
				break;
			default:
				view = null;
				break;
			}
		} else {
			view = convertView;
		}
		view = bindView(view, position);
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
