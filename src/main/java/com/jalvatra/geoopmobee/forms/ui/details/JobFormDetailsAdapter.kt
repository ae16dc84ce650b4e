/*
 * Shows a list of form entries in a RecyclerView, giving each entry one of six row layouts picked
 * from its viewType. onCreateViewHolder maps the type to a layout and holder class, and
 * onBindViewHolder casts the holder back by the same type before calling bind, so the two when
 * blocks must agree. Each holder reads its entry from the shared mutable list by position at bind
 * time. Checkbox, delete and clear actions write straight into those Data objects. Photo and
 * signature taps go to the listener given through setAdapterListener.
 */
package com.jalvatra.geoopmobee.forms.ui.details

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.jalvatra.geoopmobee.R
import com.jalvatra.geoopmobee.forms.common.Data
import com.jalvatra.geoopmobee.forms.common.OnItemListener
import com.jalvatra.geoopmobee.forms.common.toHtmlSpan

class JobFormDetailsAdapter(private val context: Context, var list: MutableList<Data>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_TEXT = 1
        const val VIEW_TYPE_CHECKBOX = 2
        const val VIEW_TYPE_ATTACH_IMAGE = 3
        const val VIEW_TYPE_SIGNATURE = 4
        const val VIEW_TYPE_IMAGE = 5
        const val VIEW_TYPE_EDITOR = 6
    }

    /**
     * Set only through setAdapterListener. A tap on the choose-photo button or the add-signature
     * icon before that call throws UninitializedPropertyAccessException.
     */
    private lateinit var onItemListener: OnItemListener<Data>

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // A null viewType becomes 0, which matches no constant. Such an entry falls to the else
        // branches below and is inflated and bound as a signature row.
        return list[position].viewType ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch casts to the holder that onCreateViewHolder builds for the same type. A type
        // added to only one of the two whens fails here with ClassCastException. Any type not
        // listed, including 0, is bound as a signature.
        when (list[position].viewType) {
            VIEW_TYPE_TEXT -> {
                (holder as FormTextItemViewHolder).bind(position)
            }
            VIEW_TYPE_EDITOR -> {
                (holder as FormEditorItemViewHolder).bind(position)
            }
            VIEW_TYPE_IMAGE -> {
                (holder as FormImageItemViewHolder).bind(position)
            }
            VIEW_TYPE_CHECKBOX -> {
                (holder as FormCheckBoxItemViewHolder).bind(position)
            }
            VIEW_TYPE_ATTACH_IMAGE -> {
                (holder as FormAttachImageItemViewHolder).bind(position)
            }
            else -> {
                (holder as FormSignatureItemViewHolder).bind(position)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_TEXT -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_form_text, parent, false)
                FormTextItemViewHolder(view)
            }
            VIEW_TYPE_CHECKBOX -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_checkbox, parent, false)
                FormCheckBoxItemViewHolder(view)
            }
            VIEW_TYPE_IMAGE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_form_image, parent, false)
                FormImageItemViewHolder(view)
            }
            VIEW_TYPE_EDITOR -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_form_editor, parent, false)
                FormEditorItemViewHolder(view)
            }
            VIEW_TYPE_ATTACH_IMAGE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_form_photo, parent, false)
                FormAttachImageItemViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_form_signature, parent, false)
                FormSignatureItemViewHolder(view)
            }
        }
    }

    fun setAdapterListener(onItemListener: OnItemListener<Data>) {
        this.onItemListener = onItemListener
    }

    /**
     * Replaces the entry in place and redraws only that row. The position must lie in 0 until
     * list.size, or the set throws IndexOutOfBoundsException.
     */
    fun updateItem(data: Data, position: Int) {
        list[position] = data
        notifyItemChanged(position)
    }

    /**
     * Swaps the list reference and rebinds every row. Holders read this.list when they bind, so
     * they pick up the new entries without being rebuilt.
     */
    fun updateList(list: MutableList<Data>) {
        this.list = list
        notifyDataSetChanged()
    }

    inner class FormTextItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: AppCompatTextView = itemView.findViewById(R.id.tv_title)
        var tvDesc: AppCompatTextView = itemView.findViewById(R.id.tv_desc)

        fun bind(position: Int) {
            val data = list[position]
            tvTitle.text = data.textData
        }
    }

    inner class FormImageItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: AppCompatTextView = itemView.findViewById(R.id.tv_title)
        var ivLogo: AppCompatImageView = itemView.findViewById(R.id.iv_logo)
        var llParent: LinearLayout = itemView.findViewById(R.id.ll_parent)

        fun bind(position: Int) {
            val data = list[position]
            tvTitle.text = data.textData
            // With disk and memory caching off, each bind reads the file at path again, so a
            // changed file at the same path shows its new content.
            data.path?.let {
                Glide.with(context).load(it)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.logo_placeholder)
                    .into(ivLogo)
            } ?: run {
                // Cancels any load still pending for a recycled row and empties the view, so that
                // row's old picture does not remain.
                Glide.with(context).clear(ivLogo)
                ivLogo.setImageDrawable(null)
            }

            // Matching is case-sensitive. Any value other than these three strings leaves the
            // gravity as it was, which may come from a recycled row.
            if (data.alignment.equals("center")) {
                llParent.gravity = Gravity.CENTER
            } else if (data.alignment.equals("left")) {
                llParent.gravity = Gravity.LEFT
            } else if (data.alignment.equals("right")) {
                llParent.gravity = Gravity.RIGHT
            }
        }
    }

    inner class FormEditorItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvDesc: AppCompatTextView = itemView.findViewById(R.id.tv_desc)

        fun bind(position: Int) {
            val data = list[position]
            // textData is treated as HTML and turned into a styled span. A null textData leaves
            // the view with no text.
            tvDesc.text = data.textData?.toHtmlSpan()

        }
    }

    inner class FormCheckBoxItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var cbItem: CheckBox = itemView.findViewById(R.id.cb_item)

        fun bind(position: Int) {
            val data = list[position]
            cbItem.text = data.checkBoxData?.text
            // The old listener is removed first because a recycled holder still holds a lambda
            // that captured the previous row's data. Without this, setting isChecked below would
            // write into that earlier entry.
            cbItem.setOnCheckedChangeListener(null)
            // When isChecked is null the box keeps whatever state the recycled view had.
            data.checkBoxData?.isChecked?.let {
                cbItem.isChecked = it
            }

            // Each toggle writes straight into this row's Data object without any notify call, so
            // the list always holds the current checked state.
            cbItem.setOnCheckedChangeListener { buttonView, isChecked ->
                data.checkBoxData?.isChecked = isChecked
            }
        }
    }

    inner class FormAttachImageItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: AppCompatTextView = itemView.findViewById(R.id.tv_title)
        var ivPreview: AppCompatImageView = itemView.findViewById(R.id.iv_preview)
        var ivDelete: AppCompatImageView = itemView.findViewById(R.id.iv_delete)
        var btnChoosePhoto: AppCompatButton = itemView.findViewById(R.id.btn_choose_photo)

        fun bind(position: Int) {
            val data = list[position]
            tvTitle.text = data.textData
            // A null path shows the empty state: no preview, no delete icon and the choose label.
            // Any path shows the preview, the delete icon and the change label.
            if (data.path == null) {
                ivPreview.visibility = View.GONE
                ivDelete.visibility = View.GONE
                btnChoosePhoto.text = btnChoosePhoto.context.getString(R.string.action_choose_photos)
            } else {
                ivPreview.visibility = View.VISIBLE
                ivDelete.visibility = View.VISIBLE
                btnChoosePhoto.text = btnChoosePhoto.context.getString(R.string.action_change_photos)
            }
            // No load starts when path is null, because the preview is hidden in that case.
            data.path?.let {
                Glide.with(context)
                    .load(it)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(ivPreview)
            }
            // Passes the entry and the position captured at bind time to the listener.
            btnChoosePhoto.setOnClickListener { onItemListener.onItemClicked(data, position) }
            // Clears the path on the shared Data object and rebinds the whole list, so this row
            // redraws in its empty state.
            ivDelete.setOnClickListener {
                data.path = null
                notifyDataSetChanged()
            }
        }
    }

    inner class FormSignatureItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvDesc: AppCompatTextView = itemView.findViewById(R.id.tv_desc)
        var ivPreview: AppCompatImageView = itemView.findViewById(R.id.iv_preview)
        var ivAddSignature: AppCompatImageView = itemView.findViewById(R.id.iv_add_signature)
        var ivClear: AppCompatImageView = itemView.findViewById(R.id.iv_clear)

        fun bind(position: Int) {
            val data = list[position]
            // dateCreated is shown as the description, but only while a signature path exists.
            // Otherwise the view is hidden below.
            tvDesc.text = data.dateCreated
            // A null path shows only the add icon. Otherwise the date, preview and clear icon
            // appear and the add icon is hidden, so exactly one action is available.
            if (data.path == null) {
                tvDesc.visibility = View.GONE
                ivPreview.visibility = View.GONE
                ivClear.visibility = View.GONE
                ivAddSignature.visibility = View.VISIBLE
            } else {
                tvDesc.visibility = View.VISIBLE
                ivPreview.visibility = View.VISIBLE
                ivClear.visibility = View.VISIBLE
                ivAddSignature.visibility = View.GONE
            }
            data.path?.let {
                Glide.with(context)
                    .load(it)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(ivPreview)
            }
            ivAddSignature.setOnClickListener { onItemListener.onItemClicked(data, position) }
            // Resets both the image path and its date, then rebinds every row so this one returns
            // to the add-signature state.
            ivClear.setOnClickListener {
                data.path = null
                data.dateCreated = null
                notifyDataSetChanged()
            }
        }
    }

}
