/*
 * Loads one note by its id, handing the note id and the notes repository to the item loader base.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

public class NoteLoader extends AbstractItemLoader<Note, Long>
{
    public static final int K_LOADER_ID = 270606484;

    /**
     * The primitive id is boxed to Long when passed to the base constructor.
     */
    public NoteLoader(Context context, long noteId)
    {
        super(context, noteId);
    }

    @Override
    public Dao<Note, Long> getRepository() throws SQLException
    {
        return GeoopApplication.dbFactory.getNotesRepository();
    }
}
