/*
 * Grid adapter that builds one cell per entry from parallel arrays of string and drawable resource
 * ids. The texts array sets the cell count, so images needs at least as many entries.
 */
package com.jalvatra.geoopmobee.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;

public class MenuAdapterGrid extends BaseAdapter {

	private final int[] texts;

	private final int[] images;

	private final Context mContext;

	public MenuAdapterGrid(Context context, int[] texts, int[] images) {
		this.mContext = context;
		this.texts = texts;
		this.images = images;
	}

	@Override
	public int getCount() {
		return texts.length;
	}

	/**
	 * No item objects or ids are exposed, so callers work from the position alone.
	 */
	@Override
	public Object getItem(int _id) {
		return null;
	}

	@Override
	public long getItemId(int _id) {
		return 0l;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int text = texts[position];
		int image = images[position];
		// The view is inflated only when none is recycled; icon and label are set on every call.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Inflated without a parent, so the root's layout attributes are not applied and the
			// grid uses its own.
			view = inflater.inflate(R.layout.add_file_action, null);
		}
		ImageView iv = (ImageView) view.findViewById(R.id.icon);
		iv.setImageResource(image);
		TextView tv = (TextView) view.findViewById(R.id.action);
		tv.setText(text);
		return view;
	}
}
