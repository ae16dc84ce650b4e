/*
 * Shared string constants: an invite key, text alignment names and the type names for form
 * content.
 */
package com.jalvatra.geoopmobee.forms.common

object Constant {
    const val INVITE_TO_NEW_APP = "INVITE_TO_NEW_APP"
    const val LEFT_ALIGNMENT = "left"
    const val CENTER_ALIGNMENT = "center"
    const val RIGHT_ALIGNMENT = "right"

    /**
     * String comparison is case-sensitive, so the capitalised "Checkbox" and "Editor" only match
     * when written exactly so.
     */
    const val TYPE_TEXT = "text"
    const val TYPE_CHECKBOX = "Checkbox"
    const val TYPE_SIGNATURE = "signature"
    const val TYPE_IMAGE = "image"
    const val TYPE_ATTACH_IMAGE = "attach_image"
    const val TYPE_EDITOR = "Editor"
}
