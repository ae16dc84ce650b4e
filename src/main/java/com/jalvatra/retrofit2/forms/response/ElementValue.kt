package com.jalvatra.retrofit2.forms.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One value of a form element, such as an image's caption (context) and address (value).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ElementValue(
    @JsonProperty("context")
    var context: String? = null,
    @JsonProperty("value")
    var value: String? = null
)
