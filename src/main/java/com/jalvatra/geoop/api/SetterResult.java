/*
 * Outcome of a write: result code, id, message, entity and optional notifications, all kept in one
 * lazily created map under fixed keys, plus any extra string values such as the request and
 * response text that toString prints. Getters cast whatever they find under their key, so each
 * value must be stored with the type its getter expects.
 */
package com.jalvatra.geoop.api;

import java.util.HashMap;
import java.util.List;

public class SetterResult<T> {

    /**
     * Integer codes matching the ResultCode values below, 0 to 3.
     */
    public static final int kResultCodeOk                = 0;
    public static final int kResultCodeCommunicationProblem = 1;
    public static final int kResultCodeDataFormat        = 2;
    public static final int kResultCodeFromServer        = 3;

    public static enum ResultCode {
        RESULT_OK(0),
        COMMUNICATION_PROBLEM(1),
        DATA_FORMAT(2),
        FROM_SERVER(3);

        private final int _value;

        private ResultCode(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    };

    /**
     * Created on first use by getData, so the no-argument constructor leaves it null until
     * something is stored or read.
     */
    private HashMap<String, Object> mData;

    public SetterResult() {
    }

    public SetterResult(ResultCode aCode, int aId, String aMsg) {
        this(null, aCode, aId, aMsg);
    }

    public SetterResult(T aType, ResultCode aCode, int aId, String aMsg) {
        getData().put("type", aType);
        getData().put("code", aCode);
        getData().put("id", aId);
        getData().put("message", aMsg);
    }

    private HashMap<String, Object> getData() {
        if(mData == null)
            mData = new HashMap<>();

        return mData;
    }

    @SuppressWarnings("unchecked")
	public T getEntity(){
        return (T)getData().get("type");
    }

    public int getId(){
        // Unboxes the stored Integer, so this throws NullPointerException if no id has been stored
        // yet.
        return (Integer)getData().get("id");
    }

    public String getMessage(){
        return (String)getData().get("message");
    }

    public ResultCode getCode() {
        return (ResultCode) getData().get("code");
    }

    @SuppressWarnings("unchecked")
	public List<ApiNotification> getNotifications(){
        return (List<ApiNotification>)getData().get("notifications");
    }

    /**
     * Returns "" when the key is missing or holds a non-String, such as the ResultCode under
     * "code".
     */
    public String getValue(String key) {

        Object anObject = getData().get(key);

        if (anObject instanceof String) {
            return (String) anObject;
        } else {
            return "";
        }
    }

    public boolean hasAuthenticationError() {
        boolean anAuthenticationError = false;

        // Only server-side failures count, and the match is a case-insensitive substring: a
        // FROM_SERVER message "Authentication failed" gives true; a null message with that code
        // throws.
        if (getCode() == ResultCode.FROM_SERVER) {
            if (getMessage().toLowerCase().contains("authentication")) {
                anAuthenticationError = true;
            }
        }

        return anAuthenticationError;
    }

    public void setCode(ResultCode code) {
        getData().put("code", code);
    }

    public void setEntity(T aType){
        getData().put("type", aType);
    }

    public void setId(int aId){
        getData().put("id", aId);
    }

    public void setMessage(String aMessage){
        getData().put("message", aMessage);
    }

    public void setNotifications(List<ApiNotification> aList){
        getData().put("notifications", aList);
    }

    public void setValue(String key, String value) {
        getData().put(key, value);
    }

    @Override
    public String toString() {

        StringBuilder aStringBuilder = new StringBuilder();

        // Reads the "request" and "response" entries put by setValue; missing ones print as empty
        // text.
        aStringBuilder.append("Request: ").append(getValue("request")).append("\n");
        aStringBuilder.append("Response: ").append(getValue("response"));

        return aStringBuilder.toString();
    }

    public String getResponse() {
        return (String) getData().get("response");
    }

};
