/*
 * Plain holder for one leave as produced by LeaveProviderXml. Every value is kept as text,
 * including the start and end times, unlike Leave, which stores those as long. It has no XML
 * annotations, so fields are set only through the setters or the full constructor.
 * LeaveProviderXml fills only id, category name and description.
 */
package com.jalvatra.geoopmobee.unavailability.model.pojo;

public class Unavailibility {

    private String staff_name;

    private String end_at;
    private String category_name;
    private String deleted;
    private String staff_id;
    private String description;
    private String id;
    private String start_at;
    private String leave_category_id;

    /**
     * LeaveProviderXml uses this constructor to create an empty object on each leaves start tag
     * and fills it afterwards.
     */
    public Unavailibility() {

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

    public String getEndAt() {
        return end_at;
    }

    public String getId() {
        return id;
    }

    public String getLeaveCategoryId() {
        return leave_category_id;
    }

    public String getStaffId() {
        return staff_id;
    }

    public String getStaffName() {
        return staff_name;
    }

    public String getStartAt() {
        return start_at;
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

    public void setEndAt(String end_at) {
        this.end_at = end_at;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLeaveCategoryId(String leave_category_id) {
        this.leave_category_id = leave_category_id;
    }

    public void setStaffId(String staff_id) {
        this.staff_id = staff_id;
    }

    public void setStaffName(String staff_name) {
        this.staff_name = staff_name;
    }

    public void setStartAt(String start_at) {
        this.start_at = start_at;
    }

    /**
     * All nine parameters are Strings in field order, with staff_name first and end_at before
     * start_at. Swapped arguments still compile, so check positions when calling.
     */
    public Unavailibility(String staff_name, String end_at, String category_name, String deleted, String staff_id, String description, String id, String start_at, String leave_category_id) {

        this.staff_name = staff_name;
        this.end_at = end_at;
        this.category_name = category_name;
        this.deleted = deleted;
        this.staff_id = staff_id;
        this.description = description;
        this.id = id;
        this.start_at = start_at;
        this.leave_category_id = leave_category_id;
    }
}
