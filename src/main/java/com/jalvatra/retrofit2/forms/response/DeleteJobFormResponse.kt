/*
 * Jackson-mapped single id, left null when the JSON omits it.
 */
package com.jalvatra.retrofit2.forms.response

import com.fasterxml.jackson.annotation.JsonProperty

data class DeleteJobFormResponse(
    @JsonProperty("id")
    var id:String? = null
)
