package it.dorrozo.dating.util

/** State of a request that takes a while (e.g. a location fix). */
enum class RequestStatus { LOADING, SUCCESS, ERROR }
