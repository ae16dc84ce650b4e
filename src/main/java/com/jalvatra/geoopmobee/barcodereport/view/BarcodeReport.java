/*
 * Activity that shows the two barcode-report screens and forwards user actions to the presenter,
 * which decides what to show. The job list and the notes container are toggled inside one layout,
 * and a single options-menu item triggers each step. A signature is captured through a dialog into
 * a file, decoded into a bitmap and displayed; that bitmap and a non-blank name are what
 * validateInputSecondScreen checks. Job list, note list, current screen, name and signature path
 * are saved in the instance-state bundle, and onResume either replays the saved screen or loads
 * jobs afresh.
 */
package com.jalvatra.geoopmobee.barcodereport.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.api.v2.models.JobWithNotes;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.barcodereport.presenter.BarcodeReportContract;
import com.jalvatra.geoopmobee.barcodereport.presenter.BarcodeReportPresenter;
import com.jalvatra.geoopmobee.barcodereport.view.adapter.JobsBarcodeAdapter;
import com.jalvatra.geoopmobee.barcodereport.view.adapter.NoteAdapter;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.SignatureCaptureDialog;
import com.jalvatra.geoopmobee.files.AttachmentManager;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for displaying a list of Job to user after validatinon is will
 * display  the notes to be generated in barcode
 * implement the view contract whuch is responsible only for handling the ui no logic
 */
@Instrumented
public class BarcodeReport extends BaseActivity implements BarcodeReportContract.BarcodeContractView, DialogInterface.OnDismissListener {

    public static final String MEDIA_BARCODE = "media_barcode";
    @BindView(R.id.job_list)
    public RecyclerView jobListRecyclerView;
    @BindView(R.id.note_list)
    public RecyclerView noteListRecyclerView;
    @BindView(R.id.add_signature_button)
    public TextView addSignatureButton;
    @BindView(R.id.name)
    public EditText name;
    @BindView(R.id.barcode_notes_container)
    public LinearLayout barcodeNotesContainer;
    @BindView(R.id.no_jobs_text)
    public TextView noJobsText;

    @BindView(R.id.progress)
    public ProgressBar progress;

    public BarcodeReportContract.BarcodeContractPresenter presenter;
    public JobsBarcodeAdapter jobsBarcodeAdapter;
    public NoteAdapter notesAdapter;

    @BindView(R.id.signature_image)
    public ImageView signatureImage;

    private MenuItem doneItem;
    private String doneItemTitle;
    /**
     * Set when the activity is rebuilt from saved state; onResume reads it once to choose
     * restoring over a fresh load, then clears it.
     */
    private boolean resore = false;


    private AttachmentManager attachmentManager;
    private SignatureCaptureDialog signatureCaptureDialog;
    /**
     * Signature file; survives recreation through the "attachement" key in the saved bundle.
     */
    private File mAttachmentFile;
    private Bitmap bitmap;
    public Bundle newBundle = new Bundle();
    private boolean signatureExists = false;


    @OnClick(R.id.add_signature_button)
    public void onSignatureClicked() {
        // A null file means it could not be created in external storage, so no dialog is shown.
        mAttachmentFile = attachmentManager.createFileInExternalDir("signature.jpg");
        if (mAttachmentFile == null) {
            Utils.say(R.string.error_cannot_create_file_in_external_directory);
            return;
        }
        signatureCaptureDialog = SignatureCaptureDialog.newInstance(mAttachmentFile.getAbsolutePath());
        signatureCaptureDialog.setOnDismissListener(this);
        DialogUtils.destroyAndShow(getSupportFragmentManager(), signatureCaptureDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachmentManager = AttachmentManager.getInstance(GeoopApplication.instance());
        setContentView(R.layout.activity_barcode_report);
        ButterKnife.bind(this);

        // The signature path is read here as well as in onRestoreInstanceState; the null check
        // keeps a value already set.
        if (savedInstanceState != null && mAttachmentFile == null) {
            String attachmentPath = savedInstanceState.getString("attachement");
            if (attachmentPath != null) {
                mAttachmentFile = new File(attachmentPath);
            }
        }
        // Created after ButterKnife.bind because the presenter constructor immediately calls
        // showProgress, which needs the bound progress view.
        presenter = new BarcodeReportPresenter(this);
        resore = savedInstanceState != null;
        // A signature dialog found under the "dialog" tag is reconnected so its dismissal still
        // reaches processSignature.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("dialog");
        if (frag != null && frag instanceof SignatureCaptureDialog) {
            signatureCaptureDialog = (SignatureCaptureDialog) frag;
            signatureCaptureDialog.setOnDismissListener(this);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.barcode_menu, menu);
        // A title set by changeMenuName before the menu was inflated is applied here.
        doneItem = menu.findItem(R.id.done_menu);
        if (doneItemTitle != null)
            doneItem.setTitle(doneItemTitle);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The decoded signature bitmap is released here, and the presenter then disposes its
        // subscriptions.
        if (bitmap != null)
            bitmap.recycle();
        presenter.onClear();

    }

    @Override
    public void onResume() {
        super.onResume();
        // onRestoreInstanceState runs before onResume, so the presenter already holds the saved
        // lists and screen here; a restore with no saved job list falls back to loading jobs.
        if (resore && presenter.getJobList() != null) {
            presenter.restoreInstanceState();
            resore = false;
        } else {
            resore = false;
            presenter.initGettingJobs();
        }
    }

    @Override
    public void onBackPressed() {
        if (presenter.backPressedClicked())
            super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // signature capture request
                case 3:
                    processSignature();
                    break;
                default:
                    break;
            }
        }
    }

    private void processSignature() {
        // The signature counts only if the dialog reported RESULT_OK and a file exists; otherwise
        // the file reference and flag are cleared so a cancelled capture leaves no signature file.
        if (signatureCaptureDialog != null && signatureCaptureDialog.getResult() == RESULT_OK && mAttachmentFile != null) {
            showImageFromAttachment();
        } else {
            mAttachmentFile = null;
            signatureExists = false;
        }
    }

    private void showImageFromAttachment() {
        signatureExists = true;
        signatureImage.setVisibility(View.VISIBLE);
        // Decodes into the bitmap field, which validateInputSecondScreen treats as proof that a
        // signature exists.
        bitmap = BitmapFactoryInstrumentation.decodeFile(mAttachmentFile.getAbsolutePath());
        signatureImage.setImageBitmap(bitmap);
    }


    @Override
    public void showProgress(boolean yes) {
        if (yes) {
            progress.setVisibility(View.VISIBLE);
        } else progress.setVisibility(View.GONE);
    }

    @Override
    public void changeMenuName(String menuName) {
        // Kept in doneItemTitle because the menu may not be inflated yet.
        doneItemTitle = menuName;
        if (doneItem != null)
            doneItem.setTitle(menuName);
    }

    @Override
    public void showFirstScreen(boolean yes) {
        if (yes) {
            jobListRecyclerView.setVisibility(View.VISIBLE);
        } else {
            jobListRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSecondScreen(boolean yes) {
        if (yes) {
            barcodeNotesContainer.setVisibility(View.VISIBLE);
        } else {
            barcodeNotesContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        processSignature();
    }

    @Override
    public boolean checkJobsAdapterNull() {
        // True when no job adapter has been built, e.g. after restoring directly onto the second
        // screen; the presenter then builds one before going back.
        return jobsBarcodeAdapter == null;
    }

    @Override
    public void showJobLists(List<JobWithNotes> job) {
        // The empty-list message is only ever made visible here; an adapter is still built, even
        // for a null list.
        if (job == null || job.size() == 0) {
            noJobsText.setVisibility(View.VISIBLE);
        }
        // Each call replaces the adapter; the presenter reads selections from the JobWithNotes
        // items themselves.
        jobsBarcodeAdapter = new JobsBarcodeAdapter(job, this);

        jobListRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        jobListRecyclerView.setHasFixedSize(true);
        jobListRecyclerView.setNestedScrollingEnabled(false);


        jobListRecyclerView.setAdapter(jobsBarcodeAdapter);
    }

    @Override
    public void showNoteList(List<Note> notes) {
        notesAdapter = new NoteAdapter(notes, this);
        noteListRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        noteListRecyclerView.setHasFixedSize(true);
        noteListRecyclerView.setNestedScrollingEnabled(false);
        noteListRecyclerView.setAdapter(notesAdapter);
    }

    @Override
    public boolean validateInputSecondScreen() {
        String nameValue = name.getText().toString();

        // Valid only with a non-blank name and a decoded signature bitmap, e.g. a name of "  "
        // fails even when a signature exists.
        return !(nameValue == null || nameValue.trim().isEmpty() || bitmap == null);

    }

    @Override
    public String getJobId() {
        // Comes from the launching intent's "JobId" extra; null if the caller did not supply it.
        return getIntent().getStringExtra("JobId");
    }

    @Override
    public String getName() {
        return name.getText().toString().trim();
    }

    @Override
    public File getFile() {
        return mAttachmentFile;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The casts rely on the presenter's lists being ArrayList, which is Serializable; null
        // lists are stored as null.
        outState.putSerializable("JobList", (ArrayList<JobWithNotes>) presenter.getJobList());
        outState.putSerializable("NoteList", (ArrayList<Note>) presenter.getNoteList());
        outState.putBoolean("isFirstPage", presenter.getIsFirstPage());
        outState.putString("name", name.getText().toString());
        // Always true, so onRestoreInstanceState sets resore and onResume takes the restore path
        // when a job list was saved.
        outState.putBoolean("restore", true);
        if (mAttachmentFile != null)
            outState.putString("attachement", mAttachmentFile.getAbsolutePath());

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        resore = savedInstanceState.getBoolean("restore");
        presenter.setJobList((ArrayList<JobWithNotes>) savedInstanceState.getSerializable("JobList"));
        presenter.setNoteList((ArrayList<Note>) savedInstanceState.getSerializable("NoteList"));
        presenter.setIsFirstpage(savedInstanceState.getBoolean("isFirstPage"));
        name.setText(savedInstanceState.getString("name"));
        String filePath = savedInstanceState.getString("attachement");
        if (filePath != null) {
            mAttachmentFile = new File(filePath);
            // Re-decodes the bitmap, so validateInputSecondScreen passes again after recreation
            // without a new signature.
            showImageFromAttachment();
        }
    }

    @Override
    public void showToast(String name) {
        Toast.makeText(this, name, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.done_menu:
                // On the first screen this advances to notes, on the second it generates; the
                // presenter decides which.
                presenter.jobSelectedClikced();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finishSuccess(String media) {
        // Sets a preference flag, then returns the media value to the caller as the activity
        // result.
        Preferences.setRefreshAfterBarcode(this, true);
        Intent intent = new Intent();
        intent.putExtra(MEDIA_BARCODE, media);
        setResult(RESULT_OK, intent);
        finish();
    }
}
