/*
 * Gets one location fix for a fragment, suspending across the permission dialog and the settings
 * screen: awaitResult parks the coroutine in pending and starts the request, and the forwarded
 * results wake it through resume. status goes to LOADING, then SUCCESS or ERROR, for a screen to
 * observe.
 */
package it.dorrozo.dating.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import it.dorrozo.dating.util.RequestStatus
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * The device's location through the framework's LocationManager: asks for the permission, and for
 * the location setting when every provider is off. The fragment that asks must hand its
 * permission and activity results here first.
 */
class LocationHelper(private val context: Context) {

    private val status = MutableLiveData<RequestStatus?>()
    /**
     * Set by awaitResult and cleared by resume; it holds one wait, so requests must not overlap.
     */
    private var pending: CancellableContinuation<Boolean>? = null
    private val locationManager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun status(): LiveData<RequestStatus?> = status

    /** The current location, or null when the permission is denied or no fix comes in time. */
    suspend fun requestLocation(fragment: Fragment): Location? {
        // LiveData.setValue must run on the main thread, so requestLocation must be called there.
        status.value = RequestStatus.LOADING
        // Either permission already granted skips the dialog; a dialog closed without any grant
        // counts as denied.
        val permitted = hasPermission() || awaitResult { fragment.requestPermissions(PERMISSIONS, REQUEST_PERMISSION) }
        // Whatever the user does in settings, the flow continues; if the providers are still off,
        // currentLocation returns null.
        if (permitted && locationManager.getProviders(true).isEmpty()) {
            awaitResult { fragment.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_SETTINGS) }
        }
        val location = if (permitted) currentLocation() else null
        status.value = if (location != null) RequestStatus.SUCCESS else RequestStatus.ERROR
        return location
    }

    private fun hasPermission() = PERMISSIONS.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    private suspend fun awaitResult(ask: () -> Unit): Boolean = suspendCancellableCoroutine {
        pending = it
        ask()
    }

    @SuppressLint("MissingPermission")
    private suspend fun currentLocation(): Location? {
        val providers = locationManager.getProviders(true)
        // The newest cached fix across the enabled providers wins, so a fix at time 1000 loses to
        // one at 2000; the return leaves the function.
        providers.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { return it }
        // With no cached fix, it listens on the first enabled provider, or gives up when none is
        // on.
        val provider = providers.firstOrNull() ?: return null
        // After 10 seconds without a fix, the wait is cancelled and null is returned.
        return withTimeoutOrNull(FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine<Location> { continuation ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        locationManager.removeUpdates(this)
                        if (continuation.isActive) continuation.resume(location)
                    }
                }
                // On timeout or cancellation the listener is removed so updates stop; after a fix
                // it removes itself.
                continuation.invokeOnCancellation { locationManager.removeUpdates(listener) }
                // Zero minimum time and zero distance take the first fix as soon as it comes,
                // delivered on the main looper.
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            }
        }
    }

    /** True when the result answers this helper's permission request. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (requestCode != REQUEST_PERMISSION) return false
        // An empty grantResults, as when the request is interrupted, resumes with false.
        resume(grantResults.any { it == PackageManager.PERMISSION_GRANTED })
        return true
    }

    /** True when the result comes back from the location settings this helper opened. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_SETTINGS) return false
        resume(true)
        return true
    }

    private fun resume(value: Boolean) {
        // Only an active continuation is resumed, and pending is cleared either way, so a repeated
        // result does nothing.
        pending?.takeIf { it.isActive }?.resume(value)
        pending = null
    }

    companion object {
        const val REQUEST_PERMISSION = 7101
        const val REQUEST_SETTINGS = 7102
        private const val FIX_TIMEOUT_MS = 10_000L
        private val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
