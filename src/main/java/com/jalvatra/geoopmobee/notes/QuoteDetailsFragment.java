/*
 * Shows the host note's quantity, total, charges quantity and charges total to one decimal, plus
 * its description. While the fragment is resumed, a content observer on the note URI re-reads the
 * note from the parent and refills the views. The observer is registered in onResume and removed
 * in onPause. Tapping the description opens a text entry dialog, and its positive result writes
 * the new text to both the view and the note.
 */
package com.jalvatra.geoopmobee.notes;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.dialogs.ITextEntryDialog;
import com.jalvatra.geoopmobee.dialogs.TextEntryDialog;

import java.util.Locale;

import roboguice.inject.InjectView;

public class QuoteDetailsFragment extends RoboSherlockFragment implements ITextEntryDialog {

    private INoteFragment mParent;

    private Note mNote;

    @InjectView(R.id.quote_quantity)
    private TextView quote_quantity;

    @InjectView(R.id.quote_total)
    private TextView quote_total;

    @InjectView(R.id.costs_quantity)
    private TextView cost_quantity;

    @InjectView(R.id.costs_total)
    private TextView cost_total;

    @InjectView(R.id.description)
    private TextView description;

    /**
     * True only while fillData runs; the observer ignores changes seen during that window.
     */
    private boolean mSelfUpdate;

    private static final int REQUEST_DESCRIPTION = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mParent = (INoteFragment) activity;
        mNote = mParent.getNote();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.quote_details_fargment, container,
                false);
    }

    /**
     * One decimal, with Locale.ENGLISH always giving a '.' separator: 2.46 shows "2.5".
     */
    private final static String format = "%.1f";

    /**
     * The handler on the main looper makes onChange, and so fillData, run on the UI thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(
            Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (!mSelfUpdate) {
                // The note is fetched again because the parent may now hold a different instance.
                mNote = mParent.getNote();
                fillData();
            }
        }
    };

    @Override
    public void onViewCreated(View view,
            Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        description.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mNote == null) {
                    return;
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Any earlier "dialog" fragment is removed so only one is shown, and back-stack
                // entry lets Back close it.
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // The dialog starts with the current description; REQUEST_DESCRIPTION tags the
                // result for onPositiveClick.
                TextEntryDialog dialog = TextEntryDialog.newInstance(
                        R.string.description_hint, new int[] {
                            R.id.content
                        }, new String[] {
                            mNote.getDescription()
                        }, R.layout.single_text_multiline,
                        REQUEST_DESCRIPTION);
                dialog.setOnDismissListener(QuoteDetailsFragment.this);
                dialog.show(ft, "dialog");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void onPositiveClick(View contentView, int requestCode) {
        // The note is updated in memory only; nothing here saves it.
        if (requestCode == REQUEST_DESCRIPTION) {
            TextView cv = (TextView)contentView.findViewById(R.id.content);
            String text = "";
            if (cv.getText() != null) {
                text = cv.getText().toString();
            }

            description.setText(text);
            mNote.setDescription(text);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing true also reports changes to URIs beneath the note content URI.
        getActivity().getContentResolver().registerContentObserver(
                DefaultContract.Note.CONTENT_URI, true, observer);
        fillData();
    }

    /**
     * Cancel leaves the description unchanged.
     */
    @Override
    public void onNegativeClick(int requestCode) {

    }

    /**
     * With no note the views are left as they are.
     */
    private void fillData() {
        if (mNote != null) {
            mSelfUpdate = true;
            quote_quantity.setText(String.format(Locale.ENGLISH,
                    format, mNote.getQuantity()));
            quote_total.setText(String.format(Locale.ENGLISH,
                    format, mNote.getTotal()));

            cost_quantity.setText(String.format(Locale.ENGLISH,
                    format, mNote.getChargesQuantity()));
            cost_total.setText(String.format(Locale.ENGLISH,
                    format, mNote.getChargesTotal()));

            description.setText(mNote.getDescription());
            mSelfUpdate = false;
        }
    }

    public static QuoteDetailsFragment newInstance() {
        QuoteDetailsFragment fragment = new QuoteDetailsFragment();

        return fragment;
    }
}
