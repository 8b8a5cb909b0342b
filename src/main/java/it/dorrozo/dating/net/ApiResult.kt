/*
 * Wraps each Retrofit suspend call into an ApiResult, so callers branch on ApiSuccess or ApiError
 * instead of catching exceptions. The receiver-style overload only forwards to apiCall(service,
 * block), and is40X lets callers tell a refused request from one worth retrying.
 */
package it.dorrozo.dating.net

import retrofit2.HttpException
import retrofit2.Response

/**
 * Outcome of one call to the backend: the body of a successful response, or what went wrong
 * (an [HttpException] for a non-2xx answer, [MissingBodyException] for an empty one, or the
 * I/O error).
 */
sealed class ApiResult<out T>

class ApiSuccess<out T>(val data: T) : ApiResult<T>()

class ApiError(val exception: Throwable) : ApiResult<Nothing>()

/**
 * Runs [block] on [service] and wraps its response. Calls with nothing to return are declared as
 * `Response<Unit>`, whose body is Unit.
 */
suspend fun <S, T> apiCall(service: S, block: suspend S.() -> Response<T>): ApiResult<T> = try {
    val response = service.block()
    val body = response.body()
    when {
        // The status is checked before the body, because an error response has a null body and
        // would otherwise be reported as a missing body.
        !response.isSuccessful -> ApiError(HttpException(response))
        body != null -> ApiSuccess(body)
        else -> ApiError(MissingBodyException())
    }
} catch (e: kotlinx.coroutines.CancellationException) {
    // Cancellation is rethrown so the coroutine still stops; the Throwable branch below would
    // otherwise turn it into an ApiError.
    throw e
} catch (t: Throwable) {
    ApiError(t)
}

@JvmName("apiCallOn")
suspend fun <S, T> S.apiCall(block: suspend S.() -> Response<T>): ApiResult<T> = apiCall(this, block)

/** True for a 4xx answer of the server: the request itself is wrong and retrying won't help. */
val Throwable.is40X: Boolean
    get() = this is HttpException && code() in 400..499
