/*
 * Binds a list of Task rows for a list view, reusing inflated row views through a ViewHolder kept
 * in each view's tag. Each row shows the task description with the linked client's name appended
 * in parentheses, a default description, and a charge rate shown only when the logged-in user may
 * view rates. The client record is read from the local database every time a row is bound.
 * changeItems replaces the whole list and sends one change notification.
 */
package com.jalvatra.geoopmobee.notes.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Task;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;

import java.sql.SQLException;
import java.util.List;

import roboguice.util.Ln;

public class RatesAdapter extends ArrayAdapter<Task>
{
	private final LayoutInflater _inflater;
	private final int _layout;

	public RatesAdapter( Context context, int layout, List<Task> items )
	{
		super( context, layout, items );

		_inflater = LayoutInflater.from( context );
		_layout = layout;
	}

	/**
	 * Id 0 returns null without a query. A SQLException is only logged and also yields null, which
	 * the caller passes straight to ModelUtils.
	 */
	private Client getClientWithId( long clientId )
	{
		if( clientId == 0 )
			return null;

		Client client = null;
		try {
			client = (Client) GeoopApplication.dbFactory.getClientsRepository().queryForId(clientId);
		} catch (SQLException e) {
			Ln.e(e);
		}
		return client;
	}

	public void changeItems( List<Task> items )
	{
		// Turning notification off stops clear() and every add() from each signalling a change.
		// Re-enabling it and calling notifyDataSetChanged once refreshes the list a single time.
		setNotifyOnChange( false );
		clear();

		for( Task item : items )
		{
			add( item );
		}

		setNotifyOnChange( true );
		notifyDataSetChanged();
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		View v;
		ViewHolder holder;
		Task item = getItem( position );

		// New rows are inflated without attaching them to the parent and get their holder in the
		// view tag. Recycled rows read that tag back, so a recycled view must have been inflated
		// by this adapter.
		if( convertView == null )
		{
			v = _inflater.inflate( _layout, parent, false );

			holder = new ViewHolder( v );

			v.setTag( holder );
		}
		else
		{
			v = convertView;

			holder = ViewHolder.get( v );
		}

		holder._description.setText( item.getDescription() );
		String clientName = ModelUtils.getClientDisplayNameAndCompany(getClientWithId(item.getClient()));

		// An empty name or the "No Client" label, matched case-insensitively, leaves the bare
		// description.
		if (!TextUtils.isEmpty(clientName) && !clientName.equalsIgnoreCase("No Client")) {
			holder._description.append(" (" + clientName + ")");
		}
		holder._defaultDescription.setText( item.getDefaultDescription() );

		if (GeoopSession.getInstance().getLoggedUser().isHasViewRates()) {
			holder._rate.setVisibility(View.VISIBLE);
			holder._rate.setText(String.valueOf(item.getChargeRate()));
		} else {
			// INVISIBLE keeps the rate's space in the layout, unlike GONE.
			holder._rate.setVisibility(View.INVISIBLE);
		}

		return v;
	}

	public static class ViewHolder
	{
		private TextView _description;
		private TextView _defaultDescription;
		private TextView _rate;

		public static ViewHolder get( View v )
		{
			return (ViewHolder) v.getTag();
		}

		private ViewHolder( View v )
		{
			_description = (TextView) v.findViewById( R.id.rates_description );
			_defaultDescription = (TextView) v.findViewById( R.id.rates_default_description );
			_rate 				= (TextView) v.findViewById( R.id.rates_rate );
		}
	}
}
