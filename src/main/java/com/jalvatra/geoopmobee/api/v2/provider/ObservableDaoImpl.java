/*
 * Wraps ORMLite's BaseDaoImpl so that each overridden create, delete and update first runs the
 * database write and then raises a ContentResolver change notification. Writes on one known object
 * notify the configured Uri with that object's id appended, while statement-based and multi-row
 * writes notify the bare Uri. The resolver, observer, Uri and a suspend flag are plain mutable
 * fields set by callers after construction, and nothing is notified until a Uri is set. Private
 * reflection helpers build a text diff of an object against its stored copy for logging.
 */
package com.jalvatra.geoopmobee.api.v2.provider;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.support.ConnectionSource;
import com.jalvatra.geoopmobee.api.v2.models.IdentityInterface;
import com.jalvatra.geoopmobee.api.v2.models.JobMetadata;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.geoopmobee.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

import roboguice.util.Ln;

public class ObservableDaoImpl<T extends IdentityInterface> extends BaseDaoImpl<T, Long> implements IObservableDao<T> {

	/**
	 * _observer is handed to notifyChange as the originating observer, which Android skips unless
	 * it asked for self-change notifications; _resolver must be set whenever _uri is, or notifying
	 * throws a NullPointerException.
	 */
	private ContentObserver _observer;
	private ContentResolver _resolver;
	/**
	 * While true, both notifyObservers overloads return at once, so a batch of writes can run
	 * without notifications and be followed by one explicit notifyObservers() call.
	 */
	private boolean _suspendNotifications;
	private Uri _uri;

	public ObservableDaoImpl(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Returns one tab-indented line per changed field, or an empty string when nothing differs;
	 * only fields declared directly on updated's runtime class are read, not inherited ones, and a
	 * null original is treated as having every field null.
	 */
	private static <T extends IdentityInterface> String getModifiedFields(T original, T updated, int depth) {
		if (updated == null) return "";
		String fields = "";
		Class<?> type = updated.getClass();
		Field[] fieldz = type.getDeclaredFields();

		try {
			for (Field f : fieldz) {
				f.setAccessible(true);
				int modifiers = f.getModifiers();
				// Static and final fields are constants or fixed at construction, so they are left
				// out of the diff.
				if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || Modifier.isAbstract(modifiers)) {
					continue;
				}
				Class<?> fieldType = f.getType();
				if (isValidPrintableReflectionClass(fieldType)) {
					Object originalValue = (original != null) ? f.get(original) : null;
					Object updatedValue = f.get(updated);

					if (IdentityInterface.class.isAssignableFrom(fieldType)) {
						// nested models are compared at most two levels deep
						if (depth < 2) {
							fields += getModifiedFields((IdentityInterface) originalValue, (IdentityInterface) updatedValue, depth+1);
						}
						continue;
					}

					if (Collection.class.isAssignableFrom(fieldType)) {
						// Only sizes are compared, with null counted as 0: a null list against an
						// empty one reports nothing, and a same-size list with different elements
						// reports nothing either.
						int originalSize = (originalValue != null) ? ((Collection<?>) originalValue).size() : 0;
						int updatedSize = (updatedValue != null) ? ((Collection<?>) updatedValue).size() : 0;
						if (originalSize != updatedSize) {
							String name = type.getSimpleName() + "." + f.getName();
							String change = "[size = " + originalSize + ", size = " + updatedSize + "]";
							fields += "\t" + name + " (" + fieldType.getSimpleName() + "): " + change + "\n";
						}
						continue;
					}

					// Swapping null for "<>" keeps equals from being called on null and shows the
					// missing side, so a String going from null to "abc" prints [<>, abc].
					originalValue = (originalValue != null) ? originalValue : "<>";
					updatedValue = (updatedValue != null) ? updatedValue : "<>";

					if (!originalValue.equals(updatedValue)) {
						String name = type.getSimpleName() + "." + f.getName();
						String change = "[" + originalValue + ", " + updatedValue + "]";
						// For example, a String field title on class Job changing from a to b
						// yields "\tJob.title (String): [a, b]\n".
						fields += "\t" + name + " (" + fieldType.getSimpleName() + "): " + change + "\n";
					}
				}
			}
		} catch (IllegalAccessException e) {
			// A single access failure throws away every line already collected and returns an
			// empty string.
			Ln.e(e);
			return "";
		}
		return (fields.length() > 0) ? fields : "";
	}

	private static boolean isValidPrintableReflectionClass(Class<?> fieldType) {
		// Boxed types such as Long or Integer are neither primitive nor in this list, so fields of
		// those types never appear in the diff.
		return (fieldType.isPrimitive() || (fieldType == String.class) || (fieldType == Date.class) || Collection.class.isAssignableFrom(fieldType) || (IdentityInterface.class.isAssignableFrom(fieldType) && fieldType != JobMetadata.class));
	}

	private static <T extends IdentityInterface> void printUpdatedFields(ObservableDaoImpl<T> dao, T updated) {
		try {
			// queryForId returns null when no row has this id, which makes every non-null
			// printable field show as changed from <>.
			T original = dao.queryForId(updated.getId());
			String fields = getModifiedFields(original, updated, 0);
			if (fields.length() > 0) {
				String message = "\n-------------------------------------------------------\nChecking for updates to " + updated.getClass().getSimpleName() + " instance (id = " + updated.getId() + "):" + "\n" + fields + "\n";
				// The caller's stack trace is added so the warning shows which code path made the
				// change.
				message += Utils.getStackTrace();
				Ln.w(message + "-------------------------------------------------------");
			}
		} catch (SQLException e) {
			Ln.e(e);
		}
	}

	@Override
	public int create(T data) throws SQLException {
		int result = super.create(data);
		// The notification comes only after the write returns; if super.create throws, no observer
		// is told.
		notifyObservers(Long.valueOf(data.getId()));
		return result;
	}

	@Override
	public T createIfNotExists(T data) throws SQLException {
		T result = super.createIfNotExists(data);
		// The notification is sent whether the row was inserted or already existed.
		notifyObservers(Long.valueOf(data.getId()));
		return result;
	}

	@Override
	public int delete(PreparedDelete<T> stmt) throws SQLException {
		// The deleted rows are not known here, so the bare Uri is notified instead of per-id Uris.
		int result = super.delete(stmt);
		notifyObservers();
		return result;
	}

	@Override
	public int delete(T data) throws SQLException {
		int result = super.delete(data);
		notifyObservers(Long.valueOf(data.getId()));
		return result;
	}

	@Override
	public int delete(Collection<T> datas) throws SQLException {
		int result = super.delete(datas);
		notifyObservers();
		return result;
	}

	@Override
	public int deleteById(Long id) throws SQLException {
		int result = super.deleteById(id);
		notifyObservers(id);
		return result;
	}

	@Override
	public int deleteIds(Collection<Long> ids) throws SQLException {
		int result = super.deleteIds(ids);
		notifyObservers();
		return result;
	}

	public ContentObserver get_observer() {
		return _observer;
	}

	public ContentResolver get_resolver() {
		return _resolver;
	}

	public Uri get_uri() {
		return _uri;
	}

	public boolean is_suspendNotifications() {
		return _suspendNotifications;
	}

	@Override
	public void notifyObservers() {
		// Calling this with a Uri set but no resolver throws a NullPointerException.
		if (!_suspendNotifications && _uri != null) {
			_resolver.notifyChange(_uri, _observer);
		}
	}

	@Override
	public void requestUpload() {
		GeoopApplication.instance().requestImmediateBackgroundSync(true);
	}

	@Override
	public void setObserver(ContentObserver observer) {
		_observer = observer;
	}

	@Override
	public void setResolver(ContentResolver resolver) {
		_resolver = resolver;
	}

	@Override
	public void setSuspendNotifications(boolean suspend) {
		_suspendNotifications = suspend;
	}

	@Override
	public void setUri(Uri uri) {
		_uri = uri;
	}

	public void set_observer(ContentObserver _observer) {
		this._observer = _observer;
	}

	public void set_resolver(ContentResolver _resolver) {
		this._resolver = _resolver;
	}

	public void set_suspendNotifications(boolean _suspendNotifications) {
		this._suspendNotifications = _suspendNotifications;
	}

	public void set_uri(Uri _uri) {
		this._uri = _uri;
	}

	@Override
	public void uploadRemoteJobAction(String message) {
		GopNotificationManager.displayNotification(InfoNotificationUtils.successNotification(message, null));
	}

	@Override
	public int update(PreparedUpdate<T> stmt) throws SQLException {
		int result = super.update(stmt);
		notifyObservers();
		return result;
	}

	@Override
	public int update(T data) throws SQLException {
		int result = super.update(data);
		notifyObservers(Long.valueOf(data.getId()));
		return result;
	}

	@Override
	public int updateId(T data, Long newId) throws SQLException {
		int result = super.updateId(data, newId);
		notifyObservers(Long.valueOf(data.getId()));
		return result;
	}

	@Override
	public void notifyObservers(Long id) {
		if (!_suspendNotifications && _uri != null) {
			// The id becomes an extra path segment, so a Uri ending in jobs and id 42 gives one
			// ending in jobs/42; a null id appends the segment null.
			Uri baseUri = _uri.buildUpon().appendPath(String.valueOf(id)).build();
			_resolver.notifyChange(baseUri, _observer);
		}
	}
}
