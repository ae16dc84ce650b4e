/*
 * Shows a list of Leave records in a RecyclerView, one inflated row per record. Binding a row
 * fills in the category, staff name and times, loads the staff avatar with Glide from a URL built
 * from the logged-in user's credentials, and ties the row's checkbox to the leave's selected flag.
 * Rows are read from leaveList by position both when bound and when clicked. A click sends the
 * leave and its current position to the LeaveClickedCallback. setLeaveList only swaps the
 * reference, so the caller must notify the adapter afterwards.
 */
package com.jalvatra.geoopmobee.unavailability.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.unavailability.model.pojo.Leave;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LeaveAdapter extends RecyclerView.Adapter<LeaveAdapter.LeaveViewHolder> {

    private final Context context;
    /**
     * Two-digit day, full month name, four-digit year, then 24-hour time.
     */
    private final String dateConvertFormat="dd MMMM yyyy, HH:mm";
    /**
     * One formatter shared by every row; it uses the device's default locale and time zone.
     */
    public SimpleDateFormat dateFormat;
    /**
     * Read once at construction, so avatar URLs keep using these credentials even if the session
     * user changes later.
     */
    public LoggedUser user;

    public int sSelected = 0;
    /**
     * Each new holder overwrites this, so it only holds the binding of the most recently created
     * row.
     */
    public Unbinder unbinder;
    private List<Leave> leaveList;
    private LeaveClickedCallback leaveClickedCallback;

    public LeaveAdapter(List<Leave> leaves, Context context, LeaveClickedCallback leaveClickedCallback) {
        super();
        this.user = GeoopSession.getInstance().getLoggedUser();
        this.leaveList = leaves;
        this.context = context;
        this.leaveClickedCallback = leaveClickedCallback;
        dateFormat = new SimpleDateFormat(dateConvertFormat);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list.
        return (leaveList == null) ? 0 : leaveList.size();
    }

    public List<Leave> getLeaveList() {
        return leaveList;
    }

    /**
     * No notify call happens here, so rows already on screen keep their old content until the
     * caller notifies the adapter.
     */
    public void setLeaveList(List<Leave> leaveList) {
        this.leaveList = leaveList;
    }

    @Override
    public void onBindViewHolder(LeaveViewHolder holder, int i) {
        // The holder reads leaveList itself, so i must still be a valid index into the current
        // list.
        holder.bindViewHolder(i);
    }

    @Override
    public LeaveViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // still passed so the row's layout params are resolved.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.f_leave_listitem_row, viewGroup, false);
        return new LeaveViewHolder(view);
    }

    public class LeaveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        @BindView(R.id.LEAVE_LISTITEM_HEADER_CB)
        public CheckBox LEAVELISTITEMHEADERCB;
        @BindView(R.id.LEAVE_LISTITEM_HEADER_TV)
        public TextView LEAVELISTITEMHEADERTV;
        @BindView(R.id.LEAVE_LISTITEM_TOP_LAYOUT)
        public RelativeLayout LEAVELISTITEMTOPLAYOUT;
        @BindView(R.id.STAFF_LIST_INITIALS)
        public TextView STAFFLISTINITIALS;
        @BindView(R.id.space)
        public Space space;
        @BindView(R.id.STAFF_LIST_AVATAR)
        public ImageView STAFFLISTAVATAR;
        @BindView(R.id.LEAVE_LISTITEM_LEFT_LAYOUT)
        public RelativeLayout LEAVELISTITEMLEFTLAYOUT;
        @BindView(R.id.LEAVE_NAME_TV)
        public TextView LEAVENAMETV;
        @BindView(R.id.LEAVE_NAME_TABLE_ROW)
        public TableRow LEAVENAMETABLEROW;
        @BindView(R.id.LEAVE_DESCRIPTION_LABEL_TV)
        public TextView LEAVEDESCRIPTIONLABELTV;
        @BindView(R.id.LEAVE_DESCRIPTION_TV)
        public TextView LEAVEDESCRIPTIONTV;
        @BindView(R.id.LEAVE_START_TIME_LABEL_TV)
        public TextView LEAVESTARTTIMELABELTV;
        @BindView(R.id.LEAVE_START_TIME_TV)
        public TextView LEAVESTARTTIMETV;
        @BindView(R.id.LEAVE_END_TIME_LABEL_TV)
        public TextView LEAVEENDTIMELABELTV;
        @BindView(R.id.LEAVE_END_TIME_TV)
        public TextView LEAVEENDTIMETV;
        @BindView(R.id.NOTE_LISTITEM_CENTER_LAYOUT)
        public RelativeLayout NOTELISTITEMCENTERLAYOUT;
        @BindView(R.id.NOTE_LISTITEM_MIDDLE_LAYOUT)
        public RelativeLayout NOTELISTITEMMIDDLELAYOUT;
        @BindView(R.id.LEAVE_LISTITEM_METADATA)
        public TextView LEAVELISTITEMMETADATA;
        @BindView(R.id.NOTE_LISTITEM_BOTTOM_LAYOUT)
        public RelativeLayout NOTELISTITEMBOTTOMLAYOUT;

        public Date dateStartAt=new Date();

        private LeaveViewHolder(View view) {
            super(view);
            // ButterKnife fills the @BindView fields from this row's view, and the returned
            // binding goes into the adapter's shared field.
            unbinder =  ButterKnife.bind(LeaveViewHolder.this, view);
        }

        public void bindViewHolder(int position) {
            // Captured as final so the checkbox listener below changes this leave and no other.
            final Leave leave = leaveList.get(position);
            LEAVELISTITEMHEADERTV.setText(leave.getCategoryName());
            LEAVENAMETV.setText(leave.getStaff_name());
            String url = null;
            try {
                // Both credentials are URL-encoded so that characters like & or = in them cannot
                // split the query string.
                url = GeoopApplication.getUrl(GeoopApplication.SERVERS.WWW) +
                        "console.php?s=user_avatar&user_id=" + leave.getStaff_id() + "&password=" + URLEncoder.encode(user.getPassword(), "UTF-8") +
                        "&username=" + URLEncoder.encode(user.getUsername(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, but if the encoding did fail, url would stay null and
                // null is what Glide gets.
                e.printStackTrace();
            }
            // Glide loads in the background and scales the image to fit inside the avatar view.
            Glide
                    .with(context)
                    .load(url)
                    .fitCenter()
                    .into(STAFFLISTAVATAR);

            // start and end times are stored in seconds
            LEAVESTARTTIMETV.setText(dateFormat.format(new Date(leave.getStartDate()*1000L)));
            // For example, an end value of 86400 seconds becomes 86,400,000 ms before it is
            // formatted.
            LEAVEENDTIMETV.setText(dateFormat.format(new Date(leave.getEndAt()*1000L)));
            LEAVELISTITEMMETADATA.setText("Created by "+ leave.getStaff_name());
            // drop the listener of a recycled row so it does not update the previous leave
            LEAVELISTITEMHEADERCB.setOnCheckedChangeListener(null);
            // With no listener attached, this only shows the model's flag on screen and writes
            // nothing back.
            LEAVELISTITEMHEADERCB.setChecked(leave.isSlected());
            // Checkbox changes are written into the leave itself, so the state survives scrolling
            // and recycling of the row.
            LEAVELISTITEMHEADERCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                    leave.setSlected(isChecked);
                }
            });

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is taken when the click happens because the bind-time position can be
            // stale after items move.
            int position = getAdapterPosition();
            // NO_POSITION means the row is being removed or the list has changed and has not been
            // laid out again, so the click is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The callback comes from the constructor and is called without a null check.
            leaveClickedCallback.onLeaveClicked(leaveList.get(position), position);
        }
    }
}
