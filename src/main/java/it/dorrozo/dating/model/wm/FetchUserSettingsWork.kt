/*
 * Fetches the user's settings from the server as a WorkManager job that takes no input Data. On
 * ApiSuccess it writes the returned settings through persistToPrefs with the application context,
 * then reports success, so the settings are stored only after a successful fetch. An is40X error
 * ends the work as failed, and any other error asks WorkManager to retry.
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
import org.koin.core.inject
import timber.log.Timber

class FetchUserSettingsWork(context: Context, params: WorkerParameters): CoroutineWorker(context, params), KoinComponent {
    // dependencies
    private val apiService: ApiService by inject()

    override suspend fun doWork(): Result {
        // perform call to ApiService
        val apiResult = apiService.apiCall { fetchUserSettings() }
        return when (apiResult) {
            is ApiSuccess -> {
                // persist UserSettings to SharedPreferences
                apiResult.data.persistToPrefs(applicationContext)
                Timber.i("UserSettings fetched")
                Result.success()
            }
            is ApiError -> {
                // Only the exception is logged, with no message, before the choice between failure
                // and retry.
                Timber.e(apiResult.exception)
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
