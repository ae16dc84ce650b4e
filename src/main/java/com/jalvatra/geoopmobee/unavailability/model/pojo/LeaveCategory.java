package com.jalvatra.geoopmobee.unavailability.model.pojo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * One <leave_category>: its id and name. Unknown children are ignored.
 */
@Root(name = "leave_category", strict = false)
public class LeaveCategory implements Serializable {

    @Element(name = "id")
    private String id;

    @Element(name = "category_name")
    private String category_name;

    public String getId() {
        return id;
    }

    /** The id as a number, for the category list's item ids. */
    public long getItemId() {
        return Long.parseLong(id);
    }

    public String getCategory_name() {
        return category_name;
    }
}
