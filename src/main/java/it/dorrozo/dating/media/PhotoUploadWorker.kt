/*
 * A WorkManager coroutine worker that uploads one photo. At construction it reads a URI, a media
 * type and a profile flag from its input data. doWork copies the image into the app cache, runs
 * the copy through the image processor and posts it as a multipart "photo" part through the API
 * service. Progress, completion and failure share one notification id taken from the URI's hash,
 * so each update replaces the last. Failures return output data carrying a numeric error code, and
 * the cache copy is deleted on both the failure path and after the upload.
 */
package it.dorrozo.dating.media

import android.app.Notification
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import com.selneria.app.R
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.koin.core.KoinComponent
import org.koin.core.get
import retrofit2.HttpException
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.io.InputStream

class PhotoUploadWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams), KoinComponent {

    /**
     * Looked up through Koin on first access rather than at construction; the lazy does no
     * locking.
     */
    private val apiService by lazy(LazyThreadSafetyMode.NONE) {
        get<ApiService>()
    }

    private val imageProcessor by lazy(LazyThreadSafetyMode.NONE) {
        get<ImageProcessor>()
    }

    private val notificationManager = NotificationManagerCompat.from(appContext)

    /**
     * One builder serves every notification this worker posts, so a setting made for one build
     * carries into the next.
     */
    private val notificationBuilder =
        NotificationCompat.Builder(
            appContext,
            "it.dorrozo.dating.UPLOAD_CHANNEL"
        ).apply {
            setAutoCancel(false)
            setCategory(NotificationCompat.CATEGORY_PROGRESS)
            setPriority(NotificationCompat.PRIORITY_LOW)
            setSmallIcon(R.drawable.ic_file_upload_white_24dp)
            color = ContextCompat.getColor(appContext, R.color.primary)
            setOngoing(false)
        }

    private val photoUri: Uri
    private val mediaTypeCode: Int
    private val asProfilePicture: Boolean
    /**
     * Used as the notification id, so the progress, success and failure notifications for the same
     * URI overwrite one another.
     */
    private val uriHash: Int
    // The cache copy that is sent, deleted once the work ends.
    private var photoCopy: File? = null

    override suspend fun doWork(): Result {

        // If copying or processing throws, the copy is deleted and the failure notification shown
        // before returning; a PhotoUploadException passes its code into the output data, and any
        // other throwable gives a failure with no data.
        val reqBodyPart: MultipartBody.Part = try {
            createRequestBodyPart(photoUri)
        } catch (err: Throwable) {
            Timber.e(err)
            photoCopy?.delete()
            showFailedNotification()
            return if (err is PhotoUploadException)
                Result.failure(PhotoUploadException.toOutputData(err.errorCode))
            else
                Result.failure()
        }
        // Runs after upload returns, so the copy is removed whether the result is success or
        // failure.
        return upload(reqBodyPart).also { photoCopy?.delete() }
    }

    suspend fun upload(reqBodyPart: MultipartBody.Part): Result {
        val res = apiCall(apiService) {
            uploadPhoto(
                type = mediaTypeCode,
                isProfile = asProfilePicture,
                photoPart = reqBodyPart
            )
        }
        // The result arrives as a value matched against ApiSuccess or ApiError, and each branch
        // ends the work.
        when (res) {
            is ApiSuccess -> {
                showCompleteNotification()
                Timber.i("upload success")
                return Result.success(
                    res.data.toWorkData()
                )
            }
            is ApiError -> {
                showFailedNotification()
                val throwable = res.exception
                if (throwable is HttpException) {
                    val statusCode = throwable.code()

                    // Status 499 maps to code 92 without logging; any other HTTP status is logged
                    // and maps to 93, so a 500 gives 93.
                    if (statusCode == 499) {
                        return Result.failure(
                            PhotoUploadException.toOutputData(92)
                        )
                    } else {
                        Timber.e(throwable, "PhotoUploadWorker: HttpException $statusCode")
                        return Result.failure(
                            PhotoUploadException.toOutputData(93)
                        )
                    }
                } else {
                    // Errors that are not HTTP responses map to ERR_OTHER.
                    Timber.e(throwable, "PhotoUploadWorker")
                    return Result.failure(
                        PhotoUploadException.toOutputData(PhotoUploadException.ERR_OTHER)
                    )
                }
            }
        }
    }

    // progress -1 means failed, 101 means complete, 0..100 is the upload percentage
    private fun buildNotification(progress: Int): Notification {
        notificationBuilder.apply {
            // Only 0..100 keeps the notification ongoing, so the failed (-1) and complete (101)
            // states can be dismissed by the user.
            setOngoing(progress in 0..100)
            when (progress) {
                -1 -> {
                    setContentText(appContext.getString(R.string.album_upload_notif_failed))
                }
                101 -> {
                    setContentText(appContext.getString(R.string.album_upload_notif_complete))
                }
                else -> {
                    setContentText(appContext.getString(R.string.album_upload_notif_progress))
                    setProgress(100, progress, false)
                }
            }
        }
        return notificationBuilder.build()
    }

    private fun showCompleteNotification() {
        val notification = buildNotification(101)
        notificationManager.notify(uriHash, notification)
    }

    private fun showFailedNotification() {
        val notification = buildNotification(-1)
        notificationManager.notify(uriHash, notification)
    }

    private suspend fun createRequestBodyPart(photoUri: Uri): MultipartBody.Part {
        val photoFile: File = copyToCache(photoUri)
            ?: throw PhotoUploadException(
                90,
                "Impossibile creare file temporaneo da $photoUri"
            )
        // Stored before processing so that doWork's catch can delete the copy if processing
        // throws.
        photoCopy = photoFile

        try {
            // The copy is processed in place through its path; IllegalArgumentException becomes
            // code 91, while IOException becomes 90, the same code as a failed copy.
            imageProcessor.process(photoFile.absolutePath)
        } catch (iae: IllegalArgumentException) {
            throw PhotoUploadException(
                91,
                "Immagine troppo piccola: $photoUri"
            )
        } catch (ioe: IOException) {
            throw PhotoUploadException(
                90,
                "Impossibile decodificare bitmap da $photoUri"
            )
        }

        val fileBody: RequestBody = RequestBody.create(MediaType.parse("image/jpeg"), photoFile)
        // Each progress callback rebuilds the notification and reposts it under the URI hash.
        val progressRequestBody = ProgressRequestBody(fileBody) { progress ->
            Timber.d("upload progress: $progress%")
            val notification = buildNotification(progress)
            notificationManager.notify(uriHash, notification)
        }

        // The server receives the file under the form field "photo", named after the cache copy.
        return MultipartBody.Part.createFormData(
            "photo",
            photoFile.name,
            progressRequestBody
        )
    }

    private fun copyToCache(uri: Uri): File? {
        // A file URI is copied directly, overwriting any cache file with the same name.
        if (uri.scheme == "file") {
            val fromFile = uri.toFile()
            val toFile = File(appContext.cacheDir, fromFile.name)
            fromFile.copyTo(
                target = toFile,
                overwrite = true
            )

            return toFile
        }

        var file: File? = null

        // For other URIs the display name comes from the content resolver; if the query returns
        // null or the stream cannot be opened, file stays null and the caller throws code 90.
        appContext.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                cursor.moveToFirst()
                cursor.getString(0)
            }
            ?.let { displayName ->
                val fromStream: InputStream? = appContext.contentResolver.openInputStream(uri)
                fromStream?.use {
                    // keep only the last path segment so the copy stays inside the cache dir
                    file = File(appContext.cacheDir, File(displayName).name)
                    file!!.outputStream().use { out -> it.copyTo(out) }
                }
            }
        return file
    }

    init {
        // Runs at construction, so every field is set before doWork is called.
        val (uri, type, asProfile) = PhotoUploadRequest.fromWorkData(workerParams.inputData)

        photoUri = uri
        mediaTypeCode = type.value
        asProfilePicture = asProfile
        uriHash = photoUri.hashCode()
    }

    companion object {

        /**
         * Serializes the request into input data, which the init block reads back when the worker
         * is created.
         */
        fun convert(photoUploadRequest: PhotoUploadRequest): WorkRequest {

            val workData = photoUploadRequest.toWorkData()
            return OneTimeWorkRequestBuilder<PhotoUploadWorker>()
                .setInputData(workData)
                .build()
        }
    }
}
