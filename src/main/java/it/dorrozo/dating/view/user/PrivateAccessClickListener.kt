/*
 * On click, finds the ProgressButton with id btnPrivRequestAccess inside the stored view, not the
 * clicked one, and passes it to ProfileFragment.sendPrivatePicsRequest. Of the constructor values,
 * only the view and fragment are read.
 */
package it.dorrozo.dating.view.user

import android.view.View
import android.view.ViewGroup
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.model.UserInfo
import it.dorrozo.dating.view.custom.ProgressButton

class PrivateAccessClickListener(
    private val view: View,
    private val fragment: ProfileFragment,
    private val userInfo: UserInfo,
    private val requestable: Boolean,
    private val sectionsSwitcherChildView: ViewGroup
) : View.OnClickListener {
    override fun onClick(v: View?) {

        val button = view.findViewById<ProgressButton>(ViewIds.btnPrivRequestAccess)

        fragment.sendPrivatePicsRequest(
            button
        )
    }
}
