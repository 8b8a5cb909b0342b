/*
 * Deletes one notification on the server as a WorkManager job. create stores the id and type under
 * the keys doWork reads. doWork checks both, calls deleteNotif through apiCall and turns the
 * outcome into success, failure or retry. Bad input and is40X errors end the work for good, while
 * any other error lets WorkManager run it again under the request's backoff policy.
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

class DeleteOneNotifWork(context: Context, params: WorkerParameters): CoroutineWorker(context, params), KoinComponent {
    companion object {
        fun create(notifId: Long, notifType: String): Data =
            workDataOf("notifId" to notifId, "notifType" to notifType)
    }

    private val workerParams = params

    private val apiService: ApiService by inject()

    override suspend fun doWork(): Result {
        val notifId = workerParams.inputData.getLong("notifId", 0L)
        val notifType = workerParams.inputData.getString("notifType")
        // Both values are required: a missing id reads as the 0 default and a missing type as
        // null, so either one stops the work before a request is sent.
        if (notifId == 0L || notifType == null) {
            Timber.d("bad params in input Data: id=$notifId; type=$notifType")
            return Result.failure()
        }
        // delete notification by issuing request to server
        val result = apiService.apiCall {
            // The type comes first and the id second, the reverse of the order create takes them
            // in.
            deleteNotif(notifType, notifId)
        }
        return when (result) {
            is ApiSuccess -> {
                Timber.d("notification [$notifId] deleted")
                // return success
                Result.success()
            }
            is ApiError -> {
                Timber.e(result.exception, "notification [$notifId] NOT deleted")
                // return failure or retry, based on HTTP Error Code
                if (result.exception.is40X) {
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
