/*
 * Maps an XML "result" element with a success flag and a message; strict = false lets it ignore
 * any other child elements.
 */
package com.jalvatra.geoopmobee.notes.edit

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import java.io.Serializable

@Root(name = "result", strict = false)
class SendNoteResponse : Serializable{
    @Element(name = "success")
    var success: Boolean = false

    @Element(name = "message")
    var message: String? = null
}
