/*
 * Stores pushed notifications in the ORMLite table "notifications" and turns their raw action and
 * entity-type strings into the NotificationActionType and NotificationEntityType enums. Sync state
 * sits in the sync_status column, where 0 marks a notification as new. isDisplayNotification ties
 * a notification to the user of the current session.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;
import com.jalvatra.geoopmobee.application.GeoopSession;

@DatabaseTable(daoClass=ObservableDaoImpl.class, tableName = "notifications")
public class Notification implements IdentityInterface {

	/**
	 * With generatedId, ORMLite assigns this key when the row is inserted.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private long id;
	
	@DatabaseField(columnName = "message")
	private String message;
	
	/**
	 * The title is stored in the categoryName column.
	 */
	@DatabaseField(columnName = "categoryName")
	private String title;
	
	@DatabaseField(columnName = "notification_action")
	private String action;
	
	@DatabaseField(columnName = "entity_type")
	private String entityType;
	
	@DatabaseField(columnName = "entity_id")
	private long entityId;
	
	@DatabaseField(columnName="mobiuserid")
	private long user;
	
	@DatabaseField(columnName = "updated")
	private long updated;

	@DatabaseField(columnName = "update_notes")
	private boolean updateNotes;
	
	/**
	 * The column default of 0 is the value isNew treats as new.
	 */
	@DatabaseField(columnName = "sync_status", defaultValue = "0")
	private int synchStatus;
	
	/**
	 * These strings are matched ignoring case by getNotificationActionType and exposed through the
	 * static getters at the end of the class.
	 */
	private static final String kActionSync				= "synch";
	private static final String kActionUpdateApplication = "update_application";
	private static final String kActionCreate 			= "create";
	private static final String kActionUpdate 			= "update";
	
	public static enum NotificationActionType
	{
		Unknown,
		Sync,
		UpdateApplication,
		Create,
		Update
	};
	
	public static enum NotificationEntityType
	{
		Unknown,
		Job,
		Visit,
		Note,
		NewAppInvite
	};
		
	public String getAction() {
		return action;
	}
	
	public long getEntityId() {
		return entityId;
	}

	public String getEntityType() {
		return entityType;
	}

	public long getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Compares the stored action with each constant, ignoring case, and takes the first match,
	 * e.g. "SYNCH" gives Sync. A null action or unmatched text leaves Unknown.
	 */
	public NotificationActionType getNotificationActionType()
	{
		String action = getAction();
		NotificationActionType action_type = NotificationActionType.Unknown;
		if (action != null) {
			if (action.equalsIgnoreCase(kActionSync))
				action_type = NotificationActionType.Sync;
			else if (action.equalsIgnoreCase(kActionUpdateApplication))
				action_type = NotificationActionType.UpdateApplication;
			else if (action.equalsIgnoreCase(kActionCreate))
				action_type = NotificationActionType.Create;
			else if (action.equalsIgnoreCase(kActionUpdate))
				action_type = NotificationActionType.Update;
		}
	
		return action_type;
	}
	
	/**
	 * Uses the same scheme as the action mapping, with the literals "job", "visit", "note" and
	 * "new_app_invite". A null or unmatched type gives Unknown.
	 */
	public NotificationEntityType getNotificationEntityType()
	{
		String type = getEntityType();
		NotificationEntityType entity_type = NotificationEntityType.Unknown;
		if (type != null) {
			if (type.equalsIgnoreCase("job"))
				entity_type = NotificationEntityType.Job;
			else if (type.equalsIgnoreCase("visit"))
				entity_type = NotificationEntityType.Visit;
			else if (type.equalsIgnoreCase("note"))
				entity_type = NotificationEntityType.Note;
			else if (type.equalsIgnoreCase("new_app_invite"))
				entity_type = NotificationEntityType.NewAppInvite;
		}
	
		return entity_type;
	}

	public int getSynchStatus() {
		return synchStatus;
	}

	public String getTitle() {
		return title;
	}

	public long getUpdated() {
		return updated;
	}

	public long getUser() {
		return user;
	}

	/**
	 * True only when the notification's user equals the session's user id and entityId is above 0.
	 * A notification whose entity id was never set (0) is never displayed.
	 */
	public boolean isDisplayNotification() {
		return (GeoopSession.getUserId() == getUser()) && (getEntityId() > 0);
	}

	public boolean isNew() {
		return getSynchStatus() == 0;
	}
	
	public boolean isUpdateNotes() {
		return updateNotes;
	}
	
	public void setAction(String action) {
		this.action = action;
	}

	public void setEntityId(long entityId) {
		this.entityId = entityId;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSynchStatus(int synchStatus) {
		this.synchStatus = synchStatus;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdateNotes(boolean updateNotes) {
		this.updateNotes = updateNotes;
	}
	
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public void setUser(long user) {
		this.user = user;
	}

	public static String getkActionCreate() {
		return kActionCreate;
	}

	public static String getkActionSync() {
		return kActionSync;
	}

	public static String getkActionUpdate() {
		return kActionUpdate;
	}

	public static String getkActionUpdateApplication() {
		return kActionUpdateApplication;
	}
	
}
