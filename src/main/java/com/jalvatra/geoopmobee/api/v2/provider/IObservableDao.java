/*
 * Extends the ORMLite Dao with Long ids, adding setters for a ContentResolver, ContentObserver and
 * Uri, observer notification (all or by id), a suspend switch, and upload requests.
 */
package com.jalvatra.geoopmobee.api.v2.provider;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;

public interface IObservableDao<T> extends Dao<T, Long> {
    void notifyObservers();
    void notifyObservers(Long id);
    void requestUpload();
    void setResolver(ContentResolver resolver);
    void setObserver(ContentObserver observer);
    void setUri(Uri uri);
    void setSuspendNotifications(boolean suspend);
    void uploadRemoteJobAction(String action);
}
