/*
 * Callback that receives a clicked item of type T together with its position.
 */
package com.jalvatra.geoopmobee.forms.common

interface OnItemListener<T> {
    fun onItemClicked(data: T,position:Int)
}
