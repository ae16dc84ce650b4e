/*
 * Jackson-mapped description of one element, combining text, font, fill, alignment, border,
 * padding, frame and a value list; every field is nullable with a null default.
 */
package com.jalvatra.retrofit2.forms.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Keys not declared below are skipped instead of making deserialization fail, and fillColor
 * arrives as a list of integers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Element(
    @JsonProperty("type")
    var type:String? = null,
    @JsonProperty("text")
    var text:String? = null,
    @JsonProperty("force")
    var force:String? = null,
    @JsonProperty("font")
    var font: Font? = null,
    @JsonProperty("fill")
    var fill:Boolean? = null,
    @JsonProperty("fillColor")
    var fillColor:List<Int>? = null,
    @JsonProperty("textAlign")
    var textAlign:String? = null,
    @JsonProperty("border")
    var border: Border? = null,
    @JsonProperty("links")
    var links:List<String>? = null,
    @JsonProperty("padding")
    var padding: Padding? = null,
    @JsonProperty("frame")
    var frame: Frame? = null,
    @JsonProperty("values")
    var values: List<ElementValue>? = null
)
