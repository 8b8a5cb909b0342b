/*
 * Binds a fixed list of billing products into RecyclerView rows and reports row taps through
 * onPurchaseListener. Each row's tag text comes from the product metadata. The price is either the
 * store's formatted price or, in monthly mode for subscriptions, a per-month amount computed from
 * micros and the subscription period.
 */
package it.dorrozo.dating.view.iab

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import it.dorrozo.dating.billing.ProductMetadata
import it.dorrozo.dating.billing.Product
import java.text.NumberFormat
import java.time.Period
import java.util.Currency

/**
 * The products on sale: title, promo or best-value tag, and price. With [priceType] "monthly" a
 * subscription shows its price per month; otherwise the store's price is shown.
 */
class IabAdapter(private val context: Context, private val priceType: String?, private val products: List<Product>) :
    RecyclerView.Adapter<IabAdapter.Holder>() {

    /**
     * While null, taps do nothing.
     */
    var onPurchaseListener: ((Product) -> Unit)? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvProductTitle)
        val tag: TextView = view.findViewById(R.id.tvProductTag)
        val price: TextView = view.findViewById(R.id.tvProductPrice)
    }

    override fun getItemCount() = products.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.list_item_product, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = products[position]
        holder.title.text = product.skuDetails.title
        holder.tag.text = when (product.details.tag) {
            ProductMetadata.TAG_PROMO -> context.getString(R.string.iab_tag_promo)
            ProductMetadata.TAG_BEST -> context.getString(R.string.iab_tag_best)
            else -> null
        }
        // An unknown tag sets null text, which TextView shows as empty, so the tag is hidden.
        holder.tag.isVisible = holder.tag.text.isNotEmpty()
        holder.price.text = price(product)
        holder.itemView.setOnClickListener { onPurchaseListener?.invoke(product) }
    }

    private fun price(product: Product): String {
        val details = product.skuDetails
        // subscriptionPeriod is an ISO-8601 period such as P1Y or P3M. An empty period, or any
        // priceType other than monthly, leaves months null. Period.parse throws
        // DateTimeParseException on a malformed value.
        val months = details.subscriptionPeriod.takeIf { priceType == "monthly" && it.isNotEmpty() }?.let { Period.parse(it).toTotalMonths() }
        // Periods shorter than a month fall back to the store's price string, since P1W gives 0
        // months.
        if (months == null || months < 1) return details.price
        val format = NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(details.priceCurrencyCode) }
        // The micros are divided by 1e6 and then by months, so 59990000 micros for P1Y gives 59.99
        // / 12 ≈ 5.00. The amount is formatted with the default locale's currency format in the
        // product's currency code.
        return context.getString(R.string.iab_price_monthly, format.format(details.priceAmountMicros / 1e6 / months))
    }
}
