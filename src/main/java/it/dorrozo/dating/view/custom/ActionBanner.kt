/*
 * A ConstraintLayout banner that inflates a content text and an action button into itself, takes
 * its initial texts and pull-down state from XML attributes, and hands all pull-down state to a
 * PullDownHelper. The helper also supplies fixedHeight, which onMeasure forces as the exact
 * height, so collapsing or expanding changes the measured size. Text, visibility and click
 * listener of the child views are reached through findCachedView, which memoizes findViewById by
 * id.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.selneria.app.R
import it.dorrozo.dating.StyleableIds
import it.dorrozo.dating.ViewIds

class ActionBanner @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), PullDownBanner {
	
	private val pullHelper = PullDownHelper(this)
	
	init {
		val inflater = LayoutInflater.from(context)
		// attachToRoot is true, so the layout's children become direct children of this banner and
		// the lookups below find them.
		inflater.inflate(R.layout.view_banner, this, true)
		
		setBackgroundColor(ContextCompat.getColor(context, R.color.primary_light))
		
		val customAttr = context.obtainStyledAttributes(
				attrs, StyleableIds.ActionBanner, 0, 0
		).also {
			// Missing strings become empty text rather than null.
			contentText = it.getString(R.styleable.ActionBanner_contentText) ?: ""
			actionText = it.getString(R.styleable.ActionBanner_actionText) ?: ""
			
			// pulledDown with value 0, or when it is missing, collapses the banner at
			// construction without animation. Any other value keeps the pull helper's initial
			// state.
			when (it.getInt(R.styleable.ActionBanner_pulledDown, 0)) {
				0 -> setPulledDownInstant(false)
				
				else ->Unit
			}
		}
		// Recycled only after the also block has read every attribute, as a TypedArray must not be
		// used once recycled.
		customAttr.recycle()
	}
	
	override fun setPulledDownInstant(pulledDown: Boolean) = pullHelper.setPulledDownInstant(pulledDown)
	override fun setPulledDownAnimated(pulledDown: Boolean) = pullHelper.setPulledDownAnimated(pulledDown)
	
	override fun setPulledDown(pulledDown: Boolean) = pullHelper.setPulledDown(pulledDown)
	override fun isPulledDown(): Boolean = pullHelper.isPulledDown()
	
	override val fixedHeight: Int
		get() = pullHelper.fixedHeight
	
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// The parent's height spec is ignored: the height is always exactly fixedHeight, while the
		// width follows the parent.
		val fixedSpec = View.MeasureSpec.makeMeasureSpec(fixedHeight, View.MeasureSpec.EXACTLY)
		super.onMeasure(widthMeasureSpec, fixedSpec)
	}
	
	/**
	 * Kotlin runs this initializer after the init block above, so views looked up during
	 * construction are cached and then dropped; the first later call searches again.
	 */
	private var viewCache: HashMap<Int, View?>? = null
	fun findCachedView(id: Int): View? {
		val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
		var view = cache[id]
		// A null result is stored too, but since only non-null entries count as hits, an id with
		// no view is searched on every call.
		if (view == null) {
			view = findViewById<View>(id)
			cache[id] = view
		}
		return view
	}
	
	/**
	 * True only when the button is VISIBLE; setting false hides it with GONE so it takes no layout
	 * space.
	 */
	var hasAction: Boolean
		get() = (findCachedView(ViewIds.btnAction) as Button).visibility == View.VISIBLE
		set(value) = (findCachedView(ViewIds.btnAction) as Button).run {
			this.visibility = if (value) View.VISIBLE else View.GONE
		}
	
	var actionText: CharSequence
		get() = (findCachedView(ViewIds.btnAction) as Button).text
		set(value) = (findCachedView(ViewIds.btnAction) as Button).run {
			this.text = value
		}
	
	var contentText: CharSequence
		get() = (findCachedView(ViewIds.tvContent) as TextView).text
		set(value) = (findCachedView(ViewIds.tvContent) as TextView).run {
			this.text = value
		}
	
	fun setOnActionClickListener(l: ((View) -> Unit)?) {
		(findCachedView(ViewIds.btnAction) as Button)
				.setOnClickListener(l?.let { View.OnClickListener(it) })
	}
	
}
