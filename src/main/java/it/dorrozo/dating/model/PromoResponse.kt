/*
 * Wraps an optional Promo and parcels it behind a 1/0 presence flag, so a missing promo costs a
 * single int.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable

data class PromoResponse(val promo: Promo?) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // A presence flag precedes the optional promo
        promo?.let {
            writeInt(1)
            it.writeToParcel(this, 0)
        } ?: writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PromoResponse> = object : Parcelable.Creator<PromoResponse> {
            override fun createFromParcel(source: Parcel): PromoResponse = PromoResponse(
                    source.readInt().takeIf { it != 0 }?.let { Promo.CREATOR.createFromParcel(source) }
            )

            override fun newArray(size: Int): Array<PromoResponse?> = arrayOfNulls(size)
        }
    }
}
