/*
 * Shows one grid cell per entry of names, inflated from add_file_action, with the icon and label
 * at the same index. A click passes the cell's current adapter position to the callback, which
 * chooses the action.
 */
package com.jalvatra.geoopmobee.files;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvatra.geoopmobee.R;

/**
 * The grid of attachment actions: names[i] with icons[i], each row telling the callback its
 * position when clicked. The recycler form of MenuAdapterGrid.
 */
public class MenuRecyclerViewAdapter extends RecyclerView.Adapter<MenuRecyclerViewAdapter.ViewHolder> {

	/**
	 * Resource ids parallel to icons; the item count comes from names, so icons must be at least
	 * as long.
	 */
	private final int[] names;
	private final int[] icons;
	private final FragmentActivity activity;
	private final CallbackFromMenuAdapter callback;

	public MenuRecyclerViewAdapter(int[] names, int[] icons, FragmentActivity activity,
			CallbackFromMenuAdapter callback) {
		this.names = names;
		this.icons = icons;
		this.activity = activity;
		this.callback = callback;
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Inflating against parent without attaching applies the parent's layout params, and
		// RecyclerView attaches the view itself.
		return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.add_file_action, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		holder.icon.setImageResource(icons[position]);
		holder.action.setText(names[position]);
		// The position is read at click time because a recycled or moved holder makes the bound
		// position stale; during layout changes it can be NO_POSITION (-1).
		holder.itemView.setOnClickListener(v -> callback.itemClicked(holder.getAdapterPosition()));
	}

	@Override
	public int getItemCount() {
		return names.length;
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final ImageView icon;
		final TextView action;

		ViewHolder(View view) {
			super(view);
			icon = view.findViewById(R.id.icon);
			action = view.findViewById(R.id.action);
		}
	}
}
