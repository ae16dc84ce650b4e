/*
 * Shows job forms in a RecyclerView with one row layout that displays each form's name and
 * completion status. Clicks on a row go to a listener that the caller supplies. The caller
 * replaces the whole list through updateList, which redraws every row.
 */
package com.jalvatra.geoopmobee.forms.ui.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.jalvatra.geoopmobee.R
import com.jalvatra.geoopmobee.forms.common.OnItemListener
import com.jalvatra.retrofit2.forms.response.JobForm

class JobFormsAdapter(private val context: Context, list: List<JobForm>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Readable from outside but replaced only through updateList, so the adapter always knows when
     * to redraw.
     */
    var list: List<JobForm> = list
        private set

    /**
     * setAdapterListener must be called before any row is clicked; otherwise the click handler
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var onItemListener: OnItemListener<JobForm>

    /**
     * Only one view type exists, which is why onBindViewHolder can cast every holder to
     * SelectJobFormViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SelectJobFormViewHolder).bind(position)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_job_form, parent, false)
        return SelectJobFormViewHolder(view)
    }


    inner class SelectJobFormViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var tvTitle: AppCompatTextView = itemView.findViewById(R.id.tv_title)
        var tvStatus: AppCompatTextView = itemView.findViewById(R.id.tv_status)
        var clItem: ConstraintLayout = itemView.findViewById(R.id.cl_item)

        fun bind(position: Int) {
            val any = list[position]
            tvTitle.text = any.name
            // A null completed value counts as incomplete, just like false.
            tvStatus.text =
                if (any.completed == true) context.getString(R.string.completed) else context.getString(
                    R.string.incomplete
                )
            // The form and position are captured at bind time; they stay valid because updateList
            // always rebinds every row.
            clItem.setOnClickListener { onItemListener.onItemClicked(any, position) }
        }
    }

    fun setAdapterListener(onItemListener: OnItemListener<JobForm>) {
        this.onItemListener = onItemListener
    }

    fun updateList(list: List<JobForm>) {
        this.list = list
        notifyDataSetChanged()
    }
}
