/*
 * Lets the user link a visit to the note and shows the chosen visit's label, dates and assignee.
 * The current visit is held in mVisit and comes from a VisitListDialog selection, from
 * VisitLoader, or from saved state. fillData copies it into the shared note and switches between
 * the "select" prompt and the details panel. The loader is restarted on creation, on
 * onDataChanged, and on any "/notes/" broadcast received while the fragment is resumed.
 */
package com.jalvatra.geoopmobee.notes;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.VisitLoader;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.VisitListDialog;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.ui.views.AvatarImageView;
import com.jalvatra.geoopmobee.utils.ViewUtils;

import roboguice.inject.InjectView;

public class NoteVisitFragment extends NoteObserverFragment implements View.OnClickListener,
        VisitListDialog.OnVisitSelectedListener, LoaderManager.LoaderCallbacks<Visit> {

    /**
     * Bundle key under which mVisit is saved and restored.
     */
    private static final String kVisit = "Visit";
    private static final int VISIT_LOADER = 123412341;
    @InjectView(R.id.select_visit)
    private TextView selectVisit;

    private Visit mVisit;

    @InjectView(R.id.avatar)
    private AvatarImageView avatar;

    @InjectView(R.id.assignee)
    private TextView assignee;

    @InjectView(R.id.dates)
    private TextView dates;

    @InjectView(R.id.label)
    private TextView label;

    @InjectView(R.id.visit_container)
    private View container;

    private int mAssignedTextColor;
    private int mUnassignedTextColor;

    @Override
    public void fillData() {

        Note currentNote = getNote();

        if (currentNote == null) {
            return;

        }
        boolean shouldSelect = false;

        if (mVisit != null) {
            // The note gets a new Visit object carrying only the id, not the loaded visit itself.
            currentNote.setVisit(new Visit(mVisit.getId()));
            label.setText(mVisit.getLabel());

            CharSequence start = ViewUtils.getVisitSpannedDates(mVisit.getStartTime(),
                    mVisit.getEndTime());

            dates.setText(start);

            User user = mVisit.getUser();
            avatar.bindUserModel(user);

            String visitor_text = ModelUtils.getUserDisplayNameWithPrefixForFullNameWhenAvailable(user,
                    "ASSIGNED: ");

            assignee.setText(visitor_text);

            // This compares the displayed text, so the unassigned colour applies only when the
            // helper returns exactly "UNASSIGNED".
            if (visitor_text.equals("UNASSIGNED")) {
                assignee.setTextColor(mUnassignedTextColor);
            } else {
                assignee.setTextColor(mAssignedTextColor);
            }

            shouldSelect = false;
        } else {
            currentNote.setVisit(null);
            shouldSelect = true;

        }
        selectVisit.setVisibility(shouldSelect ? View.VISIBLE : View.GONE);
        // Exactly one of the prompt and the details panel is visible at any time.
        container.setVisibility(shouldSelect ? View.GONE : View.VISIBLE);
    }

    private void restartLoader() {
        Note currentNote = getNote();
        if (currentNote == null) {
            return;
        }
        Intent intent = getActivity().getIntent();

        // An intent without a "mode" extra counts as mode 1.
        int mode = 1;
        if (intent != null) {
            mode = intent.getIntExtra("mode", 1);
        }

        Visit visit = currentNote.getVisit();
        long id = 0;

        if (visit != null) {
            id = visit.getId();
        }

        // outside mode 0 the last selected visit is taken from preferences
        if (mode != 0) {
            id = Preferences.getLong("visit_id", getActivity(), 0);
        }

        // With no positive id no load starts, so mVisit and the screen keep whatever they showed
        // before.
        if (id > 0) {
            Bundle bundle = new Bundle();
            bundle.putLong("visit_id", id);

            getLoaderManager().restartLoader(VISIT_LOADER, bundle, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restartLoader();

        if (savedInstanceState != null) {
            // A VisitListDialog restored after recreation still holds a listener from the old
            // fragment instance, so it is pointed back at this one.
            Fragment fragment = getFragmentManager().findFragmentByTag("dialog");
            if (fragment instanceof VisitListDialog) {
                ((VisitListDialog) fragment).setOnVisitSelectedListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        // Both the prompt and the details panel open the picker, but only once a note exists,
        // since the dialog is built for the note's job.
        if ((id == R.id.select_visit || id == R.id.visit_container) && getNote() != null) {
            VisitListDialog dialog = VisitListDialog.newInstance(getNote().getJob());
            dialog.setOnVisitSelectedListener(this);
            DialogUtils.destroyAndShow(getFragmentManager(), dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String serialized = savedInstanceState.getString(kVisit);
            if (serialized != null) {
                mVisit = DefaultFactory.deserialize(serialized, Visit.class);
            }
        }
    }

    @Override
    public Loader<Visit> onCreateLoader(int loaderId, Bundle bundle) {
        // The bundle is the one built in restartLoader, so "visit_id" is always present and
        // positive.
        long visitId = bundle.getLong("visit_id");
        return new VisitLoader(getActivity(), visitId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.note_visit_fragment, container, false);
        return view;
    }

    @Override
    public void onDataChanged() {
        restartLoader();
    }

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts trigger reloads only while
     * the fragment is resumed.
     */
    private GeoopBroadcastReceiver mReceiver = new GeoopBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartLoader();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        mReceiver.unregister(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        GeoopBroadcastReceiver.register(getActivity(), "/notes/.*", mReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mVisit may be null here; onCreate skips deserializing when no string is found under the
        // key.
        outState.putString(kVisit, DefaultFactory.serialize(mVisit));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        container.setOnClickListener(this);
        Resources resources = getActivity().getResources();
        // The colours must be set before fillData runs, because fillData applies them to the
        // assignee text.
        mAssignedTextColor = resources.getColor(R.color.gp_light_blue);
        mUnassignedTextColor = resources.getColor(R.color.cta_dark_green);
        selectVisit.setOnClickListener(this);
    }

    @Override
    public void onVisitSelected(Visit visit) {
        mVisit = visit;
        fillData();
        long id = mVisit != null ? mVisit.getId() : 0;
        // Clearing the selection stores 0, which restartLoader then treats as "nothing to load"
        // outside mode 0.
        Preferences.setLong("visit_id", getActivity(), id);
    }

    @Override
    public void onLoadFinished(Loader<Visit> loader, Visit data) {
        // A null load result leaves the current visit in place instead of clearing it.
        if (data != null) {
            mVisit = data;
        }
        fillData();
    }

    @Override
    public void onLoaderReset(Loader<Visit> loader) {

    }

}
