/*
 * Lists parts, each row showing the part's code and description. When the logged-in user may view
 * rates, a row also shows the unit price and its label. Rows are inflated from the layout id given
 * to the constructor and reuse a tagged holder. changeItems replaces the whole list with a single
 * change notification.
 */
package com.jalvatra.geoopmobee.notes.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Part;
import com.jalvatra.geoopmobee.application.GeoopSession;

import java.util.List;

public class PartsAdapter extends ArrayAdapter<Part> {

	private final LayoutInflater _inflater;
	private final int _layout;

	public PartsAdapter(Context context, int resource, List<Part> objects) {
		super(context, resource, objects);
		_inflater = LayoutInflater.from(context);
		_layout = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Part part = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			// Inflating against the parent without attaching applies the parent's layout params to
			// the row.
			convertView = _inflater.inflate(_layout, parent, false);
			holder = new ViewHolder(convertView);
		}
		else {
			holder = ViewHolder.get(convertView);
		}
		holder._code.setText(String.valueOf(part.getCode()));
		holder._description.setText(part.getDescription());

		// The permission is read on every bind, so a change shows up the next time rows are
		// redrawn.
		if (GeoopSession.getInstance().getLoggedUser().isHasViewRates()) {
			holder._price.setText(String.valueOf(part.getUnitPrice()));
			holder._price.setVisibility(View.VISIBLE);
			holder._priceLabel.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE keeps the price column's space in the layout; any old text stays but is
			// not shown.
			holder._price.setVisibility(View.INVISIBLE);
			holder._priceLabel.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	public void changeItems(final List<Part> parts) {
		// Notifications are paused while clearing and adding, so observers see one change rather
		// than one per part. An empty list leaves the adapter empty.
		setNotifyOnChange(false);
		clear();
		for (Part part:parts){
			add(part);
		}
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}

	public static class ViewHolder {
		private TextView _description;
		private TextView _code;
		private TextView _price;
		private TextView _priceLabel;

		/**
		 * Reads back the holder that the private constructor stored as the view's tag.
		 */
		public static ViewHolder get(View v) {
			return (ViewHolder) v.getTag();
		}

		private ViewHolder(View v) {
			_description = (TextView) v.findViewById(R.id.part_description);
			_code = (TextView) v.findViewById(R.id.part_code);
			_price = (TextView) v.findViewById(R.id.part_price);
			_priceLabel = (TextView) v.findViewById(R.id.parts_rate_label);
			v.setTag(this);
		}
	}


}
