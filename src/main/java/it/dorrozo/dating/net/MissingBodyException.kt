package it.dorrozo.dating.net

/**
 * A [RuntimeException] which occurs when the response body is null (empty response).
 */
class MissingBodyException : RuntimeException("response body == null")
