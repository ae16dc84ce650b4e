/*
 * Dialog-style screen that adds a new customer or edits an existing one, chosen by the launching
 * intent's action. For an edit, a loader fetches the Client whose ID is the second path segment of
 * the intent's URI. For an add, a new Client is built from the current time. The customer is
 * serialized into the saved state, so a recreated screen reuses it without loading again. The
 * positive Save button delegates to the embedded fragment's saveCustomer, and each completed load
 * stores the customer and sends a broadcast with its URI.
 */
package com.jalvatra.geoopmobee.customers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseDialogWhenLargeActivity;
import com.jalvatra.geoopmobee.api.v2.loaders.ClientLoader;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;

import java.util.Date;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectFragment;

@ContentView(R.layout.add_customer_activity)
public class AddCustomerActivity extends BaseDialogWhenLargeActivity implements LoaderManager.LoaderCallbacks<Client> {

    @InjectFragment(R.id.add_customer_fragment)
    private AddCustomerFragment mFragment;

    private Client mCustomer;
    private String mAction;
    private Uri mCustomerUri;

    /**
     * Tells the base dialog activity to show a positive button, labelled by getPositiveButtonText.
     */
    @Override
    public boolean hasPositiveButton() {
        return true;
    }


    @Override
    public String getPositiveButtonText() {
        return getString(R.string.save);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mAction = getIntent().getAction();

        // On recreation the saved customer is used and the loader is not started, whatever the
        // action, unless no customer was saved yet.
        if(savedInstanceState != null){
            mCustomer = DefaultFactory.deserialize(savedInstanceState.getString("customer"),
                    Client.class);
        }
        if(savedInstanceState != null && mCustomer != null){
            setTitle(Intent.ACTION_EDIT.equals(mAction) ? R.string.customer_edit : R.string.customer_add);
        } else if (Intent.ACTION_EDIT.equals(mAction)){
            setTitle(R.string.customer_edit);

            mCustomerUri = getIntent().getData();
            initLoader();
        } else {
            setTitle(R.string.customer_add);

            //new customer
            mCustomer = new Client(new Date().getTime());
        }

        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onPositiveButton() {
        return mFragment.saveCustomer();
    }

    private void initLoader(){
        getSupportLoaderManager().initLoader(ClientLoader.LOADER_ID, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(outState != null){
            outState.putString("customer",
                    DefaultFactory.serialize(mCustomer));
        }
    }

    public Client getCustomer() {
        return mCustomer;
    }


    public String getAction() {
        return mAction;
    }

    @Override
    public Loader<Client> onCreateLoader(int id, Bundle args) {
        // Returns null when there is no URI or it has fewer than two path segments; e.g. a path of
        // customers/42 gives segments [customers, 42] and loads ID 42, while a non-numeric second
        // segment makes Long.valueOf throw NumberFormatException.
        if(mCustomerUri != null){
            List<String> segments = mCustomerUri.getPathSegments();
            if(segments != null && segments.size() > 1){
                long customerUniqueId = Long.valueOf(segments.get(1));
                return new ClientLoader(this, customerUniqueId);
            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Client> loader, Client customer) {
        // Stores the latest loaded customer each time the loader delivers, replacing any earlier
        // value.
        mCustomer = customer;

        GeoopBroadcastReceiver.sendBroadcast(this, mCustomerUri);
    }

    @Override
    public void onLoaderReset(Loader<Client> loader) {

    }
}
