package it.dorrozo.dating.billing

import com.android.billingclient.api.SkuDetails

/** A product on sale: the app's metadata for it and the store's details (title, price). */
class Product(val details: ProductMetadata, val skuDetails: SkuDetails)
