/*
 * Retry action for a failed no-album request: dismisses the snackbar and calls
 * ProfileFragment.sendNoPrivatePicsRequest again with the same button.
 */
package it.dorrozo.dating.view.user

import android.view.View
import android.widget.Button
import com.google.android.material.snackbar.Snackbar

class RetryClickListener(
    private val snackbar: Snackbar,
    private val fragment: ProfileFragment,
    private val button: Button
) : View.OnClickListener {
    override fun onClick(v: View?) {
        snackbar.dismiss()
        fragment.sendNoPrivatePicsRequest(button)
    }
}
