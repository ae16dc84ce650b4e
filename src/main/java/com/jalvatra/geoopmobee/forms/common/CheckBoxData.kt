/*
 * Holds one checkbox's label and checked state, both nullable and mapped by Jackson.
 */
package com.jalvatra.geoopmobee.forms.common

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class CheckBoxData(
    @JsonProperty("text")
    var text: String? = null,
    @JsonProperty("isChecked")
    var isChecked: Boolean? = null,
) : Serializable
