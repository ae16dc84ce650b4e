/*
 * Shows a full-height bottom sheet listing job form templates, filters them through a debounced
 * search box, and asks a presenter to build the tapped template for the job id stored in the
 * arguments. When the views are bound, the adapter is created first, then the presenter, which
 * requests the list, and then the search stream starts. The presenter reports back through the
 * view contract methods: loading state, list results and build results. A successful build passes
 * the template to the select listener and closes the sheet. Leaving the view clears both the
 * presenter and the Rx subscriptions.
 */
package com.jalvatra.geoopmobee.forms.ui.select

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jalvatra.geoopmobee.R
import com.jalvatra.geoopmobee.base.BaseBottomSheetDialog
import com.jalvatra.geoopmobee.forms.common.OnItemListener
import com.jalvatra.geoopmobee.forms.common.OnItemSelectListener
import com.jalvatra.geoopmobee.forms.common.ProgressBarDialog
import com.jalvatra.geoopmobee.forms.common.JobFormsTemplate

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit

import roboguice.inject.InjectView

class SelectJobFormsBottomSheet :
    BaseBottomSheetDialog(R.layout.bottom_sheet_select_job_forms), View.OnClickListener,
    OnItemListener<JobFormsTemplate>, SelectJobFormContract.SelectJobFormViewContract {

    @InjectView(R.id.et_search)
    lateinit var etSearch: AppCompatEditText

    @InjectView(R.id.rv_job_forms)
    lateinit var rvJobForms: RecyclerView

    @InjectView(R.id.tv_cancel)
    lateinit var tvCancel: AppCompatTextView

    @InjectView(R.id.tv_done)
    lateinit var tvDone: AppCompatTextView

    @InjectView(R.id.tv_state)
    lateinit var tvState: AppCompatTextView

    @InjectView(R.id.view_loading)
    lateinit var viewLoading: View

    private var dialog: ProgressBarDialog? = null

    /**
     * Cleared rather than disposed in onDestroyView, so the same container can take new
     * subscriptions if the view is created again.
     */
    val disposables = CompositeDisposable()

    private lateinit var adapter: SelectJobFormAdapter

    private lateinit var presenter: SelectJobFormContract.SelectJobFormPresenterContract

    /**
     * Must be set through setOnItemSelectListener before a build succeeds, because
     * successBuildJobForm reads this lateinit property.
     */
    private lateinit var onItemSelectListener: OnItemSelectListener<JobFormsTemplate>

    companion object {
        // The job id is stored under the "jobId" key, which onItemClicked reads back later; if the
        // arguments lack it, an empty string is used instead.
        fun newInstance(jobId: String): SelectJobFormsBottomSheet {
            val fragment = SelectJobFormsBottomSheet()
            val args = Bundle()
            args.putString("jobId", jobId)
            fragment.arguments = args
            fragment.isCancelable = true
            return fragment
        }
    }


    /**
     * Runs after initRecyclerView, so the adapter already exists when the presenter delivers the
     * list to updateList.
     */
    private fun init() {
        presenter = SelectJobFormPresenter(this)
        presenter.getJobFormsSelection()
    }

    private fun initRecyclerView() {
        val data: MutableList<JobFormsTemplate> = mutableListOf()
        adapter = SelectJobFormAdapter(requireContext(), data)
        adapter.setAdapterListener(this)
        rvJobForms.layoutManager = LinearLayoutManager(requireContext())
        rvJobForms.adapter = adapter
    }

    private fun initRxTextChanges() {
        // RxBinding emits the current text on subscribe, so an initial empty query is also sent.
        // Debounce restarts its 300 ms wait on every change, so typing "pump" quickly produces one
        // search for "pump". Debounce emits off the main thread, which is why observeOn moves the
        // result back before the presenter is called.
        RxTextView.textChanges(etSearch)
            .map { it.toString() }
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response: String ->
                presenter.searchItems(response)
            }, { error: Throwable ->
                Log.e(
                    "initRxTextChanges",
                    error.message ?: ""
                )
            }).addTo(disposables)
    }

    /**
     * Setting MATCH_PARENT makes the sheet fill the screen instead of sizing to its content.
     */
    private fun setupFullHeight(bottomSheet: View) {
        val layoutParams = bottomSheet.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        bottomSheet.layoutParams = layoutParams
    }

    private fun updateList(data: List<JobFormsTemplate>) {
        // The empty-state text is shown only when the result has no items, such as a search with
        // no matches.
        tvState.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
        adapter.updateList(data)
    }

    fun dismissProgressAlertDialog() {
        dialog?.dismiss()
    }

    /**
     * isAction picks a blocking progress dialog for actions such as building a form, and the
     * inline loading view for list loads; showLoading uses the same split.
     */
    override fun hideLoading(isAction: Boolean) {
        if (isAction) {
            dismissProgressAlertDialog()
        } else {
            viewLoading.visibility = View.GONE
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tv_cancel -> dismiss()
            R.id.tv_done -> dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            // The Material sheet container exists only once the dialog is shown, so it is looked
            // up in the show listener; if it is not found, nothing changes.
            bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)?.let { bottomSheet ->
                val behavior = BottomSheetBehavior.from(bottomSheet)
                setupFullHeight(bottomSheet)
                // Expanding at once skips the collapsed peek height, so the full-height layout
                // shows right away.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.clear()
        disposables.clear()
    }

    override fun onInitializeListener() {
        super.onInitializeListener()
        tvCancel.setOnClickListener(this)
        tvDone.setOnClickListener(this)
    }

    override fun onViewsBound() {
        super.onViewsBound()
        initRecyclerView()
        init()
        initRxTextChanges()
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener<JobFormsTemplate>) {
        this.onItemSelectListener = onItemSelectListener
    }

    override fun showLoading(isAction: Boolean) {
        if (isAction) {
            showProgressAlertDialog(SelectJobFormsBottomSheet::class.java.simpleName)
        } else {
            viewLoading.visibility = View.VISIBLE
        }
    }

    override fun showMessage(message: String?) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    /**
     * The reference is kept so dismissProgressAlertDialog can close this dialog later.
     */
    fun showProgressAlertDialog(tag: String) {
        dialog = ProgressBarDialog.newInstance()
        dialog?.show(childFragmentManager, tag)
    }

    /**
     * The listener is notified before dismiss, while the fragment is still attached.
     */
    override fun successBuildJobForm(data: JobFormsTemplate) {
        Toast.makeText(requireContext(), getString(R.string.title_form_added), Toast.LENGTH_LONG)
            .show()
        onItemSelectListener.onClickedItem(data)
        dismiss()
    }

    override fun successGetJobFormsSelection(data: List<JobFormsTemplate>) {
        updateList(data)
    }

    override fun failedBuildJobForm() {
        // Do Nothing
    }

    override fun failedGetJobFormsSelection() {
        // Do Nothing
    }

    /**
     * Only starts the build; the result comes back through successBuildJobForm or
     * failedBuildJobForm.
     */
    override fun onItemClicked(data: JobFormsTemplate, position: Int) {
        presenter.buildJobForm(
            arguments?.getString("jobId") ?: "",
            data
        )
    }
}
