/*
 * Adapts one lambda to the three-callback TextWatcher: only afterTextChanged is forwarded, with
 * the final Editable, and the before and during callbacks do nothing.
 */
package it.dorrozo.dating.view.custom

import android.text.Editable
import android.text.TextWatcher

/** Text watchers that only want the new text after each change. */
object TextWatcherFactory {
    fun create(onChanged: (CharSequence) -> Unit): TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) = onChanged(s)
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Lets callers write TextWatcherFactory { ... } in place of create.
     */
    operator fun invoke(onChanged: (CharSequence) -> Unit) = create(onChanged)
}
