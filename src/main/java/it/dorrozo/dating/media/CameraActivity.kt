/*
 * Runs a camera screen that takes one JPEG and returns its Uri to the calling fragment. Callers
 * start it with launch and a folder name, then read the result with parseOutputUri. onCreate wires
 * the buttons and checks permissions. bindCameraUseCases then waits for the camera provider and
 * binds a square preview and a capture use case to the activity lifecycle. Each shutter tap builds
 * an output target, MediaStore on Android 10 and later or a plain file under Pictures before that.
 * CaptureCallback then finishes with RESULT_OK or shows an error dialog, and CameraOptions holds
 * the lens and flash choices shared by the buttons and the binding code.
 */
package it.dorrozo.dating.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Rational
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.core.content.contentValuesOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.selneria.app.R
import it.dorrozo.dating.util.toTimestamp
import java.io.File
import java.util.ArrayDeque
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.android.synthetic.main.activity_camera.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jetbrains.anko.intentFor
import timber.log.Timber

/**
 * The values are the ImageCapture flash constants and the CameraSelector lens constants, kept as
 * plain Int.
 */
typealias FlashMode = Int
typealias LensFacing = Int

class CameraActivity : AppCompatActivity(R.layout.activity_camera) {
    /**
     * Receives the outcome of takePicture on cameraExecutor, not on the main thread.
     */
    inner class CaptureCallback : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
            // When savedUri is null, the Uri already set by createFileOutputOptions is the one
            // returned.
            outputFileResults.savedUri?.run { outputUri = this }
            // The Uri is returned under EXTRA_FILE, the key parseOutputUri reads.
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_FILE, outputUri))
            finish()
        }

        override fun onError(exception: ImageCaptureException) {
            Timber.e(exception)
            // Called on the camera's executor: dialogs need the main thread.
            runOnUiThread { showCameraErrorDialog() }
        }
    }

    /**
     * drawableLevel goes to setImageLevel on the matching button, so the icon's levels track the
     * current choice.
     */
    data class LensFacingOption(val option: LensFacing, val drawableLevel: Int)
    data class FlashModeOption(val option: FlashMode, val drawableLevel: Int)

    /**
     * Each queue works as a ring: its head is the current choice, and cycling moves the head to
     * the tail. It starts with the front lens and auto flash.
     */
    class CameraOptions {
        private val lensFacings = ArrayDeque(listOf(
                LensFacingOption(CameraSelector.LENS_FACING_FRONT, 0),
                LensFacingOption(CameraSelector.LENS_FACING_BACK, 1)
        ))
        private val flashModes = ArrayDeque(listOf(
                FlashModeOption(ImageCapture.FLASH_MODE_AUTO, 0),
                FlashModeOption(ImageCapture.FLASH_MODE_OFF, 1)
        ))

        fun getCurrentFlashMode(): FlashModeOption = flashModes.first()
        fun getCurrentLensFacing(): LensFacingOption = lensFacings.first()

        /**
         * Example: [AUTO, OFF] becomes [OFF, AUTO] and OFF is returned; a second call restores
         * AUTO.
         */
        fun cycleFlashMode(): FlashModeOption = flashModes.let {
            it.offer(it.pop())
            getCurrentFlashMode()
        }

        /**
         * Same rotation as cycleFlashMode, so FRONT and BACK alternate on each call.
         */
        fun cycleLensFacing(): LensFacingOption = lensFacings.let {
            it.offer(it.pop())
            getCurrentLensFacing()
        }
    }

    /**
     * Replaced on every bind; the shutter checks isInitialized before touching it.
     */
    lateinit var imageCapture: ImageCapture
    lateinit var preview: Preview

    private val cameraOptions = CameraOptions()
    /**
     * Preview and capture get the same 1:1 target ratio.
     */
    private val aspectRatio = Rational(1, 1)
    private val captureCallback = CaptureCallback()
    /**
     * Subfolder under Pictures for saved photos; falls back to the package name when the launcher
     * passed no EXTRA_DIR.
     */
    private val outputDirName: String by lazy {
        intent.getStringExtra(EXTRA_DIR) ?: packageName
    }

    private lateinit var cameraExecutor: ExecutorService
    /**
     * Written only by createFileOutputOptions and onImageSaved.
     */
    private var outputUri: Uri? = null

    /**
     * Turns the provider's ListenableFuture into a suspend call; FutureCallbackRunner resumes the
     * coroutine on the main executor once the future completes.
     */
    private suspend fun awaitCameraProvider(): ProcessCameraProvider = suspendCancellableCoroutine { cont ->
        ProcessCameraProvider.getInstance(this@CameraActivity).apply {
            addListener(FutureCallbackRunner(this, cont, this@CameraActivity), getMainThreadExecutor())
        }
    }

    /**
     * Runs after permissions are granted and again on each lens switch; unbindAll drops the
     * previous binding, so preview and capture are rebuilt and the lateinit fields get new
     * instances.
     */
    private fun bindCameraUseCases() {
        lifecycleScope.launch {
            // The lens comes from the head of the lens queue in cameraOptions.
            val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(cameraOptions.getCurrentLensFacing().option)
                    .build()

            val cameraProvider = awaitCameraProvider()
            cameraProvider.unbindAll()

            preview = Preview.Builder()
                    .setTargetAspectRatio(aspectRatio)
                    .build()

            imageCapture = ImageCapture.Builder()
                    .setTargetAspectRatio(aspectRatio)
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .build()

            // Binding to this activity ties opening and closing the camera to its lifecycle.
            val camera = cameraProvider.bindToLifecycle(
                    this@CameraActivity,
                    cameraSelector,
                    preview,
                    imageCapture
            )

            preview.setSurfaceProvider(cameraView.createSurfaceProvider(camera.cameraInfo))
        }
    }

    /**
     * A new output target is built for each shot, so each photo gets its own timestamped name; a
     * FolderAccessException ends in a dialog and no capture.
     */
    private fun takePicture() {
        val outputOptions = try {
            createOutputOptions()
        } catch (ex: FolderAccessException) {
            Timber.w(ex)
            showFolderAccessError(ex)
            return
        }

        // Flash is read at shot time, so a flash toggle needs no rebind.
        imageCapture.flashMode = cameraOptions.getCurrentFlashMode().option
        imageCapture.takePicture(outputOptions, cameraExecutor, captureCallback)
    }

    private fun getMainThreadExecutor(): Executor = ContextCompat.getMainExecutor(this)

    /**
     * API 29 and later write through MediaStore; older versions write a file directly and need
     * WRITE_EXTERNAL_STORAGE.
     */
    private fun createOutputOptions() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        createMediaStoreOutputOptions()
    else
        createFileOutputOptions()

    /**
     * Inserts into Pictures/outputDirName through the MediaStore relative path; an unmounted
     * primary storage throws so takePicture can show the folder dialog.
     */
    private fun createMediaStoreOutputOptions(): ImageCapture.OutputFileOptions {
        val currentDate = Date()
        // The name is toTimestamp of the current time plus ".jpg".
        val name = "${currentDate.toTimestamp()}.jpg"

        val contentValues = contentValuesOf(
                MediaStore.MediaColumns.DISPLAY_NAME to name,
                MediaStore.MediaColumns.MIME_TYPE to "image/jpeg",
                MediaStore.MediaColumns.RELATIVE_PATH to "${Environment.DIRECTORY_PICTURES}${File.separator}$outputDirName"
        )

        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            throw FolderAccessException("Primary External Storage not mounted/writable")
        }

        return ImageCapture.OutputFileOptions.Builder(
                contentResolver,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
        ).build()
    }

    /**
     * Creates Pictures/outputDirName when missing and builds a timestamped file inside it;
     * outputUri is set here, before the capture runs.
     */
    private fun createFileOutputOptions(): ImageCapture.OutputFileOptions {
        @Suppress("DEPRECATION") // Since API 29, we are going to have a MediaStore-backed output instead
        val outputFolder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), outputDirName).apply {
            // An existing folder skips mkdirs; otherwise a false mkdirs means the folder could not
            // be made, and its path goes into the exception.
            if (!exists() && !mkdirs()) {
                throw FolderAccessException(absolutePath)
            }
        }

        val currentDate = Date()
        val name = "${currentDate.toTimestamp()}.jpg"
        val outputFile = File(outputFolder, name)
        // Stored now so onImageSaved has a Uri to return even when savedUri is null.
        outputUri = Uri.fromFile(outputFile)
        return ImageCapture.OutputFileOptions.Builder(outputFile).build()
    }

    /**
     * Opens this app's system details page, where denied permissions can be granted by hand;
     * reached from btnPermSettings.
     */
    private fun openAppSettings() {
        Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // A "package" scheme Uri with the package name picks this app's page.
            data = Uri.fromParts("package", packageName, null)
        }.apply(::startActivity)
    }

    private fun hasCameraPermission() =
            PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED

    // From Android 10 the MediaStore output needs no storage permission.
    private fun hasStoragePermission() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED

    /**
     * Lists only the permissions still denied; on API 29 and later only CAMERA can appear, since
     * hasStoragePermission is always true there.
     */
    private fun getMissingPermissions(): Array<String> =
            mutableListOf<String>().run {
                if (!hasCameraPermission()) {
                    add(Manifest.permission.CAMERA)
                }
                if (!hasStoragePermission()) {
                    add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                toTypedArray()
            }

    /**
     * Binds at once when both permissions are held; otherwise the outcome arrives in
     * onRequestPermissionsResult.
     */
    private fun checkPermissionsAndStart() {
        if (hasCameraPermission() && hasStoragePermission()) {
            setPermissionUiEnabled(true)
            bindCameraUseCases()
        } else {
            ActivityCompat.requestPermissions(this, getMissingPermissions(), REQUEST_MEDIA_PERMISSIONS)
        }
    }

    /**
     * false shows groupNoPermissions and disables the shutter, flash and lens buttons.
     */
    private fun setPermissionUiEnabled(enabled: Boolean) {
        groupNoPermissions.isVisible = !enabled
        ivShutter.isEnabled = enabled
        ivFlash.isEnabled = enabled
        ivCameraFacing.isEnabled = enabled
    }

    /**
     * Not cancelable, so Close is the only way out; it finishes without setting a result.
     */
    private fun showCameraErrorDialog() {
        AlertDialog.Builder(this, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert).apply {
            setIcon(R.drawable.ic_error_outline_24dp)
            setTitle(R.string.alert_error_title)
            setMessage(R.string.camera_error_text)
            setCancelable(false)
            setPositiveButton(R.string.button_close) { _, _ -> finish() }
        }.show()
    }

    private fun showFolderAccessError(exception: FolderAccessException) {
        AlertDialog.Builder(this, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert).apply {
            setIcon(R.drawable.ic_error_outline_24dp)
            setTitle(R.string.alert_error_title)
            // The message includes the folder path carried by the exception.
            setMessage(getString(R.string.camera_folder_error_text, exception.folderPath))
            setCancelable(false)
            setPositiveButton(R.string.button_close) { _, _ -> finish() }
        }.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cameraToolbar.setNavigationOnClickListener { onBackPressed() }
        // Updates the icon, then rebinds so the new lens takes effect.
        ivCameraFacing.setOnClickListener {
            ivCameraFacing.setImageLevel(cameraOptions.cycleLensFacing().drawableLevel)
            bindCameraUseCases()
        }

        // Only the queue and icon change here; takePicture applies the flash mode.
        ivFlash.setOnClickListener {
            ivFlash.setImageLevel(cameraOptions.cycleFlashMode().drawableLevel)
        }

        ivShutter.setOnClickListener {
            // The use cases are bound once the camera provider is ready; a tap before that is ignored.
            if (!::imageCapture.isInitialized) return@setOnClickListener
            // Logs the preview resolution, which may be null.
            Timber.d(preview.resolution?.toString())
            takePicture()
        }
        btnPermSettings.setOnClickListener { openAppSettings() }

        // Single thread that receives every capture callback.
        cameraExecutor = Executors.newSingleThreadExecutor()
        checkPermissionsAndStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown refuses new tasks but lets already queued ones finish.
        cameraExecutor.shutdown()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // An empty permissions array leaves the UI unchanged. Any denied entry shows the
            // no-permission group; when all are granted, the camera is bound.
            REQUEST_MEDIA_PERMISSIONS -> {
                if (permissions.isNotEmpty()) {
                    // grantResults lines up with permissions by index.
                    permissions.filterIndexed { index, _ ->
                        grantResults[index] != PackageManager.PERMISSION_GRANTED
                    }.run {
                        if (isNotEmpty()) {
                            setPermissionUiEnabled(false)
                        } else {
                            setPermissionUiEnabled(true)
                            bindCameraUseCases()
                        }
                    }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        private const val EXTRA_DIR = "extra_dir"
        private const val EXTRA_FILE = "file"
        /**
         * Only results with this code are handled here; others go to super.
         */
        private const val REQUEST_MEDIA_PERMISSIONS = 305

        /**
         * Starts the camera for a result with the folder name under EXTRA_DIR; the fragment gets
         * the answer in onActivityResult under its requestCode.
         */
        fun launch(fragment: Fragment, requestCode: Int, outputDir: String) {
            fragment.startActivityForResult(fragment.requireContext().intentFor<CameraActivity>(EXTRA_DIR to outputDir), requestCode)
        }

        /**
         * Null for a null intent, such as after the error dialogs or back, or when EXTRA_FILE is
         * absent.
         */
        fun parseOutputUri(intent: Intent?): Uri? = intent
                ?.getParcelableExtra(EXTRA_FILE)
    }
}
