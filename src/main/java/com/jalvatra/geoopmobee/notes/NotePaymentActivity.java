/*
 * Shows a two-tab pager for adding or editing a payment note on a job: a Summary tab and a Details
 * tab, whose fragments the inner adapter creates. onCreate reads the job and note from the
 * launching intent or from saved state, starts a job loader, and puts a filter spinner in the
 * action bar. Fragments read the shared note, job, filter and card-payment flag through the
 * getters and subscribe through registerContentObserver; filter changes and job reloads reach them
 * through notifyObservers. Saves and deletes go through the presenter, whose successSaveNotes
 * callback closes the activity after a forced save, while a card payment opens a web viewer and
 * refreshes the job's notes on return.
 */
package com.jalvatra.geoopmobee.notes;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoop.api.Entity;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.api.v2.loaders.JobLoader;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.files.FileWebViewerActivity;
import com.jalvatra.geoopmobee.notes.adapters.PaymentSpinnerAdapter;
import com.jalvatra.geoopmobee.notes.edit.NoteEditContract;
import com.jalvatra.geoopmobee.notes.edit.NoteEditPresenter;
import com.jalvatra.geoopmobee.utils.Utils;
import com.viewpagerindicatorAB.TabPageIndicator;
import com.viewpagerindicatorAB.TitleProvider;

import java.util.ArrayList;
import java.util.Date;

import roboguice.inject.InjectView;

public class NotePaymentActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Job>, INoteFragment, NoteEditContract.NoteEditViewContract {

    /**
     * Default value of mNoteFilter, and so the spinner position selected on a fresh start.
     */
    public static final int NOTE_FILTER_VIEW_INVOICEABLE = 0;

    /**
     * Request code for the card-payment web viewer, matched in onActivityResult.
     */
    private static final int SUB_ACTIVITY_CC_PAYMENT = 0;

    /**
     * True when an existing note is being edited rather than a new one created; taken from the
     * intent, then overridden by saved state.
     */
    private boolean mEditMode;
    private Note mNote;
    private Job mJob;
    /**
     * When true and the note is new, saving opens the card-payment page instead of calling the
     * presenter.
     */
    private boolean mIsCCPayment;

    /**
     * Kept so setIsCCPayment can retitle or disable these items; null until onCreateOptionsMenu
     * runs.
     */
    private MenuItem saveMenu;
    private MenuItem deleteMenu;
    /**
     * Observers registered by fragments; created on first registration, so it stays null if
     * nothing registers.
     */
    private ArrayList<ContentObserver> mObservers;



    @InjectView(R.id.pager)
    private ViewPager pager;
    @InjectView(R.id.pagerindicator)
    private TabPageIndicator pager_indicator;

    /**
     * Tab titles; the length of this array fixes the pager at two pages.
     */
    private static final String[] CONTENT = {"Summary","Details"};

    public ActionBar.OnNavigationListener mOnNavigationListener;
    private int mNoteFilter = NOTE_FILTER_VIEW_INVOICEABLE;

    /**
     * Tab to reselect after recreation; 0, the Summary tab, on a fresh start.
     */
    private int mSavedTab = 0;
    private NoteEditContract.NoteEditPresenterContract presenter = null;

    public boolean IsCCPayment() {
        return mIsCCPayment;
    }

    public boolean getEditMode() {
        return mEditMode;
    }

    public Job getJob() {
        return mJob;
    }

    @Override
    public Note getNote() {
        return mNote;
    }

    public int getNoteFilter() {
        return mNoteFilter;
    }

    /**
     * Converts the note to the legacy entity form, asks the web API payment setter for a link
     * built from its values, and opens that link in FileWebViewerActivity for a result.
     */
    private void makeCcPayment() {

        Entity json = Note.convertToLegacyEntity(mNote);

        String link = (String) WebApi.getPaymentURLSetter().set(json.getValues(), 1).getEntity();

        Intent intent = new Intent(this, FileWebViewerActivity.class);

        intent.putExtra("url", link);

        startActivityForResult(intent, SUB_ACTIVITY_CC_PAYMENT);

    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // mJob may be null when this runs, so the job serialized in the launching intent is used
        // instead.
        if (mJob == null && getIntent() != null) {
            mJob = DefaultFactory.deserialize(getIntent().getStringExtra("job_data"), Job.class);
        }

        switch (requestCode) {
            case SUB_ACTIVITY_CC_PAYMENT: {

                // Whatever the result code, a returning card payment forces a notes refresh for
                // the job, so the new payment shows up.
                if (mJob != null){
                    presenter.refreshNotes(mJob.getId(),true);
                }

                break;
            }
            default:{
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // A note still at sync status 1, the status onCreate gives every new note, goes through
        // saveNote with forceSave, so a successful save closes the activity; any other status
        // leaves at once.
        if (mNote.getSynchStatus() == 1){
            saveNote(true,false);
        }else {
            super.onBackPressed();
        }
    }


    /**
     * On any content change, tells the loader stored under the layout id that its data changed,
     * which makes a started loader reload.
     */
    public ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    getSupportLoaderManager().getLoader(R.layout.note_payment_fragment_activity).onContentChanged();
                }
            };


    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new NoteEditPresenter(this);
        Intent intent = getIntent();
        if (intent != null) {
            // A mode extra of 0, or no mode extra at all, means edit mode.
            mEditMode = intent.getIntExtra("mode", 0) == 0;
            if (savedInstanceState != null) {
                mJob = DefaultFactory.deserialize(savedInstanceState.getString("job_data"), Job.class);
            } else {
                mJob = DefaultFactory.deserialize(intent.getStringExtra("job_data"), Job.class);
            }
        }

        // onCreateLoader reads mJob, so the job must be deserialized before this call.
        getSupportLoaderManager().initLoader(-2123025100, null, this);

        // Edit mode takes the note from the intent. Otherwise a new payment note is built for the
        // current job and user, with a start time in seconds: 1,700,000,000,123 ms becomes
        // 1,700,000,000.
        if (mEditMode && intent != null) {
            mNote = DefaultFactory.deserialize(intent.getStringExtra("note_data"), Note.class);
        } else {
            mNote = new Note();
            mNote.setSynchStatus(1);
            mNote.setNoteType(Note.NoteType.PAYMENT.toString());
            mNote.setJob(mJob.getId());
            mNote.setUser(GeoopSession.getUserId());
            Date curr = new Date();
            mNote.setStartTime(curr.getTime()/1000);
        }

        // Saved state overrides everything read above, so recreation keeps in-progress edits, the
        // selected tab and the filter.
        if (savedInstanceState != null) {
            mEditMode = savedInstanceState.getBoolean("mode");
            mJob = DefaultFactory.deserialize(savedInstanceState.getString("job_data"), Job.class);
            mNote = DefaultFactory.deserialize(savedInstanceState.getString("note_data"), Note.class);
            mSavedTab = savedInstanceState.getInt("tab");
            mNoteFilter = savedInstanceState.getInt("note_filter");
        }


        setContentView(R.layout.note_payment_fragment_activity);
        // The spinner is built from mEditMode and mNoteFilter, so both must hold their final
        // values first.
        setActionFilter();
        pager.setAdapter(new NotePaymentAdapter(getSupportFragmentManager()));
        pager_indicator.setViewPager(pager);
        pager_indicator.setCurrentItem(mSavedTab);

        ActionBar ab = getSupportActionBar();

        ab.setIcon(R.drawable.ic_g_logo);
        ab.setTitle((mEditMode) ? R.string.payment_edit : R.string.payment_add);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void failedSaveNotes() {

    }

    /**
     * Position 0 gives the summary fragment; any other position gives the details list for the
     * current job.
     */
    public class NotePaymentAdapter extends FragmentPagerAdapter implements TitleProvider {
        public NotePaymentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    return NotePaymentSummaryFragment.newInstance();
                }
                default: {
                    return NotePaymentListFragment.newInstance(mJob);
                }
            }
        }

        @Override
        public String getTitle(int position) {
            return CONTENT[position].toUpperCase();
        }

        /**
         * Only a count from 1 to 10 triggers a refresh; the page count itself still comes from
         * CONTENT.
         */
        public void setCount(int count) {
            if (count > 0 && count <= 10) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.note_payment_fragment_activity, menu);

        saveMenu = menu.findItem(R.id.save);
        deleteMenu = menu.findItem(R.id.delete);

        // An invoiced note can be neither saved nor deleted from the menu.
        if (mNote.isInvoiced()){
            saveMenu.setEnabled(false);
            deleteMenu.setEnabled(false);
        }

        // A new note has nothing stored to delete, so the delete item is hidden.
        if (!mEditMode) {
            deleteMenu.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.clear();
        }
    }


    /**
     * A note still at status 1 moves to status 6; it then goes to the presenter with action 2 and
     * forceSave, so success closes the activity.
     */
    private void deleteNote() {

        if (mNote.getSynchStatus() == 1) {
            mNote.setSynchStatus(6);
        }
        presenter.updateNote(mNote,2,true);

    }

    @Override
    public void saveNote(boolean forceSave, boolean afterSignature) {

        // Notes at status 1 skip validation. Any other status needs checkFields to pass, and
        // checkFields shows its own error message when it fails.
        boolean allDataFilled = mNote.getSynchStatus() == 1 || checkFields();

        if (!allDataFilled) {
            return;
        }else{
            // On the card-payment path a new note opens the payment page, and an edited note is
            // not sent to the presenter; a forced save just finishes.
            if (IsCCPayment()) {

                if (!mEditMode) {
                    makeCcPayment();
                }


                if (forceSave) {
                    finish();
                }

            } else {
                // Action 0 for an edit, 1 for a new note; forceSave comes back through
                // successSaveNotes.
                presenter.updateNote(mNote, (mEditMode) ? 0 : 1,forceSave);

            }
        }
    }

    @Override
    public void noteModified(Note note) {

    }

    @Override
    public void saveVisible(boolean visible) {

    }

    @Override
    public void showAttachment() {

    }

    /**
     * Sends the change synchronously to each registered observer, with selfChange false.
     */
    private void notifyObservers() {
        if (mObservers != null) {
            for (ContentObserver observer : mObservers) {
                observer.dispatchChange(false);
            }
        }
    }

    private void setActionFilter() {

        // Accepts every navigation selection without acting on it; the spinner below drives the
        // filtering.
        mOnNavigationListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                return true;
            }
        };
        final int title = (mEditMode) ? R.string.payment_edit : R.string.payment_add;
        PaymentSpinnerAdapter spinnerAdapter = new PaymentSpinnerAdapter(this, R.array.payment_filter_list,title);

        Spinner spinner = new Spinner(this);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position becomes the filter that fragments read through
                // getNoteFilter.
                mNoteFilter = position;
                notifyObservers();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner.setBackgroundResource(R.drawable.abs__spinner_ab_holo_light);

        spinner.setAdapter(spinnerAdapter);
        // Restores the filter chosen before recreation, or NOTE_FILTER_VIEW_INVOICEABLE on a fresh
        // start.
        spinner.setSelection(mNoteFilter);

        ActionBar bar = getSupportActionBar();

        bar.setCustomView(spinner);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);


    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save: {
                // Sets status 5 for an edit and 2 for a new note. Because the status is no longer
                // 1, saveNote then runs field validation.
                mNote.setSynchStatus(mEditMode ? 5 : 2);
                saveNote(true,false);
                return true;
            }
            case R.id.delete: {
                deleteNote();
                return true;
            }
            case android.R.id.home: {
                onBackPressed();
                return true;

            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mode", mEditMode);
        outState.putString("note_data", DefaultFactory.serialize(mNote));
        outState.putString("job_data", DefaultFactory.serialize(mJob));
        // Stores the current page so onCreate can reselect it.
        outState.putInt("tab", pager.getCurrentItem());
        outState.putInt("note_filter", mNoteFilter);

    }


    /**
     * Adds each observer once; registering the same observer again does nothing.
     */
    public void registerContentObserver(ContentObserver observer) {
        if (mObservers == null) {
            mObservers = new ArrayList<ContentObserver>();
        }
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    /**
     * Updates the menu to match the flag: the save item reads "pay now" only for a new note with
     * the flag set, and setting the flag disables an existing note's delete item. Clearing the
     * flag does not re-enable delete.
     */
    public void setIsCCPayment(boolean isChecked) {
        mIsCCPayment = isChecked;

        if (saveMenu != null) {
            if (isChecked && !mEditMode) {
                saveMenu.setTitle(R.string.payment_pay_now);
            } else {
                saveMenu.setTitle(R.string.save);
            }
        }
        if (isChecked) {
            if (deleteMenu != null && mEditMode) {
                deleteMenu.setEnabled(false);
            }
        }
    }

    @Override
    public void setNote(Note note) {
        // Round-trips the note through DefaultFactory serialization instead of keeping the
        // caller's reference.
        this.mNote = DefaultFactory.deserialize(DefaultFactory.serialize(note), Note.class);
    }
    
    /**
     * Collects the name of each missing field and joins them with commas. With both missing the
     * message is "Please complete the following required fields: payment method, payment amount";
     * with one missing the "s" is dropped.
     */
    private boolean checkFields() {
        
        boolean result = true;
        ArrayList<String> fields = new ArrayList<String>();

        if (!Utils.validateValue(mNote.getItemCode())) {
            fields.add("payment method");
            result = false;
        }
        
        if (!Utils.validateValue(mNote.getQuantity())) {
            fields.add("payment amount");
            result = false;
        }

        if (!result) {
            String errorMessage = "Please complete the following required field";
            if (fields.size() > 1) {
                errorMessage += "s";
            }
            errorMessage += ": ";
            for (int i = 0, size = fields.size(); i < size; i++) {
                errorMessage += fields.get(i) + ((i < size - 1) ? ", " : "");
            }
            Utils.showValidationErrorMessage(errorMessage, this);
        }

        return result;
    }

    public void unregisterContentObserver(ContentObserver observer) {
        if (mObservers != null) {
            mObservers.remove(observer);
        }
    }

    @Override
    public void showMessage(@Nullable String message) {

    }

    @Override
    public void successSaveNotes(boolean forceSave) {
        // Only a forced save closes the activity, and only if it is not already finishing.
        if (!isFinishing()) {
            if (forceSave) {
                finish();
            }
        }
    }

    @Override
    public Loader<Job> onCreateLoader(int id, Bundle args) {
        // Loads by the id of the job read in onCreate.
        return new JobLoader(this, mJob.getId());
    }


    @Override
    public void onLoadFinished(Loader<Job> loader, Job data) {
        // Replaces the job with the freshly loaded copy and tells the fragments to refresh.
        mJob = data;
        notifyObservers();
    }

    @Override
    public void onLoaderReset(Loader<Job> loader) {

    }
}
