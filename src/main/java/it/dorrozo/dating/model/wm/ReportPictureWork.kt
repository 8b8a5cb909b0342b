/*
 * Reports one photo to the server in the background through WorkManager. createInputData stores
 * the photo's id under INPUT_PHOTO_ID, and doWork reads it back. doWork then calls reportPhoto via
 * apiCall and turns the outcome into a Result.
 */
package it.dorrozo.dating.model.wm

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import org.koin.core.KoinComponent
import retrofit2.HttpException
import timber.log.Timber

/**
 * Lavoro per la segnalazione di una foto.
 */
class ReportPictureWork(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params), KoinComponent {

    private val workerParams: WorkerParameters = params

    private val networkService: ApiService by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<ApiService>()
    }

    override suspend fun doWork(): Result {

        // Input data
        val photoId = workerParams.inputData.getLong(INPUT_PHOTO_ID, 0)
        // An absent key yields the default 0, so an id of 0, including a Photo whose id is really
        // 0, fails at once without contacting the server.
        if (photoId == 0L) {
            Timber.d("Input non valido: manca ID foto")
            return Result.failure()
        }

        // Contatto il server.
        return when (val result = apiCall(getNetService()) { reportPhoto(photoId) }) {
            is ApiSuccess -> {
                Timber.i("Foto %d segnalata", photoId)
                Result.success()
            }
            is ApiError -> {
                val e = result.exception
                // Only an HTTP 404 is taken as a bad photo ID and fails permanently; every other
                // error, including other 4xx codes and non-HTTP exceptions, is retried.
                if (e is HttpException && e.code() == 404) {
                    Timber.d("ID foto non valido: %d", photoId)
                    Result.failure()
                }
                else {
                    Timber.d(result.exception, "ReportPictureWork")
                    Result.retry()
                }
            }
        }
    }

    private fun getNetService(): ApiService {
        return this.networkService
    }

    companion object {
        /**
         * The key must match the one read in doWork; for example, a photo with id 42 gives Data
         * holding photoId = 42.
         */
        fun createInputData(photo: Photo): Data = workDataOf(INPUT_PHOTO_ID to photo.id)
        private const val INPUT_PHOTO_ID = "photoId"
    }
}
