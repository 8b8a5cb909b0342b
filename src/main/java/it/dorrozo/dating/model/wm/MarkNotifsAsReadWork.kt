/*
 * Tells the server, in the background through WorkManager, that notifications are read, and needs
 * no input data. doWork calls markNotifsAsRead via apiCall and maps success to Result.success. An
 * is40X error becomes a permanent failure, and any other error becomes Result.retry.
 */
package it.dorrozo.dating.model.wm

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.net.is40X
import org.koin.core.KoinComponent
import timber.log.Timber

class MarkNotifsAsReadWork(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params), KoinComponent {

    /**
     * Looked up from Koin only on first access, without synchronization.
     */
    private val networkService: ApiService by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<ApiService>()
    }

    override suspend fun doWork(): Result {

        // Contatto il server.
        return when (val result = apiCall(getNetService()) { markNotifsAsRead() }) {
            is ApiSuccess -> {
                Timber.d("notifications marked as read")
                Result.success()
            }
            is ApiError -> {
                Timber.e(result.exception,"notifications NOT marked as read")
                if (result.exception.is40X) Result.failure()
                else Result.retry()
            }
        }
    }

    private fun getNetService(): ApiService {
        return this.networkService
    }
}
