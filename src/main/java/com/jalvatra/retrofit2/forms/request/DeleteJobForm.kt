/*
 * Holds one optional string mapped to the JSON key id.
 */
package com.jalvatra.retrofit2.forms.request

import com.fasterxml.jackson.annotation.JsonProperty

data class DeleteJobForm(

        @param:JsonProperty("id")
        var id: String? = null
)
