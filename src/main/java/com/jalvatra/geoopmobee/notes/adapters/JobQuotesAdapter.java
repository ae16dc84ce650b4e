/*
 * Feeds an expandable list of job notes: each group row is a note, and its children are the notes
 * stored under it in a map keyed by that group note. Group rows show the description, code,
 * quantity, sync status, and invoice and attachment icons. Rates and totals appear only if the
 * logged-in user may view rates, and quote rows add an actuals total and a quick-add control. The
 * adapter itself is the click and touch listener for every row's controls. Each bind stores the
 * group position in the row's holder, so a click can walk up to that holder and pass the note to
 * the expand or quick-add delegate. Touches on those controls also stop a surrounding
 * pull-to-refresh container from taking over the gesture.
 */
package com.jalvatra.geoopmobee.notes.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.job.adapter.OnAddActualListener;
import com.jalvatra.geoopmobee.job.adapter.OnExpandGroupListener;
import com.jalvatra.geoopmobee.utils.Utils;
import com.solvolix.android.ui.PullToRefreshView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import roboguice.util.Ln;

public class JobQuotesAdapter extends BaseExpandableListAdapter
        implements android.view.View.OnClickListener, View.OnTouchListener {

    /**
     * Icons chosen by note type in getGroupView: indexes 0 and 1 are part and time, 2 and 3 are
     * their quote forms, and 4 is for payments. The switch there depends on this order.
     */
    private final static int[] _noteImages = new int[]{
            R.drawable.icon_part,
            R.drawable.icon_time,
            R.drawable.icon_quote_part,
            R.drawable.icon_quote_time,
            R.drawable.icon_invoicing,
    };

    private final Context _context;
    private final LayoutInflater _inflater;
    /**
     * Read once in the constructor, so a later change to the logged user's rate permission is not
     * seen by this adapter.
     */
    private final boolean _viewRatesPermission;

    private OnAddActualListener quickAddDelegate = null;
    private OnExpandGroupListener expandGroupDelegate = null;

    private List<Note> _groupData;
    /**
     * Keyed by the group Note, so lookups rely on Note's equals and hashCode. A group with no
     * entry counts as having no children.
     */
    private HashMap<Note, List<Note>> _childData;
    /**
     * Notes drawn with the focused background; null means nothing is selected.
     */
    private List<Note> _selectedNotes;

    public JobQuotesAdapter(Context context, List<Note> groupData, HashMap<Note, List<Note>> childrenData) {
        _context = context;
        _inflater = LayoutInflater.from(context);
        _groupData = groupData;
        _childData = childrenData;
        _viewRatesPermission = GeoopSession.getInstance().getLoggedUser().isHasViewRates();
    }

    @Override
    public Note getChild(int groupPosition, int childPosititon) {
        Note parent = _groupData.get(groupPosition);
        return _childData.get(parent).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions within the group, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder childViewHolder;
        if (convertView == null) {
            // Inflated without a parent, so the layout params declared on the row's root are not
            // applied.
            convertView = _inflater.inflate(R.layout.actual_children_row, null);
            childViewHolder = new ChildViewHolder(convertView);
        } else {
            childViewHolder = ChildViewHolder.getViewHolder(convertView);
        }
        Note child = getChild(groupPosition, childPosition);
        String label = "";
        float quantity = 0;
        float total = 0;
        Float rate = 0f;
        // A null child still gets a row, with an empty label and zero amounts.
        if (child != null) {
            label = Utils.generateShortDate(child.getStartTime());
            rate = child.getUnitCost();
            quantity = child.getQuantity();
            total = child.getTotal();
        }
        childViewHolder._label.setText(label);
        // INVISIBLE rather than GONE keeps the rate and total columns' space in the layout when
        // they are hidden.
        int v = _viewRatesPermission ? View.VISIBLE : View.INVISIBLE;
        childViewHolder._rate.setVisibility(v);
        childViewHolder._total.setVisibility(v);
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, e.g. 1.5
        // becomes "1.50".
        childViewHolder._quantity.setText(String.format(Locale.ENGLISH, "%.2f", quantity));
        childViewHolder._total.setText(String.format(Locale.ENGLISH, "%.2f", total));
        // The bottom view shows only under the last child of a group.
        childViewHolder._bottom.setVisibility(isLastChild ? View.VISIBLE : View.GONE);
        if (_viewRatesPermission) {
            // The rate text is set only when visible; hidden rows keep whatever text the recycled
            // view held.
            childViewHolder._rate.setText(Utils.transformUnitCostIntoString(rate));
        }
        return convertView;
    }

    /**
     * Walks every ancestor of the clicked view, starting at its parent, and keeps overwriting the
     * result. If several ancestors carry a GroupViewHolder tag, the outermost one wins; if none
     * does, it returns null.
     */
    private GroupViewHolder getGroupViewHolderForView(View view) {
        ViewParent parent = view.getParent();
        GroupViewHolder result = null;
        while(parent instanceof View) {
            Object tag = ((View) parent).getTag();
            if (tag instanceof GroupViewHolder) {
                result = (GroupViewHolder) tag;
            }
            parent = parent.getParent();
        }
        return result;
    }

    /**
     * Returns the nearest PullToRefreshView ancestor, or null when the view is not inside one.
     */
    private PullToRefreshView getRefreshView(View view) {
        ViewParent parent = view.getParent();
        while(parent != null) {
            if (parent instanceof PullToRefreshView) {
                return (PullToRefreshView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Note parent = _groupData.get(groupPosition);
        List<Note> children = _childData.get(parent);
        return children != null ? children.size() : 0;
    }

    @Override
    public Note getGroup(int groupPosition) {
        return _groupData.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // A null group list is treated as empty.
        return _groupData != null ? _groupData.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.job_quotes_adapter_2, null);
            // Keeps the row's child controls from taking focus, which in a list would otherwise
            // stop the row itself from receiving item clicks.
            if (convertView != null) {
                ((ViewGroup) convertView)
                        .setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
            groupViewHolder = new GroupViewHolder(convertView);
            // Listeners are attached once per inflated row, since the adapter serves every row.
            // Which note they act on comes from _index, which is set on each bind.
            groupViewHolder._actualsTotal.setOnClickListener(this);
            groupViewHolder._actualsTotal.setOnTouchListener(this);
            groupViewHolder._addActual.setOnClickListener(this);
            groupViewHolder._addActual.setOnTouchListener(this);
        } else {
            groupViewHolder = GroupViewHolder.getViewHolder(convertView);
        }
        Note note = getGroup(groupPosition);
        // If the inflate gave nothing or there is no note, the row is returned unbound.
        if ((note == null) || (convertView == null)) {
            return convertView;
        }

        // contains relies on Note's equals, so an equal note counts as selected even if it is a
        // different object.
        boolean isSelected = _selectedNotes != null &&
                _selectedNotes.contains(note);

        convertView.setBackgroundResource(isSelected ?
                R.drawable.list_selector_focused : R.drawable.list_selector);

        // Set on every bind because recycled rows move between positions; onClick reads it back to
        // find the note.
        groupViewHolder._index = groupPosition;
        // The header appears only above the first group.
        groupViewHolder._header
                .setVisibility(groupPosition == 0 ? View.VISIBLE : View.GONE);
        // The right icon marks a note that is itself an invoice, and the left lock marks a note
        // with a positive invoice id. A 0 clears that slot, so recycled rows lose stale icons.
        int rightHeaderIcon = note.isInvoice() ?
                R.drawable.iccon_invoice_true : 0;

        int leftHeaderIcon =
                note.getInvoiceId() > 0 ? R.drawable.ic_action_locked_dark_small : 0;
        groupViewHolder._rightHeader.setCompoundDrawablesWithIntrinsicBounds(leftHeaderIcon, 0, rightHeaderIcon, 0
        );

        int centerHeaderIcon = note.hasAttachment() ? R.drawable.icon_attachment_horizontal : 0;
        groupViewHolder._centerHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, centerHeaderIcon, 0);

        // 0: no label, 1: draft, 8 and 9: failed, anything else: in transit
        int status = note.getSynchStatus();
        if (status == 0) {
            groupViewHolder._fromServer.setVisibility(View.GONE);
        } else {
            groupViewHolder._fromServer.setVisibility(View.VISIBLE);
            if (status == 1) {
                groupViewHolder._fromServer.setText(R.string.synchstatus_draft);
                groupViewHolder._fromServer.setTextColor(_context.getResources().getColor(R.color.synchstatus_draft));
                // The listener is cleared so that a recycled row which once showed the error state
                // is no longer tappable.
                groupViewHolder._fromServer.setOnClickListener(null);
            } else if(status == 8 || status == 9){
                String error = _context.getString(R.string.synchstatus_error_retry);
                groupViewHolder._fromServer.setText(error);
                groupViewHolder._fromServer.setTextColor(_context.getResources().getColor(R.color.synchstatus_error));
                // tapping the error asks for a sync at once
                groupViewHolder._fromServer.setOnClickListener(_$$Lambda$JobQuotesAdapter$XBgzGbxiaP_OZJd6IcskQAg7JUU.INSTANCE);
            } else {
                groupViewHolder._fromServer.setText(ServiceManager.inTransitString(note));
                groupViewHolder._fromServer.setTextColor(_context.getResources().getColor(R.color.synchstatus_offline));
                groupViewHolder._fromServer.setOnClickListener(null);
            }
        }

        // Notes with a positive invoice id show the invoiced label; all others get empty text.
        CharSequence status1 = note.getInvoiceId() > 0 ? _context.getText(R.string.note_invoiced) : "";
        groupViewHolder._status.setText(status1.toString());

        groupViewHolder._description.setText(note.getDescription());
        groupViewHolder._itemCode.setText(note.getItemCode());

        if (_viewRatesPermission) {
            groupViewHolder._unitPrice.setVisibility(View.VISIBLE);
            groupViewHolder._total.setVisibility(View.VISIBLE);
            groupViewHolder._unitPrice
                    .setText(Utils.transformUnitCostIntoString(note.getUnitCost()));
            groupViewHolder._total
                    .setText(String.format(Locale.ENGLISH, "%.2f", note.getTotal()));
        } else {
            groupViewHolder._unitPrice.setVisibility(View.INVISIBLE);
            groupViewHolder._total.setVisibility(View.INVISIBLE);
        }

        groupViewHolder._quantity.setText(String.format("%.2f", note.getQuantity()));

        Note.Status status1Enumerated = note.getStatusEnumerated();
        Note.NoteType noteTypeEnumerated = note.getNoteTypeEnumerated();
        // Prefix of the who-and-when line, replaced below for quotes and payments.
        String quotedBy = "Added by";

        if (status1Enumerated == Note.Status.QUOTE) {
            groupViewHolder._quoteAction.setVisibility(View.VISIBLE);
            float chargesTotal = note.getChargesTotal();
            // A quote counts as within budget when its total is at least the actuals' total and
            // some actuals exist. For example, a total of 100 with charges of 80 gives the normal
            // colour, while charges of 120 or 0 give the overage colour.
            boolean withinQuote = note.getTotal() >= chargesTotal && chargesTotal != 0;
            int actualsColor = withinQuote ? R.color.quote_action_text : R.color.quote_action_actual_overage;

            // With no actual quantity the action icon is blank, and onClick will not expand the
            // group either.
            boolean noActuals = note.getChargesQuantity() == 0;
            int actionIcon = noActuals ?
                    R.drawable.ic_action_empty : R.drawable.ic_action_overflow_dark;

            // Without rate permission the actuals amount is blank, but the control stays visible.
            groupViewHolder._actualsTotal.setText(
                    _viewRatesPermission ?
                            String.format(Locale.ENGLISH, "%.2f", chargesTotal)
                            : ""
            );
            groupViewHolder._actualsTotal.setTextColor(_context.getResources().getColor(actualsColor));
            groupViewHolder._actualsTotal.setCompoundDrawablesWithIntrinsicBounds(0, 0, actionIcon, 0
            );

            // When the group is expanded, the separator background is replaced by the shadow
            // drawable.
            groupViewHolder._quoteActionBottom.setBackgroundResource(isExpanded ? R.drawable.top_shadow_transparent : R.drawable.quote_adapter_separator);
            quotedBy = "Quoted by";
        } else if (noteTypeEnumerated == Note.NoteType.PAYMENT) {
            // For payments the total column shows the note's quantity instead of its total.
            groupViewHolder._total.setText(String.format(Locale.ENGLISH, "%.2f", note.getQuantity()));
            groupViewHolder._quoteAction.setVisibility(View.GONE);
            quotedBy = "Received by";
        } else {
            groupViewHolder._quoteAction.setVisibility(View.GONE);
        }
        User user = null;
        try {
            // Looked up by the note's user id. Any exception is logged, and the name is then built
            // from a null user.
            user = GeoopApplication.dbFactory.getUsersRepository().queryForId(note.getUser());
        } catch (Exception e) {
            Ln.e(e);
        }

        String displayName =
                ModelUtils.getUserDisplayNameWithCompany(user);
        String value = String.format("%s %s", quotedBy, displayName);
        // Yields text such as "Quoted by <name> <short date>".
        value = String.format("%s %s", value,
                (Utils.generateShortDate(note.getStartTime())));
        groupViewHolder._whatWhoWhen.setText(value);

        int imageResId;
        // Payments also blank the unit price and quantity that were set above. Part and time notes
        // take their quote icon when the status is QUOTE, e.g. a quoted time note uses index 3;
        // any other type gets the plain part icon.
        switch (noteTypeEnumerated) {
            case PAYMENT:
                groupViewHolder._unitPrice.setText("");
                groupViewHolder._quantity.setText("");
                imageResId = _noteImages[4];
                break;
            case PART:
                imageResId = _noteImages[status1Enumerated == Note.Status.QUOTE ? 2 : 0];
                break;
            case TIME:
                imageResId = _noteImages[status1Enumerated == Note.Status.QUOTE ? 3 : 1];
                break;
            default: {
                imageResId = _noteImages[0];
            }
            break;
        }

        groupViewHolder._itemCode.setCompoundDrawablesWithIntrinsicBounds(imageResId, 0, 0, 0);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setQuickAddDelegate (OnAddActualListener delegate) {
        quickAddDelegate = delegate;
    }

    public void setExpandGroupDelegate(OnExpandGroupListener delegate) {
        expandGroupDelegate = delegate;
    }

    /**
     * Replaces the child list stored under the note at that group position, then redraws.
     */
    public void changeChildData(int groupPosition, List<Note> items) {
        Note parent = _groupData.get(groupPosition);
        _childData.put(parent, items);
        notifyDataSetChanged();
    }

    public void changeGroupData(List<Note> groupData) {
        // Only the group list is swapped; child lists stay keyed by their notes, so groups equal
        // to old ones keep their children.
        this._groupData = groupData;
        notifyDataSetChanged();
    }

    public interface OnAddChargeListener {
        public void onAddCharge(final Note note);
    }

    public void setSelectedNotes (List<Note> selected) {
        // No redraw is triggered here; rows pick up the new selection the next time they are
        // bound.
        _selectedNotes = selected;
    }

    @Override
    public void onClick(View view) {
        // Clicks come from controls inside a group row; the holder that is found gives the group
        // position stored at bind time.
        GroupViewHolder groupViewHolder = getGroupViewHolderForView(view);
        if (groupViewHolder == null) {
            return;
        }

        Note note = getGroup(groupViewHolder._index);
        if (note == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.actuals_total:
                // Expands only when a delegate is set and the note has a non-zero actual quantity,
                // matching the blank icon shown otherwise.
                if (expandGroupDelegate != null && note.getChargesQuantity() != 0) {
                    expandGroupDelegate.onExpand(groupViewHolder._index);
                }
                break;

            case R.id.quick_add:
                if (quickAddDelegate != null ) quickAddDelegate.onAddActual(note);
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        PullToRefreshView pullToRefreshView = getRefreshView(view);
        if (pullToRefreshView != null) {
            // Asks the pull-to-refresh container not to intercept this gesture, so a touch on the
            // row's controls is not taken as a pull.
            pullToRefreshView.requestSingleDisallowInterceptTouchEvent(true);
        }

        // Returning false leaves the touch to the view's normal handling, so onClick still fires.
        return false;
    }

    /**
     * Caches a child row's views and stores itself as the row's tag, which getViewHolder reads
     * back when the row is recycled.
     */
    public static class ChildViewHolder {
        private final TextView _label;
        private final TextView _quantity;
        private final TextView _rate;
        private final TextView _total;
        private final View _bottom;

        public ChildViewHolder(final View v) {
            _label = (TextView) v.findViewById(R.id.actual_label);
            _quantity = (TextView) v.findViewById(R.id.quantity);
            _rate = (TextView) v.findViewById(R.id.rate);
            _total = (TextView) v.findViewById(R.id.total);
            _bottom = (View) v.findViewById(R.id.actual_bottom);
            v.setTag(this);
        }

        private static ChildViewHolder getViewHolder(View convertView) {
            return (ChildViewHolder) convertView.getTag();
        }
    }

    /**
     * Caches a group row's views and stores itself as the row's tag; _index stays -1 until the row
     * is first bound.
     */
    public static class GroupViewHolder {
        private final TextView _description;
        private final TextView _itemCode;
        private final TextView _unitPrice;
        private final TextView _quantity;
        private final TextView _total;
        private final TextView _whatWhoWhen;
        private final TextView _status;
        private final TextView _fromServer;
        private final View _header;
        private final TextView _centerHeader;
        private final TextView _rightHeader;
        private final View _addActual;
        private final TextView _actualsTotal;
        private final View _quoteAction;
        private final View _quoteActionBottom;
        private int _index;

        public GroupViewHolder(final View v) {
            _description = (TextView) v.findViewById(R.id.description);
            _itemCode = (TextView) v.findViewById(R.id.item_code);
            _unitPrice = (TextView) v.findViewById(R.id.unit_price);
            _quantity = (TextView) v.findViewById(R.id.quantity);
            _total = (TextView) v.findViewById(R.id.total);
            _whatWhoWhen = (TextView) v.findViewById(R.id.what_who_when);
            _status = (TextView) v.findViewById(R.id.status);
            _fromServer = (TextView) v.findViewById(R.id.from_server);
            _header = v.findViewById(R.id.header);
            _centerHeader = (TextView) v.findViewById(R.id.center_header);
            _rightHeader = (TextView) v.findViewById(R.id.right_header);
            _addActual = v.findViewById(R.id.quick_add);
            _actualsTotal = (TextView) v.findViewById(R.id.actuals_total);
            _quoteAction = v.findViewById(R.id.quote_action);
            _quoteActionBottom = v.findViewById(R.id.quote_action_bottom);
            _index = -1;
            v.setTag(this);
        }

        private static GroupViewHolder getViewHolder(View convertView) {
            return (GroupViewHolder) convertView.getTag();
        }
    }


}
