package it.dorrozo.dating.util

fun Int?.orZero(): Int = this ?: 0
