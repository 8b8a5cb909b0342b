/*
 * Holds notification preferences as six on/off flags, one per event kind, which move between
 * SharedPreferences, JSON (privreq travels as "pp_request") and Parcels. loadFromPrefs builds an
 * instance from the default shared preferences, and persistToPrefs writes one back under the same
 * keys, so a saved instance loads back equal. In parcels, each flag is stored as an int in a fixed
 * order.
 */
package it.dorrozo.dating.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.preference.PreferenceManager
import com.google.gson.annotations.SerializedName

data class UserSettings(
        val message: Boolean,
        val visit: Boolean,
        val encounter: Boolean,
        val matches: Boolean,
        val gift: Boolean,
        @SerializedName("pp_request")
        val privreq: Boolean
) : Parcelable {
    companion object {
        @JvmField val CREATOR = UserSettingsCreator()

        /**
         * Each key is read and written for the same property in both methods; KEY_LIKES pairs with
         * encounter, and KEY_NEW_MESSAGES pairs with message.
         */
        const val KEY_NEW_MESSAGES = "pref_noti_message"
        const val KEY_VISITS = "pref_noti_visit"
        const val KEY_LIKES = "pref_noti_encounter"
        const val KEY_MATCHES = "pref_noti_matches"
        const val KEY_GIFT = "pref_noti_gift"
        const val KEY_PRIVREQ = "pref_noti_privreq"

        /**
         * A key that was never stored yields true, so a user with no saved settings gets every
         * notification enabled.
         */
        fun loadFromPrefs(context: Context): UserSettings {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return UserSettings(
                    prefs.getBoolean(KEY_NEW_MESSAGES, true),
                    prefs.getBoolean(KEY_VISITS, true),
                    prefs.getBoolean(KEY_LIKES, true),
                    prefs.getBoolean(KEY_MATCHES, true),
                    prefs.getBoolean(KEY_GIFT, true),
                    prefs.getBoolean(KEY_PRIVREQ, true)
            )

        }
    }

    /**
     * Writes all six flags in one editor, so they are applied together rather than one commit per
     * key.
     */
    fun persistToPrefs(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = prefs.edit()
        edit.putBoolean(KEY_NEW_MESSAGES, message)
        edit.putBoolean(KEY_VISITS, visit)
        edit.putBoolean(KEY_LIKES, encounter)
        edit.putBoolean(KEY_MATCHES, matches)
        edit.putBoolean(KEY_GIFT, gift)
        edit.putBoolean(KEY_PRIVREQ, privreq)
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // an immediate loadFromPrefs sees the new values, but no result reports a failed disk
        // write.
        edit.apply()
    }

    override fun describeContents(): Int {
        return 0
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The order here (message, visit, encounter, matches, gift, privreq) must match the
        // creator's reads; any nonzero int read back means true.
        parcel.writeInt(if(message) 1 else 0)
        parcel.writeInt(if(visit) 1 else 0)
        parcel.writeInt(if(encounter) 1 else 0)
        parcel.writeInt(if(matches) 1 else 0)
        parcel.writeInt(if(gift) 1 else 0)
        parcel.writeInt(if(privreq) 1 else 0)
    }

    class UserSettingsCreator : Parcelable.Creator<UserSettings> {
        override fun createFromParcel(parcel: Parcel): UserSettings {
            // Named arguments are evaluated in the order written, so the reads follow the write
            // order above.
            return UserSettings(
                    message = (parcel.readInt()!=0),
                    visit = (parcel.readInt()!=0),
                    encounter = (parcel.readInt()!=0),
                    matches = (parcel.readInt()!=0),
                    gift = (parcel.readInt()!=0),
                    privreq = (parcel.readInt()!=0)
            )
        }

        override fun newArray(size: Int): Array<UserSettings?> {
            return arrayOfNulls(size)
        }
    }
}
