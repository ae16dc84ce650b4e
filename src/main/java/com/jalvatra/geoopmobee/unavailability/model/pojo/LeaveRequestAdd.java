package com.jalvatra.geoopmobee.unavailability.model.pojo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * The postapi request that adds leave for a staff member; start_at and end_at are in epoch seconds.
 * The credentials are set just before it is sent.
 */
@Root(name = "postapi", strict = false)
public class LeaveRequestAdd implements Serializable {

    @Element(required = false)
    public String username, password;

    @Element
    public String op, staff_id, leave_category_id;

    @Element
    public long start_at, end_at;

    @Element(required = false)
    public String description;

    public LeaveRequestAdd(String username, String password, String op, String staff_id,
                           String leave_category_id, long start_at, long end_at, String description) {
        this.username = username;
        this.password = password;
        this.op = op;
        this.staff_id = staff_id;
        this.leave_category_id = leave_category_id;
        this.start_at = start_at;
        this.end_at = end_at;
        this.description = description;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
