/*
 * Wraps a leave_categories XML root whose leave_category elements sit directly under it, without a
 * container element, and become this list.
 */
package com.jalvatra.geoopmobee.unavailability.model.pojo;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "leave_categories", strict = false)
public class LeaveCategoryWrapper implements Serializable {
    /**
     * Optional, so a root with no leave_category children leaves the list null rather than empty.
     */
    @ElementList(inline = true, name = "leave_category", required = false)
    private List<LeaveCategory> leaveCategoryList;

    public List<LeaveCategory> getLeaveCategoryList() {
        return leaveCategoryList;
    }

    public void setLeaveCategoryList(List<LeaveCategory> leaveCategoryList) {
        this.leaveCategoryList = leaveCategoryList;
    }
}
