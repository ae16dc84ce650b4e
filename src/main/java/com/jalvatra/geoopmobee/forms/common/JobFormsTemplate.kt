/*
 * Carries a job form template's id, title, date and created values, each nullable and bound to a
 * same-named JSON key.
 */
package com.jalvatra.geoopmobee.forms.common

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class JobFormsTemplate(
    @JsonProperty("id")
    var id: String? = null,
    @JsonProperty("title")
    var title: String? = null,
    @JsonProperty("date")
    var date: String? = null,
    @JsonProperty("created")
    var created: String? = null
) : Serializable
