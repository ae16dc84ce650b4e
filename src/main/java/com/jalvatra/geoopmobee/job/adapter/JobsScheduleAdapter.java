/*
 * Groups visits into day sections for a sectioned list with pinned headers, and requests further
 * pages of past visits from the API. Each rebuild clears the sections, adds every visit under each
 * calendar day it touches, and keeps only the days on the side of today that the sort order
 * selects. It then sorts the sections and works out each one's first row position and a cumulative
 * end-position map. Item, id and header lookups all go through that map and those offsets, so they
 * only reflect the data after notifyDataSetChanged has run. Rows reuse a ViewHolder stored as the
 * view's tag, and the three display flags are read on each bind.
 */
package com.jalvatra.geoopmobee.job.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Status;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.service.Visits.LoadVisitsDataAction;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.sectionlist.SectionsAdapter;
import com.jalvatra.geoopmobee.ui.views.AvatarImageView;
import com.jalvatra.geoopmobee.utils.ISO8601;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class JobsScheduleAdapter extends SectionsAdapter {

	/**
	 * The sign of the order is multiplied into the day comparison in Sections.sort, and
	 * Sections.add uses it to choose whether days from today onward or days before today are kept.
	 */
	public static final int ORDER_ASC = 1;
	public static final int ORDER_DESC = -1;
	private Context mContext;
	private LayoutInflater mInflater;
	private int mLayout;
	private List<Visit> mItems;
	private Sections mSections;
	private int mOrder = ORDER_ASC;
	
	private int mAssignedTextColor;
	private int mUnassignedTextColor;
	
	/**
	 * Last page passed to onNextPageRequested; a repeated request for the same page is ignored.
	 */
	private int mCurrentPage;
	
	private boolean _showStaffIconOnSchedule;
	private boolean _showJobStatusOnSchedule;
	private boolean _showClientNameOnSchedule;

	public JobsScheduleAdapter(Context context, int layout, List<Visit> items,
			int order) {
		mContext = context;
		mLayout = layout;
		mItems = items;
		mOrder = order;
		mInflater = LayoutInflater.from(mContext);
		mAssignedTextColor = mContext.getResources().getColor(R.color.gp_light_blue);
		mUnassignedTextColor = mContext.getResources().getColor(R.color.cta_dark_green);
		// The Sections filter and sort direction are fixed here; a later setOrder only changes the
		// adapter's own field.
		mSections = new Sections(order);
		// Builds the sections at once so counts and positions are valid right after construction;
		// items must be non-null because buildSections iterates it.
		notifyDataSetChanged();
	}

	/**
	 * For each visit, starts at midnight of its start day and adds it to each day until the next
	 * midnight reaches its end time. Example: 09:00 Monday to 10:00 Wednesday gives Monday,
	 * Tuesday and Wednesday, since Wednesday midnight is before 10:00 but Thursday midnight is
	 * not. A same-day visit runs the loop once. Days rejected by Sections.add return null and that
	 * day is skipped.
	 */
	private void buildSections() {
		this.mSections.sections.clear();
		Calendar _cal = null;
		for (Visit item : this.mItems) {
			_cal = getStartOfDay(item.getStartTime());
			// a visit spanning several days is listed under each of those days
			do {
				Section section = this.mSections.add(new Section(_cal
						.getTimeInMillis()));
				if (section != null)
					section.items.add(item);
				// Calendar is lenient by default, so stepping past the last day of the year rolls
				// into the next year.
				_cal.set(Calendar.DAY_OF_YEAR,
						_cal.get(Calendar.DAY_OF_YEAR) + 1);
			} while (_cal.getTimeInMillis() < item.getEndTime().getTime());
		}
	}

	/**
	 * Returns local midnight of the given date's day in the default time zone, the same way
	 * Sections and Section compute today, so their millisecond values can be compared for
	 * equality.
	 */
	private Calendar getStartOfDay(Date date) {
		Calendar _calDate = Calendar.getInstance();
		_calDate.setTimeInMillis(date.getTime());

		Calendar _calStarOfDay = Calendar.getInstance();

		int _year = _calDate.get(Calendar.YEAR);
		int month = _calDate.get(Calendar.MONTH);
		int day = _calDate.get(Calendar.DAY_OF_MONTH);

		// The six-argument set leaves milliseconds from getInstance untouched, so they are cleared
		// separately.
		_calStarOfDay.set(Calendar.MILLISECOND, 0);
		_calStarOfDay.set(_year, month, day, 0, 0, 0);

		return _calStarOfDay;
	}

	@Override
	public void bindSectionHeader(View view, int position,
			boolean displaySectionHeader) {
		// Depends on the tag that the ViewHolder constructor attaches in createView.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (displaySectionHeader) {
			holder.sectionHeader.setVisibility(View.VISIBLE);
			holder.sectionHeader.setText(getSections()[this
					.getSectionForPosition(position)].toString());
		} else {
			holder.sectionHeader.setVisibility(View.GONE);
		}
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		final Object[] sections = this.getSections();
		if (sections == null) {
			return;
		}

		// Sections.getSectionForPosition gives -1 for a position past the last section's end.
		if (getSectionForPosition(position) > -1) {
			final String title = sections[this.getSectionForPosition(position)]
					.toString();
			((TextView) header).setText(title);
		}
	}

	public View createView(ViewGroup parent) {
		View view = mInflater.inflate(mLayout, parent, false);
		// The ViewHolder stores itself as the view's tag, so no reference needs to be kept here.
		new ViewHolder(view);

		return view;
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		View view = null;

		if (convertView == null) {
			convertView = view = createView(parent);
		} else {
			view = convertView;
		}
		
		Visit item = (Visit) getItem(position);
		// The row's section day is passed together with the visit's start and end times, so a
		// visit listed under several days is formatted against each day.
		Section date = (Section) getSections()[mSections
				.getSectionForPosition(position)];
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.dates.setText(ViewUtils.getVisitSpannedDates(
				item.getStartTime(), item.getEndTime(), date.date));
		holder.duration.setText(ViewUtils.getVisitSpannedDuration(item.getStartTime(), item.getEndTime()));
		
		Job _job = item.getJob();
		boolean hasJob = _job != null;
		
		// Both branches set every text field because rows are recycled; leaving one out would show
		// the previous row's text. Without a job the status icon is hidden further down rather
		// than cleared.
		if(hasJob) {
			holder.address.setText(ModelUtils.getJobDisplayAddress(item.getJob()));
			
			holder.jobTitle.setText(_job.getTitle());
			
			Status jobStatus = _job.getStatus();
			if(jobStatus != null) {
				String jobStatusType = jobStatus.getType();
				holder._jobStatusLabel.setText(jobStatus.getLabel());
				
				int jobStatusColor = ModelUtils.getColorResourceIdForJobStatus(jobStatusType);
				int statusTextColour = mContext.getResources().getColor(jobStatusColor);
				holder._jobStatusLabel.setTextColor(statusTextColour);
				
				int statusIcon = ModelUtils.getStatusIconForJobStatus(jobStatusType);
				holder._jobStatusIcon.setImageDrawable(mContext.getResources().getDrawable(statusIcon));
			} else {
				holder._jobStatusLabel.setText("");
				holder._jobStatusIcon.setImageDrawable(null);
			}
			
			String _clientName = "";
			Client _client = _job.getClient();
			if(_client != null) {
				_clientName = ModelUtils.getClientDisplayNameAndCompany(_client);
			}
			
			holder._scheduleClientNameLabel.setText(_clientName);
			
		} else {
			holder.jobTitle.setText("Job Details Unavailable");
			holder._jobStatusLabel.setText("");
			holder._scheduleClientNameLabel.setText("");
			holder.address.setText("");
		}
		
		holder._jobStatusIcon.setVisibility(hasJob ? View.VISIBLE : View.INVISIBLE);
		
		holder.label.setText(item.getLabel());
		
		User _user = item.getUser();
		if(_showStaffIconOnSchedule) {
			holder.avatar.setVisibility(View.VISIBLE);
			holder.avatar.bindUserModel(_user);
		} else {
			holder.avatar.setVisibility(View.GONE);
		}
		
		// The assignee colour is picked by comparing the display name with the literal
		// "UNASSIGNED".
		String _assigneeFullname = ModelUtils.getUserDisplayName(_user);
		holder.assignee.setText(_assigneeFullname);
		if(_assigneeFullname.equals("UNASSIGNED")) {
			holder.assignee.setTextColor(mUnassignedTextColor);
		} else {
			holder.assignee.setTextColor(mAssignedTextColor);
		}
		
		// Containers are shown or hidden after their content is filled, using the flags as they
		// are at bind time; changing a flag takes effect on the next bind.
		holder._jobStatusContainer.setVisibility(_showJobStatusOnSchedule ? View.VISIBLE : View.GONE);
		holder._scheduleClientNameContainer.setVisibility(_showClientNameOnSchedule ? View.VISIBLE : View.GONE);
		
		return convertView;
	}

	@Override
	public int getCount() {
		// Total number of item rows, as computed by the last Sections.process.
		return this.mSections.mCount;
	}

	@Override
	public Object getItem(int position) {
		return this.mSections.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		Object item = getItem(position);
		// Returns -1 when the position maps to no visit.
		return item instanceof Visit ? ((Visit) item).getId() : -1;
	}
	
	public List<Visit> getItems() {
		return this.mItems;
	}

	public int getOrder() {
		return this.mOrder;
	}

	@Override
	public int getPositionForSection(int i) {
		// Empty sections or a negative index both map to the first position.
		if (this.mSections.isEmpty())
			return 0;
		if (i < 0)
			return 0;
		return this.mSections.getPositionForSection(i);
	}

	@Override
	public int getSectionForPosition(int i) {
		if (this.mSections.isEmpty())
			return 0;
		return this.mSections.getSectionForPosition(i);
	}

	@Override
	public Object[] getSections() {
		return this.mSections.getSections();
	}

	@Override
	public void notifyDataSetChanged() {
		// Build first, then sort and assign offsets, and only then let the base class notify, so
		// the list reads the updated count and map.
		buildSections();
		mSections.process();
		super.notifyDataSetChanged();
	}

	/**
	 * Page numbers arrive one-based and are sent as zero-based, so page 2 becomes "page" = "1".
	 * The query asks for non-deleted visits ending at or before the cache offset, newest end time
	 * first. Results are not added to this adapter's list; they go to dbFactory, and a
	 * LoadVisitsDataAction is dispatched.
	 */
	@Override
	public void onNextPageRequested(int page) {

		if (page == mCurrentPage)
			return;

		mCurrentPage = page;
		
		Map<String, String> options = new HashMap<String, String>();
		options.put("fields", "*,[],job[*,status,client,billingClient]");
		options.put("sort", "endTime[DESC]");
		String where = "endTime <= \"" + ISO8601.toString(Utils.getCacheOffset())
				+ "\" AND deleted = false";
		options.put("where", where);

		options.put("page", String.valueOf(mCurrentPage - 1));
		
		try {
		GeoopSession.getApiService().getVisitsEndpoint()
				.getAll(options, new Callback<EndpointResponse<Visit>>() {

					@Override
					public void failure(RetrofitError retrofitError) {
						JobsScheduleAdapter.this.notifyNoMorePages();
						GeoopApplication.dbFactory.handleRetrofitError(
								retrofitError);
					}

					@Override
					public void success(EndpointResponse<Visit> items, Response response) {
						
						GeoopApplication.dbFactory.handleApiResponse(items,
								null);
						// A page shorter than the records-per-page size marks the end; a null
						// response or missing metadata falls through to nextPage.
						if (items != null
								&& items.getMetadata() != null
								&& items.getItems().size() < items
										.getMetadata().getRecordsPerPage())
							JobsScheduleAdapter.this.notifyNoMorePages();
						else
							JobsScheduleAdapter.this.nextPage();
						
						new LoadVisitsDataAction().dispatchAction();
					}

				});
		} catch(Exception e) {
			// mCurrentPage is already updated, so the same page is not requested again after this
			// error.
			GeoopApplication.getBugTraker().logAndSendError(e);
		}
	}

	public void setOrder(int order) {
		this.mOrder = order;
	}
	
	public void setShowStaffIconOnSchedule(boolean showStaffIconOnSchedule) {
		this._showStaffIconOnSchedule = showStaffIconOnSchedule;
	}
	
	public void setShowJobStatusOnSchedule(boolean showJobStatusOnSchedule) {
		this._showJobStatusOnSchedule = showJobStatusOnSchedule;
	}
	
	public void setShowClientNameOnSchedule(boolean showClientNameOnSchedule) {
		this._showClientNameOnSchedule = showClientNameOnSchedule;
	}

	/**
	 * Replaces the list reference and rebuilds all sections from it.
	 */
	public void swapItems(List<Visit> visitItems) {
		this.mItems = visitItems;
		notifyDataSetChanged();
	}

	public static class Sections {
		/**
		 * map[i] is the number of items in sections 0 through i, that is, the position just after
		 * section i's last row.
		 */
		public int[] map;
		private ArrayList<Section> sections = new ArrayList<Section>();
		public int mCount = 0;
		private final int mOrder;
		/**
		 * Midnight of the day this Sections object was created; process does not refresh it.
		 */
		private Calendar mNow;

		public Sections(int order) {
			this.mOrder = order;
			this.init();
		}

		private void init() {
			this.sections.clear();
			mNow = Calendar.getInstance();
			this.mNow.set(Calendar.MILLISECOND, 0);
			this.mNow.set(Calendar.SECOND, 0);
			this.mNow.set(Calendar.MINUTE, 0);
			this.mNow.set(Calendar.HOUR_OF_DAY, 0);
		}

		// ascending order (the current list) keeps today and later, descending (the past list) days before today
		public Section add(Section section) {
			// Returns null when the day is rejected, or the existing section for that day, so
			// every visit on one day goes into one shared list.
			boolean isValid = false;
			if (this.mOrder > 0)
				isValid = section.getTime() >= mNow.getTimeInMillis();
			else
				isValid = section.getTime() < mNow.getTimeInMillis();
			if (!isValid)
				return null;
			// contains and indexOf match on Section.equals, which compares only the day's
			// milliseconds.
			if (this.sections.contains(section))
				return this.sections.get(this.sections.indexOf(section));
			this.sections.add(section);
			return section;
		}

		public int count() {
			return this.mCount;
		}

		public Visit getItem(int position) {
			for (Section section : sections)
				if (section.hasItem(position))
					return section.getItem(position);
			return null;
		}

		public int getPositionForSection(int section) {
			if (section < 0 || sections.size() <= section)
				return 0;
			return sections.get(section).getOffset();
		}

		/**
		 * Finds the first section whose cumulative end is past the position. Example: sizes 2 and
		 * 3 give map [2, 5]; position 4 returns 1, position 5 returns -1.
		 */
		public int getSectionForPosition(int position) {
			for (int i = 0; i < map.length; i++) {
				if (position < map[i])
					return i;
			}
			return -1;
		}

		public Object[] getSections() {
			return sections.toArray();
		}

		public boolean isEmpty() {
			return sections == null || sections.isEmpty();
		}

		/**
		 * Sorts and then gives each section its starting offset. Example: sizes 2 and 3 give
		 * offsets 0 and 2, mCount 5 and map [2, 5].
		 */
		public void process() {
			sort();
			this.mCount = 0;
			int _map = 0;
			this.map = new int[this.sections.size()];
			for (Section section : this.sections) {
				section.setOffset(this.mCount);
				this.mCount += section.getItemsCount();
				map[_map++] = this.mCount;
			}
		}

		public void reset() {
			init();
		}

		public void sort() {
			Collections.sort(this.sections, new Comparator<Section>() {
				public int compare(Section section1, Section section2) {
					// Multiplying by -1 reverses the comparison, so newest days come first in
					// descending order.
					return Sections.this.mOrder
							* section1.date.compareTo(section2.date);
				}
			});
		}
	}

	public static class Section {

		/**
		 * English weekday and month names whatever the device locale: short weekday, two-digit
		 * day, short month, four-digit year.
		 */
		private static final DateFormat sTimeFormatter = new SimpleDateFormat(
				"EEE, dd MMM yyyy", Locale.ENGLISH);

		private Calendar today;
		private final Date date;
		private final ArrayList<Visit> items = new ArrayList<Visit>();
		private int offset = 0;
		private final long time;
		private final String text;

		/**
		 * day is expected to be a local midnight; only an exact match with today or one day either
		 * side gives Today, Yesterday or Tomorrow, and any other value is formatted.
		 */
		public Section(long day) {
			this.time = day;
			this.date = new Date(day);
			if (today == null) {
				today = Calendar.getInstance();
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);
			}
			if (today.getTimeInMillis() == day)
				this.text = "Today";
			else if (shiftDays(today, -1) == day)
				this.text = "Yesterday";
			else if (shiftDays(today, 1) == day)
				this.text = "Tomorrow";
			else
				this.text = sTimeFormatter.format(this.date);

		}

		private static long shiftDays(Calendar cal, int days) {
			// Works on a clone so today is left unchanged for the next comparison.
			Calendar _shifted = (Calendar) cal.clone();
			_shifted.add(Calendar.DAY_OF_YEAR, days);
			return _shifted.getTimeInMillis();
		}

		@Override
		public boolean equals(Object o) {
			// Two sections are equal when they share the same day milliseconds, whatever their
			// items.
			return (o instanceof Section)
					&& (((Section) o).time == this.time);
		}

		public Visit getItem(int position) {
			if (!hasItem(position))
				return null;
			return items.get(position - this.offset);
		}

		public int getItemsCount() {
			return items.size();
		}

		public int getOffset() {
			return this.offset;
		}

		public long getTime() {
			return this.time;
		}

		public boolean hasItem(int position) {
			// Converts the adapter position into an index within this section using its offset
			// from process.
			int local = position - this.offset;
			return local >= 0 && local < items.size();
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		@Override
		public String toString() {
			return text;
		}

	}

	/**
	 * Looks up each row's child views once per inflated view, so binding avoids repeated
	 * findViewById calls.
	 */
	public static class ViewHolder {

		public TextView label;
		public TextView address;
		public TextView jobTitle;
		public TextView duration;
		public TextView dates;
		public TextView assignee;
		public TextView sectionHeader;
		public AvatarImageView avatar;
		
		public View _jobStatusContainer;
		public ImageView _jobStatusIcon;
		public TextView _jobStatusLabel;
		
		public View _scheduleClientNameContainer;
		public TextView _scheduleClientNameLabel;

		public ViewHolder(View view) {
			// Tagging the view first lets later binds get this holder back from the recycled view.
			view.setTag(this);
			this.label = (TextView) view.findViewById(R.id.label);
			this.address = (TextView) view.findViewById(R.id.visit_label);
			this.jobTitle = (TextView) view.findViewById(R.id.job_title);
			this.duration = (TextView) view.findViewById(R.id.duration);
			this.dates = (TextView) view.findViewById(R.id.dates);
			this.assignee = (TextView) view.findViewById(R.id.assignee);
			this.sectionHeader = (TextView) view
					.findViewById(R.id.section_header);
			this.avatar = (AvatarImageView) view.findViewById(R.id.avatar);
			
			_jobStatusContainer = view.findViewById(R.id.jobStatusContainer);
			_jobStatusIcon = (ImageView) view.findViewById(R.id.jobStatusIcon);
			_jobStatusLabel = (TextView) view.findViewById(R.id.jobStatusLabel);
			
			_scheduleClientNameContainer = view.findViewById(R.id.scheduleClientNameContainer);
			_scheduleClientNameLabel = (TextView) view.findViewById(R.id.scheduleClientNameLabel);
		}
	}

}
