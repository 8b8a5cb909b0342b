/*
 * Wraps a value loaded for a screen together with its state. The three factories are the only way
 * to build one, so a success always carries data and an error always carries an exception.
 */
package it.dorrozo.dating.viewmodel

/**
 * A value loaded for a screen: loading, loaded ([data]) or failed ([exception]).
 */
class Resource<out T> private constructor(private val state: Int, private val value: T?, val exception: Throwable?) {

    /**
     * The cast is unchecked, so reading data while loading or failed yields null as T. requireData
     * throws instead.
     */
    @Suppress("UNCHECKED_CAST")
    val data: T
        get() = value as T

    fun isLoading() = state == LOADING
    fun isSuccess() = state == SUCCESS
    fun isError() = state == ERROR

    /** The data if loaded, else null. */
    fun getOrNull(): T? = value

    fun requireData(): T = requireNotNull(value)

    companion object {
        private const val LOADING = 0
        private const val SUCCESS = 1
        private const val ERROR = 2

        fun <T> loading(): Resource<T> = Resource(LOADING, null, null)
        fun <T> success(data: T): Resource<T> = Resource(SUCCESS, data, null)
        fun <T> error(exception: Throwable): Resource<T> = Resource(ERROR, null, exception)
    }
}
