/*
 * Holds one optional string mapped to the JSON key viewType.
 */
package com.jalvatra.retrofit2.forms.request

import com.fasterxml.jackson.annotation.JsonProperty

data class GetFormsTemplates(

        @param:JsonProperty("viewType")
        var viewType: String? = null
)
