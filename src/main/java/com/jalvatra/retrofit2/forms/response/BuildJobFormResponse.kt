/*
 * Jackson-mapped id and name; either stays null if its key is absent.
 */
package com.jalvatra.retrofit2.forms.response

import com.fasterxml.jackson.annotation.JsonProperty

data class BuildJobFormResponse(
    @JsonProperty("id")
    var id:String? = null,
    @JsonProperty("name")
    var name:String? = null
)
