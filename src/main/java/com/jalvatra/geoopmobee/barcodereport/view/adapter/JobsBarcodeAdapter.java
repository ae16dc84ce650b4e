/*
 * Shows a list of jobs as checkable rows, each with a title, an upper-cased status label coloured
 * by status type, and a client name. The adapter keeps the list it was given and reads rows from
 * it by position. Selection state lives on each job object, so both the check box and a tap on the
 * row write into the same list the caller holds. A tap flips the job's flag and asks for that row
 * to be rebound, and the rebind then shows the new state in the check box.
 */
package com.jalvatra.geoopmobee.barcodereport.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.JobWithNotes;
import com.jalvatra.geoopmobee.api.v2.models.Status;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;

import java.util.List;

public class JobsBarcodeAdapter extends RecyclerView.Adapter<JobsBarcodeAdapter.JobViewHolder> {

    /**
     * Each new holder overwrites this, so it keeps only the binding of the last holder created.
     */
    public Unbinder unbinder;
    public int sSelected = 0;
    private List<JobWithNotes> jobList;
    private final Context context;

    public JobsBarcodeAdapter(final List<JobWithNotes> jobList, final Context context) {
        this.jobList = jobList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, giving zero rows.
        if (jobList == null) {
            return 0;
        } else {
            return jobList.size();
        }
    }

    @Override
    public void onBindViewHolder(JobViewHolder holder, final int position) {
        holder.bindViewHolder(position);

    }

    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.job_item, parent, false);
        return new JobViewHolder(view);
    }

    public class JobViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.title)
        public TextView title;
        @BindView(R.id.status)
        public TextView statusTextView;
        @BindView(R.id.client_name)
        public TextView clientName;
        @BindView(R.id.container)
        public LinearLayout container;
        @BindView(R.id.check_box)
        public CheckBox checkBox;

        private JobViewHolder(View view) {
            super(view);
            // Fills the annotated view fields from this row before the first bind uses them.
            unbinder = ButterKnife.bind(this, view);
        }

        public void bindViewHolder(final int position) {
            JobWithNotes jobWithNotes = jobList.get(position);
            title.setText(jobWithNotes.getTitle());
            Status status = jobWithNotes.getStatus();

            if (status != null && status.getLabel() != null) {
                statusTextView.setText(status.getLabel().toUpperCase());

                // Status type picks the text colour: 3 is orange, 4 red, 5 grey, and any other
                // value green. Without a status label the text is cleared instead.
                int statusColor = Integer.valueOf(status.getType());
                switch (statusColor) {
                    case 3: {
                        statusTextView.setTextColor(context.getResources().getColor(R.color.orange));
                        break;
                    }
                    case 4: {
                        statusTextView.setTextColor(context.getResources().getColor(R.color.red));
                        break;
                    }
                    case 5: {
                        statusTextView.setTextColor(context.getResources().getColor(R.color.gp_grey));
                        break;
                    }
                    default: {
                        statusTextView.setTextColor(context.getResources().getColor(R.color.cta_green));
                        break;
                    }
                }
            } else {
                statusTextView.setText("");
            }

            Client client = jobWithNotes.getClient();
            // With no client the name view is cleared.
            if (client != null) {
                clientName.setText(ModelUtils.getClientDisplayNameAndCompany(client));
            } else {
                clientName.setText("");
            }

            // A recycled holder still carries the listener of its previous item
            checkBox.setOnCheckedChangeListener(null);
            // The check state is restored while no listener is set, so showing a job does not
            // write back into that job or any other.
            checkBox.setChecked(jobWithNotes.isSelected());

            itemView.setOnClickListener(JobViewHolder.this);
            container.setOnClickListener(JobViewHolder.this);
            // The listener captures this row's job, so toggling the box changes only the job shown
            // now.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> jobWithNotes.setSelected(isChecked));
        }

        @Override
        public void onClick(View v) {

            // A holder whose row has been removed or is not yet laid out reports no position, and
            // the tap is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            JobWithNotes jobWithNotes = jobList.get(getAdapterPosition());
            jobWithNotes.setSelected(!jobList.get(getAdapterPosition()).isSelected());

            // Rebinding the row sets the check box from the flipped flag: a job that was not
            // selected becomes selected, and its box shows checked.
            notifyItemChanged(getAdapterPosition());
        }
    }
}
