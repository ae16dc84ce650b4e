/*
 * Holds one leave record read by Simple XML from a leave element, with fields matched by element
 * name. Unknown children are ignored, and every mapped child except description must be present,
 * or deserialization fails. start_at and end_at are read as numbers, so non-numeric text also
 * fails. isSlected is not mapped; it carries only in-memory selection state and is false by
 * default.
 */
package com.jalvatra.geoopmobee.unavailability.model.pojo;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "leave", strict = false)
public class Leave implements Serializable {

    @Element(name = "category_name")
    public String category_name;

    @Element(name = "id")
    private String id;

    @Element(name = "start_at")
    private long start_at;

    @Element(name = "end_at")
    private long end_at;

    @Element(name = "leave_category_id")
    private String leave_category_id;

    @Element(name = "staff_id")
    private String staff_id;

    @Element(name = "deleted")
    private String deleted;

    @Element(name = "staff_name")
    private String staff_name;

    @Element(name = "description", required = false)
    private String description;

    private boolean isSlected;

    /**
     * The no-argument constructor lets the XML deserializer create an instance before filling its
     * fields.
     */
    public  Leave() {

    }

    /**
     * Builds a leave without category id, staff or deleted values; those fields stay null and
     * isSlected stays false.
     */
    public Leave(String category_name, String id, long start_at, long end_at, String description) {
        this.category_name = category_name;
        this.id = id;
        this.start_at = start_at;
        this.end_at = end_at;
        this.description = description;
    }

    public String getCategoryName() {
        return category_name;
    }

    public String getDeleted() {
        return deleted;
    }

    public String getDescription() {
        return description;
    }

    public long getEndAt() {
        return end_at;
    }

    public String getId() {
        return id;
    }

    public String getLeave_category_id() {
        return leave_category_id;
    }

    public String getStaff_id() {
        return staff_id;
    }

    public String getStaff_name() {
        return staff_name;
    }

    /**
     * getStartDate and setStartDate read and write start_at, although their names differ from the
     * field's.
     */
    public long getStartDate() {
        return start_at;
    }

    public boolean isSlected() {
        return isSlected;
    }

    public void setCategoryName(String category_name) {
        this.category_name = category_name;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEndAt(long end_at) {
        this.end_at = end_at;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLeave_category_id(String leave_category_id) {
        this.leave_category_id = leave_category_id;
    }

    public void setSlected(boolean slected) {
        isSlected = slected;
    }

    public void setStaff_id(String staff_id) {
        this.staff_id = staff_id;
    }

    public void setStaff_name(String staff_name) {
        this.staff_name = staff_name;
    }

    public void setStartDate(long start_at) {
        this.start_at = start_at;
    }

}
