/*
 * Stores a payment option as a row in the payments table, built from the legacy API payment by
 * convertFromLegacyEntity. The raw type string is kept as given, and getPaymentType maps it onto
 * the PaymentType enum each time it is called.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;

@DatabaseTable(daoClass = ObservableDaoImpl.class, tableName = "payments")
public class Payment implements IdentityInterface {

    public enum PaymentType {
        NORMAL,
        CC;

        /**
         * Matches without regard to case against the constant names, so "cc" or "Cc" give CC, and
         * any other string gives NORMAL. A null argument throws when it is lowercased, so the type
         * must be set before getPaymentType is called.
         */
        private static PaymentType fromString(String paymentType) {
            for (PaymentType paymentTypeEnum : values()) {
                if (paymentTypeEnum.toString().toLowerCase().equals(paymentType.toLowerCase()))
                    return paymentTypeEnum;
            }

            return NORMAL;
        }
    }

    @DatabaseField(id = true, columnName = "id")
    private long id;

    @DatabaseField(unique = true, columnName = "name")
    private String name;

    @DatabaseField(columnName = "type")
    private String type;

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PaymentType getPaymentType() {
        return PaymentType.fromString(type);
    }

    public String getType() {
        return type;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    /*
     * Converters
     */

    public static Payment convertFromLegacyEntity(com.jalvatra.geoop.api.Payment payment) {
        Payment p = new Payment();
        // The id is the name's hash code widened to long, so converting the same name again gives
        // the same key; for the name "abc" the id is 96354.
        p.setId(payment.getName().hashCode());
        p.setName(payment.getName());
        p.setType(payment.getPaymentTypeString());
        return p;
    }
}
