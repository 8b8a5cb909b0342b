/*
 * Stores strings with put and reads back a stored value of any type by its class.
 */
package it.dorrozo.dating.storage

import android.content.SharedPreferences
import kotlin.reflect.KClass

/**
 * The app's small key-value store ("referrer", "signup_method", "service_locale", ...), kept in
 * preferences.
 */
class KeyValueStore(val prefs: SharedPreferences) {

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: String, clazz: KClass<T>): T? = prefs.all[key]?.takeIf { clazz.isInstance(it) } as T?

    inline fun <reified T : Any> get(key: String): T? = get(key, T::class)
}
