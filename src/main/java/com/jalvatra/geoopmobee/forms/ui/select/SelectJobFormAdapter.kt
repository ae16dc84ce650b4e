/*
 * Binds each template of its list to an inflated item_job_form row and reports row taps to a
 * listener that is set after construction. updateList swaps in a new copy of a list and redraws
 * every row.
 */
package com.jalvatra.geoopmobee.forms.ui.select

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.jalvatra.geoopmobee.R
import com.jalvatra.geoopmobee.forms.common.JobFormsTemplate
import com.jalvatra.geoopmobee.forms.common.OnItemListener

/**
 * The form templates to choose from, a row each with the title and the date.
 */
class SelectJobFormAdapter(private val context: Context, private var list: MutableList<JobFormsTemplate>) :
    RecyclerView.Adapter<SelectJobFormAdapter.TemplateViewHolder>() {

    /**
     * Must be set with setAdapterListener before any row is tapped, since the click handler reads
     * it without a check.
     */
    private lateinit var onItemListener: OnItemListener<JobFormsTemplate>

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder =
        TemplateViewHolder(LayoutInflater.from(context).inflate(R.layout.item_job_form, parent, false))

    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
        holder.bind(position)
    }

    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: AppCompatTextView = itemView.findViewById(R.id.tv_title)
        private val tvStatus: AppCompatTextView = itemView.findViewById(R.id.tv_status)
        private val clItem: ConstraintLayout = itemView.findViewById(R.id.cl_item)

        fun bind(position: Int) {
            val template = list[position]
            tvTitle.text = template.title
            tvStatus.text = template.date
            // The position captured at bind time is passed on with the template; updateList
            // rebinds all rows, so it follows the current list.
            clItem.setOnClickListener { onItemListener.onItemClicked(template, position) }
        }
    }

    fun setAdapterListener(onItemListener: OnItemListener<JobFormsTemplate>) {
        this.onItemListener = onItemListener
    }

    fun updateList(list: List<JobFormsTemplate>) {
        // toMutableList makes a new list, so later changes to the caller's list do not reach the
        // adapter until updateList is called again; notifyDataSetChanged then rebinds every
        // visible row.
        this.list = list.toMutableList()
        notifyDataSetChanged()
    }
}
