/*
 * Connects an AddEditUnavailibilityView to the widgets of its layout and routes taps on the
 * start-time and end-time fields to the view's handlers. The constructor looks up each widget by
 * resource id and stores it in the matching field of the target. It attaches debounced click
 * listeners to the two time fields and keeps those views so their listeners can be detached later.
 * unbind undoes all of this: it clears every field and both listeners, and it may be called only
 * once per binding.
 */
package com.jalvatra.geoopmobee.unavailability.view;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalvatra.geoopmobee.R;

public class AddEditUnavailibilityView_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value here marks the binding as already released.
   */
  private AddEditUnavailibilityView target;

  /**
   * Start-time view, kept only so unbind can remove its click listener.
   */
  private View view802a;

  /**
   * End-time view, kept only so unbind can remove its click listener.
   */
  private View view7ecc;

  @UiThread
  public AddEditUnavailibilityView_ViewBinding(AddEditUnavailibilityView target) {
    // In the activity form the window's decor view is the root searched for ids, so the activity's
    // content view must already be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AddEditUnavailibilityView_ViewBinding(final AddEditUnavailibilityView target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from the layout or the widget is not of the given
    // class. The quoted text names the field in that error message.
    target.LEAVENOTECANNOTEDITLAYOUT = Utils.findRequiredViewAsType(source, R.id.LEAVE_NOTE_CANNOT_EDIT_LAYOUT, "field 'LEAVENOTECANNOTEDITLAYOUT'", LinearLayout.class);
    target.STAFFSPINNERTITLE = Utils.findRequiredViewAsType(source, R.id.STAFF_SPINNER_TITLE, "field 'STAFFSPINNERTITLE'", TextView.class);
    target.STAFFSPINNER = Utils.findRequiredViewAsType(source, R.id.STAFF_SPINNER, "field 'STAFFSPINNER'", Spinner.class);
    target.LEAVETYPESPINNER = Utils.findRequiredViewAsType(source, R.id.LEAVE_TYPE_SPINNER, "field 'LEAVETYPESPINNER'", Spinner.class);
    target.LEAVETOPLAYOUT = Utils.findRequiredViewAsType(source, R.id.LEAVE_TOP_LAYOUT, "field 'LEAVETOPLAYOUT'", LinearLayout.class);
    target.LEAVEEDITDESCRIPTIONFIELD = Utils.findRequiredViewAsType(source, R.id.LEAVE_EDIT_DESCRIPTION_FIELD, "field 'LEAVEEDITDESCRIPTIONFIELD'", EditText.class);
    target.LEAVESTARTTIMELABEL = Utils.findRequiredViewAsType(source, R.id.LEAVE_START_TIME_LABEL, "field 'LEAVESTARTTIMELABEL'", TextView.class);
    // For clickable fields the plain view is found first and then cast, so the same object carries
    // both the field and the click listener.
    view = Utils.findRequiredView(source, R.id.LEAVE_START_TIME_ET, "field 'LEAVESTARTTIMEET' and method 'onLEAVESTARTTIMEETClicked'");
    target.LEAVESTARTTIMEET = Utils.castView(view, R.id.LEAVE_START_TIME_ET, "field 'LEAVESTARTTIMEET'", TextView.class);
    view802a = view;
    // The debouncing listener drops rapid repeat taps, so one quick gesture does not reach the
    // handler several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLEAVESTARTTIMEETClicked();
      }
    });
    target.LEAVEENDTIMELABEL = Utils.findRequiredViewAsType(source, R.id.LEAVE_END_TIME_LABEL, "field 'LEAVEENDTIMELABEL'", TextView.class);
    view = Utils.findRequiredView(source, R.id.LEAVE_END_TIME_ET, "field 'LEAVEENDTIMEET' and method 'onLEAVEENDTIMEETClicked'");
    target.LEAVEENDTIMEET = Utils.castView(view, R.id.LEAVE_END_TIME_ET, "field 'LEAVEENDTIMEET'", TextView.class);
    view7ecc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLEAVEENDTIMEETClicked();
      }
    });
    target.descriptionarea = Utils.findRequiredViewAsType(source, R.id.descriptionarea, "field 'descriptionarea'", LinearLayout.class);
    target.LEAVECREATEDBYTITLE = Utils.findRequiredViewAsType(source, R.id.LEAVE_CREATEDBY_TITLE, "field 'LEAVECREATEDBYTITLE'", TextView.class);
    target.LEAVECREATEDBYTEXT = Utils.findRequiredViewAsType(source, R.id.LEAVE_CREATEDBY_TEXT, "field 'LEAVECREATEDBYTEXT'", TextView.class);
    target.LEAVETELEPHONE = Utils.findRequiredViewAsType(source, R.id.LEAVE_TELEPHONE, "field 'LEAVETELEPHONE'", ImageView.class);
    target.LEAVEEDITCREATEDBYAREA = Utils.findRequiredViewAsType(source, R.id.LEAVE_EDIT_CREATED_BY_AREA, "field 'LEAVEEDITCREATEDBYAREA'", LinearLayout.class);
    target.scrollView3 = Utils.findRequiredViewAsType(source, R.id.scrollView3, "field 'scrollView3'", ScrollView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddEditUnavailibilityView target = this.target;
    // A second unbind fails here with a clear message instead of dereferencing fields that were
    // already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is released before its fields are nulled, so this binding stops referring to the
    // view even though the rest of the method still uses the local copy.
    this.target = null;

    target.LEAVENOTECANNOTEDITLAYOUT = null;
    target.STAFFSPINNERTITLE = null;
    target.STAFFSPINNER = null;
    target.LEAVETYPESPINNER = null;
    target.LEAVETOPLAYOUT = null;
    target.LEAVEEDITDESCRIPTIONFIELD = null;
    target.LEAVESTARTTIMELABEL = null;
    target.LEAVESTARTTIMEET = null;
    target.LEAVEENDTIMELABEL = null;
    target.LEAVEENDTIMEET = null;
    target.descriptionarea = null;
    target.LEAVECREATEDBYTITLE = null;
    target.LEAVECREATEDBYTEXT = null;
    target.LEAVETELEPHONE = null;
    target.LEAVEEDITCREATEDBYAREA = null;
    target.scrollView3 = null;
    target.progress = null;

    // Removing the listeners drops the anonymous classes' hold on the target, which they capture
    // through the final constructor parameter.
    view802a.setOnClickListener(null);
    view802a = null;
    view7ecc.setOnClickListener(null);
    view7ecc = null;
  }
}
