package com.jalvatra.retrofit2.forms.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The space around an element's content. Absent sides stay null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Padding(
    @JsonProperty("top")
    var top: Float? = null,
    @JsonProperty("right")
    var right: Float? = null,
    @JsonProperty("bottom")
    var bottom: Float? = null,
    @JsonProperty("left")
    var left: Float? = null
)
