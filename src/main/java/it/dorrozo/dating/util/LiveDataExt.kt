/*
 * Lets map be called as an extension on LiveData by forwarding to Transformations.map.
 */
package it.dorrozo.dating.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

fun <T, R> LiveData<T>.map(transform: (T) -> R): LiveData<R> = Transformations.map(this, transform)
