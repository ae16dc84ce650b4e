package com.jalvatra.geoopmobee.unavailability.model.pojo;

/**
 * A staff member in the leave filter, and whether the filter shows their leave. Two entries are
 * equal when their ids are.
 */
public class StaffLeave {

    private final String id;
    private final String name;
    private boolean selected;

    public StaffLeave(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StaffLeave && String.valueOf(id).equals(String.valueOf(((StaffLeave) other).id));
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }
}
