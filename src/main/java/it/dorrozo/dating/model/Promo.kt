/*
 * Bundles two lists of product metadata with an expiration value, and parcels each list as its
 * size followed by its items, with the expiration written last.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import it.dorrozo.dating.billing.ProductMetadata

data class Promo(val subs: List<ProductMetadata>,
                 val inapp: List<ProductMetadata>,
                 val expiration: Long) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Promo> = object : Parcelable.Creator<Promo> {
            override fun createFromParcel(source: Parcel): Promo {
                // Each list is written as its size followed by its items
                val subs = (0 until source.readInt()).mapNotNull { source.readParcelable<ProductMetadata>(ProductMetadata::class.java.classLoader) }.toMutableList()
                val inapps = (0 until source.readInt()).mapNotNull { source.readParcelable<ProductMetadata>(ProductMetadata::class.java.classLoader) }.toMutableList()
                // The expiration is read only after both lists, as writeToParcel writes it.
                return Promo(subs, inapps, source.readLong())
            }

            override fun newArray(size: Int): Array<Promo?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(subs.size)
        subs.forEach { dest.writeParcelable(it, 0) }

        dest.writeInt(inapp.size)
        inapp.forEach { dest.writeParcelable(it, 0) }

        dest.writeLong(expiration)
    }
}
