/*
 * Loads one user by id, giving the item id and the users repository to the item loader base.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class UserLoader extends AbstractItemLoader<User, Long>
{
    public static final int LOADER_ID = 691503649;

    /**
     * Reads from the same users repository as UsersLoader.
     */
    public UserLoader(Context context, long itemId)
    {
        super(context, itemId);
    }

    @Override
    public Dao<User, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getUsersRepository();
    }
}
