/*
 * Loads users sorted by a case-insensitive display name built from first name, last name and
 * company, optionally filtered by a substring search and by having at least one of those fields
 * set. The constructors resolve to (search, validOnly): none gives (null, false), a boolean gives
 * (null, flag), a search string gives (search, true). getBuilder builds both optional conditions
 * on one Where and installs the result with setWhere.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class UsersLoader extends AbstractCollectionLoader<User, Long>
{
    public static final int LOADER_ID = 691312673;
    /**
     * Joins fields as "first last - company" with nulls as empty, then strips leading and trailing
     * spaces and hyphens: first name "Ann" alone gives "Ann  - ", trimmed to "Ann"; company "Acme"
     * alone gives "  - Acme", trimmed to "Acme".
     */
    public static final String _orderBy = "(RTRIM(LTRIM(IFNULL(name_first,'')||' '||IFNULL(" +
            "name_last,'')||' - '||IFNULL(company,''),' -')," + "' -'))" + " COLLATE " +
            "NOCASE";

    private final String _search;
    private final boolean _showValidUsersOnly;

    public UsersLoader(Context context)
    {
        this(context, null, false);
    }

    public UsersLoader(Context context, boolean showOnlyValidUsers)
    {
        this(context, null, showOnlyValidUsers);
    }

    public UsersLoader(Context context, final String search)
    {
        this(context, search, true);
    }

    public UsersLoader(Context context, final String search, boolean showValidUsersOnly)
    {
        super(context);
        _search = search;
        _showValidUsersOnly = showValidUsersOnly;
    }

    private boolean hasWhereClause()
    {
        // No where clause is set when there is no search and all users are allowed.
        return !TextUtils.isEmpty(_search) || _showValidUsersOnly == true;
    }

    @Override
    public QueryBuilder<User, Long> getBuilder() throws SQLException
    {
        if (builder == null)
            builder = getRepository().queryBuilder();

        if (hasWhereClause())
        {
            Where<User, Long> where = builder.where();

            Where<User, Long> searchWhere = null;
            if (!TextUtils.isEmpty(_search))
            {
                String likeStmt = "%" + _search + "%";
                searchWhere = where.like("name_first", likeStmt).or().like("name_last", likeStmt).or().like
                        ("company", likeStmt);
            }

            Where<User, Long> validUsersWhare = null;
            // A user counts as valid when any of the three fields is not null, so an empty string
            // still passes.
            if (_showValidUsersOnly)
            {
                validUsersWhare = where.isNotNull("name_first").or().isNotNull("name_last").or().isNotNull
                        ("company");
            }

            // When both conditions exist and(...) combines them; otherwise the single one is used.
            if (searchWhere != null && validUsersWhare != null)
            {
                where.and(searchWhere,validUsersWhare);
            }
            else if (searchWhere != null)
            {
                where = searchWhere;
            }
            else if (validUsersWhare != null)
            {
                where = validUsersWhare;
            }
            else
            {
                where = null;
            }

            builder.setWhere(where);
        }

        builder.orderByRaw(_orderBy);

        return builder;
    }

    @Override
    public Dao<User, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getUsersRepository();
    }
}
