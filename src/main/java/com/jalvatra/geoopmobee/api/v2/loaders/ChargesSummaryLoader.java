/*
 * Computes one set of money totals for a job from its notes: cost, quote and invoice totals and
 * subtotals over time and part notes, plus the sum of payment quantities. A single raw query
 * carries each figure as a scalar subquery, and loadInBackground binds the job id into every
 * placeholder and maps the first row into a ChargesSummary. The summary is cached and redelivered
 * on later starts until the loader is reset.
 */
package com.jalvatra.geoopmobee.api.v2.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.jalvatra.geoopmobee.api.v2.models.ChargesSummary;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.sql.SQLException;

import roboguice.util.Ln;

public class ChargesSummaryLoader extends AsyncTaskLoader<ChargesSummary> {
    public static final int kLoaderId = -1853721756;
    private final long _jobId;
    /**
     * Status 'DEFAULT' selects cost notes and 'QUOTE' selects quote notes; each amount is rounded
     * to two decimals before summing, and deleted notes are left out.
     */
    private static String kSummaryCostsTotal = "COALESCE((SELECT SUM(round(total, 2)) FROM notes WHERE status = 'DEFAULT' AND jobid = ? AND (note_type = 'time' or note_type = 'part') AND [delete] != 1), 0)";
    private static String kSummaryCostsSubTotal = "COALESCE((SELECT SUM(round(sub_total, 2)) FROM notes WHERE status = 'DEFAULT' AND jobid = ? AND (note_type = 'time' or note_type = 'part') AND [delete] != 1), 0)";
    private static String kSummaryQuotesTotal = "COALESCE((SELECT SUM(round(total, 2)) FROM notes WHERE status = 'QUOTE' AND jobid = ? AND (note_type = 'time' or note_type = 'part') AND [delete] != 1), 0)";
    private static String kSummaryQuotesSubTotal = "COALESCE((SELECT SUM(round(sub_total, 2)) FROM notes WHERE status = 'QUOTE' AND jobid = ? AND (note_type = 'time' or note_type = 'part') AND [delete] != 1), 0)";
    /**
     * Invoice figures select by the invoice flag rather than by status, so a DEFAULT or QUOTE note
     * with invoice = 1 counts in both its own figure and the invoice figure.
     */
    private static String kSummaryInvoiceTotal = "COALESCE((SELECT SUM(round(total, 2)) FROM notes WHERE invoice = 1 AND jobid = ? AND (note_type = 'time' or note_type = 'part') AND [delete] != 1), 0)";
    private static String kSummaryInvoiceSubTotal = "COALESCE((SELECT SUM(round(sub_total, 2)) FROM notes WHERE invoice = 1 AND jobid = ? AND (note_type = 'time' or note_type = 'part') AND [delete] != 1), 0)";
    /**
     * Payments sum the quantity column of payment notes, not their total.
     */
    private static String kSummaryPayments = "COALESCE((SELECT SUM(round(quantity, 2)) FROM notes WHERE jobid = ? AND (note_type = 'payment') AND [delete] != 1), 0)";

    /**
     * Eight placeholders appear, seven in the subqueries and one in the outer WHERE; since no
     * subquery refers to the outer row, every returned row carries the same figures and only the
     * first is read.
     */
    private static String _queryString =
            "SELECT " +
                    kSummaryCostsSubTotal + " AS " + "summary_costs_sub_total" + "," +
                    kSummaryCostsTotal + " AS " + "summary_costs_total" + "," +
                    kSummaryInvoiceSubTotal + " AS " + "summary_invoice_sub_total" + "," +
                    kSummaryInvoiceTotal + " AS " + "summary_invoice_total" + "," +
                    kSummaryQuotesSubTotal + " AS " + "summary_quotes_sub_total" + "," +
                    kSummaryQuotesTotal + " AS " + "summary_quotes_total" + "," +
                    kSummaryPayments + "summary_payments" + " FROM notes WHERE jobid = ? AND notes.[delete] != 1 GROUP BY summary_quotes_total";


    private final RawRowMapper<ChargesSummary> _rawRowMapper = new RawRowMapper<ChargesSummary>() {
        @Override
        public ChargesSummary mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
            return ChargesSummary.convertFromRawResult(resultColumns);
        }
    };
    private ChargesSummary data;
    private boolean dataIsReady;

    public ChargesSummaryLoader(Context context, long jobId) {
        super(context);
        _jobId = jobId;
    }

    @Override
    public void onReset() {
        super.onReset();
        data = null;
        dataIsReady = false;
    }

    @Override
    public void onStartLoading() {
        if (dataIsReady) {
            deliverResult(data);
        } else {
            try {
                forceLoad();
            } catch (Exception e) {
                Ln.e(e);
            }
        }
    }

    @Override
    public ChargesSummary loadInBackground() {
        try {
            // The job id is passed eight times, once for each placeholder in the query text.
            GenericRawResults<ChargesSummary> result = GeoopApplication.dbFactory.getNotesRepository().queryRaw(_queryString, _rawRowMapper,
                    String.valueOf(_jobId),
                    String.valueOf(_jobId),
                    String.valueOf(_jobId),
                    String.valueOf(_jobId),
                    String.valueOf(_jobId),
                    String.valueOf(_jobId),
                    String.valueOf(_jobId),
                    String.valueOf(_jobId)
            );
            // dataIsReady is set before the null check, so a null result set is cached too; an
            // SQLException leaves it false so the next start queries again.
            dataIsReady = true;
            if (result != null) {
                data = result.getFirstResult();
                result.close();
                return data;
            }
            return null;
        } catch (SQLException e) {
            Ln.e(e);
        }
        return null;
    }
}
