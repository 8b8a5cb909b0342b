/*
 * Feeds a ViewPager one freshly inflated page per Feature, using the page view itself as the key
 * object the pager tracks. Each page's image resource and title come from the description
 * FeatureManager.getFeature returns.
 */
package it.dorrozo.dating.view.iab

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.selneria.app.R
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.util.FeatureManager

/** One page per premium feature: its upsell image and title. */
class PremiumPagerAdapter(private val features: List<Feature>, private val featureManager: FeatureManager) : PagerAdapter() {

    override fun getCount() = features.size

    /**
     * This works because instantiateItem returns the page view as its key.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val desc = featureManager.getFeature(features[position])
        val page = LayoutInflater.from(container.context).inflate(R.layout.view_feature_carousel, container, false)
        page.findViewById<ImageView>(R.id.ivCarouselImage).setImageResource(desc.getImageRes(container.context))
        page.findViewById<TextView>(R.id.tvCarouselText).text = desc.title
        // PagerAdapter expects the adapter to add the page to the container, hence the inflate
        // above with attachToRoot false.
        container.addView(page)
        return page
    }

    /**
     * Removes the same view that instantiateItem returned as the key.
     */
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
}
