/*
 * A CardView that inflates the album fab menu layout into itself, with 6dp elevation and the
 * primary color as background. findCachedView memoizes lookups by id through the card's own
 * findViewById; the cache map is made on the first call, and only non-null results are reused, so
 * a missing id is searched every time.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.AttrRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.selneria.app.R
import org.jetbrains.anko.dip

class AlbumFabMenuView @JvmOverloads constructor(
		context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {
	
	init {
		View.inflate(context, R.layout.view_album_fab_menu, this)
		
		cardElevation = context.dip(6).toFloat()
		setCardBackgroundColor(ContextCompat.getColor(context, R.color.primary))
	}
	
	private var viewCache: HashMap<Int, View?>? = null
	
	fun findCachedView(id: Int): View? {
		val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
		var view = cache[id]
		if (view == null) {
			view = super.findViewById<View>(id)
			cache[id] = view
		}
		return view
	}
}
