/*
 * Background job that adds or removes a user from the server-side favorites and only then updates
 * the local favorite table. Callers should build its input with createInputData so the keys match
 * those read in doWork.
 */
package it.dorrozo.dating.model.wm

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import it.dorrozo.dating.model.room.AppDatabase
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.is40X
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber

class ToggleFavoriteUserWork(context: Context, private val params: WorkerParameters) :
    CoroutineWorker(context, params), KoinComponent {

    private val apiService: ApiService by inject()
    private val database: AppDatabase by inject()

    override suspend fun doWork(): Result {
        val userId = params.inputData.getLong("userId", 0)
        // getLong returns 0 when the key is absent, so 0 is treated as a missing id.
        if (userId == 0L) {
            Timber.w("illegal userId: 0")
            return Result.failure()
        }

        // A missing flag defaults to false and therefore means removal.
        val favorite = params.inputData.getBoolean("favorite", false)

        val apiCallResult = if (!favorite)
            apiCall(apiService) { removeFavorite(userId) }
        else
            apiCall(apiService) { addFavorite(userId) }

        when (apiCallResult) {

            is ApiSuccess -> {
                // The local table changes only after the server confirms, so failed or retried
                // runs leave it untouched.
                database.getFavoriteUserDao().toggle(userId, favorite)
                return Result.success()
            }

            is ApiError -> {
                if (apiCallResult.exception.is40X)
                    return Result.failure()
            }

        }

        // Reached only for an ApiError not flagged is40X.
        return Result.retry()

    }

    companion object {
        fun createInputData(userId: Long, favorite: Boolean) = workDataOf(
            "userId" to userId,
            "favorite" to favorite
        )
    }


}
