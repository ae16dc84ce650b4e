/*
 * Dialog fragment for adding a quantity of time or parts under an existing note, using plus and
 * minus buttons on a counter. The parent note and starting quantity travel as "parent" and
 * "quantity" bundle entries. The same keys serve the creation arguments and the saved state, so
 * onCreateDialog can read from either. When confirmed, the dialog copies the parent, turns the
 * copy into a child entry carrying the chosen quantity, the current time and the session user, and
 * dispatches it to CreateModifyNoteLocalCommand.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteLocalCommand;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.Calendar;

public class AddActualDialogFragment extends DialogFragment implements OnClickListener {

    /**
     * Shows mQuantity as text, and the confirm handler parses the quantity back from this view.
     */
    private TextView countView;

    /**
     * Boxed so null can mean "not loaded yet"; getQuantity fills it only while it is null.
     */
    private Float mQuantity;

    private Note mParent;

    private void bindView(View v) {
        v.findViewById(R.id.add).setOnClickListener(this);
        TextView title = ((TextView) v.findViewById(R.id.title));
        // Only the TIME note type gets the time title; every other type is treated as a part.
        if (mParent.getNoteTypeEnumerated() == Note.NoteType.TIME) {
            title.setText(R.string.quote_action_add_time);
        } else {
            title.setText(R.string.quote_action_add_actual_part);
        }

        v.findViewById(R.id.remove).setOnClickListener(this);
        countView = (TextView) v.findViewById(R.id.count);
        countView.setText(String.valueOf(mQuantity));
    }

    /**
     * Fills mParent from the bundle only when it is still null, so a parent already held is never
     * replaced.
     */
    private Note getParent(Bundle icicle) {
        if (mParent == null && icicle != null) {
            mParent = DefaultFactory.deserialize(icicle.getString("parent"), Note.class);
        }
        return mParent;
    }

    /**
     * Reads the bundle only while mQuantity is null; once set, the in-memory value wins over the
     * bundle.
     */
    private float getQuantity(Bundle icicle) {
        if (mQuantity == null) {
            mQuantity = icicle.getFloat("quantity");
        }
        return mQuantity;
    }

    /**
     * The parent is stored as a serialized string, so it must survive DefaultFactory.serialize and
     * deserialize unchanged.
     */
    public static AddActualDialogFragment newInstance(float quantity, Note parent) {
        Bundle args = new Bundle();
        AddActualDialogFragment fragment = new AddActualDialogFragment();
        fragment.setQuantity(quantity, args);
        fragment.setParent(parent, args);
        fragment.setArguments(args);
        return fragment;
    }

    private void setParent(Note parent, Bundle args) {
        args.putString("parent", DefaultFactory.serialize(parent));
    }

    private void setQuantity(float quantity, Bundle args) {
        args.putFloat("quantity", quantity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                // Each press adds 1, and the result is capped at Float.MAX_VALUE, so 2.0 becomes
                // 3.0.
                mQuantity = Math.min(mQuantity + 1, Float.MAX_VALUE);
                countView.setText(String.valueOf(mQuantity));
                break;
            case R.id.remove:
                // Each press takes 1 away but never goes below 0; at 0.0 a press leaves 0.0.
                mQuantity = Math.max(0, mQuantity - 1);
                countView.setText(String.valueOf(mQuantity));
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the saved state is used instead of the original arguments, so the
        // counter keeps the value the user had reached.
        if (savedInstanceState != null) {
            getParent(savedInstanceState);
            getQuantity(savedInstanceState);
        } else {
            getParent(getArguments());
            getQuantity(getArguments());
        }
        View dialog = View.inflate(getActivity(), R.layout.quick_add_actual, null);
        bindView(dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(getString(R.string.add_actual_dialog_title));
        builder.setView(dialog);
        // The null listener is replaced in onStart by a handler that can keep the dialog open.
        builder.setPositiveButton("OK", null);
        builder.setNegativeButton("CANCEL", null);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume and asks for the soft keyboard to be shown whenever the dialog
        // window has focus.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        setParent(mParent, outState);
        setQuantity(mQuantity, outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Own positive button handler, so the dialog stays open on an invalid quantity
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positive = d.getButton(Dialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CharSequence count = countView.getText();
                        // The text always comes from String.valueOf(mQuantity), for example "3.0",
                        // so it parses back to the same float.
                        float parseFloat = Float.valueOf(count != null ? count.toString() : "0");
                        if (parseFloat <= 0) {
                            Utils.say("Quantity cannot be equal or less than 0.");
                        } else {
                            // The parent's copied fields are overwritten so that the new note is
                            // saved as a separate child entry. The ids from the parent are reset
                            // to 0, invoicing is cleared and the status is set to default.
                            Note note = DefaultFactory.copy(Note.class, mParent);
                            note.setId(0L);
                            // Dividing by 1000 as longs gives whole seconds, so 90,500 ms becomes
                            // 90.
                            note.setStartTime(Calendar.getInstance().getTimeInMillis() / DateUtils.SECOND_IN_MILLIS);
                            note.setQuantity(parseFloat);
                            note.setParentId(mParent.getId());
                            note.setInvoice(false);
                            note.setStatus(Note.Status.DEFAULT.toString());
                            note.setUser(GeoopSession.getUserId());
                            note.setInvoiceId(0L);
                            Float unitCost = note.getUnitCost();
                            // The total is set only when the copied note has a unit cost; for
                            // example, 25.0 × 3.0 gives 75.0.
                            if (unitCost != null) {
                                float quantity = note.getQuantity();
                                float total = unitCost * quantity;
                                note.setTotal(total);
                            }
                            // Mode 1 is the value the timer screen also passes when it creates a
                            // new note.
                            CreateModifyNoteLocalCommand notesHandler = new CreateModifyNoteLocalCommand(note, 1);
                            notesHandler.dispatchAction();
                            dismiss();
                        }
                    }
                });
            }
        }

    }
}
