/*
 * Stores GPS fixes in the ORMLite table "locations" and converts them from Android's Location and
 * to the legacy API Location type. Times are kept in whole seconds, and the database generates the
 * row id.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoop.api.v1.Values;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;

@DatabaseTable(daoClass=ObservableDaoImpl.class, tableName = "locations")
public class Location implements IdentityInterface {

	/**
	 * With generatedId, ORMLite fills this on insert, so a fix built by convertFromAndroidLocation
	 * has id 0 until it is saved.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private long id;
	
	@DatabaseField(columnName = "gps_lat")
	private double latitude;
	
	@DatabaseField(columnName = "gps_long")
	private double longitude;
	
	@DatabaseField(columnName = "time")
	private long time;
	
	@DatabaseField(columnName = "sync_status")
	private long synchStatus;

	/**
	 * Copies latitude and longitude, and turns Android's millisecond timestamp into seconds by
	 * integer division, which drops the fraction: 1,700,500 ms becomes 1700 s. Every converted fix
	 * starts with sync status 2.
	 */
	public static Location convertFromAndroidLocation(android.location.Location android_location) {
		Location location = new Location();
		location.setLatitude(android_location.getLatitude());
		location.setLongitude(android_location.getLongitude());
		location.setTime(android_location.getTime() / 1000);
		location.setSynchStatus(2L);
		return location;
	}

	/**
	 * Builds a legacy entity over a fresh Values. The id and sync status go in through setValue
	 * under the same keys as this table's column names, while position and time use typed setters.
	 */
	public static com.jalvatra.geoop.api.Location convertToLegacyEntity(Location in) {
		com.jalvatra.geoop.api.Location out = new com.jalvatra.geoop.api.Location(new Values());
		out.setValue("_id", in.getId());
		out.setLatitude(in.getLatitude());
		out.setLongitude(in.getLongitude());
		out.setTime(in.getTime());
		out.setValue("sync_status", in.getSynchStatus());
		return out;
	}

	public long getId() {
		return id;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public long getSynchStatus() {
		return synchStatus;
	}

	public long getTime() {
		return time;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public void setSynchStatus(long synchStatus) {
		this.synchStatus = synchStatus;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
