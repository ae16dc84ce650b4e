package com.jalvatra.retrofit2.forms.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Where an element sits on the form page. Absent keys stay null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Frame(
    @JsonProperty("x")
    var x: Float? = null,
    @JsonProperty("y")
    var y: Float? = null,
    @JsonProperty("width")
    var width: Float? = null,
    @JsonProperty("height")
    var height: Float? = null
) : Serializable
