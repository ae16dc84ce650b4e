/*
 * Callback through which the leave filter dialog hands back its staff list when Done is pressed.
 */
package com.jalvatra.geoopmobee.unavailability.view.filter;

import com.jalvatra.geoopmobee.unavailability.model.pojo.StaffLeave;

import java.util.List;

public interface FilterSelectedCallback {

    public void onFilterSelected(List<StaffLeave> staffs);
}
