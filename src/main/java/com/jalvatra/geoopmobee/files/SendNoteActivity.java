/*
 * Lets the user email one note, picking the recipient and editing the subject and message first.
 * onCreate reads the note id and starts a loader. onLoadFinished stores the note, fetches the
 * note's job from the jobs repository, then fillData hides the progress view, puts the note
 * description into the message and builds the recipient choices. Text fields are edited in
 * TextEntryDialogs whose results return through onPositiveClick, keyed by the index each dialog
 * was created with (0 message, 1 address, 2 subject). Sending from the menu or the positive button
 * builds a SendEmailCommandAction, dispatches it and closes the screen.
 */
package com.jalvatra.geoopmobee.files;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.karumi.dexter.PermissionToken;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseDialogWhenLargeActivity;
import com.jalvatra.geoopmobee.api.v2.loaders.NoteLoader;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.SendEmailDetails;
import com.jalvatra.geoopmobee.api.v2.models.SendEmailInstructions;
import com.jalvatra.geoopmobee.api.v2.service.email.SendEmailCommandAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.ITextEntryDialog;
import com.jalvatra.geoopmobee.dialogs.TextEntryDialog;
import com.jalvatra.geoopmobee.utils.CursorUtils;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsListner;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.validator.EmailValidator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContentView(R.layout.send_note_activity)
public class SendNoteActivity extends BaseDialogWhenLargeActivity implements
        View.OnClickListener, ITextEntryDialog, LoaderManager.LoaderCallbacks<Note> {
    /**
     * Request code passed to startActivityForResult in pickContact and matched in
     * onActivityResult.
     */
    private static final int PICK_CONTACT_REQUEST = 1;
    /**
     * Values stored in mContextMenu so onContextItemSelected knows which menu produced the item;
     * onCreateContextMenu here only ever assigns the recipient value.
     */
    private static final int CONTEXT_MENU_RECIPIENT = 1;
    private static final int CONTEXT_MENU_EMAIL = 2;

    @InjectView(R.id.progress)
    private View loading;

    @InjectView(R.id.recipient)
    private TextView recipient;

    @InjectView(R.id.add_email)
    private View addEmail;

    @InjectView(R.id.email_address)
    private TextView emailAddress;

    @InjectView(R.id.email_address_container)
    private View emailAddressContainer;

    @InjectView(R.id.subject)
    private TextView subject;

    @InjectView(R.id.message)
    private TextView message;

    @InjectView(R.id.send_copy)
    private CheckBox sendCopy;

    private long mNoteId;

    private Job mJob;

    /**
     * Recipient labels shown in the recipient context menu, not addresses; null until fillData
     * runs after the note has loaded.
     */
    private List<String> emails;

    /**
     * Set by onCreateContextMenu and read by onContextItemSelected, because the menu items are
     * added without ids of their own.
     */
    private int mContextMenu;

    private Note mNote;

    private void addEmailAddress(String email) {
        int len = 0;
        if (emailAddress.getText() != null) {
            len = emailAddress.getText().length();
        }
        if (len > 0)
            emailAddress.append(",");
        emailAddress.append(email);
    }

    /**
     * Needs mNote and mJob to be set, so it is only called from onLoadFinished.
     */
    private void fillData() {
        UIUtil.hideViewWithAnimation(loading,
                UIUtil.SLIDING_BOTTOM_ANIMATION);
        message.setText(mNote.getDescription());
        emails = new ArrayList<String>();

        /* Add the client if there is an email address assigned to it. */
        Client client = mJob.getClient();
        if (client != null && !TextUtils.isEmpty(client.getEmailAddress())) {
            // These label strings are compared literally in sendEmail and onContextItemSelected;
            // renaming one here means changing it there too.
            emails.add("Client");
        }

        /* Add the billing client if there is an email address assigned to it. */
        Client billingClient = mJob.getBillingClient();
        if (billingClient != null
                && !TextUtils.isEmpty(billingClient.getEmailAddress())) {
            emails.add("Billing Client");
        }

        /* Add this option last */
        emails.add("Custom");
    }

    /**
     * The final 0 is the dialog index that onPositiveClick uses to copy the edited text back into
     * the message view.
     */
    private void fillMessage() {
        String msg = message.getText() != null ? message.getText()
                .toString() : "";
        TextEntryDialog textEntryDialog = TextEntryDialog.newInstance(R.string.message_header,
                new int[] { (R.id.edit_text) }, new String[] { msg },
                R.layout.edit_text_entry_form, 0);
        textEntryDialog.setOnDismissListener(this);
        DialogUtils.destroyAndShow(getSupportFragmentManager(), textEntryDialog);
    }

    /**
     * Same as fillMessage but with index 2, so onPositiveClick writes the result into the subject
     * view.
     */
    private void fillSubject() {
        String subj = subject.getText() != null ? subject.getText()
                .toString() : "";
        TextEntryDialog textEntryDialog = TextEntryDialog.newInstance(R.string.subject_header,
                new int[] { (R.id.edit_text) }, new String[] { subj },
                R.layout.edit_text_entry_form, 2);
        textEntryDialog.setOnDismissListener(this);
        DialogUtils.destroyAndShow(getSupportFragmentManager(), textEntryDialog);
    }

    private void initLoader() {
        // The loader id must stay the same on every call so initLoader reattaches to an existing
        // loader instead of starting a second one.
        getSupportLoaderManager().initLoader(270606484, null, this);
    }

    private void pickContact() {
        try {
            // The email_v2 type makes the picker return a URI to email data rows; any failure to
            // start it, such as no matching app, is logged and reported to the user.
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                    Uri.parse("content://contacts"));
            contactPickerIntent.setType("vnd.android.cursor.dir/email_v2");
            startActivityForResult(contactPickerIntent, PICK_CONTACT_REQUEST);
        } catch (Exception e) {
            Ln.e(e);
            Utils.say("No Contacts Application found to select email.");
        }
    }

    /**
     * Maps the recipient label to the API value: "Client" becomes "customer", "Billing Client"
     * becomes "bill_customer", and anything else, including an empty recipient, becomes "custom".
     */
    private void sendEmail() {

        String to = recipient.getText() != null ? recipient.getText()
                .toString() : "";

        String email = emailAddress.getText() != null ? emailAddress.getText()
                .toString() : "";

        EmailValidator validator = new EmailValidator();

        String sendTo = "Client".equals(to) ? "customer"
                : "Billing Client".equals(to) ? "bill_customer" : "custom";

        // Only a custom recipient has its address checked; for the client choices the address
        // text, possibly empty, is passed on unchecked.
        if ("custom".equals(sendTo)) {

            // The validator is run on the whole field text; a failure shows a message and returns,
            // leaving the screen open for correction.
            if (TextUtils.isEmpty(email) || (!validator.validate(email))) {
                Utils.say(R.string.no_email_address);
                return;
            }
        }

        String subj = subject.getText() != null ? subject.getText()
                .toString() : "";

        String msg = message.getText() != null ? message.getText().toString()
                : "";

        boolean sendCopy = this.sendCopy.isChecked();

        SendEmailDetails sendEmailDetails = new SendEmailDetails(email, subj,
                msg, sendCopy);
        SendEmailInstructions sendEmailInstructions = new SendEmailInstructions(
                mJob, mNoteId, "note", sendTo);
        SendEmailCommandAction send = new SendEmailCommandAction(
                sendEmailInstructions, sendEmailDetails);
        // The action is dispatched and the screen closes at once, without waiting for the send to
        // finish.
        send.dispatchAction();
        Utils.say("Sending email");
        finish();
    }

    @Override
    public String getPositiveButtonText() {
        return getString(R.string.send);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_CONTACT_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // A cancelled pick or a result without a URI adds nothing.
                    if (data == null || data.getData() == null) {
                        return;
                    }
                    Cursor emailCursor = getContentResolver().query(
                            data.getData(),
                            new String[] { ContactsContract.CommonDataKinds.Email.DATA },
                            null, null, null);
                    if (emailCursor != null) {
                        try {

                            final int indexEmail = emailCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                            if (emailCursor.getCount() > 1) {
                                emailAddress.showContextMenu();
                                // Rewinds to before the first row so the loop visits every row,
                                // and each row's position (0 to count-1) is its slot in
                                // choiceList.
                                emailCursor.moveToPosition(-1);
                                String[] choiceList = new String[emailCursor.getCount()];
                                while (emailCursor.moveToNext()) {
                                    choiceList[emailCursor.getPosition()] = emailCursor
                                            .getString(indexEmail);
                                }
                            } else {
                                // moveToFirst is false on an empty cursor, so a contact with no
                                // email rows adds nothing.
                                if (emailCursor.moveToFirst()) {
                                    addEmailAddress(emailCursor
                                            .getString(indexEmail));
                                }
                            }

                        } finally {
                            // Runs on every path through the try, so the cursor is closed even if
                            // reading a row throws.
                            CursorUtils.closeCursorSafely(emailCursor);
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recipient:
                v.showContextMenu();
                break;
            case R.id.add_email:
                // The contact picker only opens once READ_CONTACTS is granted; a denial does
                // nothing, and a rationale request shows an alert holding the permission token.
                PermissionsUtilities.askForPermissions(this,
                        new PermissionsListner.IPermissionsListner() {
                            @Override
                            public void showPermissionRationale(PermissionToken token) {
                                PermissionsUtilities.showRationalPermissionAlert(SendNoteActivity.this, token);
                            }

                            @Override
                            public void showPermissionDenied(String name, boolean permanentlyDenied) {

                            }

                            @Override
                            public void showPermissionGranted(String name) {
                               pickContact();
                            }
                        }, Manifest.permission.READ_CONTACTS);

                break;
            case R.id.email_address_container:
                String to = emailAddress.getText() != null ? emailAddress
                        .getText().toString() : "";

                TextEntryDialog textEntryDialog = TextEntryDialog.newInstance(R.string.send_to,
                        new int[] { (R.id.edit_text) }, new String[] { to.length() > 0 ? to + "," : "" },
                        R.layout.edit_text_entry_form, 1);
                textEntryDialog.setOnDismissListener(this);
                DialogUtils.destroyAndShow(getSupportFragmentManager(), textEntryDialog);
                break;
            case R.id.subject:
                fillSubject();
                break;
            case R.id.message:
                fillMessage();
                break;

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (mContextMenu) {
            case CONTEXT_MENU_RECIPIENT:
                // Choosing a client label hides the address box, because sendEmail skips address
                // checks for those; choosing "Custom" shows it.
                recipient.setText(item.getTitle());
                if ("Client".equals(recipient.getText())
                        || "Billing Client".equals(recipient.getText())) {
                    UIUtil.hideViewWithAnimation(emailAddressContainer,
                            UIUtil.SLIDING_BOTTOM_ANIMATION);
                } else if ("Custom".equals(recipient.getText())) {
                    UIUtil.showViewWithAnimation(emailAddressContainer,
                            UIUtil.SLIDING_TOP_ANIMATION);
                }
                return true;
            case CONTEXT_MENU_EMAIL:
                // Adds the chosen menu title to the comma-separated address list.
                addEmailAddress(item.getTitle().toString());
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Without extras there is no note id to load, so the screen closes.
        if (bundle == null) {
            finish();
            return;
        }
        // Requires "note_id" to be present and stored as a Long; a missing or differently typed
        // extra fails at this cast.
        mNoteId = (Long) bundle.get("note_id");
        // mNoteId must be set before this call because onCreateLoader builds the NoteLoader from
        // it.
        initLoader();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        switch (v.getId()) {
            case R.id.recipient:
                mContextMenu = CONTEXT_MENU_RECIPIENT;
                // Cleared before the labels are added so only the current recipient choices are
                // shown.
                menu.clear();
                for (String email : emails) {
                    menu.add(email);
                }
                break;
            default:
                super.onCreateContextMenu(menu, v, menuInfo);
                break;
        }
    }

    @Override
    public Loader<Note> onCreateLoader(int id, Bundle args) {
        return new NoteLoader(this, mNoteId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.send_note_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cancel:
                finish();
                return true;
            case R.id.send:
                sendEmail();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * The dialog's positive button sends the email, the same as the send menu item.
     */
    @Override
    public boolean onPositiveButton() {
        sendEmail();
        return true;
    }

    @Override
    public void onPositiveClick(View view, int which) {
        // which equals the last argument given to TextEntryDialog.newInstance, and each case
        // copies the dialog's edit_text into the matching view.
        switch (which) {
            case 0:
                TextView msg = (TextView) view.findViewById(R.id.edit_text);
                message.setText(msg.getText());
                break;
            case 1:
                TextView email = (TextView) view.findViewById(R.id.edit_text);
                emailAddress.setText(email.getText());
                break;
            case 2:
                TextView subj = (TextView) view.findViewById(R.id.edit_text);
                subject.setText(subj.getText());
                break;
            default:
                break;
        }
    }

    /**
     * All view setup happens here, right after the layout is set, because the injected view fields
     * are used immediately after super.setContentView.
     */
    @Override
    public void setContentView(int id) {
        super.setContentView(id);
        loading.setVisibility(View.VISIBLE);
        recipient.setOnClickListener(this);
        addEmail.setOnClickListener(this);
        subject.setOnClickListener(this);
        message.setOnClickListener(this);
        // INVISIBLE keeps the container's space in the layout until "Custom" is chosen and it
        // slides in.
        emailAddressContainer.setVisibility(View.INVISIBLE);
        emailAddressContainer.setOnClickListener(this);
        // Makes showContextMenu on the recipient view reach onCreateContextMenu.
        registerForContextMenu(recipient);
    }

    /**
     * Only a positive button is shown, with the label from getPositiveButtonText.
     */
    @Override
    public boolean hasNegativeButton() {
        return false;
    }

    @Override
    public boolean hasPositiveButton() {
        return true;
    }

    /**
     * mNote.getJob() yields the job id that is looked up in the local jobs repository.
     */
    @Override
    public void onLoadFinished(Loader<Note> loader, Note data) {
        mNote = data;
        try {
            long jobId = mNote.getJob();
            mJob = (Job) GeoopApplication.dbFactory.getJobsRepository().queryForId(jobId);

        } catch (SQLException e) {
            // On a SQLException the error is only logged; mJob keeps its old value and fillData
            // still runs.
            Ln.e(e);
        }
        fillData();
    }

    @Override
    public void onLoaderReset(Loader<Note> loader) {

    }

    /**
     * A dialog's negative click changes nothing, so the fields keep their earlier text.
     */
    @Override
    public void onNegativeClick(int which) {

    }
}
