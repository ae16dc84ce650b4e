package com.jalvatra.geoopmobee.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import roboguice.RoboGuice

/**
 * A bottom sheet showing the given layout. Once the view exists, RoboGuice injects its
 * @InjectView fields, then onViewsBound and onInitializeListener run, in that order.
 */
abstract class BaseBottomSheetDialog(private val layoutRes: Int) : BottomSheetDialogFragment() {

    override fun getTheme(): Int = com.jalvatra.geoopmobee.R.style.Theme_GeoOP_BottomSheet

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutRes, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // RoboGuice records the @InjectView fields while injecting members, then fills them from the view.
        RoboGuice.getInjector(requireActivity()).injectMembersWithoutViews(this)
        RoboGuice.getInjector(requireActivity()).injectViewMembers(this)
        onViewsBound()
        onInitializeListener()
    }

    /** The injected views are ready. */
    open fun onViewsBound() {
    }

    /** Sets the views' listeners. */
    open fun onInitializeListener() {
    }
}
