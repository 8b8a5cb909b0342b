package it.dorrozo.dating.util

/** State of a city search: running, done, or failed. */
enum class CitySearchState { LOADING, LOADED, ERROR }
