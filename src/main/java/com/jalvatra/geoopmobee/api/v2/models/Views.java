package com.jalvatra.geoopmobee.api.v2.models;

/** JSON Views to serialize the Entities to type-specific JSON for POST/PATCH/GET etc. */
public class Views {

    /**
     * A field tagged with a view is written for that view and for every subclass of it. GET and
     * INTERNAL both extend PATCH, but neither includes fields tagged only with the other.
     */
    public static class POST {};
    public static class GET extends PATCH {};
    public static class PATCH extends POST {};
    public static class INTERNAL extends PATCH {};
}
