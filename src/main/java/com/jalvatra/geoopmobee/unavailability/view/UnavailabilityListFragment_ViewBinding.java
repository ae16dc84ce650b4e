/*
 * Connects an UnavailabilityListFragment to the widgets of the view it inflates, and routes taps
 * on the filter bar, Select All and Delete All to the fragment's handlers. The constructor fills
 * the fragment's fields by resource id and keeps the three clickable views so unbind can remove
 * their listeners. The fragment obtains this binding through ButterKnife.bind in onCreateView and
 * calls unbind from onDestroyView, after which the binding cannot be used again.
 */
package com.jalvatra.geoopmobee.unavailability.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalvatra.geoopmobee.R;

public class UnavailabilityListFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind call is detected.
   */
  private UnavailabilityListFragment target;

  /**
   * This and the next two view fields exist only so unbind can detach their click listeners.
   */
  private View view7e41;

  private View view802c;

  private View view7e3b;

  @UiThread
  public UnavailabilityListFragment_ViewBinding(final UnavailabilityListFragment target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is absent or the widget has another class, so the
    // layout and the fields must stay in step.
    target.unavailbilityListRecyclerView = Utils.findRequiredViewAsType(source, R.id.unavailbility_list, "field 'unavailbilityListRecyclerView'", RecyclerView.class);
    target.LEAVELISTEMPTYVIEW = Utils.findRequiredViewAsType(source, R.id.LEAVE_LIST_EMPTY_VIEW, "field 'LEAVELISTEMPTYVIEW'", TextView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.currentFilter = Utils.findRequiredViewAsType(source, R.id.current_filter, "field 'currentFilter'", TextView.class);
    view = Utils.findRequiredView(source, R.id.filter, "field 'filter' and method 'onFilterClicked'");
    target.filter = Utils.castView(view, R.id.filter, "field 'filter'", LinearLayout.class);
    view7e41 = view;
    // Debounced so that rapid repeat taps do not reach onFilterClicked more than once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFilterClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.NOTE_SELECT_ALL_TV, "field 'selectAllText' and method 'onSelectAllTextClicked'");
    target.selectAllText = Utils.castView(view, R.id.NOTE_SELECT_ALL_TV, "field 'selectAllText'", TextView.class);
    view802c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectAllTextClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.NOTE_DELETE_ALL_TV, "field 'deleteTextView' and method 'onDeleteTextViewClicked'");
    target.deleteTextView = Utils.castView(view, R.id.NOTE_DELETE_ALL_TV, "field 'deleteTextView'", TextView.class);
    view7e3b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteTextViewClicked();
      }
    });
    target.pullToRefresh = Utils.findRequiredViewAsType(source, R.id.pullToRefresh, "field 'pullToRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UnavailabilityListFragment target = this.target;
    // Calling unbind twice fails here instead of touching fields that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.unavailbilityListRecyclerView = null;
    target.LEAVELISTEMPTYVIEW = null;
    target.progress = null;
    target.currentFilter = null;
    target.filter = null;
    target.selectAllText = null;
    target.deleteTextView = null;
    target.pullToRefresh = null;

    // Detaching each listener drops the fragment reference that the anonymous listener captured.
    view7e41.setOnClickListener(null);
    view7e41 = null;
    view802c.setOnClickListener(null);
    view802c = null;
    view7e3b.setOnClickListener(null);
    view7e3b = null;
  }
}
