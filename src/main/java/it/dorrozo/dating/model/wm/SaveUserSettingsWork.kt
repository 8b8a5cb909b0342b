/*
 * Background job that reads the stored user settings and sends them to the server, then turns the
 * API outcome into a WorkManager result. ApiSuccess gives success, an ApiError flagged is40X gives
 * a final failure, and any other error asks for a retry.
 */
package it.dorrozo.dating.model.wm

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import it.dorrozo.dating.model.UserSettings
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.net.is40X
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber

class SaveUserSettingsWork(context: Context, workerParameters: WorkerParameters) :
    CoroutineWorker(context, workerParameters), KoinComponent {

    private val apiService: ApiService by inject()

    override suspend fun doWork(): Result {

        // Settings are read when the job runs, not passed as input data, so a retried run sends
        // whatever is stored at that moment.
        val userSettings = UserSettings.loadFromPrefs(applicationContext)

        return when (val result = apiCall(apiService) { saveSettings(userSettings) }) {

            is ApiSuccess -> {
                Timber.i("UserSettings saved")
                Result.success()
            }

            is ApiError -> {
                Timber.e(result.exception)
                // An error flagged is40X ends the job for good, because resending the same
                // settings is not retried; other errors reschedule it.
                if (result.exception.is40X) {
                    Result.failure()
                } else Result.retry()
            }

        }

    }

}
