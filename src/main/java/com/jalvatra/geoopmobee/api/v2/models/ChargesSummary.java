/*
 * Holds seven money totals for costs, invoices, quotes and payments, built from one raw query row
 * and shown as two-decimal strings. convertFromRawResult reads the row by position and passes each
 * cell through the ceiling-rounding parser, which yields -1 for any cell that is not a number.
 * hasInvalidValue then looks for that -1 marker. The getFormatted methods render each float with a
 * dot decimal separator whatever the device locale.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.j256.ormlite.field.DatabaseField;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import timber.log.Timber;

public class ChargesSummary {

    /**
     * Marked persisted = false, so ORMLite does not map these fields to columns. Values arrive
     * only through convertFromRawResult or the setters.
     */
    @DatabaseField(columnName = "summary_costs_sub_total", persisted = false)
    private float costsSubTotal;

    @DatabaseField(columnName = "summary_costs_total", persisted = false)
    private float costsTotal;

    @DatabaseField(columnName = "summary_invoice_sub_total", persisted = false)
    private float invoiceSubTotal;

    @DatabaseField(columnName = "summary_invoice_total", persisted = false)
    private float invoiceTotal;

    @DatabaseField(columnName = "summary_payments", persisted = false)
    private float paymentsTotal;

    @DatabaseField(columnName = "summary_quotes_sub_total", persisted = false)
    private float quotesSubTotal;

    @DatabaseField(columnName = "summary_quotes_total", persisted = false)
    private float quotesTotal;

    /**
     * Marker returned when a cell fails to parse. hasInvalidValue compares every total against it
     * as a float.
     */
    private static final String INVALID_CHARGE = "-1";

    public ChargesSummary() {

    }

    /**
     * Expects at least seven cells, in this order: costs sub-total, costs total, invoice
     * sub-total, invoice total, quotes sub-total, quotes total, payments. A shorter array throws
     * ArrayIndexOutOfBoundsException. Payments comes last even though its field is declared before
     * the quotes fields.
     */
    public static ChargesSummary convertFromRawResult(String[] res) {
        ChargesSummary summary = new ChargesSummary();
        summary.setCostsSubTotal(convertStringToFloatWithRoundOffCeiling(res[0]));
        summary.setCostsTotal(convertStringToFloatWithRoundOffCeiling(res[1]));
        summary.setInvoiceSubTotal(convertStringToFloatWithRoundOffCeiling(res[2]));
        summary.setInvoiceTotal(convertStringToFloatWithRoundOffCeiling(res[3]));
        summary.setQuotesSubTotal(convertStringToFloatWithRoundOffCeiling(res[4]));
        summary.setQuotesTotal(convertStringToFloatWithRoundOffCeiling(res[5]));
        summary.setPaymentsTotal(convertStringToFloatWithRoundOffCeiling(res[6]));
        return summary;
    }

    /**
     * Strips all whitespace, parses the text as a double, then rounds up to at most two decimals.
     * For example, "12.341" becomes 12.35. "1 234.5" becomes 1234.5, because the grouping comma
     * the format adds is removed before parsing back. "-2.345" becomes -2.34, since CEILING rounds
     * toward positive infinity. Unparseable text returns -1.
     */
    private static Float convertStringToFloatWithRoundOffCeiling(String value) {
        Timber.i("convertStringToFloatWithRoundOffCeiling value = " + value);
        // English symbols so the output can be parsed back regardless of the device locale
        DecimalFormat df = new DecimalFormat("###,###.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        df.setRoundingMode(RoundingMode.CEILING);
        try {
            double converted = Double.parseDouble(value.replaceAll("\\s+", ""));
            String rounded = df.format(converted).replace(",", "");
            return Float.parseFloat(rounded);
        } catch (NumberFormatException e) {
            return Float.parseFloat(INVALID_CHARGE);
        }
    }

    public float getCostsSubTotal() {
        return costsSubTotal;
    }

    public float getCostsTotal() {
        return costsTotal;
    }

    /**
     * Renders exactly two decimals with a dot and no grouping, so 1234.5 becomes "1234.50". The
     * other getFormatted methods follow the same rule.
     */
    public String getFormattedCostsSubTotal() {
        return String.format(Locale.ENGLISH, "%.2f", costsSubTotal);
    }

    public String getFormattedCostsTotal() {
        return String.format(Locale.ENGLISH, "%.2f", costsTotal);
    }

    public String getFormattedInvoiceSubTotal() {
        return String.format(Locale.ENGLISH, "%.2f", invoiceSubTotal);
    }

    public String getFormattedInvoiceTotal() {
        return String.format(Locale.ENGLISH, "%.2f", invoiceTotal);
    }

    public String getFormattedPaymentsTotal() {
        return String.format(Locale.ENGLISH, "%.2f", paymentsTotal);
    }

    public String getFormattedQuotesSubTotal() {
        return String.format(Locale.ENGLISH, "%.2f", quotesSubTotal);
    }

    public String getFormattedQuotesTotal() {
        return String.format(Locale.ENGLISH, "%.2f", quotesTotal);
    }

    public float getInvoiceSubTotal() {
        return invoiceSubTotal;
    }

    public float getInvoiceTotal() {
        return invoiceTotal;
    }

    public float getPaymentsTotal() {
        return paymentsTotal;
    }

    public float getQuotesSubTotal() {
        return quotesSubTotal;
    }

    public float getQuotesTotal() {
        return quotesTotal;
    }

    /**
     * True when any of the seven totals equals -1 exactly, whether it came from a failed parse or
     * from a value that really was -1.
     */
    public boolean hasInvalidValue() {
        float invalid = Float.parseFloat(INVALID_CHARGE);
        return costsSubTotal == invalid || costsTotal == invalid || invoiceSubTotal == invalid ||
                invoiceTotal == invalid || quotesSubTotal == invalid || quotesTotal == invalid ||
                paymentsTotal == invalid;
    }

    public void setCostsSubTotal(float costsSubTotal) {
        this.costsSubTotal = costsSubTotal;
    }

    public void setCostsTotal(float costsTotal) {
        this.costsTotal = costsTotal;
    }

    public void setInvoiceSubTotal(float invoiceSubTotal) {
        this.invoiceSubTotal = invoiceSubTotal;
    }

    public void setInvoiceTotal(float invoiceTotal) {
        this.invoiceTotal = invoiceTotal;
    }

    public void setPaymentsTotal(float paymentsTotal) {
        this.paymentsTotal = paymentsTotal;
    }

    public void setQuotesSubTotal(float quotesSubTotal) {
        this.quotesSubTotal = quotesSubTotal;
    }

    public void setQuotesTotal(float quotesTotal) {
        this.quotesTotal = quotesTotal;
    }
}
