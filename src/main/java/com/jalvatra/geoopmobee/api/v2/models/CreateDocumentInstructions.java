/*
 * Immutable bundle of a job id, note id, type and action string, set once in the constructor and
 * read through getters.
 */
package com.jalvatra.geoopmobee.api.v2.models;

public class CreateDocumentInstructions {
    private final long jobId;
    private final long noteId;
    private final String type;
    private final String action;

    /**
     * jobId is unboxed into a long, so passing null throws NullPointerException.
     */
    public CreateDocumentInstructions(Long jobId, long noteId, String type, String action) {
        this.jobId = jobId;
        this.noteId = noteId;
        this.type = type;
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public long getJobId() {
        return jobId;
    }

    public long getNoteId() {
        return noteId;
    }

    public String getType() {
        return type;
    }
}
