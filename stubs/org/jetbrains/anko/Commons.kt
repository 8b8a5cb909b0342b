// Stand-in for Anko Commons (not served): only the members the app calls, written from the
// callers: dip for Context and View, attr, intentFor.
package org.jetbrains.anko

import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.core.os.bundleOf

/** [value] dp in whole pixels for this display's density. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)

/** The theme's value of [attribute]; throws when the theme does not set it. */
fun Context.attr(@AttrRes attribute: Int): TypedValue = TypedValue().also {
    require(theme.resolveAttribute(attribute, it, true)) { "Failed to resolve attribute: $attribute" }
}

/** An explicit intent for [T] carrying [params] as extras. */
inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    Intent(this, T::class.java).putExtras(bundleOf(*params))
