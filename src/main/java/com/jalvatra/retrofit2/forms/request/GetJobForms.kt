/*
 * Holds one optional string mapped to the JSON key jobId.
 */
package com.jalvatra.retrofit2.forms.request

import com.fasterxml.jackson.annotation.JsonProperty

data class GetJobForms(

        @param:JsonProperty("jobId")
        var jobId: String? = null
)
