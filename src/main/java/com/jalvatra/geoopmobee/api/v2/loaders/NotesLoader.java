/*
 * Loads the notes of one job from the notes repository, ordered by start time in a direction taken
 * from a stored preference, with an optional extra SQL condition. The constructor reads the
 * preference once, so a later change only affects loaders created afterwards.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.preferences.Preferences;

import java.sql.SQLException;

public class NotesLoader extends AbstractCollectionLoader<Note, Long>
{
    public static final int LOADER_ID = -1823918303;
    private final long _jobId;
    private final String _where;
    private final boolean _sortAsecending;

    public NotesLoader(Context context, long jobId, final String where)
    {
        super(context);

        // Falls back to DESC when no preference is stored; only a value equal to ASC ignoring case
        // gives ascending order, so "asc" lists the earliest start first and any other value lists
        // the latest first.
        String sortOrder = Preferences.getString(context.getString(R.string.key_notes_sort_order), context, "DESC");
        _sortAsecending = sortOrder.equalsIgnoreCase("ASC");

        _jobId = jobId;
        _where = where;
    }

    @Override
    public QueryBuilder<Note, Long> getBuilder() throws SQLException
    {
        if (builder == null)
            builder = getRepository().queryBuilder();

        builder.orderBy("time_start", _sortAsecending);

        Where<Note, Long> where = builder.where().eq("jobid", _jobId);
        // The caller's fragment is inserted as raw SQL after AND, so it must be a valid condition
        // on the notes table; null skips it.
        if (_where != null)
            where.and().raw(_where);

        return builder;
    }

    @Override
    public Dao<Note, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getNotesRepository();
    }
}
