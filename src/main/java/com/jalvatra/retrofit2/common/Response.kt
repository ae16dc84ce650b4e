/*
 * Generic envelope that Jackson builds from a JSON reply. The "result" key fills viewType,
 * alongside status, message and typed data. Unknown keys are ignored and missing ones stay null.
 */
package com.jalvatra.retrofit2.common

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Response<T>(

        @param:JsonProperty("result")
        var viewType: String? = null,

        @param:JsonProperty("status")
        var status: Int? = null,

        @param:JsonProperty("message")
        var message: String? = null,

        @param:JsonProperty("data")
        var data: T? = null
)
