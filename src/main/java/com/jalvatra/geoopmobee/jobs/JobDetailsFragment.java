/*
 * Shows one job's details in a fragment. setJob stores the job, and fillData copies its title,
 * reference, order number, priority, clients, address, description, status and visits into
 * injected views, switching between the empty placeholder and the job sheet. Each non-deleted
 * visit gets an inflated row whose holder sits in the row's plain tag and whose Visit is stored
 * under R.id.visit, so the shared onClick can route taps by view id. One java.util.Timer drives
 * per-second counters for rows carrying the user's timer note; it is replaced on each rebind and
 * cancelled when the view is destroyed. Status changes come back from JobStatusDialog through
 * onStatusSelected, which saves the job locally and redraws.
 */
package com.jalvatra.geoopmobee.jobs;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.JobMetadata;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.Status;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.service.Jobs.CreateModifyJobLocalCommandAction;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteLocalCommand;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.dialogs.JobStatusDialog;
import com.jalvatra.geoopmobee.maps.GPMapActivity;
import com.jalvatra.geoopmobee.notes.EditTimerActivity;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.ui.views.AvatarImageView;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.ViewUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Serves as both the click listener for the tappable views in the sheet and the status dialog's
 * callback, so those actions arrive at this one instance.
 */
public class JobDetailsFragment extends RoboSherlockFragment implements
		View.OnClickListener, JobStatusDialog.OnStatusSelectedListener {

	@InjectView(R.id.current_status_container)
	private View mSetStatus;

	@InjectView(R.id.visits_container)
	private LinearLayout visitsContainer;

	@InjectView(R.id.title)
	private TextView title;

	@InjectView(R.id.visit_label)
	private TextView address;

	@InjectView(R.id.description)
	private TextView description;

	@InjectView(R.id.descriptionmeasurement)
	private TextView descriptionMeasurementView;

	@InjectView(R.id.more)
	private View more;

	@InjectView(R.id.start_time)
	private TextView client;

	@InjectView(R.id.billing_client_container)
	private View billingClientContainer;

	@InjectView(R.id.billing_client)
	private TextView billingClient;

	@InjectView(R.id.current_status)
	private TextView currentStatus;

	@InjectView(R.id.directions)
	private View directions;

	@InjectView(R.id.copy_address)
	private View copyAddress;

	@InjectView(R.id.add_visit)
	private View addVisit;

	@InjectView(R.id.all_visits)
	private TextView allVisits;

	@InjectView(R.id.map)
	private View map;

	@InjectView(R.id.job_sheet)
	private View jobSheet;

	@InjectView(R.id.empty)
	private View empty;

	@InjectView(R.id.statusImage)
	private ImageView statusImage;

	@InjectView(R.id.search_progress)
	private View searchProgress;

	@InjectView(R.id.priorityTextField)
	private TextView priorityTextField;

	@InjectView(R.id.priorityLayoutView)
	private View priorityLayoutView;

	@InjectView(R.id.orderNumberTextField)
	private TextView orderNumberTextField;

	@InjectView(R.id.orderNumberLayoutView)
	private View orderNumberLayoutView;

	@InjectView(R.id.referenceTextField)
	private TextView referenceTextField;

	@InjectView(R.id.referenceLayoutView)
	private View referenceLayoutView;

	/**
	 * The job being shown; null means the empty placeholder is displayed. It is set through
	 * setJob, and the click handlers read it directly.
	 */
	private Job mJob;
	/**
	 * Cached status dialog, created or found lazily by getStatusDialog and reused afterwards.
	 */
	private JobStatusDialog mStatusDialog;

	/**
	 * Toggle state for the "more" button; it starts collapsed, matching the three-line limit
	 * applied when collapsing.
	 */
	private boolean isDescriptionExpanded = false;
	/**
	 * Both colours are read from resources in onViewCreated, so bindVisit relies on running after
	 * the view is created.
	 */
	private int mAssignedTextColor;
	private int mUnassignedTextColor;

	/**
	 * Owns every UpdateTimer task currently ticking. A cancelled java.util.Timer cannot schedule
	 * again, so bindVisits creates a new one after cancelling.
	 */
	private Timer mTimer = new Timer();

	public static JobDetailsFragment newInstance() {
		JobDetailsFragment fr = new JobDetailsFragment();
		return fr;
	}

	/**
	 * Starts an insert screen for a visit built with id 0, using request code 2. Because it goes
	 * through the activity's startActivityForResult, the result arrives at the activity, not this
	 * fragment.
	 */
	public void addVisit() {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setData(DefaultContract.Visit.buildVisitIdUri(0L));
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		getActivity().startActivityForResult(intent, 2);
	}

	/**
	 * Fills one visit row. The row must already carry a VisitViewHolder as its plain tag, which
	 * bindVisits sets by constructing the holder first. Resetting the id to R.id.visit_view lets
	 * onClick recognise any row.
	 */
	private void bindVisit(Visit visit, View view) {

		view.setTag(R.id.visit, visit);

		view.setId(R.id.visit_view);
		view.setOnClickListener(this);

		VisitViewHolder holder = (VisitViewHolder) view.getTag();

		holder.dates.setText(ViewUtils.getVisitSpannedDates(
				visit.getStartTime(), visit.getEndTime()));
		holder.duration.setText(ViewUtils.getVisitSpannedDuration(
				visit.getStartTime(), visit.getEndTime()));
		holder.description.setText(visit.getDetails());
		holder.label.setText(visit.getLabel());

		User user = visit.getUser();

		String assignedLabel = ModelUtils
				.getUserDisplayNameWithPrefixForFullNameWhenAvailable(user,
						"ASSIGNED: ");

		holder.assignee.setText(assignedLabel);

		// Only an exact "UNASSIGNED" label gets the unassigned colour; every other label gets the
		// assigned colour.
		holder.assignee
				.setTextColor(assignedLabel.equals("UNASSIGNED") ? mUnassignedTextColor
						: mAssignedTextColor);

		holder.avatar.bindUserModel(user);

		// A sync status of 0 hides the in-transit label; any other value shows it with the text
		// from ServiceManager.
		holder.syncStatus
				.setVisibility(visit.getSynchStatus() == 0 ? View.GONE
						: View.VISIBLE);

		holder.syncStatus.setText(ServiceManager.inTransitString(visit));

		// Counters appear only for visits assigned to the logged-in user that have a timer note.
		// The task runs at once and then every 1000 ms on mTimer.
		if (visitHasMyTimer(visit)) {
			holder.timer.setVisibility(View.VISIBLE);
			Note timer = getTimerForVisit(visit);
			if (timer != null) {
				UpdateTimer updateTimer = new UpdateTimer(holder.timer,
						timer.getStartTime());
				mTimer.schedule(updateTimer, 0, 1000);
			}

		} else {
			holder.timer.setVisibility(View.GONE);
		}

	}

	/**
	 * Rebuilds the visit rows from scratch. It returns early when the fragment is detached,
	 * because inflation needs the activity.
	 */
	private void bindVisits() {

		if (getActivity() == null) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(getActivity());

		visitsContainer.removeAllViews();

		// Cancelling before the rows are removed stops old tasks from updating views that are
		// being thrown away.
		mTimer.cancel();
		mTimer = new Timer();

		Collection<Visit> visits = mJob.getVisits();

		if (visits != null)

			for (Visit visit : visits) {

				// Deleted visits get no row, but fillData still counts them in the local total
				// that decides the "all visits" button.
				if (visit.isDeleted()) {
					continue;
				}

				View view = inflater.inflate(R.layout.job_details_visit,
						visitsContainer, false);

				if (view != null) {
					// The constructor stores the holder as the row's tag, which bindVisit reads
					// back.
					new VisitViewHolder(view);
					bindVisit(visit, view);
					visitsContainer.addView(view);

				}

			}
	}

	/**
	 * Opens the visit screen, passing the visit and its job serialized as string extras under
	 * "visit_data" and "job_data".
	 */
	private void viewVisit(Visit visit) {

		String visitSerialized = DefaultFactory.serialize(visit);
		String jobSerialized = DefaultFactory.serialize(mJob);

		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setData(DefaultContract.Visit.buildVisitIdUri(visit.getId()));
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("visit_data", visitSerialized);
		intent.putExtra("job_data", jobSerialized);

		getActivity().startActivity(intent);
	}

	/**
	 * Redraws the whole sheet from mJob and is called again by setJob and onStatusSelected.
	 * Reference and order number rows hide when their text is null or empty. The priority row
	 * hides only on null, so an empty priority still shows its row.
	 */
	protected void fillData() {
		if (mJob != null) {

			empty.setVisibility(View.GONE);
			jobSheet.setVisibility(View.VISIBLE);

			title.setText(mJob.getTitle());

			String ref = mJob.getJobReference();
			boolean hasRef = !TextUtils.isEmpty(ref);
			referenceLayoutView.setVisibility(hasRef ? View.VISIBLE : View.GONE);
			referenceTextField.setText(ref);

			String orderNumber = mJob.getJobNumber();
			boolean hasOrderNumber = !TextUtils.isEmpty(orderNumber);
			orderNumberLayoutView.setVisibility(hasOrderNumber ? View.VISIBLE
					: View.GONE);
			orderNumberTextField.setText(orderNumber);

			String priority = mJob.getPriorityValue();
			boolean hasPriority = priority != null;
			priorityLayoutView.setVisibility(hasPriority ? View.VISIBLE
					: View.GONE);
			priorityTextField.setText(priority);

			Client c = mJob.getClient();

			client.setText(ModelUtils.getClientDisplayNameAndCompany(c));

			Client bc = mJob.getBillingClient();

			if (bc != null) {
				billingClient
						.setText(ModelUtils.getClientDisplayNameAndCompany(bc));
			}

			billingClientContainer.setVisibility(bc != null ? View.VISIBLE
					: View.GONE);

			address.setText(ModelUtils.getJobDisplayAddress(mJob));

			description.setText(mJob.getDescription());

			// the hidden measurement view tells whether the description needs the expand button
			descriptionMeasurementView.setText(mJob.getDescription());
			// The measurement view only knows its line count after layout, so the check runs in a
			// runnable posted 1 ms later. For example, a description wrapping to 4 lines shows the
			// expand button, while 3 lines or fewer hide it.
			descriptionMeasurementView.postDelayed(new Runnable() {

				@Override
				public void run() {
					int lineCount = descriptionMeasurementView.getLineCount();
					if (lineCount > 3) {

						more.setVisibility(View.VISIBLE);
						more.setBackgroundResource(R.drawable.ic_action_expand);

					} else {
						more.setVisibility(View.GONE);
					}

				}

			}, 1);

			// Visit rows are built only when the user may both edit job details and access visits.
			// Otherwise the container is hidden and the old timer is left as it is.
			if (GeoopSession.getInstance().getLoggedUser().getPermissions()
					.getCanEditJobDetails()
					&& GeoopSession.getInstance().getLoggedUser()
							.getPermissions().getCanAccessVisits()) {
				bindVisits();
				visitsContainer.setVisibility(View.VISIBLE);
			} else {
				visitsContainer.setVisibility(View.GONE);
			}

			Status s = mJob.getStatus();

			// With no status, the label and icon keep whatever they showed before.
			if (s != null) {
				currentStatus.setText(s.getLabel());
				statusImage.setImageResource(ModelUtils
						.getStatusIconForJobStatus(s.getType()));
			}

			Collection<Visit> visits = mJob.getVisits();

			JobMetadata metadata = mJob.getMetadata();
			// The "all visits" button shows when the metadata count exceeds the visits held
			// locally. For example, metadata 5 with 3 loaded shows it. Missing metadata counts as
			// 0, which hides it.
			long visitsCount = metadata != null ? metadata.getVisitsCount()
					: 0;
			long localVisitsCount = visits != null ? visits.size() : 0;

			allVisits
					.setVisibility(localVisitsCount < visitsCount ? View.VISIBLE
							: View.GONE);

		} else {
			empty.setVisibility(View.VISIBLE);
			jobSheet.setVisibility(View.GONE);
		}

	}

	/**
	 * Reuses a JobStatusDialog already in the fragment manager under the "dialog" tag. Otherwise
	 * it creates one with the current status id, or -1 when the job or its status is null. The
	 * listener is attached in both cases.
	 */
	protected JobStatusDialog getStatusDialog() {

		if (mStatusDialog == null) {

			Fragment fragment = getActivity().getSupportFragmentManager()
					.findFragmentByTag("dialog");
			if (fragment instanceof JobStatusDialog) {
				mStatusDialog = (JobStatusDialog) fragment;
			} else {
				mStatusDialog = JobStatusDialog
						.newInstance(mJob == null || mJob.getStatus() == null ? -1
								: mJob.getStatus().getId());
			}

			mStatusDialog.setOnStatusSelectedListener(this);
		}

		return mStatusDialog;
	}

	/**
	 * Looks up the visit's timer note in the local notes repository. A SQLException is logged and
	 * yields null, and bindVisit then schedules no counter.
	 */
	private Note getTimerForVisit(Visit visit) {

		long timerId = getTimerId(visit);

		try {
			return (Note) GeoopApplication.dbFactory.getNotesRepository()
					.queryForId(timerId);
		} catch (SQLException e) {
			Ln.e(e);
		}

		return null;
	}

	/**
	 * Returns the id of the first non-null note typed "timer". It returns -1 when the visit has no
	 * notes or no such note.
	 */
	private long getTimerId(Visit visit) {
		long timerId = -1;

		Collection<Note> notes = visit.getNotes();

		if (notes == null || notes.size() == 0) {
			return timerId;
		}

		for (Note note : notes) {
			if (note != null && "timer".equals(note.getNoteType())) {
				timerId = note.getId();
				break;
			}
		}

		return timerId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.job_details_fragment, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		// Stops every counter task before the views it writes to are torn down.
		mTimer.cancel();
		super.onDestroyView();
	}

	/**
	 * Caches the subviews of a row so bindVisit can find them without searching the row each time;
	 * one holder per row, attached with setTag.
	 */
	private static class VisitViewHolder {
		private TextView label, description, duration, dates, assignee,
				syncStatus, timer;
		private AvatarImageView avatar;

		public VisitViewHolder(View v) {
			v.setTag(this);
			label = (TextView) v.findViewById(R.id.label);
			description = (TextView) v.findViewById(R.id.description);
			duration = (TextView) v.findViewById(R.id.duration);
			dates = (TextView) v.findViewById(R.id.dates);
			assignee = (TextView) v.findViewById(R.id.assignee);
			syncStatus = (TextView) v.findViewById(R.id.synch_status);
			avatar = (AvatarImageView) v.findViewById(R.id.avatar);
			timer = (TextView) v.findViewById(R.id.timer);
		}
	}

	/**
	 * Requests all visits of the job from the API with a where filter, such as "job = 42" for id
	 * 42. While waiting, the button is hidden and the progress is shown. Both callbacks hide the
	 * progress, and results go to the database factory instead of straight to the views. Anything
	 * thrown while starting the call is only logged.
	 */
	private void loadAllVisits() {

		searchProgress.setVisibility(View.VISIBLE);
		allVisits.setVisibility(View.GONE);

		HashMap<String, String> queryParams = new HashMap<String, String>();
		StringBuilder builder = new StringBuilder();
		builder.append("job = ");
		builder.append(mJob.getId());

		queryParams.put("where", builder.toString());

		try {
			GeoopSession.getApiService().getVisitsEndpoint()
					.getAll(queryParams, new Callback<EndpointResponse<Visit>>() {
						@Override
						public void failure(RetrofitError error) {
							searchProgress.setVisibility(View.GONE);
							GeoopApplication.dbFactory.handleRetrofitError(error);
						}

						@Override
						public void success(EndpointResponse<Visit> visits,
								Response arg1) {
							searchProgress.setVisibility(View.GONE);
							GeoopApplication.dbFactory.handleApiResponse(
									visits, null);
						}
					});
		} catch (Throwable t) {
			Ln.e(t);
		}

	}

	@Override
	public void onClick(View view) {

		// A view placed in an alert dialog carries that dialog under R.id.alert_dialog, and it is
		// dismissed before the action runs.
		AlertDialog dialog = (AlertDialog) view.getTag(R.id.alert_dialog);

		if (dialog != null) {
			dialog.dismiss();
		}

		switch (view.getId()) {

		case R.id.directions:

			if (mJob != null) {
				Utils.navigateTo(getActivity(), mJob.getLongitude().floatValue(),
						mJob.getLatitude().floatValue());
			} else {
				// without a job this behaves like the "all visits" button
				loadAllVisits();
			}

			break;

		case R.id.copy_address:

			// Before Honeycomb only the android.text ClipboardManager exists; newer versions set a
			// plain-text ClipData as the primary clip.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard
						.setText(ModelUtils.getJobDisplayAddress(mJob));
			} else {

				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(
						"text label",
						ModelUtils.getJobDisplayAddress(mJob));
				clipboard.setPrimaryClip(clip);
			}

			Utils.say(R.string.address_copied);

			break;

		case R.id.all_visits:

			loadAllVisits();

			break;

		case R.id.visit_view:

			Visit v = (Visit) view.getTag(R.id.visit);
			viewVisit(v);

			break;

		case R.id.more:

			if (isDescriptionExpanded) {
				description.setMaxLines(3);
				more.setBackgroundResource(R.drawable.ic_action_expand);
				isDescriptionExpanded = false;
			} else {
				description.setMaxLines(Integer.MAX_VALUE);
				more.setBackgroundResource(R.drawable.ic_action_collapse);
				isDescriptionExpanded = true;
			}

			break;
		case R.id.map:
			showMap();
			break;
		// The visit tag may be null; startTimer then creates a timer tied only to the job.
		case R.id.start_timer:
			startTimer((Visit) view.getTag(R.id.visit));
			break;
		case R.id.stop_timer:
			stopTimer((Visit) view.getTag(R.id.visit));
			break;
		case R.id.add_visit:

			// Adding a visit needs three permissions: edit job details, access visits and assign
			// visits.
			if (GeoopSession.getInstance().getLoggedUser().getPermissions()
					.getCanEditJobDetails()
					&& GeoopSession.getInstance().getLoggedUser()
							.getPermissions().getCanAccessVisits()
					&& GeoopSession.getInstance().getLoggedUser()
							.getPermissions().getCanAssignVisits()) {
				addVisit();
			} else {
				GopNotificationManager
						.displayNotification(InfoNotificationUtils
								.informativeNotification("Failure: Please contact admin to access the relevant section"));
			}

			break;

		case R.id.billing_client:
			Client client = mJob.getBillingClient();
			if (client != null)
				showCustomerDetails(client.getId());
			break;
		// start_time is the id of the client label, so this opens the job's own client.
		case R.id.start_time:
			client = mJob.getClient();
			if (client != null)
				showCustomerDetails(client.getId());
			break;
		}
	}

	private void showCustomerDetails(long id) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(UIUtil.getIntentCategory(getActivity()));
		intent.setData(DefaultContract.Client.buildUriForId(id));
		getActivity().startActivity(intent);
	}

	/**
	 * Stores the status chosen in JobStatusDialog on the job, saves it, and redraws so the label
	 * and icon change at once.
	 */
	@Override
	public void onStatusSelected(Status status) {
		mJob.setStatus(status);
		updateJob(mJob);
		fillData();
	}

	/**
	 * A job whose sync status is 0 is given 5 before saving; any other value is kept. Exceptions
	 * from saving are logged.
	 */
	private void updateJob(Job job) {
		try {
			if (job.getSynchStatus() == 0) {
				job.setSynchStatus(5);
			}

			saveJob();
		} catch (Exception ex) {
			Ln.e(ex);
		}
	}

	/**
	 * Saves mJob through a local create/modify command; the argument passed to updateJob is not
	 * used here.
	 */
	private void saveJob() {

		CreateModifyJobLocalCommandAction action = new CreateModifyJobLocalCommandAction(
				mJob);
		action.dispatchAction();

	}

	/**
	 * Reads the row colours, shows the empty placeholder until setJob supplies a job, and wires
	 * the click listeners. The status container gets its own listener that calls setStatus.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mAssignedTextColor = getActivity().getResources().getColor(
				R.color.gp_light_blue);
		mUnassignedTextColor = getActivity().getResources().getColor(
				R.color.cta_dark_green);

		empty.setVisibility(View.VISIBLE);
		jobSheet.setVisibility(View.GONE);

		more.setOnClickListener(this);

		client.setOnClickListener(this);
		billingClient.setOnClickListener(this);

		directions.setOnClickListener(this);
		map.setOnClickListener(this);
		copyAddress.setOnClickListener(this);
		mSetStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setStatus(v);
			}
		});
		addVisit.setOnClickListener(this);

		allVisits.setOnClickListener(this);

		searchProgress.setVisibility(View.GONE);

	}

	public void setJob(Job jb) {
		mJob = jb;
		fillData();
	}

	/**
	 * Adds the status dialog only for users allowed to edit job details; other users see a
	 * notification.
	 */
	public void setStatus(View v) {

		if (GeoopSession.getInstance().getLoggedUser().getPermissions()
				.getCanEditJobDetails()) {
			getActivity().getSupportFragmentManager().beginTransaction()
					.add(getStatusDialog(), "dialog").commit();
		} else {
			GopNotificationManager.displayNotification(InfoNotificationUtils
					.informativeNotification("Failure: Please contact admin to access the relevant section"));
		}

	}

	/**
	 * Opens the map only when the job's coordinates pass Utils.isLocationValid. Exceptions, such
	 * as missing coordinates, are logged and ignored.
	 */
	private void showMap() {
		try {
			if (Utils.isLocationValid(mJob.getLatitude().floatValue(), mJob.getLongitude().floatValue())) {
				Intent i = new Intent(getActivity(), GPMapActivity.class);
				i.putExtra("jobid", mJob.getId());
				startActivity(i);
			}
		} catch (Exception e) {
			Ln.e(e);
		}
	}

	/**
	 * Creates a timer note for the job, and for the visit when one is given. The note starts now,
	 * has sync status 2, and is saved through a local create command.
	 */
	private void startTimer(Visit visit) {

		if (mJob == null) {
			Ln.e("Why is mJob invalid at this point?");
			return;
		}

		Note note = new Note();

		if (visit != null) {
			note.setVisit(new Visit(visit.getId()));
		}

		note.setJob(mJob.getId());
		note.setNoteType(Note.NoteType.TIMER.toString());

		Calendar aux = Calendar.getInstance();
		// Start time is in epoch seconds; UpdateTimer multiplies by 1000 to get back to
		// milliseconds.
		long now = aux.getTimeInMillis() / 1000;

		note.setStartTime(now);
		note.setDescription("Job timer");
		note.setUser(GeoopSession.getUserId());
		note.setSynchStatus(2);

		CreateModifyNoteLocalCommand action = new CreateModifyNoteLocalCommand(
				note, 1);
		action.dispatchAction();

		Utils.say("Starting Timer");
	}

	/**
	 * Loads the visit's timer note and opens EditTimerActivity with it serialized inside a bundle
	 * under "note". A SQLException is sent to the bug tracker.
	 */
	private void stopTimer(Visit visit) {

		Intent intent = new Intent(getActivity(), EditTimerActivity.class);

		long timerId = getTimerId(visit);
		try {
			Note timer = (Note) GeoopApplication.dbFactory
					.getNotesRepository().queryForId(timerId);
			Bundle params = new Bundle();
			params.putString("note_data", DefaultFactory.serialize(timer));
			intent.putExtra("note", params);
			getActivity().startActivity(intent);
		} catch (SQLException e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}

	}

	/**
	 * True only when the visit is assigned to the logged-in user and has at least one note typed
	 * "timer".
	 */
	private boolean visitHasMyTimer(Visit visit) {

		long myId = GeoopSession.getUserId();

		User assignedUser = visit.getUser();

		if (assignedUser == null || assignedUser.getId() != myId) {
			return false;
		}

		Collection<Note> notes = visit.getNotes();

		if (notes == null) {
			return false;
		}

		for (Note note : notes) {
			if ("timer".equals(note.getNoteType())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts the time elapsed since an epoch-seconds start. It runs on the Timer's background
	 * thread, so each tick posts the text change to the view's thread.
	 */
	private static class UpdateTimer extends TimerTask {

		private Calendar mTimerStart = Calendar.getInstance();

		private TextView mCounter;

		private final StringBuilder mBuilder;
		private final Time mNow;
		private boolean mColonVisible;

		public UpdateTimer(TextView counter, long epoch) {
			mTimerStart.setTimeInMillis(epoch * 1000);
			mCounter = counter;
			mBuilder = new StringBuilder();
			mNow = new Time();
			// Sets text right away so the row never shows an empty counter before the first tick.
			mCounter.setText(getTimeSpanString());
		}

		protected String getTimeSpanString() {
			mNow.setToNow();

			// blinking colon between hours and minutes
			mColonVisible = !mColonVisible;

			long nowM = mNow.toMillis(true);
			long timerM = mTimerStart.getTimeInMillis();

			// Example: 7,500,000 ms gives minutes (7500000 / 60000) % 60 = 5 and hours 2 % 24 = 2,
			// shown as "2:05" and then "2 05". Hours wrap at 24, so 25 hours shows as 1.
			long diff = nowM - timerM;

			int minutes = (int) (diff / (1000 * 60) % 60);
			int hours = (int) (diff / (1000 * 60 * 60) % 24);

			// Clears and reuses the same builder on every tick.
			mBuilder.replace(0, mBuilder.length(), "");
			mBuilder.append(hours).append(mColonVisible ? ":" : " ")
					.append(String.format("%02d", minutes));

			return mBuilder.toString();
		}

		@Override
		public void run() {

			mCounter.post(new Runnable() {
				@Override
				public void run() {
					mCounter.setText(getTimeSpanString());
				}
			});
		}
	}

}
