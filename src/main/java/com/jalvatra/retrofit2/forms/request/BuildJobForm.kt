/*
 * Holds two optional strings mapped to the JSON keys jobId and templateId.
 */
package com.jalvatra.retrofit2.forms.request

import com.fasterxml.jackson.annotation.JsonProperty

data class BuildJobForm (

        @param:JsonProperty("jobId")
        var jobId: String? = null,

        @param:JsonProperty("templateId")
        var templateId: String? = null
)
