/*
 * Adds a charge under a parent note with little input. The parent note arrives as a serialized
 * string, the dialog suggests the quantity still left on it, and OK saves a copy of the parent as
 * a new child note through CreateModifyNoteLocalCommand. The parent is read from saved state when
 * present and otherwise from the arguments. It is serialized again in onSaveInstanceState so it
 * survives recreation. If it cannot be deserialized, an error alert is shown instead of the form.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteLocalCommand;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.Calendar;

public class QuickAddChargeDialog extends RoboSherlockDialogFragment {

    /**
     * Set in onCreateDialog before getAddDialog reads it; the add form is never built while it is
     * null.
     */
    private Note mParent;

    private Dialog getAddDialog() {
        View view = View.inflate(getActivity(), R.layout.quick_add_charge, null);
        final TextView quantity = (TextView) view.findViewById(R.id.quantity);
        final TextView description = (TextView) view.findViewById(R.id.description);
        // Suggests what is left to charge: the parent quantity minus the quantity already charged,
        // never below zero. For example, 5 and 3.5 give 1.5, while 2 and 3 give -1, which is shown
        // as 0.0.
        float fillQuantity = mParent.getQuantity() - mParent.getChargesQuantity();
        fillQuantity = fillQuantity > 0f ? fillQuantity : 0f;
        quantity.setText(String.valueOf(fillQuantity));
        //AlertDialog builder
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.charges_quick_add_title)
                .setView(view);

        //Positive button is the return action of the quick add action
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty field counts as "0", and text that Float cannot parse also becomes 0;
                // for example, "abc" gives 0.
                String q = !TextUtils.isEmpty(quantity.getText()) ? quantity.getText().toString() : "0";
                String d = description.getText() != null ? description.getText().toString() : "";
                float qty;
                try {
                    qty = Float.valueOf(q);
                } catch (NumberFormatException e) {
                    qty = 0f;
                }

                // The new note starts as a copy of the parent, so its other fields carry over; id
                // 0 marks it as new and the parent id links it back.
                Note note = DefaultFactory.copy(Note.class, mParent);
                note.setId(0L);
                note.setParentId(mParent.getId());
                note.setQuantity(qty);
                // An empty description falls back to the parent's description.
                note.setDescription(TextUtils.isEmpty(d) ? mParent.getDescription() : d);
                note.setInvoice(false);
                note.setStatus(Note.Status.DEFAULT.toString());
                note.setUser(GeoopSession.getUserId());
                // The start time is the current time in whole seconds; for example, 12,345 ms
                // becomes 12.
                note.setStartTime(Calendar.getInstance().getTimeInMillis() / 1000L);

                CreateModifyNoteLocalCommand command = new CreateModifyNoteLocalCommand(note, 1);
                command.dispatchAction();
                dismiss();
            }
        });
        //Negative button cancels the action
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        return builder.create();
    }

    public static QuickAddChargeDialog newInstance(Note parent) {
        Bundle args = new Bundle();
        args.putString("note_data", DefaultFactory.serialize(parent));
        QuickAddChargeDialog dialog = new QuickAddChargeDialog();
        dialog.setArguments(args);
        return dialog;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Saved state takes precedence over the arguments, and both use the "note_data" key.
        Bundle options = savedInstanceState != null ? savedInstanceState : getArguments();
        mParent = DefaultFactory.deserialize(options.getString("note_data"), Note.class);

        if (mParent == null)
            return Utils.getAlert(getActivity(), "Sorry an error has occurred. Unable to add charge");

        return getAddDialog();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Serialized under the same key that onCreateDialog reads back.
        outState.putString("note_data", DefaultFactory.serialize(mParent));

    }
}
