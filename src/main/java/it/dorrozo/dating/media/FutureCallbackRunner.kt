/*
 * Finishes the suspended awaitCameraProvider call: as the future's listener, it resumes the
 * coroutine with the finished provider, or does nothing if the coroutine was already cancelled.
 */
package it.dorrozo.dating.media

import com.google.common.util.concurrent.ListenableFuture
import androidx.camera.lifecycle.ProcessCameraProvider
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class FutureCallbackRunner(
        private val future: ListenableFuture<ProcessCameraProvider>,
        private val continuation: CancellableContinuation<ProcessCameraProvider>,
        activity: CameraActivity
) : Runnable {

    override fun run() {
        if (continuation.isActive) {
            continuation.resume(future.get())
        }
    }
}
