/*
 * Extracts the numeric code from the JSON error body of a failed Retrofit call, for mappings such
 * as AuthError.fromCode.
 */
package it.dorrozo.dating.net

import com.google.gson.JsonParser
import retrofit2.HttpException

/** Reads the error code the server puts in the body of a refused call (`{"code": n}`). */
object ErrorMapper {
    /**
     * Any failure gives null instead of throwing: not an HttpException, no error body, text that
     * isn't JSON, or no code field.
     */
    fun errorCodeOf(error: Throwable?): Int? = runCatching {
        val body = (error as HttpException).response()!!.errorBody()!!.string()
        JsonParser.parseString(body).asJsonObject.get("code").asInt
    }.getOrNull()
}
