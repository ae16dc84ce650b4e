/*
 * Bundles the job, note id, entity type and send type that describe an email to send. All four
 * fields are final and set once in the constructor.
 */
package com.jalvatra.geoopmobee.api.v2.models;

/**
 * Contains instructions about sending an email.
 */
public class SendEmailInstructions {
    /**
     * Candidate send type values; the constructor does not check that sendType is one of them.
     */
    public static final String kSendTypeClient = "customer";
    public static final String kSendTypeBillingClient = "bill_customer";
    public static final String kSendTypeCustom = "custom";

    private final Job _job;
    private final long _noteId;
    private final String _sendType;
    private final String _entityType;

    /**
     * entityType comes before sendType, and both are strings, so swapping them still compiles.
     */
    public SendEmailInstructions(Job job, long noteId, String entityType, String sendType) {
        _job = job;
        _noteId = noteId;
        _entityType = entityType;
        _sendType = sendType;
    }

    public String getEntityType() {
        return _entityType;
    }

    public Job getJob() {
        return _job;
    }

    public long getNoteId() {
        return _noteId;
    }

    public String getSendType() {
        return _sendType;
    }
}
