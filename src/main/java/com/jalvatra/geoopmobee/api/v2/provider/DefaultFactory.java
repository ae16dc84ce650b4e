/*
 * Stores server responses and local edits in the app's OrmLite tables, then tells each touched
 * table's observers that its data changed. Each handler gets an observable DAO through
 * getRepository, suspends that DAO's notifications, runs its inserts, updates and deletes inside
 * one callBatchTasks call, then lifts the suspension and calls notifyObservers once. When a server
 * copy replaces a local item whose synch status is 2 (or 8 for jobs), the local row is deleted and
 * the server row created. For clients, jobs and visits, columns in other tables that held the old
 * id are then repointed, and for those and for notes the matching ObjectChangedIdListeners receive
 * the old and new id. The methods ending in WithListener report the outcome to a
 * DatabaseStatusListener; the others only log failures through the application bug tracker.
 */
package com.jalvatra.geoopmobee.api.v2.provider;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.newrelic.agent.android.NewRelic;
import com.jalvatra.geoopmobee.analytics.BugTracker;
import com.jalvatra.geoopmobee.api.v2.models.Account;
import com.jalvatra.geoopmobee.api.v2.models.ApiError;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Failure;
import com.jalvatra.geoopmobee.api.v2.models.IdentityInterface;
import com.jalvatra.geoopmobee.api.v2.models.Industry;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.JobMetadata;
import com.jalvatra.geoopmobee.api.v2.models.Location;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Notification;
import com.jalvatra.geoopmobee.api.v2.models.Part;
import com.jalvatra.geoopmobee.api.v2.models.Payment;
import com.jalvatra.geoopmobee.api.v2.models.RecentJob;
import com.jalvatra.geoopmobee.api.v2.models.Sms;
import com.jalvatra.geoopmobee.api.v2.models.Status;
import com.jalvatra.geoopmobee.api.v2.models.Task;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.response.ErrorResponse;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.geoopmobee.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit.RetrofitError;

import roboguice.util.Ln;

/**
 * 
 * this class handles inserts/updates/deletes in the local database, notifies the
 * UI of the new data after the operation happens
 * 
 * 
 */
public class DefaultFactory {

	/**
	 * Source of every DAO handed out by getRepository and of the connection used to clear tables;
	 * terminate closes it and sets it to null, after which any repository or clearing call would
	 * dereference null.
	 */
	private DefaultDatabaseHelper dbHelper;
	/**
	 * Registered id-change listeners in a plain ArrayList changed only by add and remove; each
	 * handler that reports id changes iterates a copy taken before its batch, so a listener added
	 * during a run is not told about that run.
	 */
	private List<ObjectChangedIdListener> listeners = new ArrayList<ObjectChangedIdListener>();
	/**
	 * Supplies the content resolver that getRepository attaches to every DAO it returns.
	 */
	private final Context mContext;

	/**
	 * Builds its own DefaultDatabaseHelper from the context and keeps the context for the content
	 * resolver.
	 */
	public DefaultFactory(Context context) {
		this.dbHelper = new DefaultDatabaseHelper(context);
		mContext = context;
	}

	/**
	 * Callback for code holding a local id that the server may replace. Handlers call
	 * onObjectChangedId only on a listener whose getListeningClass equals the handled model class
	 * and whose getObjectId equals the replaced id, and they call it from inside the database
	 * batch, before the table's observers are notified.
	 */
	public interface ObjectChangedIdListener {
		Class<?> getListeningClass();

		long getObjectId();

		void onObjectChangedId(Class<?> objectChanged, long previousId,
				long newId);
	}

	/**
	 * Outcome callback for the WithListener handlers. They call onSuccess after notifyObservers,
	 * inside the same try block, so an exception thrown by onSuccess itself lands in the catch and
	 * also produces an onError call.
	 */
	public interface DatabaseStatusListener {
		void onSuccess() throws InterruptedException, SQLException;

		void onError(Exception exception);

	}

	/**
	 * Removes every row of the given model's table through OrmLite TableUtils. A failure is logged
	 * to the bug tracker and swallowed, so callers go on with the next table.
	 */
	private void clearTable(ConnectionSource connectionSource,
			Class<?> clazzToDelete) {

		try {
		
			TableUtils.clearTable(connectionSource, clazzToDelete);
	
		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Deep copy made by writing the object to JSON and reading it back as clazz. The target class
	 * need not match the source class, since properties clazz does not declare are skipped by
	 * deserialize; if reading fails the exception is logged and null is returned.
	 */
	public static <T> T copy(Class<T> clazz, Object objectToCopy) {
		return deserialize(serialize(objectToCopy), clazz);
	}

	/**
	 * Parses json into one clazz instance with a fresh ObjectMapper per call. Any exception,
	 * malformed input included, is logged and turned into a null return rather than thrown.
	 */
	public static <T> T deserialize(String json, Class<T> clazz) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// JSON properties that clazz does not declare are skipped instead of failing the
			// parse, so JSON carrying extra fields still loads.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);
			return mapper.readValue(json, clazz);
		} catch (Exception e) {
			Ln.e(e);
		}
		return null;
	}

	/**
	 * Parses a JSON array into an ArrayList of clazz. Unlike deserialize it keeps Jackson's
	 * default of failing on unknown properties and passes the IOException to the caller instead of
	 * returning null.
	 */
	public static <T> List<T> deserializeList(String json, Class<T> clazz)
			throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(
				json,
				mapper.getTypeFactory().constructCollectionType(
						ArrayList.class, clazz));
	}

	/**
	 * Stores a batch of clients. With an original in synch status 2, each client is written as a
	 * new row under its own id and every job pointing at the old id through customerid or
	 * bill_customer is moved to the new one; otherwise each client is simply upserted by id.
	 */
	private void handleClientList(final Collection<Client> clients,
			final Client originalClient) {
		try {

			// Snapshot of the listeners, so a callback that adds or removes a listener does not
			// disturb the loop that is notifying.
			final CopyOnWriteArrayList<ObjectChangedIdListener> objListeners = new CopyOnWriteArrayList<ObjectChangedIdListener>(
					listeners);

			final IObservableDao<Client> clientsRepo = getClientsRepository();
			
			clientsRepo.setSuspendNotifications(true);

			// All reads and writes below run inside one OrmLite callBatchTasks call; an exception
			// from any step leaves the callable and reaches the outer catch, which logs it.
			clientsRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Client client : clients) {

						// Each client passes through onBeforeInsert, is marked synch status 0 and,
						// after its write, passes through onAfterInsert.
						client.onBeforeInsert();
						client.setSynchStatus(0);
				
						// The branch depends only on originalClient, not on the loop item, so for
						// a given call it is the same for every client in the collection.
						if (originalClient != null
								&& originalClient.getSynchStatus() == 2) {

							// The local row is removed before the server copy is created, so
							// afterwards only the server's row remains; create inserts the row
							// under the id the server assigned instead of upserting.
							clientsRepo.delete(originalClient);

							clientsRepo.create(client);
							
							// update jobs that hold foreign key
							final UpdateBuilder<Job, Long> builder = GeoopApplication.dbFactory.getJobsRepository().updateBuilder();

							//Update all usages of the original client id
			            	// set the update operation to SET customerid,
			            	builder.updateColumnValue("customerid", client.getId());
			            	// with where customerid = originalClient.getId()
			            	builder.where().eq("customerid", originalClient.getId());
			            	
			            	// Sets customerid to the new id on every job row where it equals the
			            	// old id. Example: local client 123 replaced by server client 456
			            	// moves every job with customerid 123 to 456.
			            	builder.update();
			            	
			            	// reset clears the SET and WHERE clauses built for customerid, so the
			            	// second update changes only bill_customer under its own condition.
			            	builder.reset();
			            	
			            	// set the update operation to SET bill_customer,
			            	builder.updateColumnValue("bill_customer", client.getId());
			            	// with where bill_customer = originalClient.getId()
			            	builder.where().eq("bill_customer", originalClient.getId());
			            	
			            	builder.update();
			
							// Read after create so it is the id the stored row carries; it and the
							// old id are what the listeners receive.
							long returnNewId = client.getId();
							long origId = originalClient.getId();
							
							// Notify(now or after sync) of the id change for obj
							for (ObjectChangedIdListener listener : objListeners) {

								// Only listeners watching a Client with exactly the replaced id
								// are told; a listener whose getObjectId is 123 gets
								// onObjectChangedId(Client.class, 123, 456).
								if (Client.class.equals(listener.getListeningClass())
										&& origId == listener.getObjectId()) {

									listener.onObjectChangedId(Client.class, origId,
											returnNewId);

								}

							}
							
						} else {
							// if not updating an existing, just do regular
							// upsert
							clientsRepo.createOrUpdate(client);
						}
						client.onAfterInsert();
					}

					return null;
				}
			});
			// Suspension is lifted only after the batch returns, and notifyObservers then fires
			// once for the whole batch.
			clientsRepo.setSuspendNotifications(false);
			clientsRepo.notifyObservers();

		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Displays error response as eg a notification to the user
	 * 
	 * @param response
	 *            to be handled
	 */
	private void handleErrorResponse(ErrorResponse response) {
		// A null response, which handleRetrofitError can pass on, shows nothing.
		if (response == null) {
			return;
		}

		ArrayList<ApiError> aeList = new ArrayList<ApiError>();
		// Result "error" carries one ApiError; result "failure" carries failures whose errors are
		// all flattened into aeList; any other result leaves the list empty and nothing is shown.
		if ("error".equals(response.getResult())) {
			aeList.add(response.getError());
		} else if ("failure".equals(response.getResult())) {
			for (Failure failure : response.getFailures()) {
				aeList.addAll(failure.getErrors());
			}
		}

		// ideally this aeList would only hold one item, but in theory there can be more
		for(ApiError ae: aeList){
			// Each collected error becomes its own notification, so a failure holding three errors
			// shows three notifications.
			GopNotificationManager.displayNotification(InfoNotificationUtils
					.apiNotificationFromApiError(ae));
		}
	}

	/**
	 * handles and saves everything to DB, so the UI will get a notification as
	 * it's listening, and also doing the UI updating
	 * 
	 * @param jobs
	 *            the list of jobs being introduced into the local db
	 */
	private void handleJobList(final Collection<Job> jobs,
			final Job originalJob) {
		// here we introduce the different aspects of job
		// first and then save it

		try {

			// Writes a job list in three batches on three DAOs: the jobs' metadata, then their
			// clients and billing clients, then the jobs themselves, so by the time the job rows
			// are written every non-null metadata and client they carry is already stored. The
			// listener snapshot is taken first because the third batch may report a job id change.
			final CopyOnWriteArrayList<ObjectChangedIdListener> objListeners = new CopyOnWriteArrayList<ObjectChangedIdListener>(
					listeners);

			final IObservableDao<JobMetadata> jobMetadataRepo = getJobMetadataRepository();

			// first do meta
			jobMetadataRepo.setSuspendNotifications(true);
			
			jobMetadataRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Job job : jobs) {
						JobMetadata metadata = job.getMetadata();

						if (metadata != null) {
							// Metadata is upserted, so server values overwrite stored metadata
							// with the same id.
							jobMetadataRepo.createOrUpdate(metadata);
						}
					}

					return null;
				}
			});
			
			// then clients
			final IObservableDao<Client> clientsRepo = getClientsRepository();
			clientsRepo.setSuspendNotifications(true);
			clientsRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Job job : jobs) {
						Client client = job.getClient();
						Client billingClient = job.getBillingClient();
						if (client != null) {
							// createIfNotExists leaves an existing client row untouched, so the
							// client copy embedded in a job only fills in clients not yet stored,
							// and a client named as both customer and billing client is added
							// once.
							clientsRepo.createIfNotExists(client);

						}
						if (billingClient != null) {
							clientsRepo.createIfNotExists(billingClient);
						}
					}

					return null;
				}
			});

			// then onto jobs
			final IObservableDao<Job> jobsRepo = getJobsRepository();
			jobsRepo.setSuspendNotifications(true);
			jobsRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Job job : jobs) {

						job.onBeforeInsert();
						job.setSynchStatus(0);

						// Unlike clients, statuses and visits, a job original in synch status 8 is
						// replaced as well as one in status 2.
						if (originalJob != null
								&& (originalJob.getSynchStatus() == 2 
								|| originalJob.getSynchStatus() == 8)) {

							// Delete then create, as for clients: only the server's row remains,
							// under the id the server assigned.
							jobsRepo.delete(originalJob);


							jobsRepo.create(job);
							

							long returnNewId = job.getId();
							long origId = originalJob.getId();

							String returnNewIdString = String
									.valueOf(returnNewId);
							String origIdString = String.valueOf(origId);

							// Notes and visits that pointed at the old local job id are repointed
							// to the server id with raw SQL. The ids travel as strings because
							// updateRaw takes String arguments; old id 77 and new id 9001 become
							// the arguments "9001" and "77".
							jobsRepo.updateRaw("UPDATE notes SET jobid = ? WHERE jobid = ?",
									returnNewIdString, origIdString);
							
							
							jobsRepo.updateRaw("UPDATE visits SET job = ? WHERE job = ?",
									returnNewIdString, origIdString);
							
							
							
							// Notify(now or after sync) of the id change for
							// obj
							for (ObjectChangedIdListener listener : objListeners) {

								// Listeners watching this job id learn the new id while the batch
								// is still open.
								if (Job.class.equals(listener
										.getListeningClass())
										&& origId == listener.getObjectId()) {

									listener.onObjectChangedId(Job.class,
											origId, returnNewId);

								}

							}

						} else {
							// if not updating an existing, just do regular
							// upsert
							if (job.isDeleted()) {
								//just delete if it's flagged
								
								jobsRepo.delete(job);
								
							} else {
								// A job not flagged deleted is upserted by id; a flagged one is
								// removed just above instead of being written.
								Dao.CreateOrUpdateStatus createOrUpdateStatus = jobsRepo.createOrUpdate(job);

								// Neither created nor updated means the upsert changed no row; the
								// user sees an error notification and the loop carries on with the
								// next job.
								if (!createOrUpdateStatus.isCreated()
										&& !createOrUpdateStatus.isUpdated()) {
									GopNotificationManager
											.displayNotification(InfoNotificationUtils
													.apiNotificationError(
															"Job could not be created/updated locally.",
															null));
																		
								}
							}
						}

						job.onAfterInsert();
					}
					
					return null;
				}
			});
			
			
			// All three suspensions are lifted before any notification, then observers are told in
			// the order the tables were written: metadata, clients, jobs.
			jobMetadataRepo.setSuspendNotifications(false);
			clientsRepo.setSuspendNotifications(false);
			jobsRepo.setSuspendNotifications(false);
			
			jobMetadataRepo.notifyObservers();
			clientsRepo.notifyObservers();
			jobsRepo.notifyObservers();

		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Stores statuses as clients are stored: upsert by id or, with an original in synch status 2,
	 * delete it and create the server copy. Unlike the client, job and visit handlers it repoints
	 * no other table and calls no id-change listener.
	 */
	private void handleStatusList(final Collection<Status> statuses,
			final Status originalStatus) {
		try {

			// first do statuses
			final IObservableDao<Status> statusesRepo = getStatusesRepository();
			statusesRepo.setSuspendNotifications(true);
			statusesRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Status status : statuses) {

						status.onBeforeInsert();
						status.setSynchStatus(0);

						if (originalStatus != null
								&& originalStatus.getSynchStatus() == 2) {
							// update
							statusesRepo.delete(originalStatus);
							statusesRepo.create(status);

						} else {
							// if not updating an existing, just do regular
							// upsert
							statusesRepo.createOrUpdate(status);
						}

						status.onAfterInsert();
					}

					return null;
				}
			});
			
			statusesRepo.setSuspendNotifications(false);
			statusesRepo.notifyObservers();

		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}
	}

	/**
	 * Convert an object to a JSON String.
	 * 
	 * @param object
	 * @return the JSON text, or an empty string on failure
	 */
	public static String serialize(Object object) {
		// Any Jackson exception is logged and swallowed here, so callers get a string back and
		// never an exception.
		ObjectMapper mapper;
		try {
			mapper = new ObjectMapper();
			return mapper.writeValueAsString(object);
		} catch (Exception e) {
			Ln.e(e);
		}
		return "";
	}

	/**
	 * Saves or removes one note through the notes DAO obtained from GeoopApplication.dbFactory,
	 * not from this instance's getNotesRepository; handleUpdateNoteWithListener calls it from
	 * inside its batch.
	 */
	private void updateNoteDatabase(Note note, boolean delete)
			throws SQLException {

		Dao<Note, Long> noteRepo = GeoopApplication.dbFactory
				.getNotesRepository();

		if (delete) {
			noteRepo.delete(note);
		} else {
			noteRepo.createOrUpdate(note);
		}

	}

	/**
	 * Registers an id-change listener and returns the ArrayList result, which is true. The same
	 * listener can be registered twice and is then called twice.
	 */
	public boolean addObjectChangedListener(ObjectChangedIdListener listener) {
		return listeners.add(listener);
	}

	/**
	 * Empties the seventeen model tables and then resets the helper's timestamps.
	 */
	public void clearAllTables() {

		ConnectionSource connectionSource = dbHelper.getConnectionSource();
		// The full set is cleared three times; since clearTable swallows each failure, a table
		// that fails to clear on one pass is attempted again on the next.
		for (int x = 0; x < 3; x++) {
			clearTable(connectionSource, Note.class);
			clearTable(connectionSource, Visit.class);
			clearTable(connectionSource, Job.class);
			clearTable(connectionSource, User.class);
			clearTable(connectionSource, Client.class);
			clearTable(connectionSource, Account.class);
			clearTable(connectionSource, Status.class);
			clearTable(connectionSource, Part.class);
			clearTable(connectionSource, Sms.class);
			clearTable(connectionSource, LoggedUser.class);
			clearTable(connectionSource, Industry.class);
			clearTable(connectionSource, Location.class);
			clearTable(connectionSource, Notification.class);
			clearTable(connectionSource, RecentJob.class);
			clearTable(connectionSource, Task.class);
			clearTable(connectionSource, JobMetadata.class);
			clearTable(connectionSource, Payment.class);
		}

		try {
			// resetTimestamps runs once after all passes; a failure is logged, not thrown.
			dbHelper.resetTimestamps();
		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Deletes every payment stored in the given repository.
	 * 
	 * @param paymentRepo
	 *            repository holding the payments
	 */
	public void deleteAllPayments(IObservableDao<Payment> paymentRepo)
			throws SQLException {

		// Rows are first copied out of the DAO's iteration into a list and only deleted
		// afterwards, so no delete runs while the DAO is being iterated.
		List<Payment> list = new ArrayList<Payment>();

		for (Payment payment : paymentRepo) {
			list.add(payment);
		}
		for (Payment payment : list) {
			paymentRepo.delete(payment);
		}
		list.clear();

	}

	/**
	 * Each getter below passes its model class and the matching DefaultContract content Uri to
	 * getRepository.
	 */
	public IObservableDao<Account> getAccountRepository()
			throws SQLException {
		return getRepository(Account.class, DefaultContract.Account.CONTENT_URI);
	}

	public IObservableDao<LoggedUser> getAuthenticationRepository()
			throws SQLException {
		return getRepository(LoggedUser.class, DefaultContract.LoggedUser.CONTENT_URI);
	}

	public IObservableDao<Client> getClientsRepository()
			throws SQLException {
		return getRepository(Client.class, DefaultContract.Client.CONTENT_URI);
	}

	public IObservableDao<Industry> getIndustryRepository()
			throws SQLException {
		return getRepository(Industry.class, DefaultContract.Industry.CONTENT_URI);
	}

	public IObservableDao<JobMetadata> getJobMetadataRepository()
			throws SQLException {
		return getRepository(JobMetadata.class, DefaultContract.JobMetadata.CONTENT_URI);
	}

	public IObservableDao<Job> getJobsRepository() throws SQLException {
		return getRepository(Job.class, DefaultContract.Job.CONTENT_URI);
	}

	public IObservableDao<Location> getLocationRepository()
			throws SQLException {
		return getRepository(Location.class, DefaultContract.Location.CONTENT_URI);
	}

	public IObservableDao<Note> getNotesRepository()
			throws SQLException {
		return getRepository(Note.class, DefaultContract.Note.CONTENT_URI);
	}

	public IObservableDao<Notification> getNotificationsRepository()
			throws SQLException {
		return getRepository(Notification.class, DefaultContract.Notification.CONTENT_URI);
	}

	public IObservableDao<Part> getPartRepository() throws SQLException {
		return getRepository(Part.class, DefaultContract.Part.CONTENT_URI);
	}

	public IObservableDao<Payment> getPaymentRepository()
			throws SQLException {
		return getRepository(Payment.class, DefaultContract.Payment.CONTENT_URI);
	}

	public IObservableDao<RecentJob> getRecentJobsRepository()
			throws SQLException {
		return getRepository(RecentJob.class, DefaultContract.RecentJob.CONTENT_URI);
	}

	/**
	 * Casts the helper's DAO for clazz to IObservableDao without a check, then sets the content
	 * Uri and the context's content resolver on it before returning it. The cast holds only if the
	 * helper hands out IObservableDao instances; otherwise a ClassCastException is thrown here.
	 */
	public <T extends IdentityInterface> IObservableDao<T> getRepository(
			Class<T> clazz, Uri uri) throws SQLException {
		IObservableDao<T> responseDao = (IObservableDao<T>) dbHelper
				.getDao(clazz);
		responseDao.setUri(uri);
		responseDao.setResolver(mContext.getContentResolver());
		return responseDao;
	}

	public IObservableDao<Sms> getSmsRepository() throws SQLException {
		return getRepository(Sms.class, DefaultContract.Sms.CONTENT_URI);
	}

	public IObservableDao<Status> getStatusesRepository()
			throws SQLException {
		return getRepository(Status.class, DefaultContract.Status.CONTENT_URI);
	}

	public IObservableDao<Task> getTaskRepository() throws SQLException {
		return getRepository(Task.class, DefaultContract.Task.CONTENT_URI);
	}

	public IObservableDao<User> getUsersRepository() throws SQLException {
		return getRepository(User.class, DefaultContract.User.CONTENT_URI);
	}

	public IObservableDao<Visit> getVisitsRepository() throws SQLException {
		return getRepository(Visit.class, DefaultContract.Visit.CONTENT_URI);
	}

	/**
	 * Caches the items of an API response, dispatching on the type of the
	 * first item
	 * 
	 * @param response
	 *            the API response whose items are stored
	 * @param item
	 *            the original local item the response replaces, or null
	 */
	public <T extends IdentityInterface> void handleApiResponse(
			EndpointResponse<T> response, T item) {
		// Null responses and empty item lists do nothing. The type of the first item picks one of
		// four list handlers and the whole list is cast to that type, so all items must share it;
		// item, the local original being replaced, is cast the same way. Items of any other type
		// are not stored, though the debug line is still logged.
		if (response == null) {
			return;
		}

		List<T> list = response.getItems();
		if (list == null || list.size() == 0) {
			// do nothing
			return;
		}
		IdentityInterface exampleObject = list.get(0);
		if (exampleObject instanceof Status) {
			handleStatusList((Collection<Status>) list, (Status) item);
		}else if (exampleObject instanceof Client) {
			handleClientList((Collection<Client>) list, (Client) item);
		} else if (exampleObject instanceof Visit) {
			handleVisitList((Collection<Visit>) list, (Visit) item);
		} else if (exampleObject instanceof Job) {
			handleJobList((Collection<Job>) list, (Job) item);
		}

		Ln.d("Caching " + list.size() + " "
				+ list.get(0).getClass().getSimpleName());

	}
    
	/**
	 * Caches the items of an API response, dispatching on the type of the
	 * first item, and reports the result to the database status listener
	 * 
	 * @param response
	 *            the API response whose items are stored
	 * @param item
	 *            the original local item the response replaces, or null
	 */
    public <T extends IdentityInterface> ActionPageResult handleApiResponseWithListener(EndpointResponse<T> response,
			T item, DatabaseStatusListener dbStatusLister ) 
	{
		// Same dispatch as handleApiResponse but through the WithListener handlers. It returns
		// null on every path, and when the first item is none of the four handled types no handler
		// runs, so the listener receives neither onSuccess nor onError.
		if (response == null) {
			return null;
		}

		List<T> list = response.getItems();
		if (list == null || list.size() == 0) {
			// do nothing
			return null;
		}
		IdentityInterface exampleObject = list.get(0);
		if (exampleObject instanceof Status) {
			handleStatusListWithListener((Collection<Status>) list, (Status) item, dbStatusLister );
		}else if (exampleObject instanceof Client) {
			handleClientListWithListener((Collection<Client>) list, (Client) item, dbStatusLister );
		} else if (exampleObject instanceof Visit) {
			handleVisitListWithListener((Collection<Visit>) list, (Visit) item, dbStatusLister );
		} else if (exampleObject instanceof Job) {
			handleJobListWithListener((Collection<Job>) list, (Job) item, dbStatusLister );
		}

		Ln.d("Caching " + list.size() + " "
				+ list.get(0).getClass().getSimpleName());
		return null;
	}
	
	/**
	 * Upserts the logged-in user by id in its own batch, then notifies the LoggedUser table's
	 * observers.
	 */
	public void handleAuthenticationResponse(final LoggedUser authUser) {

		try {

			final IObservableDao<LoggedUser> repository = getAuthenticationRepository();
			repository.setSuspendNotifications(true);
			repository.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					repository.createOrUpdate(authUser);
					return null;
				}
			});
			repository.setSuspendNotifications(false);
			repository.notifyObservers();
			
		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Listener variant of handleClientList with the same replacement and repointing steps;
	 * onSuccess follows the notification, and any exception is printed, logged and passed to
	 * onError.
	 */
	public void handleClientListWithListener(final Collection<Client> clients,
			final Client originalClient, final DatabaseStatusListener listener) {
		try {

			final CopyOnWriteArrayList<ObjectChangedIdListener> objListeners = new CopyOnWriteArrayList<ObjectChangedIdListener>(
					listeners);

			final IObservableDao<Client> clientsRepo = getClientsRepository();
			clientsRepo.setSuspendNotifications(true);
			clientsRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Client client : clients) {

						client.onBeforeInsert();
						client.setSynchStatus(0);
						
						
						if (originalClient != null
								&& originalClient.getSynchStatus() == 2) {
							// update
							clientsRepo.delete(originalClient);

							clientsRepo.create(client);
							
							// update jobs that hold foreign key
							final UpdateBuilder<Job, Long> builder = GeoopApplication.dbFactory.getJobsRepository().updateBuilder();

							//Update all usages of the original client id
			            	// set the update operation to SET customerid,
			            	builder.updateColumnValue("customerid", client.getId());
			            	// with where customerid = originalClient.getId()
			            	builder.where().eq("customerid", originalClient.getId());
			            	
			            	builder.update();
			            	
			            	builder.reset();
			            	
			            	// set the update operation to SET bill_customer,
			            	builder.updateColumnValue("bill_customer", client.getId());
			            	// with where bill_customer = originalClient.getId()
			            	builder.where().eq("bill_customer", originalClient.getId());
			            	
			            	builder.update();
			
							long returnNewId = client.getId();
							long origId = originalClient.getId();

							// Notify(now or after sync) of the id change for obj
							for (ObjectChangedIdListener listener
									: objListeners) {

								if (Client.class.equals(listener
										.getListeningClass())
										&& origId == listener.getObjectId()) {

									listener.onObjectChangedId(Client.class,
											origId, returnNewId);

								}

							}
							
							
							
							
						} else {
							// if not updating an existing, just do regular
							// upsert
							clientsRepo.createOrUpdate(client);
						}

						client.onAfterInsert();

					}

					return null;
				}
			});
			clientsRepo.setSuspendNotifications(false);
			clientsRepo.notifyObservers();
			
			
			listener.onSuccess();
       
			
		} catch (Exception e) {
			e.printStackTrace();
			GeoopApplication.getBugTraker().logAndSendError(e);
			listener.onError(e);
		}

	}

	/**
	 * Upserts each industry by id; stored industries missing from the list are left in place.
	 */
	public void handleIndustryResponse(final List<Industry> list) {

		try {

			final IObservableDao<Industry> repository = getIndustryRepository();
			repository.setSuspendNotifications(true);
			repository.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Industry industry : list) {
						repository.createOrUpdate(industry);
					}
					return null;
				}
			});
			repository.setSuspendNotifications(false);
			repository.notifyObservers();

		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Listener variant of handleJobList. The job batch keeps going after a failed upsert but
	 * records it, so the caller gets one onError per failed job and no onSuccess.
	 */
	public void handleJobListWithListener(final Collection<Job> jobs,
			final Job originalJob, final DatabaseStatusListener listener) {
		try {

			// first do meta
			final CopyOnWriteArrayList<ObjectChangedIdListener> objListeners = new CopyOnWriteArrayList<ObjectChangedIdListener>(
					listeners);
			// One-element array because the anonymous Callable can only capture final locals; the
			// batch sets the element and the code after the batch reads it.
			final boolean[] upsertFailed = new boolean[1];
			final IObservableDao<JobMetadata> jobMetadataRepo = getJobMetadataRepository();
			jobMetadataRepo.setSuspendNotifications(true);
			jobMetadataRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Job job : jobs) {

						JobMetadata metadata = job.getMetadata();

						if (metadata != null) {
							jobMetadataRepo.createOrUpdate(metadata);
						}

					}

					return null;
				}
			});
			// then clients
			final IObservableDao<Client> clientsRepo = getClientsRepository();
			clientsRepo.setSuspendNotifications(true);
			clientsRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Job job : jobs) {
						Client client = job.getClient();
						Client billingClient = job.getBillingClient();

						if (client != null) {
							clientsRepo.createIfNotExists(client);

						}
						if (billingClient != null) {
							clientsRepo.createIfNotExists(billingClient);
						}
					}

					return null;
				}
			});
			// then onto jobs
			final IObservableDao<Job> jobsRepo = getJobsRepository();
			jobsRepo.setSuspendNotifications(true);
			jobsRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Job job : jobs) {

						job.onBeforeInsert();
						job.setSynchStatus(0);
						
						if (originalJob != null
								&& (originalJob.getSynchStatus() == 2
								 || originalJob.getSynchStatus() == 8)) {
							// update
							jobsRepo.delete(originalJob);


							jobsRepo.create(job);
							

							long returnNewId = job.getId();
							long origId = originalJob.getId();

							String returnNewIdString = String.valueOf(returnNewId);	
							String origIdString = String.valueOf(origId);

							jobsRepo.updateRaw("UPDATE notes SET jobid = ? WHERE jobid = ?",
									returnNewIdString, origIdString);
							
							
							jobsRepo.updateRaw("UPDATE visits SET job = ? WHERE job = ?",
									returnNewIdString, origIdString);
							
							
							
							// Notify(now or after sync) of the id change for
							// obj
							for (ObjectChangedIdListener listener : objListeners) {

								if (Job.class.equals(listener
										.getListeningClass())
										&& origId == listener.getObjectId()) {

									listener.onObjectChangedId(Job.class,
											origId, returnNewId);

								}

							}
							

						} else {
							// if not updating an existing, just do regular
							// upsert
							
							if (job.isDeleted()) {
								//just delete if it's flagged
								
								jobsRepo.delete(job);
								
							} else {
								Dao.CreateOrUpdateStatus status = jobsRepo.createOrUpdate(job);

								if (!status.isCreated() && !status.isUpdated()) {
									final String errorText = "Job could not be created/updated locally.";

									upsertFailed[0] = true;
									// onError is called from inside the batch, before observers
									// are notified and while later jobs are still to be written.
									listener.onError(new Exception(errorText));
									
									GopNotificationManager
											.displayNotification(InfoNotificationUtils
													.apiNotificationError(
															errorText, null));
								}
							}
						}

						job.onAfterInsert();

					}

					return null;
				}
			});

			jobMetadataRepo.setSuspendNotifications(false);
			clientsRepo.setSuspendNotifications(false);
			jobsRepo.setSuspendNotifications(false);
			
			jobMetadataRepo.notifyObservers();
			clientsRepo.notifyObservers();
			jobsRepo.notifyObservers();
			
			// onSuccess is skipped when any upsert failed, since onError has already been called.
			if (!upsertFailed[0]) {
				listener.onSuccess();
			}

		} catch (Exception e) {
			e.printStackTrace();
			// An exception here can follow earlier onError calls from failed upserts, so one call
			// may report several errors to the same listener.
			listener.onError(e);
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * handles and saves everything to DB, so the UI will get a notification as
	 * it's listening, and also doing the UI updating
	 * 
	 * @param response
	 *            to be handled
	 */
	public void handleJobSearchResponse(EndpointResponse<Job> response) {
		// Stores the jobs found by a search together with the clients and visits they carry. Null
		// responses, null item lists and empty lists return early.
		if (response == null) {
			return;
		}

		List<Job> jobList = response.getItems();
		if (jobList == null) {
			return;
		}
		Ln.d("handleJobSearchResponse jobs " + jobList);
				Ln.d("handleJobSearchResponse jobs " + jobList);
				Ln.d("handleJobSearchResponse jobs " + jobList.size());
				Ln.d("handleJobSearchResponse jobs " + jobList.size());

		if (jobList.size() < 1) {
			return;
		}

		// The sets drop duplicates by each model's equals and hashCode, so a client shared by
		// several jobs is handed on once. Visits, then clients, then jobs are passed to their list
		// handlers with no original, so no replacement branch is taken.
		HashSet<Client> clientSet = new HashSet<Client>();
		Set<Visit> visitSet = new HashSet<Visit>();

		for (Job j : jobList) {
			Ln.d("handleJobSearchResponse item " + j);
			Ln.d("handleJobSearchResponse item " + j);
			Ln.d("handleJobSearchResponse item " + j);

			Client ccust = j.getClient();
			Client cbcust = j.getBillingClient();
			Collection<Visit> visits = j.getVisits();

			if (ccust != null) {
				clientSet.add(ccust);
			}
			if (cbcust != null) {
				clientSet.add(cbcust);
			}
			if (visits != null && visits.size() > 0) {
				visitSet.addAll(visits);
			}
		}

		// then visits
		handleVisitList(visitSet, null);

		// then clients

		handleClientList(clientSet, null);

		// and jobs are the last thing to get added
		handleJobList(jobList, null);
	}

	/**
	 * Syncs the notes of one job with a server list. With deleteAll and a positive jobId, stored
	 * notes of that job missing from the list are deleted first; then each server note is
	 * replaced, upserted or deleted. Example: stored notes 5, 6 and 7 in synch status 0 and a
	 * server list holding 5 and 7 leave 6 deleted and 5 and 7 upserted.
	 */
	public void handleNoteResponse(final List<Note> notes,
			final Note origItem, final long jobId, final boolean deleteAll) {
		try {

			final CopyOnWriteArrayList<ObjectChangedIdListener> objListeners = new CopyOnWriteArrayList<ObjectChangedIdListener>(
					listeners);
			final IObservableDao<Note> dao = getNotesRepository();
			dao.setSuspendNotifications(true);
			dao.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					if (deleteAll == true) {
						// Pruning runs only with deleteAll set and a positive jobId; otherwise
						// stored notes missing from the list stay.
						if (jobId > 0) {
							for (Note savedCopy : dao.queryForEq(
									"jobid", jobId)) {

								boolean bSavedCopyHasIdToDelete = true;

								// Notes in synch status 1 or 10 are never deleted by this pruning,
								// whether or not the server list contains them.
								boolean bOriginalNewStatus = (savedCopy
										.getSynchStatus() == 1);

								boolean bSavedCopyNew = (savedCopy
										.getSynchStatus() == 10);

								// Try to find a matching note. If we don't find
								// one we will delete the locally saved note.

								if (!bOriginalNewStatus && !bSavedCopyNew) {

									// A null list matches nothing, so every stored note of the job
									// outside statuses 1 and 10 is deleted.
									if (notes != null) {
										for (Note srialisedCopy : notes) {

											if (srialisedCopy.getId() == savedCopy
													.getId()) {

												bSavedCopyHasIdToDelete = false;
												break;
											}

										}
									}

									if (bSavedCopyHasIdToDelete == true) {
										dao.delete(savedCopy);
									}
								}
							}
						}
					}

					// if it's a null list... then the server returned no items,
					// and just do the delete code -> above in the if(deleteAll)
					if (notes != null) {

						for (Note serverResponse : notes) {
							// Each server note is set to synch status 0 before any branch handles
							// it.
							serverResponse.setSynchStatus(0);

							// A server copy replaces an original in synch status 2 only if
							// deleting the original removed a row. A failing create is logged
							// and rethrown, so the batch stops before listeners are told.
							if (origItem != null
									&& origItem.getSynchStatus() == 2) {
								// update

								int numRowsDeleted = dao.delete(origItem);

								if (numRowsDeleted > 0) {

									try {
										dao.create(serverResponse);
									} catch (Exception e) {
										GeoopApplication.getBugTraker().logAndSendError(e);
										throw e;
									}

									long returnNewId = serverResponse.getId();
									long origId = origItem.getId();

									// Notify(now or after sync) of the id change
									// for obj
									for (ObjectChangedIdListener listener : objListeners) {

										if (Note.class.equals(listener
												.getListeningClass())
												&& origId == listener
												.getObjectId()) {

											listener.onObjectChangedId(
													Note.class, origId,
													returnNewId);

										}

									}

								} // if (numRowsDeleted > 0)
								else {

									// The count goes to the bug tracker under this class's simple
									// name, and the server note stays unsaved.
									final String errorString = "uploadOfflineNotes --> numRowsDeleted: "
											+ numRowsDeleted;
									GeoopApplication.getBugTraker().logAndSendError(
											DefaultFactory.class.getSimpleName(), errorString);
						
								}

							} else {
								// if not updating an existing, just do regular
								// upsert
								if (!serverResponse.isDelete()) {

									// Server notes not flagged for deletion are upserted; the
									// returned status only serves to log a ManualDebugException
									// with the changed-line count when neither a create nor an
									// update happened.
									final Dao.CreateOrUpdateStatus createOrUpdateStatus = dao.createOrUpdate(serverResponse);

									if( createOrUpdateStatus != null ){

										int numLinesChanged = createOrUpdateStatus.getNumLinesChanged();

										boolean bCreated = createOrUpdateStatus.isCreated();
										boolean bUpdated = createOrUpdateStatus.isUpdated();

										if( bCreated ){
											Ln.d("DefaultFactory.java --> createOrUpdateStatus --> created.");
										}

										if( bUpdated ){
											Ln.d("DefaultFactory.java --> createOrUpdateStatus --> updated");
										}

										if( (false == bCreated) && false == bUpdated ){
											GeoopApplication.getBugTraker().logAndSendError( new BugTracker.ManualDebugException( "numLinesChanged: " + numLinesChanged ) );
										}
									}

								} else {

									// A server note flagged isDelete removes the matching local
									// row.
									dao.delete(serverResponse);
								}
							}
						}
					}

				

					return null;
				}
			});
			
			dao.setSuspendNotifications(false);
			dao.notifyObservers();

		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}
	}

	/**
	 * Listener variant of handleNoteResponse with the same pruning and write rules, except that a
	 * replacement whose delete removed no row and an upsert that changed nothing are not reported.
	 */
	public void handleNoteResponseWithListener(final List<Note> notes,
			final Note origItem, final long jobId, final boolean deleteAll,
			final DatabaseStatusListener listener) {

		try {

			final CopyOnWriteArrayList<ObjectChangedIdListener> objListeners = new CopyOnWriteArrayList<ObjectChangedIdListener>(
					listeners);

			final IObservableDao<Note> dao = getNotesRepository();

			dao.setSuspendNotifications(true);
			dao.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					if (deleteAll == true) {
						if (jobId > 0) {

							for (Note savedCopy : dao.queryForEq(
									"jobid", jobId)) {

								boolean bSavedCopyHasIdToDelete = true;

								boolean bOriginalNewStatus = (savedCopy
										.getSynchStatus() == 1);

								boolean bSavedCopyNew = (savedCopy
										.getSynchStatus() == 10);

								// Try to find a matching note. If we don't find
								// one we will delete the locally saved note.

								if (!bOriginalNewStatus && !bSavedCopyNew) {

									if (notes != null) {
										for (Note srialisedCopy : notes) {

											if (srialisedCopy.getId() == savedCopy
													.getId()) {

												bSavedCopyHasIdToDelete = false;
												break;
											}

										}
									}

									if (bSavedCopyHasIdToDelete == true) {
										dao.delete(savedCopy);
									}
								}
							}
						}
					}

					// if it's a null list... then the server returned no items,
					// and just do the delete code -> above in the if(deleteAll)
					if (notes != null) {

						for (Note serverResponse : notes) {
							serverResponse.setSynchStatus(0);

							if (origItem != null
									&& origItem.getSynchStatus() == 2) {
								// update

								int numRowsDeleted = dao.delete(origItem);

								if (numRowsDeleted > 0) {

									try {
										dao.create(serverResponse);
									} catch (Exception e) {
										GeoopApplication.getBugTraker().logAndSendError(e);
										throw e;
									}

									long returnNewId = serverResponse.getId();
									long origId = origItem.getId();

									
									
									// Notify(now or after sync) of the id change
									// for obj
									for (ObjectChangedIdListener listener : objListeners) {

										if (Note.class.equals(listener
												.getListeningClass())
												&& origId == listener
														.getObjectId()) {

											listener.onObjectChangedId(
													Note.class, origId,
													returnNewId);

										}

									}

								} // if (numRowsDeleted > 0)

							} else {
								// if not updating an existing, just do regular
								// upsert
								if (!serverResponse.isDelete()) {

									dao.createOrUpdate(serverResponse);

								} else {

									dao.delete(serverResponse);
								}
							}
						}
					}

					return null;
				}

			}); // dao.callBatchTasks
			
			dao.setSuspendNotifications(false);
			dao.notifyObservers();

			listener.onSuccess();

		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
			listener.onError(e);
		}

	}

	/**
	 * Upserts each part by id inside one batch; parts absent from the list stay stored.
	 */
	public void handlePartResponse(final List<Part> list) {

		try {

			final IObservableDao<Part> dao = getPartRepository();
			dao.setSuspendNotifications(true);
			dao.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Part part : list) {
						dao.createOrUpdate(part);
					}

					return null;
				}
			});
			
			dao.setSuspendNotifications(false);
			dao.notifyObservers();

		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	public void handlePaymentResponse(final List<Payment> items) {

		// Checked before any database access, so an empty response throws to the caller and leaves
		// the stored payments as they were.
		if (items == null || items.size() == 0) {
			throw new RuntimeException(
					"Tried to replace payments in local database with nothing. This should never occur. Any action which performs this operation should have had an exception by now");
		}

		try {
			// the stored payments are replaced completely by the response
			final IObservableDao<Payment> dao = getPaymentRepository();
			dao.setSuspendNotifications(true);
			dao.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					// Deleting and re-inserting in the same batch replaces the stored payments
					// with exactly the response items; stored payments 1, 2 and 3 and a response
					// of 2 and 4 leave 2 and 4.
					deleteAllPayments(dao);

					for (Payment payment : items) {
						dao.createOrUpdate(payment);
					}

					return null;
				}
			});
			dao.setSuspendNotifications(false);
			dao.notifyObservers();

		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Turns a Retrofit failure into an ErrorResponse and reports it to New Relic when that agent
	 * has started. Network errors return a new empty ErrorResponse without reading any body;
	 * otherwise the body is parsed, recorded and, unless the HTTP status is 500, shown to the user
	 * through handleErrorResponse.
	 */
	public ErrorResponse handleRetrofitError(RetrofitError error) {
		if (error.isNetworkError()) {
			
			if( NewRelic.isStarted() )
			{
				NewRelic.noticeNetworkFailure(error.getUrl(), 0, 0,
						new Exception(error.getCause()));
			}
			return new ErrorResponse();

		}	
		ErrorResponse errors = (ErrorResponse) error
				.getBodyAs(ErrorResponse.class);

		if( NewRelic.isStarted() )
		{
			// The recorded text is the user id followed by the parsed error, or by nothing when
			// errors is null.
			long now = new Date().getTime();
			String errSerial = errors != null ? errors.toString() : "";
			NewRelic.noticeHttpTransaction(error.getUrl(), error.getResponse()
					.getStatus(), now, now + 1, 0, 0, "userid: "
					+ GeoopSession.getUserId() + errSerial, null);
		}		
			
		// Status 500 responses are returned without a notification; other statuses go through
		// handleErrorResponse before returning.
		if (error.getResponse().getStatus() != 500) {
			handleErrorResponse(errors);
		}
		return errors;
	}

	/**
	 * Upserts one job by id and notifies the jobs table's observers; unlike handleJobList it
	 * writes no metadata or clients, leaves the synch status as it is and has no replacement
	 * branch.
	 */
	public void handleSingleJobWithListener(final Job job, final DatabaseStatusListener listener) {
		try {

			new CopyOnWriteArrayList<ObjectChangedIdListener>(listeners);

			final IObservableDao<Job> repository = getJobsRepository();
			repository.setSuspendNotifications(true);
			repository.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					repository.createOrUpdate(job);
					return null;
				}
			});
			repository.setSuspendNotifications(false);
			repository.notifyObservers();

			listener.onSuccess();

		} catch (Exception e) {
			e.printStackTrace();
			GeoopApplication.getBugTraker().logAndSendError(e);
			listener.onError(e);
		}
	}
	
	/**
	 * 1 removes single item with old noteId 2 saves the new item
	 */
	public void handleSingleNoteResponseWithListener(final Long noteId, final Note note, final DatabaseStatusListener listener) {
		
		// Replaces the note stored under noteId with note inside one batch: the old row is deleted
		// by id first, then note is upserted under its own id. If both ids are equal the row is
		// simply rewritten.
		try {		
			final IObservableDao<Note> noteRepo = getNotesRepository();
			
			noteRepo.setSuspendNotifications(true);
			noteRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					
					noteRepo.deleteById(noteId);
					noteRepo.createOrUpdate(note);
					
					return null;
				}
			});
			noteRepo.setSuspendNotifications(false);
			noteRepo.notifyObservers();
			
			listener.onSuccess();
			
		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
			listener.onError(e);
		}

	}

	/**
	 * Single-visit counterpart of handleVisitList. It sets synch status 0 only on the replacement
	 * path, skips the onBeforeInsert and onAfterInsert calls, and upserts a kept visit on its own,
	 * without its user, job or metadata.
	 */
	public void handleSingleVisit(final Visit visit, final Visit originalVisit,
			final DatabaseStatusListener listener) {
		try {

			final CopyOnWriteArrayList<ObjectChangedIdListener> objListeners = new CopyOnWriteArrayList<ObjectChangedIdListener>(
					listeners);
			final IObservableDao<Visit> repository = getVisitsRepository();
			repository.setSuspendNotifications(true);
			repository.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					if (originalVisit != null
							&& originalVisit.getSynchStatus() == 2) {
						
						// update
						visit.setSynchStatus(0);
						
						repository.delete(originalVisit);
						repository.create(visit);

						long newId = visit.getId();
						long originalId = originalVisit.getId();

						
						String newIdString = String.valueOf(newId);
						String oldIdString = String.valueOf(originalId);

						
						// Notes linked through job_users_id to the old local visit id move to the
						// server id.
						repository.updateRaw("UPDATE notes SET job_users_id = ? WHERE job_users_id = ?",
								newIdString, oldIdString);

				
						// Notify(now or after sync) of the id change for obj
						for (ObjectChangedIdListener listener : objListeners) {

							if (Visit.class.equals(listener
									.getListeningClass())
									&& originalId == listener.getObjectId()) {

								listener.onObjectChangedId(Visit.class,
										originalId, newId);

							}

						}

					} else {
						if (visit.isDeleted()) {
							//just delete if it's flagged
							repository.delete(visit);
							
							
							// When the removed visit's job is itself flagged deleted, the job row
							// is removed too.
							Job job = visit.getJob();
							if( (null != job) && job.isDeleted() ){
								
								getJobsRepository().delete(job);
							}
							
						} else {
							repository.createOrUpdate(visit);
						}
					}
					return null;
				}
			});
			
			repository.setSuspendNotifications(false);
			repository.notifyObservers();

			listener.onSuccess();

		} catch (Exception e) {
			e.printStackTrace();
			GeoopApplication.getBugTraker().logAndSendError(e);
			listener.onError(e);
		}
	}

	/**
	 * Deletes a single status from the local database.
	 *
	 * @param statusIdToDelete
	 * @param listener
	 */
	public void handleStatusDeleteWithListener(final long statusIdToDelete, final DatabaseStatusListener listener ){

		// Deletes one status by id inside a batch; an id with no row changes nothing and still
		// ends in onSuccess.
		try {
			final IObservableDao<Status> statusesRepo = getStatusesRepository();
			statusesRepo.setSuspendNotifications(true);
			
			
			statusesRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					statusesRepo.deleteById(statusIdToDelete);
					return null;
				}				
			});
			
			statusesRepo.setSuspendNotifications(false);
			statusesRepo.notifyObservers();
			listener.onSuccess();

		} catch (Exception e) {
			
			listener.onError(e);
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}
	
	/**
	 * Replaces the whole status table with the given list: the table is cleared at the start of
	 * the batch, then each status is written as in handleStatusList. The statuses DAO is held in a
	 * variable named clientsRepo.
	 */
	public void handleStatusListWithListener(final Collection<Status> statuses,
			final Status originalStatus, final DatabaseStatusListener listener) {
		try {

			// then statuses
			final IObservableDao<Status> clientsRepo = getStatusesRepository();
			clientsRepo.setSuspendNotifications(true);
			clientsRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					// clearTable swallows its own failure, so if the clear fails the writes still
					// run on top of the old rows.
					clearTable(dbHelper.getConnectionSource(), Status.class);
					for (Status status : statuses) {

						status.onBeforeInsert();
						status.setSynchStatus(0);

						if (originalStatus != null
								&& originalStatus.getSynchStatus() == 2) {
							// update
							clientsRepo.delete(originalStatus);
							clientsRepo.create(status);

						} else {
							// if not updating an existing, just do regular
							// upsert
							clientsRepo.createOrUpdate(status);
						}

						status.onAfterInsert();

					}

					return null;
				}
			});
			clientsRepo.setSuspendNotifications(false);
			clientsRepo.notifyObservers();

			
			listener.onSuccess();
			
		} catch (Exception e) {
			listener.onError(e);
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Creates or updates the given tasks in the local database.
	 * 
	 * @param list
	 */
	public void handleTaskResponse(final List<Task> list) {

		// Upserts each task by id; tasks not in the list are kept.
		try {

			final IObservableDao<Task> repository = getTaskRepository();
			repository.setSuspendNotifications(true);
			repository.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Task task : list) {
						repository.createOrUpdate(task);
					}

					return null;
				}
			});
			repository.setSuspendNotifications(false);
			repository.notifyObservers();

		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Creates or updates the given tasks in the local database.
	 * 
	 * @param list
	 * @param dbStatusLister
	 */
	public void handleTaskResponseWithListener(final List<Task> list,
			DatabaseStatusListener dbStatusLister) {
		// Same writes as handleTaskResponse, followed by onSuccess, or by onError on any
		// exception.
		try {

			final IObservableDao<Task> repository = getTaskRepository();
			repository.setSuspendNotifications(true);
			repository.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Task task : list) {
						repository.createOrUpdate(task);
					}

					return null;
				}
			});
			repository.setSuspendNotifications(false);
			repository.notifyObservers();

			dbStatusLister.onSuccess();

		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
			dbStatusLister.onError(e);
		}
	}

	/**
	 * Writes the metadata with update, not createOrUpdate, so metadata without a stored row is not
	 * inserted and the call still ends in onSuccess.
	 */
	public void handleUpdateJobMetadata(final JobMetadata jobMetadata,
			final DatabaseStatusListener listener) {
		try {
			new CopyOnWriteArrayList<ObjectChangedIdListener>(listeners);

			final IObservableDao<JobMetadata> repository = getJobMetadataRepository();
			repository.setSuspendNotifications(true);
			repository.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					repository.update(jobMetadata);
					return null;
				}
			});
			repository.setSuspendNotifications(false);
			repository.notifyObservers();

			listener.onSuccess();

		} catch (Exception e) {
			e.printStackTrace();
			GeoopApplication.getBugTraker().logAndSendError(e);
			listener.onError(e);
		}

	}

	/**
	 * Applies a local note edit whose kind is chosen by mode and sets the synch status that
	 * pendingUploadsExist later reads. A note in synch status 1 is only saved, or deleted for mode
	 * 2, with its status unchanged; every other note goes through the switch.
	 */
	public void handleUpdateNoteWithListener(final Note note, final int mode,
			final DatabaseStatusListener listener) {
		try {
			final IObservableDao<Note> notesRepository = getNotesRepository();
			notesRepository.setSuspendNotifications(true);
			notesRepository.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					// A note without an id gets the current time in whole seconds; 1234567890123
					// ms becomes id 1234567890.
					if (note.getId() == 0) {
						long time = (new Date()).getTime() / 1000;
						note.setId(time);
					}

					if (note.getSynchStatus() == 1) {

						if (mode == 2) {
							note.setDelete(true);
							// delete local only
							updateNoteDatabase(note, true);

						} else {
							// in all other cases, leave the status as it is,
							// just save
							updateNoteDatabase(note, false);

						}

					} else {

						switch (mode) {
						case 0: {
							// mark the note as new when it carries a server id
							if (note.getSynchStatus() != 2
									&& Utils
											.isIDServerID_Millis(note.getId())) {
								note.setSynchStatus(5);

							}

							// updateDatabase only cares about save/delete here
							updateNoteDatabase(note, false);

							break;
						}
						case 2: {
							// delete flag, remote/local

							note.setDelete(true);

							// Status 6 is one of the values pendingUploadsExist counts, so the
							// kept row makes its job report pending uploads; a note in any other
							// status, such as 5, is removed locally at once.
							if (note.getSynchStatus() == 0) {
								// keep the row, flagged as pending deletion
								note.setSynchStatus(6);

								updateNoteDatabase(note, false);

							} else {
								// remove the local row
								updateNoteDatabase(note, true);

							}

							break;
						}
						// default is written before case 3 but still catches only modes other than
						// 0, 2 and 3, such as 1, and its break keeps it from falling into case 3.
						// Status 2 is another value pendingUploadsExist counts.
						default: {
							// local update until can be sent to server
							note.setSynchStatus(2);

							updateNoteDatabase(note, false);

							break;
						}

						case 3: {
							// local save
							updateNoteDatabase(note, false);
							break;
						}
						}
					}
					return null;
				}
			});
			notesRepository.setSuspendNotifications(false);
			notesRepository.notifyObservers();
			listener.onSuccess();
		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
			listener.onError(e);
		}

	}

	/**
	 * Upserts one visit by id with no replacement branch, no status change and no write of its job
	 * or user.
	 */
	public void handleUpdateVisit(final Visit visit,
			final DatabaseStatusListener listener) {
		try {
			new CopyOnWriteArrayList<ObjectChangedIdListener>(listeners);
			final IObservableDao<Visit> repository = getVisitsRepository();
			repository.setSuspendNotifications(true);
			repository.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					repository.createOrUpdate(visit);
					return null;
				}
			});
			repository.setSuspendNotifications(false);
			repository.notifyObservers();
			listener.onSuccess();
		} catch (Exception e) {
			e.printStackTrace();
			GeoopApplication.getBugTraker().logAndSendError(e);
			listener.onError(e);
		}

	}

	/**
	 * Stores the new users and removes the deleted ones from the local
	 * database
	 * 
	 * @param listOfNewUsers
	 *            users to create or update
	 * @param listOfDeletedUsers
	 *            users to delete
	 */
	public void handleUserResponse(final List<User> listOfNewUsers,
			final List<User> listOfDeletedUsers) {
		// Upserts the new users, then deletes the removed ones in the same batch; a user present
		// in both lists ends up deleted because the deletes run last.
		try {

			final IObservableDao<User> repository = getUsersRepository();
			repository.setSuspendNotifications(true);
			repository.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (User user : listOfNewUsers)
						repository.createOrUpdate(user);
					for (User user : listOfDeletedUsers)
						repository.delete(user);

					return null;
				}
			});

			repository.setSuspendNotifications(false);
			repository.notifyObservers();

		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Same order as handleUserResponse, upserts first and deletes last, then onSuccess after
	 * observers are notified.
	 */
	public void handleUserResponseWithListener(final List<User> activeUsers,
			final List<User> deletedUsers,
			final DatabaseStatusListener listener) {
		try {

			final IObservableDao<User> repository = getUsersRepository();
			repository.setSuspendNotifications(true);
			repository.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (User user : activeUsers) {
						repository.createOrUpdate(user);
					}

					for (User user : deletedUsers) {
						repository.delete(user);
					}

					return null;
				}
			});

			repository.setSuspendNotifications(false);
			repository.notifyObservers();

			listener.onSuccess();

		} catch (Exception e) {
			listener.onError(e);
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Stores visits and, for each kept visit, its user and job. Replacement and deletion follow
	 * the other list handlers; a kept visit is upserted, its user created if absent, and its job
	 * upserted after the incoming counters are merged into the stored metadata.
	 */
	public void handleVisitList(final Collection<Visit> visits,
			final Visit originalVisit) {
		
		try {

			final CopyOnWriteArrayList<ObjectChangedIdListener> objListeners = new CopyOnWriteArrayList<ObjectChangedIdListener>(
					listeners);

			final IObservableDao<Visit> visitsRepo = getVisitsRepository();
			visitsRepo.setSuspendNotifications(true);
			visitsRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Visit visit : visits) {

						visit.onBeforeInsert();
						visit.setSynchStatus(0);

						if (originalVisit != null
								&& originalVisit.getSynchStatus() == 2) {

							visitsRepo.delete(originalVisit);

							visitsRepo.create(visit);
							

							long newId = visit.getId();
							long originalId = originalVisit.getId();

							String newIdString = String.valueOf(newId);
							String oldIdString = String.valueOf(originalId);


							// Example: local visit 40 replaced by server visit 812 moves notes
							// with job_users_id 40 to 812.
							visitsRepo.updateRaw("UPDATE notes SET job_users_id = ? WHERE job_users_id = ?",
									newIdString, oldIdString);
							
							
							
							// Notify(now or after sync) of the id change for
							// obj
							for (ObjectChangedIdListener listener
									: objListeners) {

								if (Visit.class.equals(listener
										.getListeningClass())
										&& originalId == listener.getObjectId()) {

									listener.onObjectChangedId(Visit.class,
											originalId, newId);

								}

							}


						} else {
							if (visit.isDeleted()) {
								//just delete if it's flagged
								visitsRepo.delete(visit);
								
								
								// A removed visit whose job is flagged deleted takes the job row
								// with it.
								Job job = visit.getJob();
								if( (null != job) && job.isDeleted() ){
									
									getJobsRepository().delete(job);
								}
								
								
								// This branch is reached only when originalVisit is null or not in
								// status 2, and the notification is shown once for each deleted
								// visit in the list when the condition holds.
								if( (null != originalVisit) && originalVisit.isDeleted()
										&& originalVisit.getSynchStatus() == 5 ){
								
									GopNotificationManager
										.displayNotification(InfoNotificationUtils
												.successNotification(
														"Visit successfully deleted", null));
								
								}
								
							} else {
								
								visitsRepo.createOrUpdate(visit);

								User user = visit.getUser();
								if (user != null) {
									// The visit's user is only added when missing, never
									// overwritten.
									getUsersRepository().createIfNotExists(user);
								}

								Job job = visit.getJob();
								if (job != null) {
									// Whether the job is already stored decides which metadata
									// object the job keeps.
									Job jobTmp =(Job) getJobsRepository().queryForId(job.getId());
									
									
									JobMetadata metadata = job.getMetadata();

									// For a stored job, its stored metadata object is kept and the
									// eight counters are copied onto it from the incoming
									// metadata. Example: stored notesCount 3 and incoming
									// notesCount 4 give the kept metadata notesCount 4, while its
									// other fields stay as stored.
									if (jobTmp != null) {
										metadata = jobTmp.getMetadata();
									
										// copy the counters onto the stored metadata
										if(metadata != null && job.getMetadata() != null) {
											metadata.setVisitsCount(job.getMetadata()
													.getVisitsCount());
											metadata.setChargesCount(job.getMetadata()
													.getChargesCount());
											metadata.setAssignedVisitsCount(job.getMetadata()
													.getAssignedVisitsCount());
											metadata.setDocumentsCount(job.getMetadata()
													.getDocumentsCount());
											metadata.setNotesCount(job.getMetadata()
													.getNotesCount());
											metadata.setPartsCount(job.getMetadata()
													.getPartsCount());
											metadata.setPaymentsCount(job.getMetadata()
													.getPaymentsCount());
											metadata.setParcelsCount(job.getMetadata()
													.getParcelsCount());
											job.setMetadata(metadata);
										}
									} else if( metadata != null ){
										// A job not yet stored brings its own metadata, which is
										// upserted before the job.
										getJobMetadataRepository().createOrUpdate(metadata);
									}
									
									// The job is upserted whether or not it was stored, carrying
									// whichever metadata the steps above left on it.
									getJobsRepository().createOrUpdate(job);

								}								
								
							}
						}

						visit.onAfterInsert();
					}

					return null;
				}
			});
			visitsRepo.setSuspendNotifications(false);
			visitsRepo.notifyObservers();

		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Listener variant of handleVisitList with the same steps, ending in onSuccess after the
	 * observers are notified, or in onError on any exception.
	 */
	public void handleVisitListWithListener(final Collection<Visit> visits,
			final Visit originalVisit, final DatabaseStatusListener listener) {

		try {

			final CopyOnWriteArrayList<ObjectChangedIdListener> objListeners = new CopyOnWriteArrayList<ObjectChangedIdListener>(
					listeners);

			final IObservableDao<Visit> visitsRepo = getVisitsRepository();
			visitsRepo.setSuspendNotifications(true);
			visitsRepo.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {

					for (Visit visit : visits) {

						visit.onBeforeInsert();
						visit.setSynchStatus(0);

						if (originalVisit != null
								&& originalVisit.getSynchStatus() == 2) {

							visitsRepo.delete(originalVisit);

							visitsRepo.create(visit);

							long newId = visit.getId();
							long originalId = originalVisit.getId();

							String newIdString = String.valueOf(newId);
							String oldIdString = String.valueOf(originalId);


							visitsRepo.updateRaw("UPDATE notes SET job_users_id = ? WHERE job_users_id = ?",
									newIdString, oldIdString);
							
							

							// Notify(now or after sync) of the id change for
							// obj
							for (ObjectChangedIdListener listener : objListeners) {

								if (Visit.class.equals(listener
										.getListeningClass())
										&& originalId == listener
												.getObjectId()) {

									listener.onObjectChangedId(Visit.class,
											originalId, newId);

								}

							}

						} else {
							if (visit.isDeleted()) {
								//just delete if it's flagged
								visitsRepo.delete(visit);
								
								
								Job job = visit.getJob();
								if( (null != job) && job.isDeleted() ){
									
									getJobsRepository().delete(job);
								}
								
								if( (null != originalVisit) && originalVisit.isDeleted()
										&& originalVisit.getSynchStatus() == 5 ){
								
									GopNotificationManager
										.displayNotification(InfoNotificationUtils
												.successNotification(
														"Visit successfully deleted", null));
								
								}
							} else {
								visitsRepo.createOrUpdate(visit);
	
								User user = visit.getUser();
								if (user != null) {
									getUsersRepository().createIfNotExists(user);
								}
	
								Job job = visit.getJob();
								if (job != null) {
									Job jobTmp = (Job) getJobsRepository().queryForId(job.getId());
									
									JobMetadata metadata = job.getMetadata();
									if (jobTmp != null) {

										metadata = jobTmp.getMetadata();

										if( metadata != null && (job.getMetadata() != null) ) {
											// we have to update job metadata
											metadata.setVisitsCount(job.getMetadata()
													.getVisitsCount());
											metadata.setChargesCount(job.getMetadata()
													.getChargesCount());
											metadata.setAssignedVisitsCount(job.getMetadata()
													.getAssignedVisitsCount());
											metadata.setDocumentsCount(job.getMetadata()
													.getDocumentsCount());
											metadata.setNotesCount(job.getMetadata()
													.getNotesCount());
											metadata.setPartsCount(job.getMetadata()
													.getPartsCount());
											metadata.setPaymentsCount(job.getMetadata()
													.getPaymentsCount());
											metadata.setParcelsCount(job.getMetadata()
													.getParcelsCount());
											job.setMetadata(metadata);
										}
										

									} else if( metadata != null ){
										getJobMetadataRepository().createOrUpdate(metadata);
									}
									
									getJobsRepository().createOrUpdate(job);
									
								}	
							}
						}
						visit.onAfterInsert();
					}

					return null;
				}
			});
			
			visitsRepo.setSuspendNotifications(false);
			visitsRepo.notifyObservers();

			listener.onSuccess();

		} catch (Exception e) {
			listener.onError(e);
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * Given a jobId, iterate through all the local notes and check whether they
	 * have synch status set for upload CREATE,UPDATE,DELETE
	 * 
	 * @param jobId
	 * @return true if at least one note of the job is pending upload
	 */
	public boolean pendingUploadsExist(long jobId) {
		// Becomes true at the first note of the job in synch status 5, 2 or 6, the values
		// handleUpdateNoteWithListener sets in its mode 0, default and mode 2 branches; notes in
		// statuses 0 and 6 give true, notes in 0 and 1 give false.
		boolean bExistsPendingUploads = false;

		try {
			Dao<Note, Long> noteRepo = getNotesRepository();

			for (Note local : noteRepo.queryForEq(
					"jobid", jobId)) {

				boolean create = false;
				boolean update = false;
				boolean delete = false;

				if (local.getSynchStatus() == 5) {
					create = true;
				}

				if (local.getSynchStatus() == 2) {
					update = true;
				}

				if (local.getSynchStatus() == 6) {
					delete = true;
				}

				if (create == true || update == true || delete == true) {
					bExistsPendingUploads = true;
					break;
				}

			}

		} catch (SQLException e) {

		}

		// A SQLException while querying is swallowed and reported as false, the same as having no
		// pending notes.
		return bExistsPendingUploads;
	}

	/**
	 * Hands the jobs to handleJobList with no original, so each one flagged deleted is removed and
	 * any other is upserted; being in this list alone removes nothing.
	 */
	public void removeJobs(List<Job> oldJobIds) {

		Ln.d("Removing " + oldJobIds.size() + " Jobs");

		handleJobList(oldJobIds, null);

	}

	/**
	 * Removes the first registration of the listener and returns false if it was not registered. A
	 * handler already running keeps its own copy and may still call it.
	 */
	public boolean removeObjectChangedListener(ObjectChangedIdListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * As removeJobs, for visits through handleVisitList: only visits flagged deleted are removed,
	 * and the rest are stored along with their user and job.
	 */
	public void removeVisits(List<Visit> oldVisitIds) {

		Ln.d("Removing " + oldVisitIds.size() + " Visits");
		
		handleVisitList(oldVisitIds, null);

	}

	/**
	 * Releases the OrmLite helper that was used to help create the repositories
	 */
	public void terminate() {

		// Closes the helper once and drops it, so repeated calls do nothing; any repository or
		// clearAllTables call afterwards would dereference the null helper.
		if (dbHelper != null) {

			dbHelper.close();

			dbHelper = null;
		}
	}

}
