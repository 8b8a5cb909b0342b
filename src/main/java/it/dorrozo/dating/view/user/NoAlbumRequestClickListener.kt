/*
 * On click, finds the no-album request button inside the stored view and passes it to
 * ProfileFragment.sendNoPrivatePicsRequest, ignoring the clicked view.
 */
package it.dorrozo.dating.view.user

import android.view.View
import android.widget.Button
import it.dorrozo.dating.ViewIds

class NoAlbumRequestClickListener(
    private val view: View,
    private val fragment: ProfileFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val button = view.findViewById<Button>(ViewIds.btnNoPrivRequestAccess)
        fragment.sendNoPrivatePicsRequest(button)
    }
}
