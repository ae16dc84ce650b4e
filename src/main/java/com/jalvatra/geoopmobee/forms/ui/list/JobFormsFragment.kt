/*
 * Shows the forms attached to one job as a swipe-to-refresh list, with an empty-state panel and an
 * add-form button that appears only when the logged user has the addForm permission. The host
 * calls setJob, then getJobForms asks JobFormsPresenter for the forms. The presenter answers
 * through showLoading, hideLoading, successGetJobForms or failedGetJobForms, and showMessage.
 * Tapping a form opens JobFormDetailsWebViewActivity for a result, and both that result and a
 * template picked in SelectJobFormsBottomSheet reload the list. The parent must be a
 * JobDetailsWorkerFragment, which is asked to refresh the job or its charges and notes.
 */
package com.jalvatra.geoopmobee.forms.ui.list

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment
import com.jalvatra.geoopmobee.R
import com.jalvatra.geoopmobee.api.v2.models.Job
import com.jalvatra.geoopmobee.application.GeoopSession
import com.jalvatra.geoopmobee.forms.common.OnItemListener
import com.jalvatra.geoopmobee.forms.common.OnItemSelectListener
import com.jalvatra.geoopmobee.forms.ui.select.SelectJobFormsBottomSheet
import com.jalvatra.geoopmobee.forms.ui.webview.JobFormDetailsWebViewActivity
import com.jalvatra.geoopmobee.jobs.JobDetailsWorkerFragment
import com.jalvatra.geoopmobee.forms.common.JobFormsTemplate
import com.jalvatra.retrofit2.forms.response.JobForm

import roboguice.inject.InjectView

class JobFormsFragment : RoboSherlockFragment(), View.OnClickListener,
    OnItemListener<JobForm>, JobFormsContract.JobFormsViewContract {

    companion object {
        /**
         * Request code for the form details screen, and the only code on which onActivityResult
         * reloads the list.
         */
        const val REQUEST_DETAILS = 1

        fun newInstance(): JobFormsFragment {
            return JobFormsFragment()
        }

        /**
         * Boolean extra in the details result; when true, the parent's charges and notes are
         * refreshed as well.
         */
        const val DOWNLOADED_NOTES = "DOWNLOADED_NOTES"
    }

    @InjectView(R.id.rv_job_forms)
    lateinit var rvJobForms: RecyclerView

    @InjectView(R.id.view_loading)
    lateinit var viewLoading: View

    @InjectView(R.id.srl_job_forms)
    lateinit var srlJobForms: SwipeRefreshLayout

    @InjectView(R.id.btn_add_form)
    lateinit var btnAddForm: AppCompatButton

    @InjectView(R.id.cl_empty_state)
    lateinit var clEmptyState: ConstraintLayout

    /**
     * Created in onViewCreated through init, so each new view gets a fresh presenter, because
     * onDestroyView disposes the previous one and it can take no new subscriptions.
     */
    private lateinit var presenter: JobFormsContract.JobFormsPresenterContract

    private lateinit var adapter: JobFormsAdapter
    private var mJob: Job? = null
    private var isInitialLoad: Boolean = false

    /**
     * This is a hard cast, so this fragment must sit inside a JobDetailsWorkerFragment, or every
     * refresh path throws.
     */
    private fun getJobDetailsWorkerFragment() =
        parentFragment as JobDetailsWorkerFragment

    private fun init() {
        presenter = JobFormsPresenter(this)
    }

    private fun initRecyclerView() {
        adapter = JobFormsAdapter(requireContext(), arrayListOf())
        adapter.setAdapterListener(this)

        srlJobForms.setColorSchemeColors(
            ContextCompat.getColor(
                srlJobForms.context,
                R.color.colorPrimary
            )
        )
        // A pull refreshes both the parent's job and this list, and the spinner stays on until
        // hideLoading clears it.
        srlJobForms.setOnRefreshListener {
            getJobDetailsWorkerFragment().refreshJob()
            getJobForms()
        }

        rvJobForms.layoutManager = LinearLayoutManager(requireContext())
        rvJobForms.adapter = adapter
    }

    private fun updateList(data: List<JobForm>) {
        // Only the empty-state panel toggles; the RecyclerView stays visible, just with no rows.
        clEmptyState.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
        adapter.updateList(data)
    }

    fun getJobForms(isInitialLoad: Boolean = false) {
        if (isInitialLoad) {
            this.isInitialLoad = false
        }
        // setJob must come before any load, because the job id string comes from mJob.
        presenter.getJobForms(mJob?.id.toString())
    }

    override fun showMessage(message: String?) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    /**
     * Skips the full-screen overlay while the swipe spinner is active, so only one indicator shows
     * at a time; callers set isRefreshing first when they want the spinner.
     */
    override fun showLoading() {
        if (!srlJobForms.isRefreshing) {
            viewLoading.visibility = View.VISIBLE
        }
    }

    /**
     * Mirrors showLoading by clearing whichever indicator is active; for example, after
     * onActivityResult sets isRefreshing, this stops the spinner and leaves viewLoading untouched.
     */
    override fun hideLoading() {
        if (srlJobForms.isRefreshing) {
            srlJobForms.isRefreshing = false
        } else {
            viewLoading.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads for any resultCode, including a cancelled return.
        if (requestCode == REQUEST_DETAILS) {
            srlJobForms.isRefreshing = true
            getJobForms()
            // A null intent or a missing extra counts as false, so charges and notes are refreshed
            // only on an explicit true.
            if (data != null && data.getBooleanExtra(DOWNLOADED_NOTES, false)) {
                getJobDetailsWorkerFragment().refreshChargesAndNotes()
            }
        }
    }

    fun showSelectFormBottomSheet() {
        val selectJobFormsBottomSheet =
            SelectJobFormsBottomSheet.newInstance(mJob?.id.toString())
        // Picking a template only triggers a reload through the spinner path; the chosen template
        // itself is not used here.
        selectJobFormsBottomSheet.setOnItemSelectListener(object : OnItemSelectListener<JobFormsTemplate> {
            override fun onClickedItem(data: JobFormsTemplate) {
                srlJobForms.isRefreshing = true
                getJobForms()
            }
        })
        selectJobFormsBottomSheet.show(childFragmentManager, JobFormsFragment::class.java.simpleName)
    }

    override fun successGetJobForms(data: List<JobForm>) {
        updateList(data)
    }

    override fun failedGetJobForms() {

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_add_form -> {
                showSelectFormBottomSheet()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this object, and so mJob, across configuration changes while the view is rebuilt.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_job_forms, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels any in-flight load so presenter callbacks do not reach the destroyed views.
        presenter.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is created after the adapter, which is fine because the refresh listener
        // only reads presenter when a pull happens.
        initRecyclerView()
        init()

        // The click listener is attached only with the addForm permission, so the hidden button
        // never reacts.
        if (GeoopSession.getInstance()?.loggedUser != null && GeoopSession.getInstance().loggedUser.permissions.addForm) {
              btnAddForm.setOnClickListener(this)
              btnAddForm.visibility = View.VISIBLE
        } else {
            btnAddForm.visibility = View.GONE
        }
    }

    fun setJob(job: Job) {
        mJob = job
    }

    /**
     * Passes the form id, its job id and its completed flag, and the result returns to
     * onActivityResult under REQUEST_DETAILS.
     */
    override fun onItemClicked(data: JobForm, position: Int) {
        val intent = Intent(requireActivity(), JobFormDetailsWebViewActivity::class.java)
        intent.putExtra("id", data.id)
        intent.putExtra("jobId", data.jobId)
        intent.putExtra("completed", data.completed)
        startActivityForResult(intent, REQUEST_DETAILS)
    }
}
