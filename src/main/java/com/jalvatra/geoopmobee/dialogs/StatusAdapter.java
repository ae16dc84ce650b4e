/*
 * Shows a list of Status entries as rows with an icon chosen from the status type and the status
 * label. The entry whose id matches the current selection id gets a check mark. The adapter keeps
 * its own list reference, sorted with a Status instance as comparator, and getCount and getItem
 * read that list.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Status;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusAdapter extends ArrayAdapter<Status> {

	/**
	 * Caches the row's child views as the row tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public ImageView statusImage;
		public TextView statusLabel;

		private ViewHolder() {
		}
	}

	private List<Status> items;
	private final int mLayout;
	private final LayoutInflater mInflater;
	private long mCurrentId;

	public StatusAdapter(Context context, int layout, ArrayList<Status> objects,
			long statusId) {
		super(context, layout, objects);
		mInflater = LayoutInflater.from(context);
		mLayout = layout;
		mCurrentId = statusId;
		setItems(objects);
	}

	private void setItems(List<Status> items) {
		this.items = items;
		// Sorts in place, so the caller's list is reordered too.
		Collections.sort(this.items, new Status());
	}

	/**
	 * Replaces and re-sorts the list, then redraws.
	 */
	public void changeItems(List<Status> items) {
		setItems(items);
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public List<Status> getItems() {
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		// Inflates and tags a new row only when there is no recycled view to reuse.
		if (convertView == null) {
			v = mInflater.inflate(mLayout, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.statusImage = (ImageView) v.findViewById(R.id.status_image);
			holder.statusLabel = (TextView) v.findViewById(R.id.status_label);
			v.setTag(holder);
		} else {
			v = convertView;
		}
		ViewHolder vHolder = (ViewHolder) v.getTag();
		Status status = getItem(position);
		vHolder.statusLabel.setText(status.getLabel());
		vHolder.statusImage.setImageResource(ModelUtils
				.getStatusIconForJobStatus(status.getType()));
		// The check mark goes on the label's right side. It is cleared otherwise, because a
		// recycled row may still carry it.
		if (mCurrentId == status.getId())
			vHolder.statusLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_action_accept, 0);
		else
			vHolder.statusLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					0, 0);
		return v;
	}

	/**
	 * Takes effect the next time rows are drawn, for example after notifyDataSetChanged.
	 */
	public void setStatusSelectionId(long id) {
		mCurrentId = id;
	}

	@Override
	public Status getItem(int position) {
		return items.get(position);
	}

}
