package it.dorrozo.dating.util

/** State of a city search: running, done, or failed. */
enum class CityMatcher { LOADING, LOADED, ERROR }
