/*
 * A card view that inflates its contents from view_swipe when it is constructed. It exposes the
 * badge, the image and the username/age children through lookups by ID.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import com.selneria.app.R
import it.dorrozo.dating.ViewIds

class SwipeView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    init {
        // Passing this as the root attaches the inflated views directly to the card, so the
        // getters below can find them.
        View.inflate(context, R.layout.view_swipe, this)
    }

    /**
     * Each getter searches the view tree again on every call, because nothing is cached. The badge
     * is looked up as an ImageView but returned as a plain View.
     */
    fun getBadgeView(): View = findViewById<ImageView>(ViewIds.imageView13)

    fun getImageView(): ImageView = findViewById<ImageView>(ViewIds.swipeImageView)

    fun getUsernameAgeView(): UsernameAgeView = findViewById<UsernameAgeView>(ViewIds.swipeUsernameView)
}
