/*
 * Marks one chat as read on the server in the background through WorkManager. Callers build the
 * input with createInputData, and doWork reads the chat ID back under the same key. It then calls
 * markChatRead via apiCall and maps the outcome to a Result. A missing ID or an is40X error gives
 * a permanent failure, success gives success, and anything else gives a retry.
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
import timber.log.Timber

class MarkChatAsReadWork(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params), KoinComponent {

    private val workerParams: WorkerParameters = params

    /**
     * Resolved from Koin on first access; LazyThreadSafetyMode.NONE skips synchronization of that
     * first lookup.
     */
    private val networkService: ApiService by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<ApiService>()
    }

    override suspend fun doWork(): Result {

        // Recupero l'ID della chat.
        val chatId = workerParams.inputData.getLong(KEY_CHAT_ID, 0)
        // getLong returns the default 0 when the key is absent, so 0 counts as no ID and the work
        // fails without retrying.
        if (chatId == 0L) {
            Timber.d("no chatId in input Data")
            return Result.failure()
        }

        // Contatto il server.
        return when (val result = apiCall(getNetService()) { markChatRead(chatId) }) {
            is ApiSuccess -> {
                Timber.d("chat $chatId marked as read")
                Result.success()
            }
            is ApiError -> {
                Timber.e(result.exception,"chat $chatId NOT marked as read")
                // An is40X error ends the work for good; any other error returns retry so
                // WorkManager reschedules it under its backoff policy.
                if (result.exception.is40X) Result.failure()
                else Result.retry()
            }
        }
    }

    private fun getNetService(): ApiService {
        return this.networkService
    }

    companion object {

        fun createInputData(chatId: Long): Data = workDataOf(KEY_CHAT_ID to chatId)

        private const val KEY_CHAT_ID = "chatId"
    }
}
