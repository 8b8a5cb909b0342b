package it.dorrozo.dating.net

import android.os.Parcelable
import it.dorrozo.dating.model.FbUserData
import kotlinx.android.parcel.Parcelize

/**
 * Facebook user data and a flag indicating if the email has been verified.
 */
@Parcelize
data class FbSignupData(val data: FbUserData, val emailVerified: Boolean) : Parcelable
