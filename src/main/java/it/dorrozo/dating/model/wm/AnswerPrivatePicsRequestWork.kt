/*
 * Background job that sends a yes or no answer about a given user to the server. Callers encode
 * Params with toInputData when they enqueue it; doWork decodes and checks them, then turns the API
 * outcome into a WorkManager result.
 */
package it.dorrozo.dating.model.wm

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.net.is40X
import org.koin.core.KoinComponent
import org.koin.core.get
import kotlin.LazyThreadSafetyMode

class AnswerPrivatePicsRequestWork(context: Context, private val params: WorkerParameters) : CoroutineWorker(context, params), KoinComponent {

    /**
     * Fetched from Koin on first access, with no synchronization.
     */
    private val networkService: ApiService by lazy(LazyThreadSafetyMode.NONE) { this.get() }

    data class Params(val userId: Long, val answer: String) {

        fun toInputData() = workDataOf("userId" to userId, "answer" to answer)

        companion object {

            // A missing userId becomes 0 and a missing answer becomes empty, so either one fails
            // the checks below with IllegalStateException.
            fun fromInputData(inputData: Data) =
                Params(inputData.getLong("userId", 0), inputData.getString("answer") ?: "").apply {
                    check(userId > 0)
                    check(arrayOf("yes", "no").contains(answer))
                }
        }
    }



    override suspend fun doWork(): Result {
        val (userId, answer) = Params.fromInputData(params.inputData)

        // A 4xx client error would come back the same on a repeat, so the work fails; any other
        // error is retried.
        return when (val result = apiCall(networkService) { submitAnswer(userId, answer) }) {
            is ApiSuccess -> Result.success()
            is ApiError -> if (result.exception.is40X) Result.failure() else Result.retry()
        }
    }
}
