/*
 * Predicate that accepts only CheckBox instances; null and any other object give false.
 */
package com.ralsaren.nativeplayer

import android.widget.CheckBox

object GenreCheckBoxFilter : Function1<Any?, Boolean> {
    override operator fun invoke(view: Any?) = view is CheckBox
}
