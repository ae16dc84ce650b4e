package com.jalvatra.retrofit2.forms.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The font of an element's text. Absent keys stay null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Font(
    @JsonProperty("family")
    var family: String? = null,
    @JsonProperty("size")
    var size: Float? = null,
    @JsonProperty("bold")
    var bold: Boolean? = null,
    @JsonProperty("italic")
    var italic: Boolean? = null
)
