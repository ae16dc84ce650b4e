/*
 * Holds payment fee rates as strings, parses them to floats on demand and derives markup figures
 * from them. Percent fields are fractions, so a total of 0.039 reports as 3.9 in the rounded
 * getters. One shared instance is created lazily with all-zero, disabled rates and can be replaced
 * through setInstance.
 */
package com.jalvatra.retrofit2.geopay;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class GeoPayRates implements Serializable {

    @Element
    public String stripe_currency;
    /**
     * Each getter below reads a null or empty value as 0; a non-numeric value makes Float.valueOf
     * throw NumberFormatException.
     */
    @Element
    private String stripe_transaction_fee_percent,
            geo_pay_application_fee_percent,
            geo_pay_transaction_fee_end_customer_absorption_percent,
            stripe_transaction_fee_fixed;
    @Element
    public Boolean enabled;

    public GeoPayRates(String stripe_currency, String stripe_transaction_fee_percent, String geo_pay_application_fee_percent, String geo_pay_transaction_fee_end_customer_absorption_percent, String stripe_transaction_fee_fixed, Boolean enabled) {
        this.stripe_currency = stripe_currency;
        this.stripe_transaction_fee_percent = stripe_transaction_fee_percent;
        this.geo_pay_application_fee_percent = geo_pay_application_fee_percent;
        this.geo_pay_transaction_fee_end_customer_absorption_percent = geo_pay_transaction_fee_end_customer_absorption_percent;
        this.stripe_transaction_fee_fixed = stripe_transaction_fee_fixed;
        this.enabled = enabled;
    }

    private float getClientMarkup() {
        return getTotalMarkup() - getCustomerMarkup();
    }

    /**
     * Example: a total of 0.039 with absorption 0.5 gives 0.0195, and the client markup is the
     * remaining 0.0195.
     */
    private float getCustomerMarkup() {
        return getTotalMarkup() * getGeoPayTransactionFeeEndCustomerAbsorptionPercent();
    }

    private float getGeoPayApplicationFeePercent() {
        return (geo_pay_application_fee_percent != null && !geo_pay_application_fee_percent.isEmpty()) ? Float.valueOf(geo_pay_application_fee_percent) : 0;
    }

    private float getGeoPayTransactionFeeEndCustomerAbsorptionPercent() {
        return (geo_pay_transaction_fee_end_customer_absorption_percent != null && !geo_pay_transaction_fee_end_customer_absorption_percent.isEmpty()) ? Float.valueOf(geo_pay_transaction_fee_end_customer_absorption_percent) : 0;
    }

    private static GeoPayRates getInitialDefaultRates(){
        return new GeoPayRates("0.0", "0.0", "0.0", "0.0", "0.0", false);
    }

    private static GeoPayRates instance;

    /**
     * Creates the zero-rate, disabled defaults on the first call, so until setInstance is called
     * every figure is 0.
     */
    public static  GeoPayRates getInstance() {
        if (GeoPayRates.instance == null) {
            GeoPayRates.instance = getInitialDefaultRates();
        }
        return GeoPayRates.instance;
    }

    private float getStripeTransactionFeeFixed() {
        return (stripe_transaction_fee_fixed != null && !stripe_transaction_fee_fixed.isEmpty()) ? Float.valueOf(stripe_transaction_fee_fixed) : 0;
    }

    private float getStripeTransactionFeePercent() {
        return (stripe_transaction_fee_percent != null && !stripe_transaction_fee_percent.isEmpty()) ? Float.valueOf(stripe_transaction_fee_percent) : 0;
    }

    /**
     * Adds the two percentage fees; the fixed fee is handled apart in getFixedMarkup.
     */
    private float getTotalMarkup() {
        return getGeoPayApplicationFeePercent() + getStripeTransactionFeePercent();
    }

    public static void setInstance(GeoPayRates instance) {
        GeoPayRates.instance = instance;
    }

    /**
     * Multiplies by 100 for percent and by 100 again so that round keeps two decimals: 0.0195
     * becomes 195, then 1.95.
     */
    public float getClientMarkupRounded() {
        return Math.round(getClientMarkup() * 100.0f * 100.0f) / 100.0f;
    }

    public float getCustomerMarkupRounded() {
        return Math.round(getCustomerMarkup() * 100.0f * 100.0f) / 100.0f;
    }

    public float getFixedMarkup() {
        return getStripeTransactionFeeFixed() * getGeoPayTransactionFeeEndCustomerAbsorptionPercent();
    }

    /**
     * Returns the fixed markup in hundredths: a fixed fee of 0.30 with absorption 0.5 gives 15.
     */
    public int getFixedMarkupRounded() {
        return Math.round(getStripeTransactionFeeFixed() * getGeoPayTransactionFeeEndCustomerAbsorptionPercent() * 100.0f);
    }

    public float getTotalMarkupRounded() {
        return Math.round(getTotalMarkup() * 100.0f * 100.0f) / 100.0f;
    }

    /**
     * Leaves every field null, so each rate reads as 0 and enabled is null until set.
     */
    public GeoPayRates() {
    }

    /**
     * (total + fixed_markup) / ( 1 - customer_markup_percentage)
     */
    public float getTotalRounded(float total) {
        // Grosses the total up so that the customer's percentage share is covered. For example,
        // total 100, fixed markup 0.15 and customer markup 0.0195 give 100.15 / 0.9805, about
        // 102.14, rounded to cents.
        return Math.round((getFixedMarkup() + total) / (1 - getCustomerMarkup()) * 100.0f) / 100.0f;
    }
}
