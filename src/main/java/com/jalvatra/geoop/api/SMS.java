/*
 * Typed view of an SMS request's values, addressed either to a customer or to a mobile user;
 * whichever recipient setter runs last wins.
 */
package com.jalvatra.geoop.api;

public class SMS extends Entity {
	
	public static final String CUSTOMERID = "customerid";
	public static final String JOBID = "jobid";
	public static final String MESSAGE = "message";
	public static final String MOBIUSERID = "mobiuserid";
	
	public SMS(IValues value) {
		super(value);
	}
	
	public long getCustomerId() {
		return getValueAsLong(CUSTOMERID);
	}
	public long getJobId() {
		return getValueAsLong(JOBID);
	}
	public String getMessage() {
		return getValue(MESSAGE);
	}
	public long getMobiuserId() {
		return getValueAsLong(MOBIUSERID);
	}
	public void setCustomerId(long customerId) {
		// Zeroing the other id first keeps a single recipient: setCustomerId(7) after
		// setMobiuserId(3) leaves mobiuserid 0 and customerid 7.
		setValue(MOBIUSERID, 0);
		setValue(CUSTOMERID, customerId);
		
	}
	public void setJobId(long jobId) {
		setValue(JOBID, jobId);
		
	}
	public void setMessage(String message) {
		setValue(MESSAGE, message);
		
	}
	public void setMobiuserId(long mobiuserId) {
		setValue(CUSTOMERID, 0);
		setValue(MOBIUSERID, mobiuserId);
	}
}
