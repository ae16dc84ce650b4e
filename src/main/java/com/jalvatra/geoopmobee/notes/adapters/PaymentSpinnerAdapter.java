/*
 * Backs a spinner with the entries of a string-array resource. The closed spinner shows a fixed
 * title string in white, with the chosen entry as a summary. Each drop-down row shows only the
 * entry, in black, with the summary hidden. Both kinds of row come from the same layout through
 * newView, which tags it with a holder, so one view type serves both.
 */
package com.jalvatra.geoopmobee.notes.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;

import java.util.ArrayList;

public class PaymentSpinnerAdapter implements SpinnerAdapter {

	/**
	 * Loaded once in the constructor and never changed, which lets hasStableIds return true with
	 * positions as ids.
	 */
	private final String[] content;
	private final LayoutInflater inflater;
	private ArrayList<DataSetObserver> mObservers;
	/**
	 * String resource id shown as the title of the closed spinner.
	 */
	private final int mDefTitle;

	public PaymentSpinnerAdapter(Context context, int id, int title) {
		content = context.getResources().getStringArray(id);
		inflater = LayoutInflater.from(context);
		mDefTitle = title;
	}

	@Override
	public int getCount() {
		return content.length;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = newView(parent);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.title.setText(content[position]);
		holder.title.setTextColor(Color.BLACK);
		// Visibility is set explicitly because both methods bind the same layout and holder.
		holder.summary.setVisibility(View.GONE);
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return content[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = newView(parent);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// setText with an int takes a string resource id, so the title comes from resources rather
		// than from content.
		holder.title.setText(mDefTitle);
		holder.summary.setText(content[position]);
		holder.summary.setVisibility(View.VISIBLE);
		holder.title.setTextColor(Color.WHITE);
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// The observer list is created on the first registration.
		if (mObservers == null) {
			mObservers = new ArrayList<>();
		}
		mObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (mObservers != null) {
			mObservers.remove(observer);
		}
	}

	private View newView(ViewGroup parent) {
		View v = inflater.inflate(R.layout.payment_spinner_item, parent, false);
		ViewHolder.attach(v);
		return v;
	}

	public static class ViewHolder {
		public TextView title;
		public TextView summary;

		public static void attach(View root) {
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) root.findViewById(R.id.title);
			holder.summary = (TextView) root.findViewById(R.id.summary);
			root.setTag(holder);
		}
	}
}
