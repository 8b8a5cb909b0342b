/*
 * Background job that asks the server to delete all notifications and logs the outcome. It reads
 * no input data; success or a 4xx error ends the work, and any other error makes WorkManager retry
 * it.
 */
package it.dorrozo.dating.model.wm

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.net.is40X
import org.koin.core.KoinComponent
import org.koin.core.get
import timber.log.Timber
import kotlin.LazyThreadSafetyMode

class DeleteAllNotifsWork(context: Context, params: WorkerParameters) : CoroutineWorker(context, params), KoinComponent {

    private val networkService: ApiService by lazy(LazyThreadSafetyMode.NONE) { this.get() }

    override suspend fun doWork(): Result {

        return when (val result = apiCall(networkService) { deleteAllNotifs() }) {
            is ApiSuccess -> {
                Timber.d("notifications deleted")
                Result.success()
            }
            is ApiError -> {
                val e = result.exception
                Timber.e(e, "notifications NOT deleted")
                // Later attempts follow WorkManager's backoff policy.
                if (e.is40X) Result.failure() else Result.retry()
            }
        }
    }
}
