/*
 * Jackson maps a job form's JSON into these nested data classes, skipping unknown keys and leaving
 * absent ones null, so callers must null-check each level before they reach the elements.
 */
package com.jalvatra.retrofit2.forms.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A form of a job: its template's header, body and footer elements, and whether it is completed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class JobForm(
    @JsonProperty("id")
    var id: String? = null,
    @JsonProperty("jobId")
    var jobId: String? = null,
    @JsonProperty("name")
    var name: String? = null,
    @JsonProperty("completed")
    var completed: Boolean? = null,
    @JsonProperty("template")
    var template: Template? = null
) {
    /**
     * The body's elements sit directly in the template, while the header and footer each wrap
     * theirs in a Section.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Template(
        @JsonProperty("header")
        var header: Section? = null,
        @JsonProperty("elements")
        var elements: List<Element>? = null,
        @JsonProperty("footer")
        var footer: Section? = null
    )

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Section(
        @JsonProperty("elements")
        var elements: List<Element>? = null
    )
}
