/*
 * Runs one raw SQL query over the notes table for a single job and maps each row into a Note,
 * adding per-note totals over its child notes. The constructor builds the query text once,
 * appending the caller's filter and ordering, and loadInBackground binds the job id and converts
 * rows by position. Because loadInBackground is overridden, the paged builder query of the base
 * collection loader is not used here.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;
import java.util.List;

import roboguice.util.Ln;

public class ChargeLoader extends AbstractCollectionLoader<Note, Long> {

    public static final int K_LOADER_ID = 305280833;
    /**
     * Yields 'true' only for a note whose nonzero parentid matches no existing note id; top-level
     * notes (parentid 0) and notes whose parent exists yield 'false'.
     */
    private static final String kIsLostChild = "(CASE WHEN parentid = 0 THEN 'false' WHEN (SELECT COUNT(id) FROM notes AS parent WHERE notes.parentid = parent.id) = 0 THEN 'true' ELSE 'false' END)";
    /**
     * Each charges_* column sums or counts the non-deleted notes whose parentid is this note's id;
     * COALESCE turns the NULL SUM of a note with no children into 0.
     */
    private static final String kChargesTotal = "COALESCE((SELECT SUM(total) FROM notes AS parent WHERE notes.id = parent.parentid AND [delete] != 1), 0)";
    private static final String kChargesSubTotal = "COALESCE((SELECT SUM(sub_total) FROM notes AS parent WHERE notes.id = parent.parentid AND [delete] != 1), 0)";
    private static final String kChargesTax = "COALESCE((SELECT SUM(tax) FROM notes AS parent WHERE notes.id = parent.parentid AND [delete] != 1), 0)";
    private static final String kChargesCount = "COALESCE((SELECT COUNT(id) FROM notes AS parent WHERE notes.id = parent.parentid AND [delete] != 1), 0)";
    private static final String kChargesQuantity = "COALESCE((SELECT SUM(quantity) FROM notes AS parent WHERE notes.id = parent.parentid AND [delete] != 1), 0)";
    private final long _jobId;
    private String _queryString;

    /**
     * Only the value array is passed on, so the converter receives columns by position and depends
     * on the order of the SELECT list.
     */
    private final RawRowMapper<Note> _rawRowMapper = new RawRowMapper<Note>() {
        @Override
        public Note mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
            return Note.convertFromRawResult(resultColumns);
        }
    };

    public ChargeLoader(Context context, long jobId, String where, String orderBy) {
        super(context);
        this._jobId = jobId;
        _queryString = "SELECT notes.job_users_id, notes.user_image, notes.status, notes.note_type, notes.media, notes.company, notes.name_last, notes.item_code, notes.description, notes.file_type, notes.name_first, notes.integration_key, notes.id, notes.mobiuserid, notes.invoiceid, notes.task_id, notes.time_start, notes.jobid, notes.parentid, notes.[delete], notes.quantity, "
                + "notes.delfile, notes.sub_total, notes.sync_status, notes.tax, notes.total, notes.unit_cost, notes.updated, notes.invoice, "
                + kChargesTotal + " AS " + "charges_total" + ","
                + kChargesSubTotal + " AS " + "charges_sub_total" + ","
                + kChargesTax + " AS " + "charges_tax" + ","
                + kChargesCount + " AS " + "charges_count" + ","
                + kChargesQuantity + " AS " + "charges_quantity" + ","
                + kIsLostChild + " AS " + "is_lost_child" + ", "
                + "notes.geo_pay_invoice_number, notes.geo_pay_add_fees, notes.geo_pay_sms_channel, notes.geo_pay_email_channel, notes.barcode "
                + "FROM notes WHERE (jobid = ?)";

        // where and orderBy are appended verbatim as SQL text, so they must be valid SQL
        // fragments; the job id is the only bound parameter, filling the single placeholder.
        if (where != null) {
            _queryString += " AND " + where;
        }

        if (orderBy != null) {
            _queryString += " ORDER BY " + orderBy;
        }
    }

    @Override
    public Dao<Note, Long> getRepository() throws SQLException {
        return GeoopApplication.dbFactory.getNotesRepository();
    }

    @Override
    public List<Note> loadInBackground() {
        try {
            GenericRawResults<Note> result = getRepository().queryRaw(_queryString, _rawRowMapper, String.valueOf(_jobId));
            if (result != null) {
                List<Note> notesList = result.getResults();
                // The raw results are closed once the list is read; on SQLException null is
                // returned rather than an empty list.
                result.close();
                return notesList;
            }
        } catch (SQLException e) {
            Ln.e(e);
        }
        return null;
    }
}
