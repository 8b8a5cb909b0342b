/*
 * Retry action for a failed private-album request: dismisses the snackbar, then calls
 * ProfileFragment.sendPrivatePicsRequest again with the same ProgressButton.
 */
package it.dorrozo.dating.view.user

import android.view.View
import com.google.android.material.snackbar.Snackbar
import it.dorrozo.dating.view.custom.ProgressButton

class PrivatePicsRetryClickListener(
    private val snackbar: Snackbar,
    private val fragment: ProfileFragment,
    private val button: ProgressButton
) : View.OnClickListener {
    override fun onClick(v: View?) {
        snackbar.dismiss()
        fragment.sendPrivatePicsRequest(button)
    }
}
