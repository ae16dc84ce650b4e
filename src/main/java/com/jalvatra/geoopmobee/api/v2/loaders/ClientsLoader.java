/*
 * Builds, at construction, the query for the client list: non-deleted clients, optionally narrowed
 * by a search term across name and address fields, ordered by a display name. The base collection
 * loader then runs this prebuilt query, because its getBuilder returns the stored builder instead
 * of creating a new one.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class ClientsLoader extends AbstractCollectionLoader<Client, Long> {


    public static final int LOADER_ID = -2122956171;


    /**
     * Orders by "first last - company" with stray dashes and spaces trimmed, ignoring case: first
     * "Ann", no last name, company "Acme" gives "Ann - Acme"; a company alone gives "Acme". The
     * trailing LIMIT caps the list at 5000 rows.
     */
    private final static String _orderBy = "(LTRIM(RTRIM(IFNULL(name_first||' ','')||IFNULL(name_last||' ','')||'- '||IFNULL(company,''),'- '),'- ')) COLLATE NOCASE LIMIT 5000";

    /**
     * Use this constructor when you want to load all clients
     *
     * @param context
     */
    public ClientsLoader(Context context) {
        this(context, null);
    }

    @Override
    public Dao<Client, Long> getRepository() throws SQLException {
        return GeoopApplication.dbFactory.getClientsRepository();
    }

    /**
     * Use this constructor when you want to query for the clients based on some search term
     *
     * @param context
     * @param search
     */
    public ClientsLoader(Context context, String search) {
        super(context);
        try {
            builder = getRepository().queryBuilder();
            if (!TextUtils.isEmpty(search)) {
                // The term matches anywhere inside a field: "ann" becomes "%ann%". A null or empty
                // term skips this branch and filters only on deleted.
                search = "%" + search + "%";
                Where<Client, Long> where = builder.where();
                where.and(
                        where.eq("deleted", false),
                        where.raw("name_first || ' ' || name_last LIKE ?", new SelectArg(SqlType.STRING, search)).
                                or().like("company", search).
                                or().like("address", search).
                                or().like("suburb", search).
                                or().like("postcode", search).
                                or().like("city", search).
                                or().like("mailing_address", search).
                                or().like("state", search)
                );
                builder.setWhere(where);
            } else {
                builder.where().eq("deleted", false);
            }
            builder.orderByRaw(_orderBy);
        }
        catch (SQLException e) {
            // On SQLException the error is reported, and the builder keeps whatever was set on it
            // before the failure.
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }
}
