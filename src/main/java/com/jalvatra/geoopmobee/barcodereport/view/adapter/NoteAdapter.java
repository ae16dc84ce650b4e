/*
 * Shows a list of notes as checkable rows, with the barcode as the title and the description below
 * it. Rows read their note by position from the list given at construction. Selection is kept on
 * each note object, so the check box and a tap on the row both change the caller's notes. A tap
 * flips the note's flag and rebinds the row, which brings the check box into line.
 */
package com.jalvatra.geoopmobee.barcodereport.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Note;

import java.util.List;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteViewHolder> {

    public Unbinder unbinder;
    private List<Note> noteList;
    private final Context context;

    public NoteAdapter(final List<Note> noteList, final Context context) {
        this.noteList = noteList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (noteList == null) {
            return 0;
        } else {
            return noteList.size();
        }
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, final int position) {
        holder.bindViewHolder(position);

    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.note_item, parent, false);
        return new NoteViewHolder(view);
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.barcode_title)
        public TextView barcodeTitle;
        @BindView(R.id.title)
        public TextView title;
        @BindView(R.id.title_container)
        public LinearLayout titleContainer;
        @BindView(R.id.note_description)
        public TextView noteDescription;
        @BindView(R.id.check_box)
        public CheckBox checkBox;
        @BindView(R.id.container)
        public RelativeLayout container;

        private NoteViewHolder(View view) {
            super(view);
            unbinder = ButterKnife.bind(this, view);
        }

        public void bindViewHolder(final int position) {
            Note noteWithJobs = noteList.get(position);
            title.setText(noteWithJobs.getBarcode());
            noteDescription.setText(noteWithJobs.getDescription());

            // A recycled holder still carries the listener of its previous item
            checkBox.setOnCheckedChangeListener(null);
            // The state is restored while no listener is attached, so this does not write into the
            // note the holder showed before.
            checkBox.setChecked(noteWithJobs.isSelected());

            itemView.setOnClickListener(NoteViewHolder.this);
            container.setOnClickListener(NoteViewHolder.this);
            // Captures this row's note, so toggling the box changes only the note now shown.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> noteWithJobs.setSelected(isChecked));
        }

        @Override
        public void onClick(View v) {

            // Uses the row's current adapter position, so the tap flips the note now shown there;
            // for example, a selected note becomes unselected and the rebind unchecks its box.
            Note noteWithJobs = noteList.get(getAdapterPosition());
            noteWithJobs.setSelected(!noteList.get(getAdapterPosition()).isSelected());

            notifyItemChanged(getAdapterPosition());
        }
    }
}
