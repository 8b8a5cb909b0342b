/*
 * Watches the left date field and passes every text change to the shared handler. Once the field
 * holds exactly two characters, focus moves on to the middle field etM, so a two-digit day or
 * month can be typed straight through.
 */
package it.dorrozo.dating.view.custom

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import it.dorrozo.dating.ViewIds

class LeftFieldWatcher(val handler: (CharSequence?, Int, Int, Int) -> Unit,
                       val dateView: DateSelectorViewV2) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        if (s != null && s.length == 2) {
            dateView.findViewById<EditText>(ViewIds.etM).requestFocus(View.FOCUS_RIGHT)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Do nothing
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        handler.invoke(s, start, before, count)
    }
}
