/*
 * Adds a "send PDF" submenu to a job screen's action bar and turns each chosen entry into a
 * document request for the current job. onPrepareSubMenu rebuilds the entries from the logged
 * user's invoicing and integration flags, onMenuItemClick maps the clicked id to a PDF type and
 * action, and sendPdf either asks for confirmation first or builds CreateDocumentInstructions and
 * hands them to a SendPdfPresenter. The presenter reports back through showMessage and
 * successSendingPdf. These callbacks, like onBaseActionCompleted, hide the progress spinner and
 * refresh the job's charges and notes. setJob must be called with a job before the submenu shows
 * any entries.
 */
package com.jalvatra.geoopmobee.actionproviders.sendpdf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.api.v2.models.CreateDocumentInstructions;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.jobs.JobDetailsWorkerFragment;
import com.jalvatra.geoopmobee.utils.Utils;

import roboguice.util.Ln;

public class SendPdfActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener,
    SendPdfContract.SendPdfViewContract, BaseAction.IBaseActionCompleted {


    /**
     * These ids serve three roles: item id, sort order in the submenu, and index into
     * askConfirmationArray, which has five entries; any new id must stay within that array and get
     * a matching entry there.
     */
    private static final int quote_pdf_menu = 0;
    private static final int standard_pdf_menu = 1;
    private static final int purchase_order_menu = 2;
    private static final int estimate_pdf_menu = 3;
    private static final int invoice_pdf_menu = 4;



    private static final String PDF_TYPE_QUOTE = "quote";
    private static final String PDF_TYPE_STANDARD = "default";
    private static final String PDF_TYPE_PURCHASE_ORDER = "purchase_order";
    public static final String PDF_TYPE_ESTIMATE_OR_DRAFT_INVOICE = "invoice";

    public static final String ACTION_CREATE = "create";
    private static final String ACTION_APPROVE = "approve";

    public static final String PDF_TYPE_FORMS = "forms";
    private final Context mContext;

    // Indexed by menu item id: estimate and invoice ask for confirmation first
    private final boolean[] askConfirmationArray = { false, false, false, true, true };
    private Job mJob;
    private JobDetailsWorkerFragment jobDetailsWorkerFragment;

    /**
     * Replaced with a new SendPdfPresenter on every sendPdf call, so only the latest request's
     * presenter is held here.
     */
    private SendPdfContract.SendPdfPresenterContract presenter = null;

    public SendPdfActionProvider(Context context) {
        super(context);
        // The context must be a ContextThemeWrapper or this cast throws ClassCastException; its
        // base context is what later checks test for BaseActivity.
        ContextThemeWrapper contextThemeWrapper = (ContextThemeWrapper) context;
        this.mContext = contextThemeWrapper.getBaseContext();
    }

    private void sendPdf(final String pdfType, final String action, boolean askConfirmation) {
        presenter = new SendPdfPresenter(this);
        if(askConfirmation){
            Ln.d("sendPdf --> type(" + pdfType + ") - action(" + action + ")");
            // Defaults to the invoice title and warning; with the Utils integration check true,
            // approve swaps only the warning text, while create on "invoice" swaps only the title.
            // For example, the invoice entry (invoice, approve) keeps the invoice title but shows
            // the integrated warning.
            int title = R.string.invoice;
            int content = R.string.invoice_create_warning;

            if(Utils.isLoggedUserIntegratedWithQuickBooks()){
                if(ACTION_APPROVE.equals(action)){
                    content = R.string.invoice_create_warning_quickbooks;
                } else if(PDF_TYPE_ESTIMATE_OR_DRAFT_INVOICE.equals(pdfType)){
                    title = R.string.estimate_quickbooks;
                }
            }
            Utils.alertOkCancel(this.mContext, android.R.drawable.ic_dialog_info, title, content, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Calls back in with askConfirmation false, so a confirmed request skips
                        // the dialog and goes straight to the presenter; cancelling does nothing.
                        sendPdf(pdfType, action, false);
                    }
                }
            });
        } else {
            // Needs mJob to be set; the submenu only offers entries when mJob is non-null, which
            // keeps this from being reached without a job.
            CreateDocumentInstructions instructions = new CreateDocumentInstructions(mJob.getId(), 0L, pdfType, action);
            // The spinner is only shown when the base context is a BaseActivity; successSendingPdf
            // and onBaseActionCompleted hide it again under the same check.
            if(this.mContext instanceof BaseActivity){
                ((BaseActivity) mContext).setSupportProgressBarIndeterminateVisibility(true);
            }
            presenter.sendPdf(instructions);
        }
    }

    public Job getJob() {
        return mJob;
    }

    @Override
    public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
        if(this.mContext instanceof BaseActivity){
            ((BaseActivity) mContext).setSupportProgressBarIndeterminateVisibility(false);
            if(jobDetailsWorkerFragment != null) jobDetailsWorkerFragment.refreshChargesAndNotes();
        }
    }

    @Override
    public View onCreateActionView() {
        // No custom action view; the provider works only through its submenu, as hasSubMenu
        // reports.
        return null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final String pdfType;
        final String action;

        switch (item.getItemId()) {
            case quote_pdf_menu:
                pdfType = PDF_TYPE_QUOTE;
                action = ACTION_CREATE;
                break;
            case purchase_order_menu:
                pdfType = PDF_TYPE_PURCHASE_ORDER;
                action = ACTION_CREATE;
                break;
            case estimate_pdf_menu:
                pdfType = PDF_TYPE_ESTIMATE_OR_DRAFT_INVOICE;
                action = ACTION_CREATE;
                break;
            case invoice_pdf_menu:
                pdfType = PDF_TYPE_ESTIMATE_OR_DRAFT_INVOICE;
                action = ACTION_APPROVE;
                break;
            case standard_pdf_menu:
                pdfType = PDF_TYPE_STANDARD;
                action = ACTION_CREATE;
                break;

            default:
                // Unknown ids fall back to empty type and action and are reported to the bug
                // tracker, yet the method still goes on to the lookup and the send below.
                pdfType = "";
                action = "";
                GeoopApplication.getBugTraker().logAndSendError(SendPdfActionProvider.class.getSimpleName(), "itemId: " + item.getItemId());
        }
        // The item id indexes the confirmation array directly; estimate (3) and invoice (4) give
        // true, the other entries give false.
        boolean askConfirmation = askConfirmationArray[item.getItemId()];
        sendPdf(pdfType, action, askConfirmation);
        // Returning true marks the click as handled here.
        return true;
    }

    @Override
    public boolean hasSubMenu() {return true;}

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The menu is rebuilt on every prepare, so it is cleared first to avoid duplicate entries;
        // with no job it stays empty.
        subMenu.clear();
        if (mJob != null) {
            // Order equals id, so Quote (0) sorts above Job sheet (1) even though Job sheet is
            // added first.
            subMenu.add(0, standard_pdf_menu, standard_pdf_menu, "Job sheet")
                    .setOnMenuItemClickListener(this);
            subMenu.add(0, quote_pdf_menu, quote_pdf_menu, "Quote")
                    .setOnMenuItemClickListener(this);
            subMenu.add(0, purchase_order_menu, purchase_order_menu, "Purchase order")
                    .setOnMenuItemClickListener(this);
            /** estimate menu must be hidden when has Invoicing comes false e.g no plan **/
            if(GeoopSession.getInstance().getLoggedUser().isHasInvoicing()){
                String estimateStr=GeoopApplication.instance().getString(R.string.invoice);
                if(Utils.isLoggedUserIntegratedWithQuickBooks()){
                    estimateStr=GeoopApplication.instance().getString(R.string.estimate_quickbooks);
                }
                if(!Utils.isLoggedUserIntegratedWithQuickBooksPlusHideEstimateButton()){
                    subMenu.add(0, estimate_pdf_menu, estimate_pdf_menu, estimateStr).setOnMenuItemClickListener(this);
                }
            }
            // The approve-invoice entry is offered only to integrated users.
            if(Utils.isLoggedUserIntegratedWithQuickBooks()){
                subMenu.add(0, invoice_pdf_menu, invoice_pdf_menu, "Invoice").setOnMenuItemClickListener(this);
            }
        }

        super.onPrepareSubMenu(subMenu);
    }

    public void setJob(Job job) {
        this.mJob = job;
    }

    public void setJobDetailsWorkerFragment(JobDetailsWorkerFragment jobDetailsWorkerFragment) {
        this.jobDetailsWorkerFragment = jobDetailsWorkerFragment;
    }

    @Override
    public void showMessage(@NonNull String title, @Nullable String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void successSendingPdf() {
        if(this.mContext instanceof BaseActivity){
            ((BaseActivity) mContext).setSupportProgressBarIndeterminateVisibility(false);
            if(jobDetailsWorkerFragment != null) jobDetailsWorkerFragment.refreshChargesAndNotes();
        }
    }

    @Override
    public void failedSendingPdf() {

    }



}
