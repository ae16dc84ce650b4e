/*
 * Maps a staff user to a row of the ORMLite "users" table and to JSON through Jackson. Two static
 * converters move the same fields to and from the older API's User, using raw keys where that type
 * has no dedicated accessor. isUserCurrentLoggedUser compares a user's id with the one held in
 * GeoopSession. The visits list is kept only in memory, and jobsCount is never set by either
 * converter.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoop.api.v1.Values;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;
import com.jalvatra.geoopmobee.application.GeoopSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Because unknown JSON properties are ignored, server fields that have no matching member here do
 * not fail deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonTypeName("user")
@DatabaseTable(daoClass=ObservableDaoImpl.class,tableName="users")
public class User implements IdentityInterface {

	@DatabaseField(columnName = "id",id=true)
	private long id;
	
	@DatabaseField(columnName="name_first")
	private String firstName;
	
	@DatabaseField(columnName="name_last")
	private String lastName;
	
	@DatabaseField(columnName="company")
	private String companyName;
	
	@DatabaseField(columnName="username")
	private String login;
	
	/**
	 * Has no DatabaseField, so ORMLite neither stores nor loads it. Only convertFromLegacyEntity
	 * fills it, with an empty list; after either constructor it stays null.
	 */
	private List<Visit> visits;
	
	@DatabaseField(columnName="mobile")
	private String mobile;
	
	@DatabaseField(columnName="email")
	private String email;
	
	/**
	 * ORMLite uses this hex colour string as the column default when no colour is given.
	 */
	@DatabaseField(columnName="staff_colour",defaultValue="#0079C0")
	private String colour;
	
	@DatabaseField(columnName="phone")
	private String phone;
	
	@DatabaseField(columnName="position")
	private String position;
	
	@DatabaseField(columnName="level")
	private String level;
	
	@DatabaseField(columnName="active")
	private String active;
	
	@DatabaseField(columnName="status")
	private String status;
	
	@DatabaseField(columnName="status_time")
	private Date statusTime;
	
	@DatabaseField(columnName="iphoneuser")
	private String iphoneUser;
	
	@DatabaseField(columnName="image")
	private String image;
	
	@DatabaseField(columnName="time")
	private Date time;
	
	@DatabaseField(columnName="role")
	private String role;
	
	@DatabaseField(columnName="gps_lat")
	private double latitude;
	
	@DatabaseField(columnName="gps_long")
	private double longitude;
	
	@DatabaseField(columnName="hourly_rate")
	private float chargeRate;
	
	/**
	 * The "0" default maps to false for this boolean column.
	 */
	@DatabaseField(columnName="assign",defaultValue="0")
	private boolean assignable;
	
	/**
	 * Both this and synchStatus come from the legacy entity through getValueAsInt and are written
	 * back under the same raw keys.
	 */
	@DatabaseField(columnName="updated")
	private int updated;
	
	@DatabaseField(columnName="sync_status",defaultValue="0")
	private int synchStatus;
	
	@DatabaseField(columnName="jobs_count",defaultValue="0")
	private int jobsCount;
	
	/**
	 * ORMLite and Jackson need a no-argument constructor to create instances by reflection.
	 */
	public User(){
		
	}
	
	/**
	 * Sets only the id; every other field keeps its Java default until set.
	 */
	public User(long id){
		this.id = id;
	}
	
	
	/**
	 * A null legacyUser gives a User whose id is 0 and whose fields are unset, apart from the
	 * empty visits list.
	 */
	public static User convertFromLegacyEntity(com.jalvatra.geoop.api.User legacyUser){
		User user = new User();
		if (legacyUser != null){
			// The legacy times are millisecond values. Each is loaded into a new Date through
			// setTime, so a value of 0 becomes the epoch rather than null.
			Date statusTime = new Date();
			statusTime.setTime(legacyUser.getStatusTime());
			Date locationTime = new Date();
			locationTime.setTime(legacyUser.getLocationTime());
			
			user.setId(legacyUser.getId());
			user.setFirstName(legacyUser.getNameFirst());
			user.setLastName(legacyUser.getNameLast());
			user.setCompanyName(legacyUser.getCompany());
			// The login is read through the generic key "username", which convertToLegacyEntity
			// writes back under the same key.
			user.setLogin(legacyUser.getValue("username"));
			user.setMobile(legacyUser.getMobile());
			user.setEmail(legacyUser.getEmail());
			user.setColour(legacyUser.getStaffColour());
			user.setPhone(legacyUser.getPhone());
			user.setPosition(legacyUser.getPosition());
			user.setLevel(legacyUser.getLevel());
			user.setActive(legacyUser.getActive());
			user.setStatus(legacyUser.getStatus());
			user.setStatusTime(statusTime);
			user.setIphoneUser(legacyUser.getIphoneuser());
			user.setImage(legacyUser.getImageUrl());
			user.setTime(locationTime);
			user.setRole(legacyUser.getRole());
			user.setLatitude(legacyUser.getLatitude());
			user.setLongitude(legacyUser.getLongitude());
			user.setChargeRate(legacyUser.getHourlyRate());
			user.setAssignable(legacyUser.isAssign());
			user.setUpdated(legacyUser.getValueAsInt("updated"));
			user.setSynchStatus(legacyUser.getValueAsInt("sync_status"));
		}
			// This runs outside the null check, so every User returned here has a non-null, empty
			// visits list.
			user.setVisits(new ArrayList<Visit>());
		return user;
	}
	
	/**
	 * user must be non-null. statusTime and time must also be non-null, because getTime() is
	 * called on both. Visits and jobsCount are not copied.
	 */
	public static com.jalvatra.geoop.api.User convertToLegacyEntity(User user){
		com.jalvatra.geoop.api.User legacyUser = new com.jalvatra.geoop.api.User(new Values());

		// The id, username, staff_colour, iphoneuser, updated and sync_status values go in through
		// setValue with raw keys rather than typed setters.
		legacyUser.setValue("id", user.getId());
		legacyUser.setNameFirst(user.getFirstName());	
		legacyUser.setNameLast(user.getLastName());
		legacyUser.setCompany(user.getCompanyName());
		legacyUser.setValue("username", user.getLogin());
		legacyUser.setMobile(user.getMobile());
		legacyUser.setEmail(user.getEmail());
		legacyUser.setValue("staff_colour", user.getColour());
		legacyUser.setPhone(user.getPhone());
		legacyUser.setPosition(user.getPosition());
		legacyUser.setLevel(user.getLevel());
		legacyUser.setActive(user.getActive());
		legacyUser.setStatus(user.getStatus());
		legacyUser.setStatusTime(user.getStatusTime().getTime());
		legacyUser.setValue("iphoneuser", user.getIphoneUser());
		legacyUser.setImageUrl(user.getImage());
		legacyUser.setLocationTime(user.getTime().getTime());
		legacyUser.setRole(user.getRole());
		legacyUser.setLatitude(user.getLatitude());
		legacyUser.setLongitude(user.getLongitude());
		legacyUser.setHourlyRate(user.getChargeRate());
		legacyUser.setIsAssign(user.isAssignable());
		legacyUser.setValue("updated", user.getUpdated());
		legacyUser.setValue("sync_status", user.getSynchStatus());
		
		return legacyUser;
	}
	
	/**
	 * Returns false for null. Otherwise it is true only when the id equals
	 * GeoopSession.getUserId(); for example, a session id of 42 matches only a user whose id is
	 * 42.
	 */
	public static boolean isUserCurrentLoggedUser(User user){
		if (user!=null && user.getId() == GeoopSession.getUserId()) {
			return true;
		}
		return false;
	}
	
	public String getActive() {
		return active;
	}

	public float getChargeRate() {
		return chargeRate;
	}

	public String getColour() {
		return colour;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	@Override
	public long getId() {
		return id;
	}
	
	public String getImage() {
		return image;
	}

	public String getIphoneUser() {
		return iphoneUser;
	}
	
	public int getJobsCount() {
		return jobsCount;
	}
	
	public String getLastName() {
		return lastName;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getLevel() {
		return level;
	}

	public String getLogin() {
		return login;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPhone() {
		return phone;
	}

	public String getPosition() {
		return position;
	}

	public String getRole() {
		return role;
	}

	public String getStatus() {
		return status;
	}

	public Date getStatusTime() {
		return statusTime;
	}

	public int getSynchStatus() {
		return synchStatus;
	}

	public Date getTime() {
		return time;
	}

	public int getUpdated() {
		return updated;
	}

	public List<Visit> getVisits() {
		return visits;
	}

	public boolean isAssignable() {
		return assignable;
	}

	/**
	 * JsonIgnore keeps this derived check out of Jackson's JSON, which would otherwise treat it as
	 * a "validUser" property.
	 */
	@JsonIgnore
	public boolean isValidUser(){
		// TextUtils.isEmpty treats null and "" alike. The user is valid if either name has text:
		// firstName null with lastName "Smith" gives true, and both null or empty gives false.
		if((!TextUtils.isEmpty(firstName)) || !TextUtils.isEmpty(lastName)){
			return true;
		}
		return false;
	}
	
	public void setActive(String active) {
		this.active = active;
	}

	public void setAssignable(boolean assignable) {
		this.assignable = assignable;
	}

	public void setChargeRate(float chargeRate) {
		this.chargeRate = chargeRate;
	}

	public void setColour(String colour) {
		this.colour = colour;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setIphoneUser(String iphoneUser) {
		this.iphoneUser = iphoneUser;
	}
	
	public void setJobsCount(int jobsCount) {
		this.jobsCount = jobsCount;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStatusTime(Date statusTime) {
		this.statusTime = statusTime;
	}

	public void setSynchStatus(int synchStatus) {
		this.synchStatus = synchStatus;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public void setUpdated(int updated) {
		this.updated = updated;
	}
	
	public void setVisits(List<Visit> visits) {
		this.visits = visits;
	}

}
