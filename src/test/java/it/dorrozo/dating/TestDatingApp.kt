/*
 * The test Application clears what an earlier test left in static state, then runs the normal
 * startup and installs PlayStore after it.
 */
package it.dorrozo.dating

import androidx.work.impl.WorkManagerImpl
import org.koin.core.context.stopKoin
import playstore.PlayStore

/**
 * The app under test (robolectric.properties): Robolectric makes a new Application for every test
 * in the same JVM, so what the last one started (Koin, WorkManager) is let go first. The Play
 * Store stand-in is the device's store.
 */
class TestDatingApp : DatingApp() {
    override fun onCreate() {
        // Starting Koin while a context is already started would throw, so the previous test's
        // context is stopped first.
        stopKoin()
        WorkManagerImpl.setDelegate(null)
        // Else initialize() hands back the last test's WorkManager, whose works run with its Application.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        super.onCreate()
        // Installed after super.onCreate, so the app's own startup has already run.
        PlayStore.install()
    }
}
