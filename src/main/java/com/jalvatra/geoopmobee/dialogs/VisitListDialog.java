/*
 * Shows a dialog listing one job's visits that are not marked deleted, plus a footer row for
 * choosing no visit. onCreateDialog builds the list view, starts the loader and returns the alert
 * dialog. onCreateLoader filters the query by the job id stored in the arguments, and
 * onLoadFinished swaps in a VisitsListAdapter over the results. Tapping a row passes the visit to
 * the listener set through setOnVisitSelectedListener, or passes null for the footer, then
 * dismisses the dialog. The nested adapter inflates each row once and caches its child views in a
 * ViewHolder tag.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.AbstractCollectionLoader;
import com.jalvatra.geoopmobee.api.v2.loaders.VisitsLoader;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.ui.views.AvatarImageView;
import com.jalvatra.geoopmobee.utils.ViewUtils;

import java.sql.SQLException;
import java.util.List;

public class VisitListDialog extends RoboSherlockDialogFragment
		implements DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<List<Visit>>,
		AdapterView.OnItemClickListener {

	/**
	 * Loader id used both to restart the loader and to identify it in the callbacks; it must be
	 * unique within this fragment's LoaderManager.
	 */
	private static final int VISIT_LIST_LOADER = 231947129;
	/**
	 * May be null, in which case a row click only dismisses the dialog.
	 */
	private OnVisitSelectedListener mListener;

	/**
	 * Stays null until the first onLoadFinished; before that the list holds only an empty
	 * placeholder adapter.
	 */
	private VisitsListAdapter adapter;
	private View mSelectNoVisit;
	private ListView mListview;

	/**
	 * The job id goes into the arguments bundle so that it survives the framework recreating the
	 * fragment.
	 */
	public static VisitListDialog newInstance(long jobId) {
		Bundle args = new Bundle();
		args.putLong("job_id", jobId);
		VisitListDialog fragment = new VisitListDialog();
		fragment.setArguments(args);
		return fragment;
	}

	public long getJobId() {
		// Falls back to 0 when no job id was stored.
		return getArguments().getLong("job_id", 0);
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can re-instantiate them.
	 */
	public VisitListDialog() {
	}

	@Override
	@SuppressLint({ "NewApi", "InlinedApi" })
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater li = LayoutInflater.from(getActivity());
		View rv = li.inflate(R.layout.listview_with_empty, null);
		mListview = (ListView) rv.findViewById(android.R.id.list);
		mListview.setOnItemClickListener(this);
		// Empty placeholder adapter, replaced by a VisitsListAdapter once the loader delivers its
		// results.
		mListview.setAdapter(new ArrayAdapter<Void>(getActivity(), 0));
		mSelectNoVisit = View.inflate(getActivity(), R.layout.select_no_visit,
				null);
		// The footer is the "no visit" choice; onItemClick recognises it by view identity, not by
		// position.
		mListview.addFooterView(mSelectNoVisit);
		View dbListEmpty = rv.findViewById(android.R.id.empty);
		// While the list has no visits, the layout's empty view is shown in its place.
		mListview.setEmptyView(dbListEmpty);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		// restartLoader, not initLoader, so each creation of the dialog runs a fresh query for the
		// current job id.
		getLoaderManager().restartLoader(VISIT_LIST_LOADER, null, this);
		// The negative button's handler is this class's empty onClick; AlertDialog closes itself
		// after a button click.
		return builder.setTitle(R.string.visit_dialog_title).setView(rv)
				.setNegativeButton(R.string.cancel_upper, this).create();
	}

	@Override
	public Loader<List<Visit>> onCreateLoader(int arg0, Bundle arg1) {
		AbstractCollectionLoader<Visit, Long> loader = new VisitsLoader(
				getActivity());
		try {
			QueryBuilder<Visit, Long> builder = GeoopApplication
					.dbFactory.getVisitsRepository().queryBuilder();
			// Selects only rows whose job column equals this dialog's job id and whose deleted
			// flag is false; for job 42, only the non-deleted visits of job 42.
			builder.setWhere(builder.where().eq("job", getJobId()).and()
					.eq("deleted", false));
			loader.setBuilder(builder);
		} catch (SQLException e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}
		return loader;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mListener != null) {
			// The footer must be checked first, because its position lies past the adapter's last
			// index and getItem cannot be called for it.
			if (view == mSelectNoVisit) {
				mListener.onVisitSelected(null);
			} else {
				// With no header views, the list position equals the adapter index.
				Visit visit = adapter.getItem(position);
				mListener.onVisitSelected(visit);
			}
		}
		// Runs whether or not a listener is set.
		getDialog().dismiss();
	}

	public void setOnVisitSelectedListener(OnVisitSelectedListener listener) {
		this.mListener = listener;
	}

	public interface OnVisitSelectedListener {
		public void onVisitSelected(Visit visit);
	}

	@Override
	public void onLoadFinished(Loader<List<Visit>> loader, List<Visit> items) {
		// A new adapter is built for every result set, replacing the placeholder or any earlier
		// adapter.
		adapter = new VisitsListAdapter(getActivity(),
				R.layout.visit_dialog_row, items);
		mListview.setAdapter(adapter);
		// With zero visits the empty view is hidden and detached, so the list stays visible and
		// the "no visit" footer can still be chosen.
		if (items.size() == 0) {
			mListview.getEmptyView().setVisibility(View.GONE);
			mListview.setVisibility(View.VISIBLE);
			mListview.setEmptyView(null);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Visit>> loader) {

	}

	static public class VisitsListAdapter extends ArrayAdapter<Visit> {

		private final LayoutInflater mInfalter;
		private final int mLayoutResource;
		/**
		 * Both colours are resolved once in the constructor rather than on every bind.
		 */
		private final int mAssignedTextColor;
		private final int mUnassignedTextColor;

		public VisitsListAdapter(Context context, int layoutResource,
				List<Visit> list) {
			super(context, layoutResource, list);
			mLayoutResource = layoutResource;
			mInfalter = LayoutInflater.from(context);
			mAssignedTextColor = context.getResources().getColor(
					R.color.gp_light_blue);
			mUnassignedTextColor = context.getResources().getColor(
					R.color.cta_dark_green);
		}

		/**
		 * Expects a row created by newView, whose tag is a ViewHolder; a null item leaves the row
		 * untouched.
		 */
		public View bindView(int position, View rv) {
			Visit item = getItem(position);
			ViewHolder holder = (ViewHolder) rv.getTag();
			if (item != null) {
				holder.label.setText(item.getLabel());
				holder.dates.setText(ViewUtils.getVisitSpannedDates(
						item.getStartTime(), item.getEndTime()));
				User assignedUser = item.getUser();
				holder.avatar.bindUserModel(assignedUser);
				String assigneeName = ModelUtils
						.getUserDisplayNameWithPrefixForFullNameWhenAvailable(
								assignedUser, "ASSIGNED: ");
				holder.assignee.setText(assigneeName);
				// The colour depends on an exact match with "UNASSIGNED"; any other returned name
				// gets the assigned colour.
				if (assigneeName.equals("UNASSIGNED")) {
					holder.assignee.setTextColor(mUnassignedTextColor);
				} else {
					holder.assignee.setTextColor(mAssignedTextColor);
				}
			}
			return rv;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is offered and inflates a new one only when none is.
			View rv = (convertView == null) ? newView(parent) : convertView;
			bindView(position, rv);
			return rv;
		}

		public View newView(ViewGroup parent) {
			View rv = mInfalter.inflate(mLayoutResource, parent, false);
			ViewHolder.bindView(rv);
			return rv;
		}

		public static class ViewHolder {
			public AvatarImageView avatar;
			public TextView dates;
			public TextView assignee;
			public TextView label;

			/**
			 * Attaches the holder as the row's tag and looks up each child view once, so later
			 * binds avoid findViewById.
			 */
			public static void bindView(View rv) {
				ViewHolder holder = new ViewHolder();
				rv.setTag(holder);
				holder.avatar = (AvatarImageView) rv.findViewById(R.id.avatar);
				holder.dates = (TextView) rv.findViewById(R.id.dates);
				holder.assignee = (TextView) rv.findViewById(R.id.assignee);
				holder.label = (TextView) rv.findViewById(R.id.label);
			}
		}
	}

	/**
	 * Intentionally empty; the Cancel button needs no work beyond AlertDialog's own dismissal.
	 */
	@Override
	public void onClick(DialogInterface arg0, int arg1) {

	}
}
