/*
 * Jackson-mapped border with an optional style per side; an absent JSON key leaves that side null.
 */
package com.jalvatra.retrofit2.forms.response

import com.fasterxml.jackson.annotation.JsonProperty

data class Border(
    @JsonProperty("top")
    var top:BorderStyle? = null,
    @JsonProperty("right")
    var right:BorderStyle? = null,
    @JsonProperty("bottom")
    var bottom:BorderStyle? = null,
    @JsonProperty("left")
    var left:BorderStyle? = null
)
