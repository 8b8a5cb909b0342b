/*
 * Parses a bundled JSON file of settings once, on the first config() call, and serves typed values
 * from it by key. Config converts one JSON element with Gson into the class the caller asks for.
 */
package it.dorrozo.dating.notifications

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.selneria.app.R

/**
 * The app's remote settings, read by key. Remote Config is not served: the values are the
 * defaults shipped in res/raw/remote_config_defaults.json.
 */
class RemoteConfig(private val context: Context) {

    /**
     * use closes the raw resource stream after parsing. Malformed JSON throws on this first
     * access, and lazy tries again on the next one.
     */
    private val config by lazy { Config(context.resources.openRawResource(R.raw.remote_config_defaults).reader().use { Gson().fromJson(it, JsonObject::class.java) }) }

    fun config(): Config = config

    class Config(private val values: JsonObject) {
        /** The value of [key] read as [type], or null when it is not set. */
        fun <T> get(key: String, type: Class<T>): T? = values.get(key)?.let { Gson().fromJson(it, type) }
    }
}
