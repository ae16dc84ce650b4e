/*
 * Callback that receives a clicked item of type T, with no position.
 */
package com.jalvatra.geoopmobee.forms.common

interface OnItemSelectListener<T> {
    fun onClickedItem(data: T)
}
