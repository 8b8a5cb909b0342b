/*
 * Reading and writing go only through the background drawable's level, so the state lives in the
 * view itself and needs no extra field. ControlLevel offers two of the states under short names.
 */
package it.dorrozo.dating.util

import android.view.View

/**
 * States of a form control, shown through the level of its background (a level-list drawable):
 * plain, valid (green) or invalid (red).
 */
enum class ControlLevels(val level: Int) {
    NORMAL(0), VALID(1), INVALID(2)
}

object ControlLevel {
    fun normal() = ControlLevels.NORMAL
    fun error() = ControlLevels.INVALID
}

/** A background level that is no [ControlLevels] (or no background) reads as NORMAL. */
fun View.getControlLevel(): ControlLevels =
    ControlLevels.values().firstOrNull { it.level == background?.level } ?: ControlLevels.NORMAL

fun View.setControlLevel(level: ControlLevels) {
    // A view without a background keeps no level, so its state reads back as NORMAL.
    background?.level = level.level
}
