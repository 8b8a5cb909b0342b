/*
 * When invoked on a snackbar, adds a retry action whose listener dismisses that snackbar and
 * resends the private-album request through the fragment with the stored button.
 */
package it.dorrozo.dating.view.user

import com.google.android.material.snackbar.Snackbar
import com.selneria.app.R
import it.dorrozo.dating.view.custom.ProgressButton

class PrivatePicsRetrySnackbarConfigurer(
    private val fragment: ProfileFragment,
    private val button: ProgressButton
) : (Snackbar) -> Unit {
    override fun invoke(snackbar: Snackbar) {
        snackbar.setAction(
            R.string.action_retry,
            PrivatePicsRetryClickListener(
                snackbar = snackbar,
                fragment = fragment,
                button = button
            )
        )
    }
}
