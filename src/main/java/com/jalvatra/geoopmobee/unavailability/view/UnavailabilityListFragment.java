/*
 * Shows leave (unavailability) entries in a pull-to-refresh list, with staff filtering, bulk
 * select and delete, and add or edit through AddEditUnavailibilityView. The presenter created in
 * onCreateView loads the data and calls back into this view's contract methods. initLeaveAdapter
 * installs the full list and rebuilds the staff filter entries. leaveList holds every loaded
 * leave, while filteredLeaves holds the subset for the chosen staff as the same objects. The
 * adapter shows one list or the other depending on whether the first filter entry, "Everyone", is
 * selected, and results from edits and additions come back through onActivityResult and are
 * patched into both lists.
 */
package com.jalvatra.geoopmobee.unavailability.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.unavailability.model.pojo.Leave;
import com.jalvatra.geoopmobee.unavailability.model.pojo.StaffLeave;
import com.jalvatra.geoopmobee.unavailability.presenter.UnavailabilityContract;
import com.jalvatra.geoopmobee.unavailability.presenter.UnavailabilityPresenter;
import com.jalvatra.geoopmobee.unavailability.view.adapter.LeaveAdapter;
import com.jalvatra.geoopmobee.unavailability.view.adapter.LeaveClickedCallback;
import com.jalvatra.geoopmobee.unavailability.view.filter.FilterSelectedCallback;
import com.jalvatra.geoopmobee.unavailability.view.filter.LeaveFilter;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import java.util.ArrayList;
import java.util.List;

public class UnavailabilityListFragment extends GpFragment implements
        UnavailabilityContract.UnavailbilityViewContract, LeaveClickedCallback,
        FilterSelectedCallback, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell an edit
     * result from an add result.
     */
    public static final int ADD_LEAVE = 99;
    public static final int EDIT_LEAVE = 88;

    private static final String FILTER_PREFIX = "Showing: ";

    public static UnavailabilityListFragment newInstance() {
        return new UnavailabilityListFragment();
    }


    @BindView(R.id.unavailbility_list)
    public RecyclerView unavailbilityListRecyclerView;

    @BindView(R.id.LEAVE_LIST_EMPTY_VIEW)
    public TextView LEAVELISTEMPTYVIEW;

    @BindView(R.id.progress)
    public ProgressBar progress;

    @BindView(R.id.current_filter)
    public TextView currentFilter;

    @BindView(R.id.filter)
    public LinearLayout filter;


    @BindView(R.id.NOTE_SELECT_ALL_TV)
    public TextView selectAllText;

    @BindView(R.id.NOTE_DELETE_ALL_TV)
    public TextView deleteTextView;

    @BindView(R.id.pullToRefresh)
    public SwipeRefreshLayout pullToRefresh;


    public UnavailabilityContract.UnavailbilityPresenterContract presenter;

    /**
     * Full list as handed over by the presenter; the adapter is built on this same instance. It
     * stays null until initLeaveAdapter runs.
     */
    public List<Leave> leaveList;
    //Will be used for filtering
    public List<Leave> filteredLeaves = new ArrayList<>();
    //This has all staff for filtering
    public List<StaffLeave> staffLeaves = new ArrayList<>();

    /**
     * Stored so onDestroyView can clear the bound widget fields.
     */
    public Unbinder unbinder;

    /**
     * Records only the last Select All toggle, not the selection state of individual items.
     */
    private boolean selectAll;

    public LeaveAdapter leaveAdapter;


    /**
     * Adapter position of the leave opened for editing, read back when the edit result arrives.
     */
    private int currentPosition;

    private MenuItem addLeave;

    private LinearLayoutManager layoutManager;



    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Without this, onCreateOptionsMenu is never called and the add-leave menu item never
        // appears.
        setHasOptionsMenu(true);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.unavailbility_list, container, false);
        // Binding must come before the listener line, because pullToRefresh is null until bind
        // fills it.
        unbinder = ButterKnife.bind(this, view);
        presenter = new UnavailabilityPresenter(this);
        pullToRefresh.setOnRefreshListener(this);
        return view;
    }


    @OnClick(R.id.filter)
    public void onFilterClicked() {
        //Open Filter Dialog
        showFilter();


    }

    private void addTextToFilter(String text) {

        // Example: the "Everyone" entry is shown as "Showing: Everyone".
        currentFilter.setText(FILTER_PREFIX + text);
    }

    private void showFilter() {
        // The dialog receives the current staffLeaves list and this fragment as its callback, and
        // its choice returns through onFilterSelected.
        LeaveFilter filter = new LeaveFilter(staffLeaves, this);
        DialogUtils.destroyAndShow(getFragmentManager(), filter);
    }

    @OnClick(R.id.NOTE_SELECT_ALL_TV)
    public void onSelectAllTextClicked() {

        // The toggle applies to every leave in the full list, including ones hidden by an active
        // filter, then the whole adapter is redrawn.
        if (selectAll) {
            for (Leave leave : leaveList)
                leave.setSlected(false);
            selectAll = false;
            selectAllText.setText("Select All");
        } else {
            for (Leave leave : leaveList)
                leave.setSlected(true);
            selectAll = true;
            selectAllText.setText("UnSelect All");
        }
        leaveAdapter.notifyDataSetChanged();

    }


    @OnClick(R.id.NOTE_DELETE_ALL_TV)
    public void onDeleteTextViewClicked() {

        // The full list is passed; choosing which leaves to delete is left to the presenter.
        presenter.deleteLeaves(leaveList);
    }

    @Override
    public void deleteFromUi() {
        // Matches are collected first and removed afterwards, because removing from leaveList
        // inside the for-each loop would throw ConcurrentModificationException. They are removed
        // from filteredLeaves as well so the filtered view stays in step.
        List<Leave> toDelete = new ArrayList<>();
        for (Leave leave : leaveList) {
            if (leave.isSlected()) {
                toDelete.add(leave);
            }
        }
        leaveList.removeAll(toDelete);
        filteredLeaves.removeAll(toDelete);
        leaveAdapter.notifyDataSetChanged();
        // The empty check is on the full list, so a filtered view can be empty without the empty
        // message appearing.
        if (leaveList.size() == 0)
            emptyListShow(true);
    }

    @Override
    public void deleteFromUiExcept(List<String> ids) {
        List<Leave> toDelete = new ArrayList<>();
        for (Leave leave : leaveList) {
            // Selected leaves whose id appears in ids are kept; all other selected leaves are
            // removed.
            if (leave.isSlected() && !ids.contains(leave.getId())) {
                toDelete.add(leave);
            }
        }
        leaveList.removeAll(toDelete);
        filteredLeaves.removeAll(toDelete);
        leaveAdapter.notifyDataSetChanged();
        if (leaveList.size() == 0)
            emptyListShow(true);
    }


    @Override
    public void initLeaveAdapter(List<Leave> leavelist) {

        // Keeps the presenter's list instance rather than a copy, so leaveList and the adapter
        // start on the same list.
        this.leaveList = leavelist;
        leaveAdapter = new LeaveAdapter(leavelist, getActivity(), this);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayout.VERTICAL, false);
        unavailbilityListRecyclerView.setLayoutManager(layoutManager);
        unavailbilityListRecyclerView.setHasFixedSize(true);
        unavailbilityListRecyclerView.setNestedScrollingEnabled(false);
        unavailbilityListRecyclerView.setAdapter(leaveAdapter);

        // Rebuilding the staff entries here resets the filter to "Everyone" whenever a new list is
        // installed.
        getStaffForFilter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls every bound widget, so the fragment holds no views after they are
        // destroyed.
        unbinder.unbind();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == EDIT_LEAVE) {

            Leave item = (Leave) data.getSerializableExtra("leave_string_key");
            // Index 0 of staffLeaves is the "Everyone" entry. When it is selected the adapter
            // shows leaveList, otherwise filteredLeaves, so currentPosition indexes whichever list
            // is on screen.
            List<Leave> shown = staffLeaves.get(0).isSelected() ? leaveList : filteredLeaves;
            // set returns the replaced object, and because both lists hold the same Leave
            // instances, indexOf(old) finds its slot in leaveList. Example: filtered position 2
            // may be full-list position 7, and both slots get the edited item.
            Leave old = shown.set(currentPosition, item);
            if (shown != leaveList)
                leaveList.set(leaveList.indexOf(old), item);
            leaveAdapter.notifyItemChanged(currentPosition);

        } else if (resultCode == Activity.RESULT_OK && requestCode == ADD_LEAVE) {
            Leave item = (Leave) data.getSerializableExtra("leave_string_key");
            // With no list yet, or an empty one, a fresh list and adapter are installed, which
            // also resets staffLeaves to a selected "Everyone" entry alone. The empty message is
            // then hidden.
            if (leaveList == null || leaveList.size() == 0) {
                leaveList = new ArrayList<>();
                initLeaveAdapter(leaveList);
                emptyListShow(false);
            }
            // New leaves go on top, so index 0 here must match the notifyItemInserted(0) used
            // when no filter is active.
            leaveList.add(0, item);
            // Under an active filter the filter is reapplied to rebuild filteredLeaves, so the new
            // leave appears only if its staff id matches a selected entry.
            if (staffLeaves.get(0).isSelected())
                leaveAdapter.notifyItemInserted(0);
            else
                onFilterSelected(staffLeaves);


        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_leave_menu, menu);
        addLeave = menu.findItem(R.id.add_leave);
        GeoopSession.getInstance().getLoggedUser().getPermissions();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.add_leave:
                // The add screen is started with no extra, and its result returns under ADD_LEAVE.
                startActivityForResult(new Intent(getActivity(), AddEditUnavailibilityView.class), ADD_LEAVE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void emptyListShow(boolean isEmpty) {
        if (isEmpty)
            LEAVELISTEMPTYVIEW.setVisibility(View.VISIBLE);
        else
            LEAVELISTEMPTYVIEW.setVisibility(View.GONE);
    }

    @Override
    public void progressBarShow(boolean isShowing) {
        if (isShowing)
            progress.setVisibility(View.VISIBLE);
        else
            progress.setVisibility(View.GONE);
    }

    @Override
    public void onLeaveClicked(Leave leave, int position) {
        // The label returned by interaction is passed to endInteraction, so the logged interaction
        // spans only the launch and not the edit itself.
        String label = EventLogger.INSTANCE.interaction("OnLeaveClicked");
        Intent intent = new Intent(getActivity(), AddEditUnavailibilityView.class);
        // The position must be stored before launching, because the result arrives later in
        // onActivityResult.
        currentPosition = position;
        // The Leave travels as a Serializable extra under the same key the result is read from.
        intent.putExtra("leave_string_key", leave);
        startActivityForResult(intent, EDIT_LEAVE);
        EventLogger.INSTANCE.endInteraction(label);
    }

    private void getStaffForFilter() {
        staffLeaves = new ArrayList<StaffLeave>();


        // A "Everyone" entry with id "-1" is placed at index 0 and starts selected; the rest of
        // the class treats a selected index 0 as "no filter".
        StaffLeave today = new StaffLeave("-1", "Everyone");
        today.setSelected(true);

        staffLeaves.add(today);

        for (Leave leave : leaveList) {
            StaffLeave staffLeave = new StaffLeave(leave.getStaff_id(), leave.getStaff_name());
            // contains compares with StaffLeave.equals, so whether several leaves of one staff
            // member collapse into a single entry depends on that method.
            if (!staffLeaves.contains(staffLeave))
                staffLeaves.add(staffLeave);
        }
        addTextToFilter(staffLeaves.get(0).getName());


    }

    @Override
    public void onRefresh() {
        presenter.refreshList();
    }

    @Override
    public void onFinishRefresh() {
        // Stops the swipe spinner that appeared when onRefresh was triggered.
        pullToRefresh.setRefreshing(false);
    }

    @Override
    public void onFilterSelected(List<StaffLeave> staff) {

        //We need to filter List now
        staffLeaves = staff;
        //If No filter is selected
        if (staffLeaves.get(0).isSelected()) {
            leaveAdapter.setLeaveList(leaveList);
            leaveAdapter.notifyDataSetChanged();
            addTextToFilter(staffLeaves.get(0).getName());

        } else {
            //First Clear filteredLeaves
            filteredLeaves.clear();

            String selectedName = "";
            boolean noOneSelected = true;
            // Each selected entry appends its name and adds every leave with a matching staff id.
            // The adapter is pointed at filteredLeaves on each pass, so after the loop it shows
            // the collected subset.
            for (StaffLeave leaver : staffLeaves) {
                if (leaver.isSelected()) {
                    noOneSelected = false;
                    selectedName += leaver.getName() + ",";
                    for (Leave leave : leaveList) {
                        if (leave.getStaff_id().equals(leaver.getId())) {
                            filteredLeaves.add(leave);
                        }
                    }
                }
                leaveAdapter.setLeaveList(filteredLeaves);
                leaveAdapter.notifyDataSetChanged();

            }
            // The trailing comma is trimmed: selecting Ann and Bo builds "Ann,Bo," and shows
            // "Showing: Ann,Bo". With nothing selected, filteredLeaves stays empty and the label
            // reads "Showing: No one".
            if (noOneSelected) {
                selectedName = "No one";
            } else
                selectedName = selectedName.substring(0, selectedName.length() - 1);

            addTextToFilter(selectedName);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getSherlockActivity().getSupportActionBar().setTitle("Unavailability List");

        EventLogger.INSTANCE.recordLifecycle(
                "UnavailabilityListFragment",
                "Started"
        );

        // Starting the presenter here requests data each time the fragment starts, after its views
        // have been bound in onCreateView.
        presenter.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the title from onStart so it is applied on every resume, including resumes not
        // preceded by onStart.
        getSherlockActivity().getSupportActionBar().setTitle("Unavailability List");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventLogger.INSTANCE.recordLifecycle(
                "UnavailabilityListFragment",
                "Stopped"
        );
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void fillData() {

    }

    @Override
    public void initLoaders() {

    }
}
