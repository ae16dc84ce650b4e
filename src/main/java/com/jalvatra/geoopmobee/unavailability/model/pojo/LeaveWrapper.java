package com.jalvatra.geoopmobee.unavailability.model.pojo;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.List;

/**
 * The <leaves> reply: the <leave> elements sit directly under it. An empty reply leaves the list
 * null.
 */
@Root(name = "leaves", strict = false)
public class LeaveWrapper implements Serializable {

    @ElementList(inline = true, name = "leave", required = false)
    private List<Leave> leaves;

    public List<Leave> getLeaves() {
        return leaves;
    }
}
