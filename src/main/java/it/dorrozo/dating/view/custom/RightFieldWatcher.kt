/*
 * Watches the right date field, which holds the year. It only forwards each text change to the
 * shared handler and moves focus nowhere, since no field follows it.
 */
package it.dorrozo.dating.view.custom

import android.text.Editable
import android.text.TextWatcher

class RightFieldWatcher(val handler: (CharSequence?, Int, Int, Int) -> Unit)
    : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // Do nothing
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Do nothing
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        handler.invoke(s, start, before, count)
    }
}
