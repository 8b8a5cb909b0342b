// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle is not served):
// binds the use cases of the stand-in camera to a lifecycle, only the members the app calls.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {

    private val bound = mutableListOf<UseCase>()

    /** Binds [useCases] to the camera of [cameraSelector] until [lifecycleOwner] is destroyed. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        // Binds in any lifecycle state and never checks for a camera, whereas CameraX refuses a
        // destroyed lifecycle or a selector that no camera matches.
        useCases.forEach { bound += it; it.onBind(true) }
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbind(*useCases)
        })
        return object : Camera {
            override val cameraInfo = object : CameraInfo {
                override fun toString() = "camera facing ${cameraSelector.lensFacing}"
            }
        }
    }

    private fun unbind(vararg useCases: UseCase) = useCases.forEach { if (bound.remove(it)) it.onBind(false) }

    fun unbindAll() = unbind(*bound.toTypedArray())

    companion object {
        private val instance = ProcessCameraProvider()

        // The future is already done, and each listener runs at once on its executor; CameraX
        // instead sets the provider up in the background.
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = object : ListenableFuture<ProcessCameraProvider> {
            override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
            override fun cancel(mayInterruptIfRunning: Boolean) = false
            override fun isCancelled() = false
            override fun isDone() = true
            override fun get() = instance
            override fun get(timeout: Long, unit: TimeUnit) = instance
        }
    }
}
