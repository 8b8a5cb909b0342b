/*
 * When invoked on a snackbar, adds a retry action that dismisses it and resends the no-album
 * request through the fragment with the stored button.
 */
package it.dorrozo.dating.view.user

import android.widget.Button
import com.google.android.material.snackbar.Snackbar
import com.selneria.app.R

class RetrySnackbarConfigurer(
    private val fragment: ProfileFragment,
    private val button: Button
) : (Snackbar) -> Unit {
    override fun invoke(snackbar: Snackbar) {
        snackbar.setAction(
            R.string.action_retry,
            RetryClickListener(
                snackbar = snackbar,
                fragment = fragment,
                button = button
            )
        )
    }
}
