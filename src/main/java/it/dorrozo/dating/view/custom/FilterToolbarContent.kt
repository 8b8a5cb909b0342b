package it.dorrozo.dating.view.custom

/** What FilterToolbar shows: the filter summary and, beside it, the place. */
data class FilterToolbarContent(val primaryText: CharSequence, val secondaryText: CharSequence)
