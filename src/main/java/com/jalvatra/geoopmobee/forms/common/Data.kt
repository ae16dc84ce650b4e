/*
 * Describes one form element as Jackson-mapped fields; each is nullable and defaults to null, so
 * an absent JSON key leaves it null.
 */
package com.jalvatra.geoopmobee.forms.common

import com.fasterxml.jackson.annotation.JsonProperty
import com.jalvatra.retrofit2.forms.response.Frame
import java.io.Serializable

/**
 * Java serialization of an instance also needs CheckBoxData and Frame to be serializable.
 */
data class Data(
    @JsonProperty("viewType")
    var viewType: Int? = null,
    @JsonProperty("textData")
    var textData: String? = null,
    @JsonProperty("checkBoxData")
    var checkBoxData: CheckBoxData? = null,
    @JsonProperty("path")
    var path: String? = null,
    @JsonProperty("alignment")
    var alignment: String? = null,
    @JsonProperty("frame")
    var frame: Frame? = null,
    @JsonProperty("dateCreated")
    var dateCreated: String? = null,
) : Serializable
