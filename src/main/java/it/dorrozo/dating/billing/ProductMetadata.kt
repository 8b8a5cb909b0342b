/*
 * A parcelable product entry holding its SKU, credit count, optional mutable tag and sort order.
 */
package it.dorrozo.dating.billing

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ProductMetadata(
  val sku: String,
  val credits: Int,
  var tag: String?,
  val order: Int
) : Parcelable {
  companion object {
    const val KEY_INAPP = "products_android_credits"
    const val KEY_SUB = "products_android_subs"

    /**
     * These are the tag values.
     */
    const val TAG_PROMO = "promo"
    const val TAG_BEST = "best"
  }
}
