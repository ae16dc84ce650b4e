/*
 * Binds a paged, in-memory list of jobs to rows of a section-list adapter that never uses
 * sections. The constructor picks the distance unit from preferences; addAll and clear change the
 * list and refresh the view. getAmazingView fills each row with title, status colour, optional
 * distance, client, visit summary and sync-state label. When the base adapter asks for another
 * page, onNextPageRequested moves the registered JobsLoader's offset and forces a reload. A static
 * flag, shared by all instances and set by jobCreated and cleared by jobListSelected, makes row
 * binding re-read each job from the local database.
 */
package com.jalvatra.geoopmobee.job.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.JobsLoader;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.Status;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.jobs.JobsFilter;
import com.jalvatra.geoopmobee.sectionlist.SectionsAdapter;
import com.jalvatra.geoopmobee.utils.ViewUtils;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

public class JobsAdapter extends SectionsAdapter {

    private static final String MILES = "miles";
    private static final String KM = "km";
    /**
     * Static, so one jobCreated call affects every adapter instance until jobListSelected clears
     * it.
     */
    private static boolean ME1010HACK = false;
    private final List<Job> mItems;
    private final LoaderManager mLoader;
    private final Context mContext;
    private final LayoutInflater inflater;
    private final int layoutId;
    private long mSelectedJobId = 0;
    /**
     * Multiplier applied to kilometre distances: 1.0 for km, 0.621371 for miles.
     */
    private double CONVERT_TO_UNIT = 1.0;
    private String DISTANCE_UNIT = KM;

    public JobsAdapter(Context context, LoaderManager loader) {
        mLoader     = loader;
        mItems      = new ArrayList<>();
        this.mContext = context;
        inflater    = LayoutInflater.from(context);
        layoutId    = R.layout.jobs_list_adapter;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        String distanceUnit = preferences.getString(
                mContext.getString(R.string.key_distance_unit), KM);
        // Any stored value other than "km" selects miles; a missing preference defaults to km.
        if (KM.equals(distanceUnit)) {
            CONVERT_TO_UNIT = 1.0;
            DISTANCE_UNIT = KM;
        } else {
            CONVERT_TO_UNIT = 0.621371;
            DISTANCE_UNIT = MILES;
        }
    }

    public static void jobCreated() {
        ME1010HACK = true;
    }

    public static void jobListSelected() {
        ME1010HACK = false;
    }

    public void addAll(List<Job> items){
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Paging state is reset along with the items, so later page requests line up with the emptied
     * list.
     */
    public void clear(){
        mItems.clear();
        resetPage();
        notifyDataSetChanged();
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        JobsAdapter.ViewHolder holder = null;
        // Only new rows inflate and cache their views; recycled rows reuse the holder stored in
        // the tag.
        if (null == convertView) {
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new JobsAdapter.ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.textViewDistance = (TextView) convertView.findViewById(R.id.textViewDistance);
            holder.client = (TextView) convertView.findViewById(R.id.start_time);
            holder.unassigned = (TextView) convertView.findViewById(R.id.unassigned);
            holder.visits_detail = convertView.findViewById(R.id.visits_detail);
            holder.visits_count = (TextView) convertView.findViewById(R.id.visits_count);
            holder.job_time_span = (TextView) convertView.findViewById(R.id.job_time_span);
            holder.from_server = (TextView) convertView.findViewById(R.id.from_server);
            convertView.setTag(holder);
        }

        holder = (JobsAdapter.ViewHolder) convertView.getTag();
        Job jobLR = getItem(position);

        //check the db for this job to see if we have anything saved like clientId etc..
        try {
            if (jobLR != null) {
                holder.jobId = jobLR.getId();
                // While the flag is set, the row shows the database copy of the job rather than
                // the list copy, and each lookup's time is logged.
                if (ME1010HACK) {
                    long start = System.currentTimeMillis();
                    jobLR = GeoopApplication.dbFactory.getJobsRepository().queryForId(jobLR.getId());
                    Ln.d("Time taken to find job in db: " + (System.currentTimeMillis() - start) + "ms");
                }
            }
        } catch (SQLException e) {
            // keep the job from the list
        }
        if (jobLR != null) {
            holder.jobId = jobLR.getId();
            holder.title.setText(jobLR.getTitle());
            Status status = jobLR.getStatus();
            if (status != null) {
                holder.status.setText(status.getLabel().toUpperCase());
                // Status type 3 is orange, 4 red, 5 grey; every other type is green.
                switch (Integer.valueOf(status.getType())) {
                    case 3:
                        holder.status.setTextColor(mContext.getResources().getColor(R.color.orange));
                        break;
                    case 4:
                        holder.status.setTextColor(mContext.getResources().getColor(R.color.red));
                        break;
                    case 5:
                        holder.status.setTextColor(mContext.getResources().getColor(R.color.gp_grey));
                        break;
                    default:
                        holder.status.setTextColor(mContext.getResources().getColor(R.color.cta_green));
                }
            }
            // order by distance
            if (JobsFilter.getInstance().getOrderBy() == 4) {
                double distanceInKm = Job.calculateDistanceFromCurrentPositionInKm(jobLR);
                // Double.MAX_VALUE marks a job whose distance can't be worked out, so the label is
                // hidden.
                if (distanceInKm == Double.MAX_VALUE) {
                    holder.textViewDistance.setVisibility(View.GONE);
                } else {
                    // For example, 12.34 km in miles gives 7.667…, formatted as "7.7miles";
                    // 1234.56 km gives "1,234.6km". The unit is appended without a space, and
                    // separators follow the default locale.
                    double distance = distanceInKm * CONVERT_TO_UNIT;
                    String pattern = "#,##0.0";
                    DecimalFormat myFormatter = new DecimalFormat(pattern);
                    String output = myFormatter.format(distance);
                    output += DISTANCE_UNIT;
                    holder.textViewDistance.setText(output);
                    holder.textViewDistance.setVisibility(View.VISIBLE);
                }
            } else {
                holder.textViewDistance.setVisibility(View.GONE);
            }
            Client c = jobLR.getClient();
            if (c != null) {
                String clientDisplayName = ModelUtils.getClientDisplayNameAndCompany(c);
                holder.client.setText(clientDisplayName);
            } else {
                holder.client.setText("");
            }
            if (jobLR.getMetadata() != null) {
                long visitsCount = jobLR.getMetadata().getVisitsCount();
                // A count of 1 gives "1 VISIT:", and a count of 3 gives "3 VISITS:" with the word
                // set in small type. The job's time span is shown next to it.
                if (visitsCount > 0) {
                    holder.unassigned.setVisibility(View.GONE);
                    holder.visits_detail.setVisibility(View.VISIBLE);
                    if (visitsCount == 1) {
                        holder.visits_count.setText(Html.fromHtml(visitsCount + " <small>VISIT:</small> "));
                    } else {
                        holder.visits_count.setText(Html.fromHtml(visitsCount + " <small>VISITS:</small> "));
                    }
                    holder.job_time_span.setText(ViewUtils.getJobTimeSpan(jobLR.getStartTime(), jobLR.getEndTime()));
                } else {
                    holder.unassigned.setVisibility(View.VISIBLE);
                    holder.visits_detail.setVisibility(View.GONE);
                }
            }

            int syncStatus = jobLR.getSynchStatus();
            // Status 1 shows a black draft label; 8 or 9 shows the error text in its own colour;
            // 2, 5 or 6 shows the in-transit text from ServiceManager. Any other value hides the
            // label.
            if (syncStatus == 1) {
                holder.from_server.setVisibility(View.VISIBLE);
                holder.from_server.setTextColor(Color.BLACK);
                holder.from_server.setText(R.string.sync_status_draft);
            } else if (syncStatus == 9 || syncStatus == 8) {
                String error = mContext.getString(R.string.synchstatus_error);
                holder.from_server.setVisibility(View.VISIBLE);
                holder.from_server.setText(error);
                holder.from_server.setTextColor(mContext.getResources().getColor(R.color.synchstatus_error));
            } else if (syncStatus == 2
                    || syncStatus == 5
                    || syncStatus == 6) {
                holder.from_server.setVisibility(View.VISIBLE);
                holder.from_server.setTextColor(mContext.getResources().getColor(R.color.synchstatus_offline));
                holder.from_server.setText(ServiceManager.inTransitString(jobLR));
            } else {
                holder.from_server.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public void onNextPageRequested(int page) {
        // Looks up the loader by its fixed id. If no loader is registered, no fetch happens, but
        // the page counter still advances.
        Loader loader = mLoader.getLoader(-2123025100);
        if (loader != null) {
            // The offset is one less than the page number: page 2 sets offset 1.
            if (loader instanceof JobsLoader) {
                ((JobsLoader) loader).setOffset(page - 1L);
            }
            try {
                // A failed forced load is only logged, so paging goes on.
                loader.forceLoad();
            } catch (Exception e) {
                Ln.e(e);
            }
        }
        nextPage();
    }

    @Override
    public Object[] getSections() {
        // The list has no sections, so every position maps to section 0 and no headers are bound.
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Job getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; the selected job is tracked separately in mSelectedJobId.
        return 0;
    }

    public long getSelectedJobId() {
        return mSelectedJobId;
    }

    /**
     * Storing the id triggers a redraw; any exception thrown by the refresh is logged instead of
     * propagated.
     */
    public void setSelectedJobId(long id) {
        try {
            this.mSelectedJobId = id;
            notifyDataSetChanged();
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {

    }

    @Override
    public void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
    }


    /**
     * Caches a row's views so rebinding avoids repeated findViewById calls; jobId records which
     * job the row last showed.
     */
    public static final class ViewHolder {
        public TextView title;
        public TextView status;
        public TextView client;
        public TextView unassigned;
        public TextView visits_count;
        public TextView job_time_span;
        public TextView from_server;
        public TextView textViewDistance;
        public long jobId;
        public long customerId;
        public View visits_detail;
    }
}
