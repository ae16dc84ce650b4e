/*
 * Holds the address, subject, message and copy-to-self flag for one outgoing email. The values are
 * set only by the constructor, because the class has no setters.
 */
package com.jalvatra.geoopmobee.api.v2.models;

public class SendEmailDetails {

    private String _emailAddress;
    private String _subject;
    private String _message;
    private boolean _ccSelf;

    public SendEmailDetails(String emailAddress, String subject, String message, boolean ccSelf) {
        _emailAddress = emailAddress;
        _subject = subject;
        _message = message;
        _ccSelf = ccSelf;
    }

    public String getEmailAddress() {

        return _emailAddress;
    }

    public String getMessage() {

        return _message;
    }

    public String getSubject() {

        return _subject;
    }

    public boolean shouldCCSelf() {

        return _ccSelf;
    }
}
