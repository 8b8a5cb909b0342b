/*
 * Runs one upload as WorkManager work and suspends until that work reaches a finished state.
 * Success output becomes a Photo; any other end becomes a PhotoUploadException. The wait is built
 * on the work's LiveData with observeForever, which is why calls must come from the main thread.
 * errorAlert is the matching dialog for a failure's error code.
 */
package it.dorrozo.dating.media

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.selneria.app.R
import it.dorrozo.dating.model.Photo
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Uploads photos through PhotoUploadWorker and waits for the outcome (call on the main thread). */
class PhotoUploader(private val workManager: WorkManager) {

    /** The uploaded photo; throws PhotoUploadException with the worker's error code when the upload fails. */
    suspend fun upload(request: PhotoUploadRequest): Photo {
        val work = PhotoUploadWorker.convert(request)
        workManager.enqueue(work)
        // Finished means SUCCEEDED, FAILED or CANCELLED. Emissions in earlier states such as
        // ENQUEUED or RUNNING are skipped.
        val info = workManager.getWorkInfoByIdLiveData(work.id).let { liveData ->
            suspendCancellableCoroutine<WorkInfo> { cont ->
                val observer = object : Observer<WorkInfo?> {
                    override fun onChanged(info: WorkInfo?) {
                        if (info == null || !info.state.isFinished) return
                        // The observer removes itself before resuming, so a later emission can't
                        // resume the continuation a second time.
                        liveData.removeObserver(this)
                        cont.resume(info)
                    }
                }
                liveData.observeForever(observer)
                // If the caller is cancelled first, the observer is removed so it doesn't outlive
                // the call. The work itself is not cancelled here.
                cont.invokeOnCancellation { liveData.removeObserver(observer) }
            }
        }
        // FAILED and CANCELLED both end here, and the exception receives the worker's output data
        // unchanged.
        if (info.state != WorkInfo.State.SUCCEEDED) throw PhotoUploadException(info.outputData)
        return Photo.fromWorkData(info.outputData)
    }

    companion object {
        /** Tells the user why the upload failed ([errorCode] of PhotoUploadException); Retry runs [onRetry]. */
        fun errorAlert(context: Context, errorCode: Int, onRetry: () -> Unit) {
            // Cancel gets a null listener, so it only dismisses the dialog.
            AlertDialog.Builder(context, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
                .setIcon(R.drawable.ic_error_outline_24dp)
                .setTitle(R.string.alert_error_title)
                .setMessage(
                    when (errorCode) {
                        90 -> context.getString(R.string.photo_upload_error_invalid_file)
                        91 -> context.getString(R.string.photo_upload_error_picture_too_small, ImageProcessor.MIN_SIZE)
                        else -> context.getString(R.string.photo_upload_error_failed)
                    }
                )
                .setPositiveButton(R.string.action_retry) { _, _ -> onRetry() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }
}
