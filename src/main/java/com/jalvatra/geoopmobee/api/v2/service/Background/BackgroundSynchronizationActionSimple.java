/*
 * Runs one background sync pass as a PagedAction, whose execute method works in three stages. It
 * first checks whether permissions changed, and if they did it removes the account and stops.
 * Otherwise it uploads local user, client, job, visit and note changes one action at a time. It
 * then dispatches the fetch list built by generateListOfSynchronizationActions and finally
 * notifies CyclicRefreshDaemon. The isFirstTimeSync flag, read from shared preferences in the
 * constructor, decides whether jobs are fetched in full or only as modified.
 */
package com.jalvatra.geoopmobee.api.v2.service.Background;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.Clients.CreateModifyClientRemoteCommand;
import com.jalvatra.geoopmobee.api.v2.service.Clients.RetrieveClientsAction;
import com.jalvatra.geoopmobee.api.v2.service.Clients.RetrieveMissingClientsQuery;
import com.jalvatra.geoopmobee.api.v2.service.Dependency.DependencyAction;
import com.jalvatra.geoopmobee.api.v2.service.Events.RetrieveUserChangedEventsAction;
import com.jalvatra.geoopmobee.api.v2.service.Jobs.CreateModifyJobRemoteCommand;
import com.jalvatra.geoopmobee.api.v2.service.Jobs.RetrieveAllJobsAction;
import com.jalvatra.geoopmobee.api.v2.service.Jobs.RetrieveAllJobsModified;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.api.v2.service.Status.RetrieveStatusesAction;
import com.jalvatra.geoopmobee.api.v2.service.Users.CreateModifyUserRemoteCommand;
import com.jalvatra.geoopmobee.api.v2.service.Users.RetrieveUsersAction;
import com.jalvatra.geoopmobee.api.v2.service.Visits.CreateModifyVisitRemoteCommand;
import com.jalvatra.geoopmobee.api.v2.service.Visits.RetrieveAllVisitsAction;
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteRemoteCommand;
import com.jalvatra.geoopmobee.api.v2.service.payments.RetrieveGeoPayRatesCommand;
import com.jalvatra.geoopmobee.api.v2.service.payments.RetrievePaymentsCommandAction;
import com.jalvatra.geoopmobee.api.v2.service.permissions.DetectPermissionsChangedAction;
import com.jalvatra.geoopmobee.api.v2.service.sms.SendSMSCommand;
import com.jalvatra.geoopmobee.application.CyclicRefreshDaemon;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import java.util.ArrayList;
import java.util.Iterator;

import timber.log.Timber;

public class BackgroundSynchronizationActionSimple extends PagedAction {

	private Context mContext;
	private SharedPreferences mPrefs;
	/**
	 * Set only in initTimeSyncVariable, which only the constructor calls, so every list this
	 * object builds uses the value read at construction, including the fresh list in execute.
	 */
	private boolean isFirstTimeSync;

	public BackgroundSynchronizationActionSimple(Context context) {

		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Must run before the list below is generated, because
		// generateListOfSynchronizationActions branches on isFirstTimeSync; called later, the list
		// would be built with the field's default false.
		initTimeSyncVariable();

		// These actions become the dependencies of this PagedAction; execute builds a new list of
		// the same kind instead of reusing this one.
		setDependencies(generateListOfSynchronizationActions());

	}

	/**
	 * Builds a full job fetch, constructed with true and set to run on an extra thread, unlike the
	 * job actions in the generated lists, which are set to run in place.
	 */
	private RetrieveAllJobsAction getRetrieveAllJobsAction() {

		RetrieveAllJobsAction retrieveAllJobsAction = new RetrieveAllJobsAction(
				true);
		retrieveAllJobsAction.setOnExtraThread(true);

		return retrieveAllJobsAction;

	}

	private void initTimeSyncVariable() {

		// The preference key comes from a string resource and the fallback from a boolean
		// resource, so a device that never stored the key gets the build's default.
		isFirstTimeSync = mPrefs.getBoolean(mContext
				.getString(R.string.key_sync_first_time_default), mContext
				.getResources().getBoolean(R.bool.is_first_time_sync));
	}

	public ActionPageResult execute(int page_) throws Exception {

		Log.e("BackgroundACtionSimple", "DetectPermissionsChangedAction");
		DetectPermissionsChangedAction detectPermissionsChangedAction = new DetectPermissionsChangedAction();
		// Run in place so the permission result is known before any upload or fetch starts.
		detectPermissionsChangedAction.setOnExtraThread(false);
		detectPermissionsChangedAction.dispatchAction();

		// Polls every 50 ms until the check finishes; there is no timeout, so this pass waits as
		// long as the check runs.
		while (detectPermissionsChangedAction.isExecuting()) {

			Thread.sleep(50L);

		}

		// When permissions changed the pass ends here: listeners are cleared, the account is
		// removed after a one second pause, and no upload or fetch runs.
		if (detectPermissionsChangedAction.getPermissionsChanged()) {

			clearListeners();
			Thread.sleep(1000);

			GeoopApplication.removeAccount(true);
			return null;

		}

		// The uploads run strictly one after another in the order set by generateSerialActions,
		// each waited on by polling before the next is dispatched.
		Iterator<PagedAction> actions = generateSerialActions().iterator();

		while (actions.hasNext()) {

			PagedAction action = (PagedAction) actions.next();

			try {

				action.dispatchAction();

				if (action.isExecuting()) {

					Thread.sleep(50L);

				}

				while (action.isExecuting()) {

					Thread.sleep(50L);

				}

			} catch (Exception exception) {

				// A failing upload is only printed, so the remaining uploads and the later fetches
				// still run.
				exception.printStackTrace();

			}

		}

		// A new list is generated here, so each pass gets fresh action objects built from the
		// current session and account state; the call also records another EventLogger event.
		Iterator<PagedAction> actions2 = generateListOfSynchronizationActions().iterator();

		while (actions2.hasNext()) {


			final PagedAction _anAction_ =  (PagedAction) actions2.next();


			// Each action is wrapped in a Runnable so the same code serves both threading modes
			// below; an exception is printed and sent to the bug tracker instead of stopping the
			// loop.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {

					try {


						_anAction_.dispatchAction();


					} catch (Exception exception) {

						exception.printStackTrace();

						GeoopApplication.getBugTraker().logAndSendError(exception);

					}

				}

			});

			// With this action's extra-thread flag set, every fetch starts at once and the loop
			// does not wait for them; otherwise run() executes each one on this thread in list
			// order.
			if(isOnExtraThread()) {
				t.start();

			} else {

				t.run();
			}


		}

		// Reached after both stages, though in extra-thread mode the fetch threads may still be
		// running at this point.
		CyclicRefreshDaemon.onRefreshOccured();

		return null;

	}

	/**
	 * Builds the fetch list. SendSMSCommand, payments and pay rates are always added, statuses and
	 * clients only when the account manager and the session account are both present, then two
	 * DependencyAction entries. For example, with no session account the list holds five actions,
	 * and with one it holds seven.
	 */
	public ArrayList<PagedAction> generateListOfSynchronizationActions() {

		EventLogger.INSTANCE.record("BackGroundSync", "Synchronization");

		ArrayList actions = new ArrayList();

		actions.add(new SendSMSCommand());

		AccountManager accountManager = AccountManager.get(GeoopApplication
				.instance());
		
		// Logs every account on the device, of any type, before the session's own account is
		// looked up.
		if(accountManager !=null){
			Account[] accounts = accountManager.getAccounts();
			Timber.i("Account Manager Accounts: " + accounts.length);
			for(Account account : accounts){
				Timber.i("Account Name: " + account.name + ", Account Type: " + account.type);
			}
			
		}
		Account geoOPAccount = GeoopSession.getGeoOPAccount();

		// Statuses are requested only when the session holds an account; the same test gates the
		// clients fetch below.
		if (accountManager != null && geoOPAccount != null) {

			Timber.i("Account: " + geoOPAccount.name + ", Account Type: " + geoOPAccount.type);
			RetrieveStatusesAction retrieveStatusesAction = new RetrieveStatusesAction();
			actions.add(retrieveStatusesAction);

		}

		RetrievePaymentsCommandAction retrievePaymentsCommandAction = new RetrievePaymentsCommandAction();
		actions.add(retrievePaymentsCommandAction);

		RetrieveGeoPayRatesCommand retrieveGeoPayRatesCommand = new RetrieveGeoPayRatesCommand();
		actions.add(retrieveGeoPayRatesCommand);

		// Stays null without a session account, which later keeps it out of the client-generating
		// list.
		PagedAction retrieveClientsAction = null;

		if (accountManager != null && geoOPAccount != null) {

			retrieveClientsAction = new RetrieveClientsAction();
			actions.add(retrieveClientsAction);

		}

		// These fetches are paired with the user-changed-events query through the DependencyAction
		// below.
		ArrayList jobGeneratingActions = new ArrayList();
		
		
		//Here we will know if we are making the first sync and we will see if we missed some changes 
		
		if (isFirstTimeSync) {

			// On a first sync both RetrieveAllJobsAction variants are queued, the one built with
			// true and the plain one; later syncs queue only RetrieveAllJobsModified.
			PagedAction getAllJobs = new RetrieveAllJobsAction(true);
			getAllJobs.setOnExtraThread(false);

			
			PagedAction getAllJobsProbablyMissed = new RetrieveAllJobsAction();
			getAllJobsProbablyMissed.setOnExtraThread(false);

			
			jobGeneratingActions.add(getAllJobs);
			jobGeneratingActions.add(getAllJobsProbablyMissed);
			
		} else {
			
			PagedAction getAllJobs = new RetrieveAllJobsModified();
			getAllJobs.setOnExtraThread(false);
			jobGeneratingActions.add(getAllJobs);
		}

		PagedAction reAllVisitsAction = new RetrieveAllVisitsAction();
		reAllVisitsAction.setOnExtraThread(false);
		jobGeneratingActions.add(reAllVisitsAction);

		long userId = GeoopSession.getUserId();

		PagedAction retrieveUserChangedEventsAction = new DependencyAction(
				new RetrieveUserChangedEventsAction(userId),
				jobGeneratingActions);
		actions.add(retrieveUserChangedEventsAction);

		// Makes the same first-sync choice with a new job action instance, plus the
		// RetrieveClientsAction instance that was already added to the top-level list.
		ArrayList clientGeneratingActions = new ArrayList();

		if (isFirstTimeSync) {

			PagedAction getAllJobs = new RetrieveAllJobsAction();
			getAllJobs.setOnExtraThread(false);
			clientGeneratingActions.add(getAllJobs);
			
		} else {
			
			PagedAction getAllJobs = new RetrieveAllJobsModified();
			getAllJobs.setOnExtraThread(false);
			clientGeneratingActions.add(getAllJobs);

		}

		if (accountManager != null && geoOPAccount != null
				&& retrieveClientsAction != null) {

			clientGeneratingActions.add(retrieveClientsAction);

		}

		// The missing-clients query is paired with the client-generating fetches through the
		// DependencyAction below.
		RetrieveMissingClientsQuery missingClientsQuery = new RetrieveMissingClientsQuery();
		missingClientsQuery.setOnExtraThread(false);

		PagedAction retrieveMissingClientsQuery = new DependencyAction(
				missingClientsQuery, clientGeneratingActions);

		actions.add(retrieveMissingClientsQuery);

		Iterator<PagedAction> actions2 = actions.iterator();

		// Forces every top-level entry to run in place; the nested dependency actions are not
		// reached by this loop, which is why each was set one by one above.
		while (actions2.hasNext()) {

			PagedAction action = (PagedAction) actions2.next();
			action.setOnExtraThread(false);

		}

		return actions;

	}

	/**
	 * Fixed upload order: user changes first, then the user fetch, then client, job, visit and
	 * note changes. execute dispatches them in this order, and each finishes before the next
	 * starts.
	 */
	public ArrayList<PagedAction> generateSerialActions() {

		PagedAction createModifyUserRemoteCommand = new CreateModifyUserRemoteCommand();
		createModifyUserRemoteCommand.setOnExtraThread(false);

		PagedAction retrieveUsersAction = new RetrieveUsersAction();
		retrieveUsersAction.setOnExtraThread(false);

		PagedAction createModifyClientRemoteCommand = new CreateModifyClientRemoteCommand();
		createModifyClientRemoteCommand.setOnExtraThread(false);

		PagedAction createModifyJobRemoteCommand = new CreateModifyJobRemoteCommand();
		createModifyJobRemoteCommand.setOnExtraThread(false);

		PagedAction createModifyVisitRemoteCommand = new CreateModifyVisitRemoteCommand();
		createModifyVisitRemoteCommand.setOnExtraThread(false);

		PagedAction createModifyNoteRemoteCommand = new CreateModifyNoteRemoteCommand();
		createModifyNoteRemoteCommand.setOnExtraThread(false);

		ArrayList actions = new ArrayList();

		
		//Sends user changes and retrieves users
		actions.add(createModifyUserRemoteCommand);
		actions.add(retrieveUsersAction);
		
		
		actions.add(createModifyClientRemoteCommand);
		actions.add(createModifyJobRemoteCommand);
		actions.add(createModifyVisitRemoteCommand);
		actions.add(createModifyNoteRemoteCommand);

		return actions;

	}

	public void setOnExtraThread(boolean onExtraThread) {
		super.setOnExtraThread(onExtraThread);
	}

	/**
	 * With withThread true, start() runs on a new thread and this method returns at once; with
	 * false, start() runs on the caller's thread.
	 */
	public void startImmediately(boolean withThread) {

		if (withThread) {

			Thread t = new Thread(new Runnable() {

				public void run() {

					BackgroundSynchronizationActionSimple.this.start();
				}
			});

			t.start();

		} else {

			BackgroundSynchronizationActionSimple.this.start();

		}

	}

	public void stop() {
		super.stop();
	}

	/**
	 * Fetches all visits in place and blocks, polling every 50 ms, until the fetch ends; an
	 * exception is printed and not rethrown.
	 */
	public void syncVisitsAction() {

		PagedAction retrieveAllVisits = new RetrieveAllVisitsAction();
		retrieveAllVisits.setOnExtraThread(false);
		retrieveAllVisits.setOnExtraThread(false);

		try {

			retrieveAllVisits.dispatchAction();

			if (retrieveAllVisits.isExecuting()) {

				Thread.sleep(50L);

			}

			while (retrieveAllVisits.isExecuting()) {

				Thread.sleep(50L);

			}

		} catch (Exception exception) {

			exception.printStackTrace();

		}

	}

	/**
	 * Uploads locally changed jobs with the same blocking wait as syncVisitsAction, and failures
	 * are only printed.
	 */
	public void updateRemoteJobsAction() {

		PagedAction action = new CreateModifyJobRemoteCommand();
		action.setOnExtraThread(false);

		try {

			action.dispatchAction();

			if (action.isExecuting()) {

				Thread.sleep(50L);

			}

			while (action.isExecuting()) {

				Thread.sleep(50L);

			}

		} catch (Exception exception) {

			exception.printStackTrace();

		}

	}

	/**
	 * Builds a plain RetrieveAllJobsAction set to run in place, appends it to the given list and
	 * returns that same instance.
	 */
	private RetrieveAllJobsAction getRetrieveAllJobsAction(ArrayList<PagedAction> factory) {

		RetrieveAllJobsAction retrieveAllJobsAction = new RetrieveAllJobsAction();
		retrieveAllJobsAction.setOnExtraThread(false);

		factory.add(retrieveAllJobsAction);

		return retrieveAllJobsAction;

	}

}
