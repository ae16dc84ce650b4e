/*
 * Shows one job in four tabs (details, charges, notes, forms) placed inside a custom scroll view,
 * with a child fragment for each tab plus a job timer fragment. The job id comes from the screen's
 * URI and is fed to a JobLoader. When the job arrives, onLoadFinished stores it in mJob and
 * fillData passes it to the child fragments, the menu items, the tab titles and the action bar. A
 * ContentObserver on several provider URIs, DefaultFactory id-change callbacks and note-action
 * completions all restart that loader. Saving jobs and visits goes through a presenter, which
 * reports back via the success* callbacks. onActivityCreated must run before fillData, because it
 * creates the presenter and the child fragments that fillData uses without null checks.
 */
package com.jalvatra.geoopmobee.jobs;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoop.api.Permissions;
import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.actionproviders.AddNoteActionProvider;
import com.jalvatra.geoopmobee.actionproviders.sendpdf.SendPdfActionProvider;
import com.jalvatra.geoopmobee.api.v2.loaders.JobLoader;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.PagedActionResult;
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteRemoteCommand;
import com.jalvatra.geoopmobee.api.v2.service.notes.RetrieveNotesAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.dialogs.QuickAddChargeDialog;
import com.jalvatra.geoopmobee.forms.ui.list.JobFormsFragment;
import com.jalvatra.geoopmobee.jobs.details.JobDetailsFragment;
import com.jalvatra.geoopmobee.jobs.schedule.JobsScheduleFragment;
import com.jalvatra.geoopmobee.notes.AddModifyJobTimerNoteActivity;
import com.jalvatra.geoopmobee.notes.adapters.AddNoteAdapter;
import com.jalvatra.geoopmobee.notes.adapters.JobQuotesAdapter;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.ui.views.QuickAction;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;
import com.solvolix.android.ui.ScrollView;
import com.solvolix.android.ui.ScrollableHeader;
import com.solvolix.android.ui.onScrollChangedListener;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import roboguice.activity.event.OnActivityResultEvent;
import roboguice.event.Observes;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

import timber.log.Timber;

public class JobDetailsWorkerFragment extends GpFragment implements
        onScrollChangedListener, JobQuotesAdapter.OnAddChargeListener,
        View.OnClickListener, LoaderManager.LoaderCallbacks<Job>, DefaultFactory.ObjectChangedIdListener,
        BaseAction.IBaseActionCompleted, JobDetailsWorkerContract.JobDetailsWorkerViewContract {

    /**
     * Bundle key for mSavedTabId, the selected tab index (0 details, 1 charges, 2 notes, 3 forms).
     * onSaveInstanceState writes it and onCreate reads it back.
     */
    private static final String SAVED_TAB_ID = "tabid";

    /**
     * Tab header views. onActivityCreated makes this fragment their click listener, and
     * scrollChanged swaps their backgrounds to mark the selected tab.
     */
    @InjectView(R.id.details_tab)
    private View detailsTab;
    @InjectView(R.id.charges_tab)
    private View chargesTab;
    @InjectView(R.id.notes_tab)
    private View notesTab;
    @InjectView(R.id.forms_tab)
    private View formsTab;
    /**
     * Tab title texts. refreshTabs replaces the charges and notes titles with formatted counts,
     * and scrollChanged sets the selected and unselected text colours.
     */
    @InjectView(R.id.details_title)
    private TextView detailsTitle;
    @InjectView(R.id.charges_title)
    private TextView chargesTitle;
    @InjectView(R.id.notes_title)
    private TextView notesTitle;
    @InjectView(R.id.forms_title)
    private TextView formsTitle;
    /**
     * The scroll view's setSelected(id) moves to a tab section. It reports tab changes to
     * scrollChanged and passes scroll events on to mScrollHeader; both links are wired in
     * onActivityCreated.
     */
    @InjectView(R.id.details_scrollview)
    private ScrollView mScrollView;
    @InjectView(R.id.details_scroll_header)
    private ScrollableHeader mScrollHeader;
    /**
     * Shown while an offline-saved job is being added (successUpdateJobOffline). Hidden when a job
     * loads or the presenter reports a successful save.
     */
    @InjectView(R.id.progressBarLayout)
    private LinearLayout progressBarLayout;
    /**
     * Child fragments are found or created in onActivityCreated. fillData and refreshTabs call
     * them without null checks, so neither may run before that.
     */
    private JobChargesFragment mChargesFragment;
    private JobDetailsFragment mDetailsFragment;
    private JobNotesFragment mNotesFragment;
    private JobTimerFragment mJobTimerFragment;
    private MenuItem addNoteItem;
    private MenuItem sendPdfItem;
    private MenuItem editJobItem;
    private MenuItem sortNoteItem;
    private MenuItem addFormItem;
    /**
     * Shown instead of addNoteItem when the user cannot edit notes. Selecting it only shows a
     * failure notification.
     */
    private MenuItem addNoteItemReplacement;
    /**
     * Index of the tab to select, using the 0 to 3 numbering that scrollChanged switches on.
     */
    private int mSavedTabId;
    /**
     * Null until the loader delivers a job or saveJob deserializes one. Most methods return early,
     * or disable menu items, while it is null.
     */
    private Job mJob;
    /**
     * Latest activity result captured by registerActivityResult. handleVisitAddOrEdit clears it
     * only after handling an OK visit result; any other result stays stored and is checked again
     * on the next fillData.
     */
    private OnActivityResultEvent mActivityResult;
    private QuickAction mAddNoteAction;
    /**
     * Kept so that refreshChargesAndNotes will not start a second notes fetch while one is still
     * executing.
     */
    private RetrieveNotesAction retrieveNotesService;
    private AddNoteActionProvider provider;
    /**
     * Lets fillData start the remote notes and charges fetch only once per fragment instance, not
     * on every loader reload.
     */
    private boolean firstTimeSinceEnteredScreen = true;
    /**
     * Set when an offline save had to add the job. The next non-null load then shows the "job
     * added" prompt once and clears the flag.
     */
    private boolean isShowDialog = false;
    /**
     * Created in onActivityCreated before saveJob can run. saveJob, handleVisitAddOrEdit and
     * successUpdateJobOffline all call it without a null check.
     */
    private JobDetailsWorkerContract.JobDetailsWorkerPresenterContract presenter = null;
    /**
     * Delivered on the main looper. Any change under the registered URIs reloads the job. onResume
     * and onObjectChangedId register it, and onPause unregisters it.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(
            Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            restartLoaders();
        }


    };
    //Form
    public JobFormsFragment mJobFormsFragment;


    /**
     * Only the edit-job item is disabled and hidden here; the other items keep whatever state they
     * had.
     */
    private void disableAllMenuButtons() {
        if (editJobItem != null)
            editJobItem.setEnabled(false).setVisible(false);
    }

    /**
     * Dispatches a note upload command on an extra thread, unless a conflicting action is already
     * running. When the upload completes, the job is reloaded so uploaded notes appear.
     * onBaseActionCompleted triggers this after a notes fetch fails because uploads are pending.
     */
    private void ensureUploadsAreOccuring() {
        if (!CreateModifyNoteRemoteCommand.conflictingBaseActionsRunning(null)) {
            BaseAction action = new CreateModifyNoteRemoteCommand();
            action.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {

                @Override
                public void onBaseActionCompleted(BaseAction fromAction,
                                                  BaseActionResult result) {
                    restartLoaders();
                }
            });
            action.setOnExtraThread(true);
            action.dispatchAction();
        }
    }

    /**
     * Returns true only when a RetrieveNotesAction's first page result is a failure with code 9.
     * It casts the result to PagedActionResult, so it relies on that action always producing paged
     * results.
     */
    private boolean failureDueToPendingUploads(BaseAction action,
                                               BaseActionResult result) {

        if (action instanceof RetrieveNotesAction) {
            PagedActionResult pr = (PagedActionResult) result;
            ActionPageResult fr = pr.getFirstPageResult();
            if (fr instanceof ActionPageResultFailure) {
                ActionPageResultFailure f = (ActionPageResultFailure) fr;
                // code 9: notes are still waiting to be uploaded
                if (f.getCode().intValue() == 9) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the second path segment as the job id. For example, a path of jobs/42 has segments
     * [jobs, 42] and gives 42. A null URI or null segment list gives 0, which callers treat as "no
     * stored job" and answer by calling fillData directly. The second segment must exist and be
     * numeric.
     */
    private long getJobIdFromUri(Uri uri) {
        if (uri != null) {
            List<String> paths = uri.getPathSegments();
            if (paths != null) {
                long id = Long.valueOf(paths.get(1));
                return id;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Registers the single observer for the job's own URI, when there is one, and for the client,
     * user, note, visit and job tables. Descendant URIs are included, so a change to any row in
     * those tables reloads the job.
     */
    private void registerObserver() {
        ContentResolver r = getContentResolver();
        if (r != null) {
            if (getUri() != null) {
                r.registerContentObserver(getUri(), true, this.observer);
            }
            r.registerContentObserver(DefaultContract.Client.CONTENT_URI, true,
                    this.observer);
            r.registerContentObserver(DefaultContract.User.CONTENT_URI, true,
                    this.observer);
            r.registerContentObserver(DefaultContract.Note.CONTENT_URI, true,
                    this.observer);
            r.registerContentObserver(DefaultContract.Visit.CONTENT_URI, true,
                    this.observer);
            r.registerContentObserver(DefaultContract.Job.CONTENT_URI, true,
                    this.observer);
        }
    }

    /**
     * Reads the editJob flag first, then sets do_save and editJob to false on the intent, so a
     * recreated fragment does not save the same job again. The job is deserialized from job_data
     * and passed to the presenter together with the edit flag, but only if it is non-null.
     */
    private void saveJob() {
        Intent intent = this.getIntent();
        boolean editJob = false;
        if (intent != null) {
            editJob = intent.getBooleanExtra("editJob", false);
            intent.putExtra("do_save", false);
            intent.putExtra("editJob", false);
            this.mJob = DefaultFactory.deserialize(intent.getStringExtra("job_data"),
                    Job.class);
        }
        if (this.mJob != null) {
            presenter.createOrUpdateJob(this.mJob, editJob);
        }
    }

    /**
     * Builds the "Add note" popup list. Only row 2 does anything: it opens the timer note activity
     * with job_id and mode 1, and only when a job is loaded. Every click dismisses the popup. The
     * application context is used for both the popup and the intent.
     */
    private void setAddNoteAction() {
        mAddNoteAction = new QuickAction(getActivity()
                .getApplicationContext());
        mAddNoteAction.setTitle("Add note");
        mAddNoteAction.setAdapter(new AddNoteAdapter(getActivity()
                .getApplicationContext(), R.layout.add_note_row_item));
        mAddNoteAction.setOrientation(LinearLayout.VERTICAL);
        mAddNoteAction.getListView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position,
                                            long id) {
                        Intent intent = null;
                        switch (position) {
                            case 2:
                                intent = new Intent(getActivity()
                                        .getApplicationContext(),
                                        AddModifyJobTimerNoteActivity.class);
                                break;
                        }
                        if (intent != null && mJob != null) {
                            intent.putExtra("job_id", mJob.getId());
                            intent.putExtra("mode", 1);
                            startActivity(intent);
                        }
                        mAddNoteAction.dismiss();
                    }
                });
    }

    /**
     * Called from fillData, and from onCreateOptionsMenu on tablets. With no job, the add-note,
     * form, edit and PDF items are disabled. With a job, the can-edit-notes permission decides
     * whether addNoteItem or its replacement is shown. The edit item is shown but stays hidden
     * without the edit-jobs permission, the PDF item is enabled, and both action providers receive
     * the job. Each item is null-checked because the menu may not exist yet. In both branches,
     * lacking the edit-job-details permission hides the edit item.
     */
    private void setMenuItems() {
        if (this.mJob == null) {
            if (this.addNoteItem != null) {
                this.addNoteItem.setEnabled(false);
            }
            if (this.addNoteItemReplacement != null) {
                this.addNoteItemReplacement.setEnabled(false);
            }

            if (this.addFormItem != null) {
                this.addFormItem.setEnabled(false);
            }
            if (this.editJobItem != null) {
                this.editJobItem.setEnabled(false);
            }
            if (this.sendPdfItem != null) {
                this.sendPdfItem.setEnabled(false);
            }

            if (!GeoopSession.getInstance().getLoggedUser().getPermissions().getCanEditJobDetails()) {
                disableAllMenuButtons();
            }

        } else {
            if (GeoopSession.getInstance().getLoggedUser().getPermissions().getCanEditNotes()) {
                //Show the note item which enables note add and edit
                if (this.addNoteItem != null) {
                    this.addNoteItem.setEnabled(true).setVisible(true);
                }
                if (this.addNoteItemReplacement != null) {
                    this.addNoteItemReplacement.setEnabled(false).setVisible(false);
                }

            } else {
                //Replace the note item with link to activity which disables note add and edit
                if (this.addNoteItem != null) {
                    this.addNoteItem.setEnabled(false).setVisible(false);
                }
                if (this.addNoteItemReplacement != null) {
                    this.addNoteItemReplacement.setEnabled(true).setVisible(true);
                }
            }
            if (this.editJobItem != null) {
                this.editJobItem.setEnabled(true).setVisible(true);
            }

            Permissions perms = GeoopSession.getInstance().getLoggedUser().getPermissions();
            if (this.editJobItem != null && perms != null) {
                if (!perms.getCanEditJobs()) {
                    this.editJobItem.setVisible(false);
                }
            }
            if (this.sendPdfItem != null) {
                this.sendPdfItem.setEnabled(true).setVisible(true);
            }
            if (this.provider != null) {
                this.provider.setJob(this.mJob);
            }
            if (this.sendPdfItem != null) {
                ((SendPdfActionProvider) this.sendPdfItem.getActionProvider()).setJob(this.mJob);
            }

            if (!GeoopSession.getInstance().getLoggedUser().getPermissions().getCanEditJobDetails()) {
                disableAllMenuButtons();
            }
        }
    }

    /**
     * Scrolls the tab container to the section whose index is held in mSavedTabId.
     */
    private void setSelectedWithCurrentTabId() {
        Ln.d("setSelectedWithCurrentTabId --> mSavedTabId: "
                + mSavedTabId);
        mScrollView.setSelected(mSavedTabId);
    }

    /**
     * Index 1 is the charges (quotes) tab; the view argument is not used.
     */
    private void showQuotes(View view) {
        mSavedTabId = 1;
        setSelectedWithCurrentTabId();
    }

    /**
     * Sends a generic EDIT intent carrying the job's content URI and a category chosen by UIUtil
     * for this device. Nothing happens when no job is loaded.
     */
    public void editJob() {
        if (this.mJob == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.EDIT");
        intent.setData(DefaultContract.Job.buildUriForId(this.mJob.getId()));
        intent.addCategory(UIUtil.getIntentCategory(this.getActivity()));
        this.getActivity().startActivity(intent);
    }

    /**
     * Ends the charges fragment's pull-to-refresh as failed and shows the given message.
     */
    public void errorChargesPullToRefreshMessage(String errorMessage) {
        mChargesFragment.showRefreshCompleted(false, errorMessage);
        return;
    }

    /**
     * Pushes mJob into every part of the screen, in this order: the one-time remote refresh, any
     * pending visit result, tab counts, menu items, the child fragments (forms only with view
     * permission), the action bar title, and finally tab selection. Any exception is sent to the
     * bug tracker and swallowed, so the steps after the failing one are skipped for that call.
     */
    @Override
    public void fillData() {
        try {
            if (this.mJob != null) {
                if (firstTimeSinceEnteredScreen) {
                    firstTimeSinceEnteredScreen = false;
                    refreshChargesAndNotes();
                }
                handleVisitAddOrEdit();
                refreshTabs();
                setMenuItems();
                mDetailsFragment.setJob(this.mJob);
                mChargesFragment.setJob(this.mJob);
                mNotesFragment.setJob(this.mJob);
                mJobTimerFragment.setJob(this.mJob);
                // Makes sure no forms are shown if not viewable
                if (GeoopSession.getInstance() != null) {
                    if (GeoopSession.getInstance().getLoggedUser() != null) {
                        if (GeoopSession.getInstance().getLoggedUser().getPermissions().getViewForms()) {
                            mJobFormsFragment.setJob(this.mJob);
                        }
                    }
                }

                SherlockFragmentActivity activity = this.getSherlockActivity();
                if (activity != null) {
                    ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null) {
                        String actionBarTitle = mJob.getJobReference();
                        // A null or empty job reference falls back to "No Reference" as the title.
                        if (TextUtils.isEmpty(actionBarTitle)) {
                            actionBarTitle = "No Reference";
                        }
                        actionBar.setTitle(actionBarTitle);
                    }
                }
                this.setSelectedWithCurrentTabId();
            }
        } catch (Exception exc) {
            GeoopApplication.getBugTraker().logAndSendError(exc);
        }
    }

    /**
     * Reports Job as the class whose id changes this fragment wants to hear about.
     */
    @Override
    public Class<?> getListeningClass() {
        return Job.class;
    }

    /**
     * The id of the loaded job, or 0 while no job is loaded.
     */
    @Override
    public long getObjectId() {
        if (this.mJob != null) {
            return this.mJob.getId();
        } else {
            return 0;
        }
    }

    /**
     * Exposes the notes fetch started by refreshChargesAndNotes; it is null until the first fetch.
     */
    public RetrieveNotesAction getRetrieveNotesService() {
        return retrieveNotesService;
    }

    /**
     * Acts only on request codes 2 and 5 with RESULT_OK. It deserializes the "visit" extra,
     * attaches the current job and sets the sync status to the request code unless the status is
     * already 2. For example, a requestCode of 5 with a visit at status 0 saves it with status 5.
     * The presenter saves the visit, and the stored event is cleared only in this case. Tab titles
     * are refreshed either way.
     */
    public void handleVisitAddOrEdit() {
        if (mActivityResult == null) {
            return;
        }

        int requestCode = mActivityResult.getRequestCode();
        int resultCode = mActivityResult.getResultCode();
        boolean shouldHandle = false;
        // request codes of the visit edit and add screens
        switch (requestCode) {
            case 2:
            case 5:
                shouldHandle = true;
                break;
        }
        if (shouldHandle && resultCode == Activity.RESULT_OK) {
            String visitData = mActivityResult.getData().getStringExtra("visit");
            Visit v = DefaultFactory.deserialize(visitData, Visit.class);
            v.setJob(this.mJob);
            if (v.getSynchStatus() == 2) {
                // do not change the sync status
            } else {
                v.setSynchStatus(requestCode);
            }

            presenter.addVisit(v);
            Utils.say("Saving visit");
            mActivityResult = null;
        }
        refreshTabs();
    }

    /**
     * Does nothing when not attached. An id of 0 means there is nothing to load, so fillData runs
     * on the current mJob. Otherwise the loader is started under the fixed id that restartLoaders
     * also uses.
     */
    @Override
    public void initLoaders() {
        if (isAdded()) {
            if (this.getJobIdFromUri(this.getUri()) == 0) {
                this.fillData();
            } else {
                this.getLoaderManager().initLoader(-2123025100, null, this);
            }
        }
    }

    /**
     * The presenter is created first because saveJob, which may run just below, needs it. Child
     * fragments already restored by the child fragment manager are reused. Missing ones are added
     * in one transaction, which is committed only if something was added.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter = new JobDetailsWorkerPresenter(JobDetailsWorkerFragment.this);

        Intent i = getIntent();
        if (i != null) {
            if (i.getBooleanExtra("do_save", false)) {
                saveJob();
            }
        }

        // Pairs with removeObjectChangedListener in onDestroy; the callbacks arrive in
        // onObjectChangedId.
        GeoopApplication.dbFactory.addObjectChangedListener(this);
        detailsTab.setOnClickListener(this);
        chargesTab.setOnClickListener(this);
        notesTab.setOnClickListener(this);
        formsTab.setOnClickListener(this);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        mDetailsFragment = (JobDetailsFragment) fm
                .findFragmentById(R.id.job_details_fragment);

        if (mDetailsFragment == null) {
            mDetailsFragment = JobDetailsFragment.newInstance();
            ft.add(R.id.job_details_fragment, mDetailsFragment);
        }

        mChargesFragment = (JobChargesFragment) fm
                .findFragmentById(R.id.job_charges_fragment);

        if (mChargesFragment == null) {
            mChargesFragment = JobChargesFragment.newInstance();
            ft.add(R.id.job_charges_fragment, mChargesFragment);
        }

        mNotesFragment = (JobNotesFragment) fm
                .findFragmentById(R.id.job_notes_fragment);

        if (mNotesFragment == null) {
            mNotesFragment = JobNotesFragment.newInstance();
            ft.add(R.id.job_notes_fragment, mNotesFragment);
        }

        // Makes sure no forms are shown if not viewable
        if (GeoopSession.getInstance() != null) {
            if (GeoopSession.getInstance().getLoggedUser() != null) {
                if (GeoopSession.getInstance().getLoggedUser().getPermissions().getViewForms()) {
                    mJobFormsFragment = (JobFormsFragment) fm
                            .findFragmentById(R.id.job_forms_fragment);
                    if (mJobFormsFragment == null) {
                        mJobFormsFragment = JobFormsFragment.Companion.newInstance();
                        ft.add(R.id.job_forms_fragment, mJobFormsFragment);
                    }
                }
            }
        }
        // End Forms fragment

        mJobTimerFragment = (JobTimerFragment) fm
                .findFragmentById(R.id.job_timer_fragment);

        if (mJobTimerFragment == null) {
            mJobTimerFragment = JobTimerFragment.newInstance();
            ft.add(R.id.job_timer_fragment, mJobTimerFragment);
        }

        if (!ft.isEmpty()) {
            ft.commit();
        }
        GeoopSession session = GeoopSession.getInstance();
        if (session != null) {
            LoggedUser loggedUser = session.getLoggedUser();
            if (loggedUser != null) {
                // The charges tab title depends on whether quotes are enabled for the user.
                // refreshTabs later replaces it with a count once a job is loaded.
                chargesTitle
                        .setText(loggedUser.isHasQuoteEnabled() ? R.string.job_details_tab_quotes_enabled
                                : R.string.job_details_tab_quotes_disabled);
            }
        }
        this.setAddNoteAction();

        this.mScrollView.setOnScrollChangedListner(this);
        this.mScrollView.setOnScrollListener(mScrollHeader);
        // Paints the initial tab highlight. Passing -1 as the old tab matches no case in
        // scrollChanged, so nothing is unmarked.
        this.scrollChanged(this.mScrollView.getSelectedId(), -1);

        // Users without job-details access are moved straight to the notes tab.
        if (!GeoopSession.getInstance().getLoggedUser().getPermissions().getCanAcessJobDetails()) {
            showNotes();
        }
    }

    /**
     * Opens the quick-add-charge dialog for the given note with the tag "dialog", using this
     * fragment's own fragment manager rather than the child manager.
     */
    @Override
    public void onAddCharge(Note note) {
        FragmentManager fm = getFragmentManager();
        QuickAddChargeDialog.newInstance(note).show(fm, "dialog");
    }

    /**
     * Required so that the options menu callbacks below are called for this fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setHasOptionsMenu(true);
    }

    /**
     * Ignored once the fragment is detached. The result is forwarded to the notes and charges
     * fragments. Notifying the job URI then triggers the observer, when registered, which reloads
     * the job. A notes fetch that failed because uploads are pending starts the upload, and its
     * completion reloads the job again.
     */
    @Override
    public void onBaseActionCompleted(
            BaseAction fromAction,
            BaseActionResult result) {
        if (isAdded()) {
            fromAction.fireListenersCallbacks(mNotesFragment, result);
            fromAction.fireListenersCallbacks(mChargesFragment, result);
            if (this.mJob != null) {
                ContentResolver r = getActivity().getContentResolver();
                r.notifyChange(
                        DefaultContract.Job.buildUriForId(this.mJob.getId()),
                        null);

            }
            if (failureDueToPendingUploads(fromAction, result)) {
                ensureUploadsAreOccuring();
            }
        }
    }

    /**
     * The details, charges and notes tabs each check their own permission and show a failure
     * notification when it is missing. The forms tab is switched to without a permission check
     * here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.details_tab:
                if (GeoopSession.getInstance().getLoggedUser().getPermissions().getCanAcessJobDetails()) {
                    showDetails();
                } else {
                    GopNotificationManager.displayNotification(InfoNotificationUtils.informativeNotification("Failure: Please contact admin to access the relevant section"));
                }
                break;
            case R.id.charges_tab:
                if (GeoopSession.getInstance().getLoggedUser().getPermissions().getCanAccessJobTabs()) {
                    showCharges();
                } else {
                    GopNotificationManager.displayNotification(InfoNotificationUtils.informativeNotification("Failure: Please contact admin to access the relevant section"));
                }
                break;
            case R.id.notes_tab:
                if (GeoopSession.getInstance().getLoggedUser().getPermissions().getCanAccessNotes()) {
                    showNotes();
                } else {
                    GopNotificationManager.displayNotification(InfoNotificationUtils.informativeNotification("Failure: Please contact admin to access the relevant section"));
                }
                break;
            case R.id.forms_tab:
                showForms();
                break;
        }
    }

    /**
     * Restores the selected tab index; on a fresh start it stays at 0, the details tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.d("onCreate --> savedInstanceState: " + savedInstanceState);
        if (savedInstanceState != null) {
            mSavedTabId = savedInstanceState.getInt(SAVED_TAB_ID);
        }
    }

    /**
     * Ignores id and args and reads the job id from the current URI, so a restart after
     * onObjectChangedId loads the job under its new id.
     */
    @Override
    public Loader<Job> onCreateLoader(int id, Bundle args) {
        long jobId = getJobIdFromUri(this.getUri());
        return new JobLoader(this.getActivity(), jobId);
    }

    /**
     * Caches the menu items and sets their visibility to match the details tab: sort and add-form
     * hidden, add-note shown. Both casts assume the providers declared for these items. On
     * tablets, menu state is applied at once with whatever job is loaded; otherwise the next
     * fillData applies it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.job_details_fragment_activity, menu);
        addNoteItem = (MenuItem) menu.findItem(R.id.add_item);
        addFormItem = (MenuItem) menu.findItem(R.id.add_form);
        addNoteItemReplacement = (MenuItem) menu.findItem(R.id.add_item_replacement);
        editJobItem = (MenuItem) menu.findItem(R.id.edit_job);
        sortNoteItem = (MenuItem) menu.findItem(R.id.sort);
        sortNoteItem.setVisible(false);
        addFormItem.setVisible(false);
        addNoteItem.setVisible(true);
        Permissions perms = GeoopSession.getInstance().getLoggedUser().getPermissions();

        if (this.editJobItem != null && perms != null) {
            if (!perms.getCanEditJobs()) {
                this.editJobItem.setVisible(false);
            }
        }

        sendPdfItem = (MenuItem) menu.findItem(R.id.send_pdf);
        ((SendPdfActionProvider) this.sendPdfItem.getActionProvider()).setJobDetailsWorkerFragment(this);
        ((SendPdfActionProvider) this.sendPdfItem.getActionProvider()).setJob(this.mJob);
        provider = (AddNoteActionProvider) addNoteItem
                .getActionProvider();
        // No customer is set on the add-note provider here, only a 0 id. A menu made again after
        // the job has loaded gets the job here; otherwise fillData hands it on.
        provider.setCustomerId(0L);
        provider.setJob(this.mJob);

        if (UIUtil.isTablet(getActivity())) {
            this.setMenuItems();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.job_details_worker_fragment, container, false);
    }

    /**
     * Clears the presenter and removes the id-change listener added in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.clear();
        }
        GeoopApplication.dbFactory.removeObjectChangedListener(this);
    }

    /**
     * A null result is ignored, leaving the progress bar and the previous job in place. Otherwise
     * the new job is shown, and the one-time "job added" prompt appears if successUpdateJobOffline
     * asked for it. Its positive button asks the details fragment to add a visit.
     */
    @Override
    public void onLoadFinished(Loader<Job> loader, Job d) {
        if (d != null) {
            progressBarLayout.setVisibility(View.GONE);
            this.mJob = d;
            this.fillData();
            if (isShowDialog) {
                isShowDialog = false;
                Utils.alertCancelable(this.getActivity(),
                        0,
                        R.string.alertAddJobCompleteTitle,
                        R.string.alertAddJobCompleteMessage,
                        R.string.alertAddJobCompletePositiveTitle,
                        R.string.alertAddJobCompleteNegativeTitle,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        mDetailsFragment.addVisit();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
            }
        }
    }

    /**
     * Takes no arguments, so it does not override Fragment.onActivityResult; activity results
     * reach this fragment through registerActivityResult instead.
     */
    public void onActivityResult() {

    }

    /**
     * Nothing from the loader is held apart from mJob, which is kept as it is.
     */
    @Override
    public void onLoaderReset(Loader<Job> loader) {

    }

    /**
     * For a Job, the intent's data is rewritten to the new id, so the next load reads the job
     * under that id. For a Visit, the first visit in mJob with the old id is renamed, which
     * assumes mJob is loaded. In both cases the observer is registered again for the possibly new
     * job URI and the loader restarts.
     */
    @Override
    public void onObjectChangedId(Class<?> clz, long oldId, long newId) {
        if (clz.equals(Job.class)) {
            this.getIntent().setData(DefaultContract.Job.buildUriForId(newId));
        } else if (clz.equals(Visit.class)) {
            Collection<Visit> visits = this.mJob.getVisits();
            if (visits != null) {
                for (Visit v : visits) {
                    if (v.getId() == oldId) {
                        v.setId(newId);
                        break;
                    }
                }
            }
        }
        this.registerObserver();
        this.restartLoaders();
    }

    /**
     * Each handled item is wrapped in an EventLogger interaction start and end. Items not listed
     * here, such as add_item and send_pdf, are passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                String id = EventLogger.INSTANCE.interaction("Home");
                getActivity().finish();
                EventLogger.INSTANCE.endInteraction(id);
                handled = true;
                break;
            }
            case R.id.sort: {
                String id = EventLogger.INSTANCE.interaction("ToggleNoteSort");
                mNotesFragment.toggeleNotesSort();
                EventLogger.INSTANCE.endInteraction(id);
                handled = true;
                break;
            }

            case R.id.edit_job: {
                String id = EventLogger.INSTANCE.interaction("EditJob");
                this.editJob();
                EventLogger.INSTANCE.endInteraction(id);
                handled = true;
                break;
            }

            case R.id.add_form: {
                String id = EventLogger.INSTANCE.interaction("AddForm");
                mJobFormsFragment.showSelectFormBottomSheet();
                EventLogger.INSTANCE.endInteraction(id);
                handled = true;
                break;
            }

            case R.id.add_item_replacement: {
                String id = EventLogger.INSTANCE.interaction("AddItemReplacement");
                GopNotificationManager.displayNotification(InfoNotificationUtils.informativeNotification("Failure: Please contact admin to access the relevant section"));
                EventLogger.INSTANCE.endInteraction(id);
                handled = true;
                break;
            }
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Pairs with registerObserver in onResume, so provider changes while paused do not reload the
     * job.
     */
    @Override
    public void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(this.observer);
    }

    /**
     * Hides the sync item, if the menu contains one, on this screen.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem syncStuff = menu.findItem(R.id.sync);
        if (syncStuff != null) {
            syncStuff.setVisible(false);
        }
    }

    /**
     * Any error from refreshTabs is swallowed so that the observer still gets registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            this.refreshTabs();
        } catch (Throwable Exception) {

        }

        registerObserver();
    }

    /**
     * Keeps the selected tab across recreation; onCreate reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_TAB_ID, mSavedTabId);
    }

    /**
     * A placeholder title; fillData replaces it with the job reference.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.getSherlockActivity().getSupportActionBar().setTitle("Recently Viewed");
        EventLogger.INSTANCE.recordLifecycle("JobDetailsWorkerFragment (Job)", "Started");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventLogger.INSTANCE.recordLifecycle("JobDetailsWorkerFragment (Job)", "Stopped");
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * Does nothing while a previous fetch is still executing. It needs a loaded job because it
     * reads mJob's id. Completion is reported to onBaseActionCompleted, which hands the result to
     * the notes and charges fragments.
     */
    public void refreshChargesAndNotes() {
        if (this.retrieveNotesService != null
                && this.retrieveNotesService.isExecuting()) {
            return;
        }
        this.refreshTabs();
        this.retrieveNotesService = new RetrieveNotesAction(
                this.mJob.getId());
        this.retrieveNotesService.setBaseActionCompletedListener(this);
        this.retrieveNotesService.dispatchAction();

    }

    /**
     * Delegates to the details fragment; successAddVisit uses this after the presenter saves a
     * visit.
     */
    public void refreshJob() {
        mDetailsFragment.refreshJob();
    }

    /**
     * Formats the charge and note totals of the child fragments into the tab titles. It returns
     * early with no job, and with no context it only logs a warning.
     */
    public void refreshTabs() {
        if (this.mJob == null) {
            return;
        }
        Context context = getContext();
        if (context != null) {
            String quoteCountPlaceHolder = context.getString(R.string.job_details_tab_quotes_counts);
            String noteCountPlaceHolder = context.getString(R.string.job_details_tab_notes_count);
            chargesTitle.setText(String.format(quoteCountPlaceHolder, new Object[]{mChargesFragment.getTotal()}));
            notesTitle.setText(String.format(noteCountPlaceHolder, new Object[]{mNotesFragment.getTotal()}));
            Ln.d("refreshTabs --> noteCount: " + this.mJob.getNoteCount());
        } else {
            Timber.w("Context is null");
        }
    }

    public void registerActivityResult(@Observes OnActivityResultEvent event) {
        mActivityResult = event;
        this.refreshTabs();
    }

    /**
     * Uses the same zero-id check as initLoaders. The restart is posted to the UI thread because
     * it can be reached from an upload completion on an extra thread as well as from the observer.
     */
    public void restartLoaders() {
        if (isAdded()) {
            if (this.getJobIdFromUri(this.getUri()) == 0) {
                this.fillData();
            } else {

                Activity act = this.getActivity();

                act.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        getLoaderManager().restartLoader(-2123025100, null,
                                JobDetailsWorkerFragment.this);
                    }
                });
            }
        }
    }

    /**
     * Every call first resets the sort, add-form and add-note items to their default visibility,
     * then unmarks the old tab and marks the new one. Notes shows the sort item. Forms hides
     * add-note, shows add-form by permission, and refetches forms only on a real switch, so a
     * repeated callback for the same tab does not fetch again.
     */
    @Override
    public void scrollChanged(int newTab, int oldTab) {
        if (sortNoteItem != null) {
            sortNoteItem.setVisible(false);
        }
        if (addFormItem != null) {
            addFormItem.setVisible(false);
        }
        if (addNoteItem != null) {
            addNoteItem.setVisible(true);
        }

        /* remove the marker for the previous tab */
        switch (oldTab) {
            case 0:
                detailsTab.setBackgroundResource(0);
                detailsTitle.setTextColor(getResources().getColor(R.color.job_tab_text_unselected));
                break;
            case 1:
                chargesTab.setBackgroundResource(0);
                chargesTitle.setTextColor(getResources().getColor(R.color.job_tab_text_unselected));
                break;
            case 2:
                notesTab.setBackgroundResource(0);
                notesTitle.setTextColor(getResources().getColor(R.color.job_tab_text_unselected));
                break;
            case 3:
                formsTab.setBackgroundResource(0);
                formsTitle.setTextColor(getResources().getColor(R.color.job_tab_text_unselected));
                break;
        }


        /* apply selection to current */
        switch (newTab) {
            case 0:
                detailsTab.setBackgroundColor(getResources().getColor(R.color.job_tab_selected));
                detailsTitle.setTextColor(getResources().getColor(R.color.job_tab_text_selected));
                break;
            case 1:
                chargesTab.setBackgroundColor(getResources().getColor(R.color.job_tab_selected));
                chargesTitle.setTextColor(getResources().getColor(R.color.job_tab_text_selected));
                break;
            case 2: {
                if (this.sortNoteItem != null) {
                    this.sortNoteItem.setVisible(true);
                }
                notesTab.setBackgroundColor(getResources().getColor(R.color.job_tab_selected));
                notesTitle.setTextColor(getResources().getColor(R.color.job_tab_text_selected));
                break;
            }

            case 3: {
                if (addNoteItem != null) {
                    addNoteItem.setVisible(false);
                }
                if (this.addFormItem != null) {
                    //only show add Form Button to users that can add forms
                    this.addFormItem.setVisible(
                            GeoopSession.getInstance() != null &&
                                    GeoopSession.getInstance().getLoggedUser() != null &&
                                    GeoopSession.getInstance().getLoggedUser().getPermissions().getAddForm() ? true : false
                    );
                }
                formsTab.setBackgroundColor(getResources().getColor(R.color.job_tab_selected));
                formsTitle.setTextColor(getResources().getColor(R.color.job_tab_text_selected));
                if (newTab != oldTab) {
                    // the forms fragment only exists for users who can view forms
                    if (mJobFormsFragment != null) {
                        mJobFormsFragment.getJobForms(true);
                    }
                }
                break;
            }
        }
    }

    /**
     * The public show* methods only set the tab index and scroll; the permission checks are in
     * onClick.
     */
    public void showCharges() {
        this.showQuotes(null);
    }

    public void showDetails() {
        this.showDetails(null);
    }

    public void showForms() {
        this.showForms(null);
    }

    public void showNotes() {
        this.showNotes(null);
    }

    private void showDetails(View view) {
        mSavedTabId = 0;
        setSelectedWithCurrentTabId();
    }

    private void showForms(View view) {
        mSavedTabId = 3;
        setSelectedWithCurrentTabId();
    }

    private void showNotes(View view) {
        mSavedTabId = 2;
        setSelectedWithCurrentTabId();
    }

    /**
     * Presenter messages are discarded here.
     */
    @Override
    public void showMessage(@NonNull String message, @Nullable String messageTag) {

    }

    /**
     * After a successful save, shows the message, hides the progress bar and reloads the job
     * through initLoaders.
     */
    @Override
    public void successAddUpdateJob(@NonNull String msg) {
        GopNotificationManager.displayNotification(InfoNotificationUtils.successNotification(msg, null));
        progressBarLayout.setVisibility(View.GONE);
        initLoaders();
    }

    /**
     * Rereads the job from the local store by id, which can throw SQLException, shows it and marks
     * the schedule list for reload. When the save reports failure, the presenter is asked to add
     * the job, the progress bar is shown, and the post-load prompt is armed. Otherwise the
     * presenter is asked to update the job.
     */
    @Override
    public void successUpdateJobOffline(boolean success) throws SQLException {
        mJob = presenter.getJob(mJob.getId());
        fillData();
        JobsScheduleFragment.setReloadListBecauseItEditedAJob();
        if (!success) {
            presenter.addJob();
            progressBarLayout.setVisibility(View.VISIBLE);
            isShowDialog = true;
        } else {
            presenter.updateJob(mJob);
        }
    }

    /**
     * Visit deletions need no handling on this screen.
     */
    @Override
    public void successDeleteVisit(@NonNull Visit visit) {

    }

    /**
     * Refreshes the details fragment's job so the newly added visit appears.
     */
    @Override
    public void successAddVisit() {
        refreshJob();
    }

}
