/*
 * Deletes one chat on the server as a WorkManager job. create packs the id under the key that
 * doWork reads back. doWork then calls deleteChat through apiCall and maps the outcome: success on
 * ApiSuccess, failure on missing input or an is40X error, and retry on any other error.
 */
package it.dorrozo.dating.model.wm

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.net.is40X
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber

class DeleteChatWork(context: Context, params: WorkerParameters): CoroutineWorker(context, params), KoinComponent {
    companion object {
        /**
         * The key "chatId" must match the one doWork reads, so create(42) yields Data holding
         * chatId=42.
         */
        fun create(chatId: Long): Data = workDataOf("chatId" to chatId)
    }

    private val workerParams = params

    // dependencies
    private val apiService: ApiService by inject()

    override suspend fun doWork(): Result {
        val chatId = workerParams.inputData.getLong("chatId", 0L)
        // getLong falls back to 0 when the key is absent, so a missing id ends here as failure
        // without any request, and so would a real id of 0.
        if (chatId == 0L) {
            Timber.d("no chatId in input Data")
            return Result.failure()
        }
        // make delete request to ApiService and check result
        val apiResult = apiService.apiCall {
            deleteChat(chatId)
        }
        return when (apiResult) {
            is ApiSuccess -> {
                Timber.d("chat $chatId deleted")
                Result.success()
            }
            is ApiError -> {
                Timber.e(apiResult.exception, "chat $chatId NOT deleted")
                if (apiResult.exception.is40X) {
                    // 4xx error: give up
                    Result.failure()
                } else {
                    // any other error: try again
                    Result.retry()
                }
            }
        }
    }
}
