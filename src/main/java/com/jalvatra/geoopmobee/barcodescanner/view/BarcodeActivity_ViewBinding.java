/*
 * Connects BarcodeActivity's annotated fields and click methods to its layout views. The
 * constructor looks up each required view by ID under the given root, casts it, and assigns it to
 * the matching activity field. It also attaches debounced click listeners that call onViewClicked
 * for rescan and onDoneClicked for done. The two clickable views are kept in fields so that unbind
 * can later detach their listeners. unbind clears every field it set, and a second call throws
 * IllegalStateException.
 */
package com.jalvatra.geoopmobee.barcodescanner.view;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalvatra.geoopmobee.R;

public class BarcodeActivity_ViewBinding implements Unbinder {
  private BarcodeActivity target;

  /**
   * These hold the rescan and done views, so unbind can remove their click listeners.
   */
  private View view7f0903c5;

  private View view7f0901c1;

  @UiThread
  public BarcodeActivity_ViewBinding(BarcodeActivity target) {
    // The window's decor view is the root, so every view in the activity's layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BarcodeActivity_ViewBinding(final BarcodeActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup fails with an exception naming the field and method if the ID is absent
    // from the layout.
    view = Utils.findRequiredView(source, R.id.rescan_button, "field 'rescanButton' and method 'onViewClicked'");
    target.rescanButton = Utils.castView(view, R.id.rescan_button, "field 'rescanButton'", TextView.class);
    view7f0903c5 = view;
    // The debounced listener drops repeat clicks that arrive before the previous one is handled,
    // so a quick double tap runs onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.showImage = Utils.findRequiredViewAsType(source, R.id.showImage, "field 'showImage'", ImageView.class);
    target.scannedText = Utils.findRequiredViewAsType(source, R.id.scanned_text, "field 'scannedText'", TextView.class);
    target.barcodeContainer = Utils.findRequiredViewAsType(source, R.id.barcode_container, "field 'barcodeContainer'", FrameLayout.class);
    target.barcodeText = Utils.findRequiredViewAsType(source, R.id.barcode_text, "field 'barcodeText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.done_button, "field 'doneButton' and method 'onDoneClicked'");
    target.doneButton = Utils.castView(view, R.id.done_button, "field 'doneButton'", TextView.class);
    view7f0901c1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoneClicked();
      }
    });
    target.descriptionEditText = Utils.findRequiredViewAsType(source, R.id.description_edit_text, "field 'descriptionEditText'", EditText.class);
    target.contentFrame = Utils.findRequiredViewAsType(source, R.id.content_frame, "field 'contentFrame'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BarcodeActivity target = this.target;
    // Nulling target first makes any further unbind call fail here instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rescanButton = null;
    target.showImage = null;
    target.scannedText = null;
    target.barcodeContainer = null;
    target.barcodeText = null;
    target.doneButton = null;
    target.descriptionEditText = null;
    target.contentFrame = null;

    // Listeners are removed before the references are dropped, so the views no longer call into
    // the activity.
    view7f0903c5.setOnClickListener(null);
    view7f0903c5 = null;
    view7f0901c1.setOnClickListener(null);
    view7f0901c1 = null;
  }
}
