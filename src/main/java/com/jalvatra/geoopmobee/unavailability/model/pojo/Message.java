/*
 * Maps a message root element holding one required leaves child, which is read into a
 * LeaveWrapper.
 */
package com.jalvatra.geoopmobee.unavailability.model.pojo;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "message", strict = false)
public class Message implements Serializable {
    @Element(name = "leaves")
    public LeaveWrapper leaveWrapper;

    /**
     * The annotated parameter lets Simple XML build the object through this constructor.
     */
    public Message(@Element(name = "leaves") LeaveWrapper leaveWrapper) {
        this.leaveWrapper = leaveWrapper;
    }

    public LeaveWrapper getLeaveCategoryWrapper() {
        return leaveWrapper;
    }

    public void setLeaveCategoryWrapper(LeaveWrapper leaveWrapper) {
        this.leaveWrapper = leaveWrapper;
    }
}
