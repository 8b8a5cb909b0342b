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
        stopKoin()
        WorkManagerImpl.setDelegate(null)
        super.onCreate()
        PlayStore.install()
    }
}
