/*
 * Pulls typed links out of a VIEW intent. The caller names the link class it wants, and parse
 * returns that class only when the URI's last path segment matches that kind.
 */
package it.dorrozo.dating.util

import android.content.Intent
import kotlin.reflect.KClass

/** An e-mail confirmation link: `…/confirm?…`. */
class ConfirmationLink(val link: String)

/** A promo link: `…/promo?…`. */
class PromoLink(val link: String)

/**
 * Reads the app's links out of a VIEW intent, by the last segment of their path.
 */
object IntentLinkParser {

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> parse(intent: Intent, kind: KClass<T>): T? {
        if (intent.action != Intent.ACTION_VIEW) return null
        val uri = intent.data ?: return null
        val link = uri.toString()
        // The link keeps the whole URI, query included. Any other kind, action or segment gives
        // null, so each unchecked cast only turns a value into the class that was asked for.
        return when {
            kind == ConfirmationLink::class && uri.lastPathSegment == "confirm" -> ConfirmationLink(link) as T
            kind == PromoLink::class && uri.lastPathSegment == "promo" -> PromoLink(link) as T
            else -> null
        }
    }
}
