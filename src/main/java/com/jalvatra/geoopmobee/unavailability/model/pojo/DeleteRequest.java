package com.jalvatra.geoopmobee.unavailability.model.pojo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * The postapi request that deletes leave; leave_ids holds the ids joined by commas.
 */
@Root(name = "postapi", strict = false)
public class DeleteRequest implements Serializable {

    @Element
    public String username, password, op, leave_ids;

    public DeleteRequest(String username, String password, String op, String leave_ids) {
        this.username = username;
        this.password = password;
        this.op = op;
        this.leave_ids = leave_ids;
    }
}
