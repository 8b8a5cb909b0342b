package com.facebook

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * Stand-in for Facebook sign-in (the Facebook SDK is not used here): it hands the app the token of
 * the Facebook account that the test or the launcher names, or none when nobody signs in.
 */
object FacebookSignIn {
    const val REQUEST_CODE = 64206

    /** The token the next sign-in returns: the backend stand-in takes it as the Facebook id. */
    var account: String? = null

    suspend fun logIn(fragment: Fragment): String? = account

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = requestCode == REQUEST_CODE
}
