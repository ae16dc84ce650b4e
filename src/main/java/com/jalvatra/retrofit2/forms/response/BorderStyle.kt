/*
 * One border side's style, width and color, kept as nullable strings from JSON.
 */
package com.jalvatra.retrofit2.forms.response

import com.fasterxml.jackson.annotation.JsonProperty

data class BorderStyle(
    @JsonProperty("style")
    var style:String? = null,
    @JsonProperty("width")
    var width:String? = null,
    @JsonProperty("color")
    var color:String? = null
)
