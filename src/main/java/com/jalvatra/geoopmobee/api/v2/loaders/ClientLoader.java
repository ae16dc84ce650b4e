/*
 * Loads one client row by id through the caching of the item loader, taking the clients repository
 * from the application's database factory.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class ClientLoader extends AbstractItemLoader<Client, Long> {

    public static int LOADER_ID = -2125053388;

    public ClientLoader(Context context, long clientId) {
        super(context, clientId);
    }

    @Override
    public Dao<Client, Long> getRepository() throws SQLException {
        return GeoopApplication.dbFactory.getClientsRepository();
    }
}
