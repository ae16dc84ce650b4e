/*
 * Connects the BarcodeReport activity's view fields to views looked up by id, and routes clicks on
 * the add-signature button to onSignatureClicked through a debouncing listener. Each lookup throws
 * if the view is missing or of the wrong type, naming the field in the message. unbind clears
 * every bound field and the click listener, and may run only once.
 */
package com.jalvatra.geoopmobee.barcodereport.view;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalvatra.geoopmobee.R;

public class BarcodeReport_ViewBinding implements Unbinder {
  private BarcodeReport target;

  private View addSignatureButtonView;

  @UiThread
  public BarcodeReport_ViewBinding(BarcodeReport target) {
    // Looks views up in the window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BarcodeReport_ViewBinding(final BarcodeReport target, View source) {
    this.target = target;

    View view;
    target.jobListRecyclerView = Utils.findRequiredViewAsType(source, R.id.job_list, "field 'jobListRecyclerView'", RecyclerView.class);
    target.noteListRecyclerView = Utils.findRequiredViewAsType(source, R.id.note_list, "field 'noteListRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.add_signature_button, "field 'addSignatureButton' and method 'onSignatureClicked'");
    target.addSignatureButton = Utils.castView(view, R.id.add_signature_button, "field 'addSignatureButton'", TextView.class);
    // Kept separately so unbind can remove the click listener.
    addSignatureButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignatureClicked();
      }
    });
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", EditText.class);
    target.barcodeNotesContainer = Utils.findRequiredViewAsType(source, R.id.barcode_notes_container, "field 'barcodeNotesContainer'", LinearLayout.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.signatureImage = Utils.findRequiredViewAsType(source, R.id.signature_image, "field 'signatureImage'", ImageView.class);
    target.noJobsText = Utils.findRequiredViewAsType(source, R.id.no_jobs_text, "field 'noJobsText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BarcodeReport target = this.target;
    // A second call throws because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.jobListRecyclerView = null;
    target.noteListRecyclerView = null;
    target.addSignatureButton = null;
    target.name = null;
    target.barcodeNotesContainer = null;
    target.progress = null;
    target.signatureImage = null;
    target.noJobsText = null;

    addSignatureButtonView.setOnClickListener(null);
    addSignatureButtonView = null;
  }
}
