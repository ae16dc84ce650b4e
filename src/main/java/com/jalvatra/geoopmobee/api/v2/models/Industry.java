/*
 * One industry as both a JSON item and a row of the industries table, keyed by id.
 * convertFromLegacyEntity copies id and name from the v1 type. Equality and hashing use the id
 * alone, so two industries with the same id count as equal whatever their names.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;

import java.io.Serializable;

/**
 * An industry a new account can choose, stored in the industries table.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = DefaultContract.Industry.TABLE, daoClass = ObservableDaoImpl.class)
public class Industry implements IdentityInterface, Serializable {

	/**
	 * The API's id is stored as the table's primary key rather than generated.
	 */
	@JsonProperty
	@DatabaseField(columnName = DefaultContract.Industry.ID, id = true)
	private long id;

	@JsonProperty
	@DatabaseField(columnName = DefaultContract.Industry.INDUSTRY_NAME)
	private String industry;

	/**
	 * Jackson and ORMLite both build instances through this no-argument constructor.
	 */
	public Industry() {
	}

	/** The v2 copy of a v1 industry, or null when there is none. */
	public static Industry convertFromLegacyEntity(com.jalvatra.geoop.api.Industry legacy) {
		if (legacy == null) {
			return null;
		}
		Industry industry = new Industry();
		industry.id = legacy.getId();
		industry.industry = legacy.getIndustryName();
		return industry;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	public String getIndustry() {
		return industry;
	}

	/** Industries are the same when their ids are. */
	public boolean equals(Industry other) {
		// Names are ignored, so id 5 "Plumbing" equals id 5 "Plumbers".
		return other != null && other.id == id;
	}

	@Override
	public boolean equals(Object other) {
		// This overload is the one collections call, and it hands off to the typed one.
		return other instanceof Industry && equals((Industry) other);
	}

	@Override
	public int hashCode() {
		// Derived from the id alone, to agree with equals.
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		// Gives just the name, which may be null.
		return industry;
	}
}
