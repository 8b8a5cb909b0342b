/*
 * Starts the app: Timber's debug tree, then WorkManager with a default configuration, then Koin
 * with every feature module. appModule holds the app-wide singletons: the session and key-value
 * preferences, an OkHttp client whose AuthInterceptor reads SessionManager, Retrofit's ApiService
 * on that client, the Room database and Firebase Analytics.
 */
package it.dorrozo.dating

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.selneria.app.R
import it.dorrozo.dating.model.room.AppDatabase
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.AuthInterceptor
import it.dorrozo.dating.promo.PromoDataSource
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.storage.KeyValueStore
import it.dorrozo.dating.util.FeatureManager
import it.dorrozo.dating.viewmodel.AuthService
import it.dorrozo.dating.viewmodel.SessionRepository
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

open class DatingApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        // WorkManager is initialized explicitly before Koin starts, so the WorkManager.getInstance
        // calls in the modules find an instance.
        WorkManager.initialize(this, Configuration.Builder().build())
        startKoin {
            androidContext(this@DatingApp)
            // A get() resolves only when its instance is first created, so a definition may use
            // one from any module listed here.
            modules(appModule, discoveryModule, menusModule, iabModule, notifModule, chatModule, signupModule, profilesModule, albumModule)
        }
    }

    companion object {
        /** The backend's address: the `selneria.api.url` system property, else the app's setting. */
        fun baseUrl(context: Context): String =
            System.getProperty("selneria.api.url") ?: context.getString(R.string.api_base_url)
    }
}

val appModule = module {
    single { SessionManager(androidContext().getSharedPreferences(SessionManager.PREFS_NAME, Context.MODE_PRIVATE)) }
    single { KeyValueStore(androidContext().getSharedPreferences("store", Context.MODE_PRIVATE)) }
    // Every ApiService call goes through this client, so AuthInterceptor sees each request.
    single { OkHttpClient.Builder().addInterceptor(AuthInterceptor(get())).build() }
    single {
        // The address is read once, when Retrofit is first needed; Retrofit rejects a base URL
        // that does not end in a slash.
        Retrofit.Builder().baseUrl(DatingApp.baseUrl(androidContext())).client(get())
            .addConverterFactory(GsonConverterFactory.create()).build()
    }
    single { get<Retrofit>().create(ApiService::class.java) }
    // There is one database file for the whole app, and the modules take their DAOs from this
    // instance.
    single { Room.databaseBuilder(androidContext(), AppDatabase::class.java, "dating.db").build() }
    single { FirebaseAnalytics.getInstance(androidContext()) }
    single { PromoDataSource(get()) }
    single { FeatureManager(androidContext()) }
    viewModel { SessionRepository(get(), get()) }
    viewModel { AuthService(androidApplication(), get(), get()) }
}
