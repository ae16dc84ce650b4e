/*
 * Maps a part to a row of the ORMLite "parts" table. convertFromLegacyEntity builds one from the
 * older API's part. It copies code, description and unit price, and takes the primary key from the
 * item code's String.hashCode, so the same code always yields the same id.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;

@DatabaseTable(daoClass=ObservableDaoImpl.class,tableName="parts")
public class Part implements IdentityInterface{

	@DatabaseField(columnName = "_id",id=true)
	private long id;
	
	/**
	 * Unique because the id is derived from this code; a second part with the same code cannot be
	 * stored as a separate row.
	 */
	@DatabaseField(columnName="item_code",unique=true)
	private String code;
	
	@DatabaseField(columnName="description")
	private String description;
	
	@DatabaseField(columnName="unitprice")
	private double unitPrice;
	
	public static Part convertFromLegacyEntity(com.jalvatra.geoop.api.Part legacyPart){
		Part part = new Part();
		// The int hash is widened to long, so ids stay within the int range and may be negative; a
		// null item code throws NullPointerException here.
		part.setId(legacyPart.getItemCode().hashCode());
		part.setCode(legacyPart.getItemCode());
		part.setDescription(legacyPart.getDescription());
		part.setUnitPrice(legacyPart.getUntiPrice());
		return part;
	}
	
	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public long getId() {
		return id;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}
	
	
	
}
