/*
 * Fills an action-bar submenu with PDF document choices for one job and turns a chosen item into a
 * document type and action. Some items ask for confirmation first. It then dispatches a
 * create-document command and shows an indeterminate progress indicator. When the command
 * completes, the indicator is hidden and the job's charges and notes are refreshed through the
 * worker fragment. `setJob` must be called before the submenu is prepared; with no job the submenu
 * stays empty.
 */
package com.jalvatra.geoopmobee.actionproviders;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.api.v2.models.CreateDocumentInstructions;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.Documents.CreateDocumentCommand;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.jobs.JobDetailsWorkerFragment;
import com.jalvatra.geoopmobee.utils.Utils;

import roboguice.util.Ln;

public class SendPdfActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener, BaseAction.IBaseActionCompleted {

	private static final String PDF_TYPE_QUOTE = "quote";

	private static final String PDF_TYPE_PURCHASE_ORDER = "purchase_order";

	public static final String PDF_TYPE_ESTIMATE_OR_DRAFT_INVOICE = "invoice";

	private static final String PDF_TYPE_STANDARD = "default";

	/**
	 * These item ids double as indices into `askConfirmationArray`, so the two must stay in step.
	 */
	private static final int quote_pdf_menu = 0;

	private static final int standard_pdf_menu = 1;

	private static final int purchase_order_menu = 2;

	private static final int estimate_pdf_menu = 3;

	private static final int invoice_pdf_menu = 4;

	private static final String ACTION_CREATE = "create";

	private static final String ACTION_APPROVE = "approve";

	private final Context mContext;

	private Job mJob;

	private JobDetailsWorkerFragment jobDetailsWorkerFragment;


	/**
	 * Indexed by item id: only the estimate item (3) and the invoice item (4) ask for
	 * confirmation.
	 */
	private final boolean [] askConfirmationArray = new boolean [] {false,false,false,true,true};

	/**
	 * The context must be a ContextThemeWrapper, or the cast throws. Its base context is kept
	 * because the progress and refresh code checks it for BaseActivity.
	 */
	public SendPdfActionProvider(Context context) {
		super(context);
		ContextThemeWrapper c = (ContextThemeWrapper) context;
		Context baseContext = c.getBaseContext();
		this.mContext = baseContext;
	}

	public Job getJob() {
		return mJob;
	}


	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Override
    public View onCreateActionView() {
        return null;
    }

	@Override
    public boolean onMenuItemClick(MenuItem item) {
		// Each item id maps to a type and an action. For example, item 4 gives "invoice" with
		// "approve" and asks for confirmation, while item 3 gives "invoice" with "create".
		String pdfType = "";
		String action = "";
		int itemId = item.getItemId();
		switch (itemId) {
		case standard_pdf_menu:
			pdfType = PDF_TYPE_STANDARD;
			action = ACTION_CREATE;
			break;
		case estimate_pdf_menu:
			pdfType = PDF_TYPE_ESTIMATE_OR_DRAFT_INVOICE;
			action = ACTION_CREATE;
			break;
		case quote_pdf_menu:
			pdfType = PDF_TYPE_QUOTE;
			action = ACTION_CREATE;
			break;
		case purchase_order_menu:
			pdfType = PDF_TYPE_PURCHASE_ORDER;
			action = ACTION_CREATE;
			break;
		case invoice_pdf_menu:
			pdfType = PDF_TYPE_ESTIMATE_OR_DRAFT_INVOICE;
			action = ACTION_APPROVE;
			break;
		default:
			GeoopApplication.getBugTraker().logAndSendError(SendPdfActionProvider.class.getSimpleName(), "itemId: "+itemId);
			break;
		}
		boolean askConfirmation = askConfirmationArray[itemId];

		sendPdf(pdfType, action, askConfirmation);
		return true;
    }


	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		subMenu.clear();
		// The third argument sets display order, so Quote (0) appears before Job sheet (1) even
		// though it is added second.
		if (mJob != null) {
			subMenu.add(0, standard_pdf_menu, 1, "Job sheet").setOnMenuItemClickListener(this);
			subMenu.add(0, quote_pdf_menu, 0, "Quote").setOnMenuItemClickListener(this);
			subMenu.add(0, purchase_order_menu, 2, "Purchase order").setOnMenuItemClickListener(this);
			// The estimate item needs invoicing on the logged-in user. It gets the QuickBooks
			// label when integrated and is left out when the QuickBooks hide-estimate setting
			// applies.
			if (GeoopSession.getInstance().getLoggedUser().isHasInvoicing()) {
				String estimateLabel = GeoopApplication.instance().getString(R.string.invoice);
				if (Utils.isLoggedUserIntegratedWithQuickBooks()) {
					estimateLabel = GeoopApplication.instance().getString(R.string.estimate_quickbooks);
				}
				
				if(!Utils.isLoggedUserIntegratedWithQuickBooksPlusHideEstimateButton()){
					subMenu.add(0, estimate_pdf_menu, 3, estimateLabel).setOnMenuItemClickListener(this);					
				}
			}
			// The approve-invoice item exists only for QuickBooks-integrated users.
			if (Utils.isLoggedUserIntegratedWithQuickBooks()) {
				subMenu.add(0, invoice_pdf_menu, 4, "Invoice").setOnMenuItemClickListener(this);
			}
		}
		super.onPrepareSubMenu(subMenu);
	}

	/**
	 * With confirmation requested, this shows a dialog and returns at once. The positive button
	 * calls back with confirmation off, so the second pass dispatches the command. Under
	 * QuickBooks, "approve" switches the dialog title, and an "invoice" create switches the
	 * message to the estimate text.
	 */
	private void sendPdf(final String type, final String action, boolean askConfirmation) {
		if (askConfirmation) {
			Ln.d("sendPdf --> type(" + type + ") - action(" + action + ")");
			int drawableId = android.R.drawable.ic_dialog_info;
			int titleResourse = R.string.invoice_create_warning;
			int messageResourse = R.string.invoice;
			if (Utils.isLoggedUserIntegratedWithQuickBooks()) {
				if ("approve".equals(action)) {
					titleResourse = R.string.invoice_create_warning_quickbooks;
				} else if ("invoice".equals(type)) {
					messageResourse = R.string.estimate_quickbooks;
				}
			}
			Utils.alertOkCancel(mContext, drawableId, messageResourse, titleResourse, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						sendPdf(type, action, false);
					}
				}
			});

			return;
		}
		
		CreateDocumentInstructions instructions = new CreateDocumentInstructions(mJob.getId(), 0L, type, action);

		CreateDocumentCommand cd = new CreateDocumentCommand(instructions);

		// The indicator is shown only when the base context is a BaseActivity, matching the check
		// that hides it on completion.
		if (mContext instanceof BaseActivity) {
			((BaseActivity) mContext).setSupportProgressBarIndeterminateVisibility(true);
		}

		cd.setBaseActionCompletedListener(this);
		cd.dispatchAction();
	}

	public void setJob(Job job) {
		mJob = job;
	}

	public void setJobDetailsWorkerFragment(JobDetailsWorkerFragment jobDetailsWorkerFragment) {
		this.jobDetailsWorkerFragment = jobDetailsWorkerFragment;
	}

	@Override
	public void onBaseActionCompleted(@SuppressWarnings("rawtypes") BaseAction action, BaseActionResult result) {
		// The result is not examined. The indicator is hidden and the fragment refreshed whenever
		// this callback runs, provided the context is a BaseActivity and a fragment was set.
		if (mContext instanceof BaseActivity) {
			((BaseActivity) mContext).setSupportProgressBarIndeterminateVisibility(false);
			if (jobDetailsWorkerFragment != null) {
				jobDetailsWorkerFragment.refreshChargesAndNotes();
			}

		}
	}

}
