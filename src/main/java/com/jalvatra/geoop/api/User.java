/*
 * Staff user record over the inherited value store, with typed accessors for names, contact
 * details, rate, location, status and role, each keyed by a constant below. Besides reading and
 * writing fields, a user sends itself to the server: add and edit hand all current values to the
 * user setter from WebApi, while editStatus uses the status setter, each returning the server's
 * SetterResult. Assignment is stored as an integer flag and location as double coordinates with a
 * separate time.
 */
package com.jalvatra.geoop.api;

import com.jalvatra.geoop.api.v1.WebApi;

public class User extends Entity {

    public static final String ID = "id";
    public static final String COMPANY = "company";
    public static final String NAME_FIRST = "name_first";
    public static final String NAME_LAST = "name_last";

    public static final String IMAGE = "image";
    public static final String USERNAME = "username";
    public static final String EMAIL = "email";
    public static final String MOBILE = "mobile";
    public static final String PHONE = "phone";
    public static final String HOURLY_RATE = "hourly_rate";
    public static final String GPS_LAT = "gps_lat";
    public static final String GPS_LONG = "gps_long";
    public static final String TIME = "time";
    public static final String STATUS = "status";
    public static final String STATUS_TIME = "status_time";
    public static final String STAFF_COLOUR = "staff_colour";
    public static final String POSITION = "position";
    public static final String ACTIVE = "active";
    public static final String ASSIGN = "assign";
    public static final String ROLE = "role";
    public static final String IPHONEUSER = "iphoneuser";
    public static final String LEVEL = "level";

    public User(IValues value) {
        super(value);
    }

    public String getCompany(){
        return getValue(COMPANY);
    }

    public String getNameFirst(){
        return getValue(NAME_FIRST);
    }

    public String getNameLast(){
        return getValue(NAME_LAST);
    }

    public String getImageUrl(){
        return getValue(IMAGE);
    }

    public String getEmail(){
        return getValue(EMAIL);
    }

    public String getMobile(){
        return getValue(MOBILE);
    }

    public String getPhone(){
        return getValue(PHONE);
    }

    /**
     * Read through getValueAsFloat, so callers get a primitive float rather than the raw text.
     */
    public float getHourlyRate(){
        return getValueAsFloat(HOURLY_RATE);
    }

    public long getLocationTime(){
        return getValueAsLong(TIME);
    }

    public String getStatus(){
        return getValue(STATUS);
    }

    public long getStatusTime(){
        return getValueAsLong(STATUS_TIME);
    }

    public String getStaffColour(){
        return getValue(STAFF_COLOUR);
    }

    public String getPosition(){
        return getValue(POSITION);
    }

    /**
     * Active is kept as raw text, unlike assign, which is read as a number.
     */
    public String getActive(){
        return getValue(ACTIVE);
    }

    public double getLatitude(){
        return getValueAsDouble(GPS_LAT);
    }

    public double getLongitude(){
        return getValueAsDouble(GPS_LONG);
    }

    /**
     * True only when the stored value is exactly 1; any other number, such as 0 or 2, reads as not
     * assigned.
     */
    public boolean isAssign(){
        return getValueAsInt(ASSIGN) == 1;
    }
    public String getRole(){
        return getValue(ROLE);
    }

    public String getIphoneuser(){
        return getValue(IPHONEUSER);
    }

    public String getLevel(){
        return getValue(LEVEL);
    }

    public void setCompany(String aCompany){
        setValue(COMPANY, aCompany);
    }

    public void setNameFirst(String aNameFirst){
        setValue(NAME_FIRST, aNameFirst);
    }

    public void setNameLast(String aNameLast){
        setValue(NAME_LAST, aNameLast);
    }

    public void setImageUrl(String aImageUrl){
        setValue(IMAGE, aImageUrl);
    }

    public void setEmail(String aEmail){
        setValue(EMAIL, aEmail);
    }

    public void setMobile(String aMobile){
        setValue(MOBILE, aMobile);
    }

    public void setPhone(String aPhone){
        setValue(PHONE, aPhone);
    }

    public void setHourlyRate(float aHourlyRate){
        setValue(HOURLY_RATE, aHourlyRate);
    }

    public void setLocationTime(long aTime){
        setValue(TIME, aTime);
    }

    public void setStatus(String aStatus){
        setValue(STATUS, aStatus);
    }

    public void setStatusTime(long aStatusTime) {
        setValue(STATUS_TIME, aStatusTime);
    }

    public void setPosition(String aPosition){
        setValue(POSITION, aPosition);
    }

    public void setActive(String aActive){
        setValue(ACTIVE, aActive);
    }

    public void setLatitude(double aLatitude){
        setValue(GPS_LAT, aLatitude);
    }

    public void setLongitude(double aLongitude){
        setValue(GPS_LONG, aLongitude);
    }

    /**
     * Stored as 1 or 0 so that isAssign, which tests for 1, reads the flag back unchanged.
     */
    public void setIsAssign(boolean aAssign){
        setValue(ASSIGN, aAssign ? 1 : 0);
    }

    public void setRole(String aRole){
        setValue(ROLE, aRole);
    }

    /**
     * Sends every current value in edit mode through the status setter rather than the user
     * setter; the result carries the code, id and message returned.
     */
    public SetterResult<User> editStatus() {
        return WebApi.getStatusSetter().set(getValues(), Setter.MODE_EDIT);
    }

    /**
     * Sends the current values in add mode through the user setter; the SetterResult's code tells
     * success from failure.
     */
    public SetterResult<User> add(){
        return WebApi.getUserSetter().set(getValues(), Setter.MODE_ADD);
    }

    /**
     * Same user setter as add, in edit mode.
     */
    public SetterResult<User> edit(){
        return WebApi.getUserSetter().set(getValues(), Setter.MODE_EDIT);
    }

    public void setLevel(String aLevel) {
        setValue(LEVEL, aLevel);
    }
}
