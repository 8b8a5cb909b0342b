/*
 * A BottomNavigationView that shows counter badges on menu items and can lift one item's badge.
 * inflateMenu must run first: it builds a BadgeHelper sized to the menu at that moment, and both
 * public methods throw IllegalStateException until then. Each badge is a CounterBadge added inside
 * its item view and tagged with the item's index, which is how it is found again. selectedStates
 * records which badge is currently lifted, so lifts and drops made with relative translation are
 * not applied twice.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.AttrRes
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selneria.app.R
import androidx.core.view.get
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import it.dorrozo.dating.util.inflate
import it.dorrozo.dating.view.ViewAnimations
import org.jetbrains.anko.dip

class BadgeBottomNavBar @JvmOverloads constructor(
		context: Context, attrs: AttributeSet? = null,
		@AttrRes defStyleAttr: Int = R.attr.bottomNavigationStyle
) : BottomNavigationView(context, attrs, defStyleAttr) {
	private var badgeHelper: BadgeHelper? = null
	
	override fun inflateMenu(resId: Int) {
		super.inflateMenu(resId)
		badgeHelper = BadgeHelper(this)
	}
	
	private class BadgeHelper(private val bottomNavigationView: BottomNavigationView) {
		private val itemCount = bottomNavigationView.menu.size()
		private val selectedStates = BooleanArray(itemCount)
		
		private val offsetPx = bottomNavigationView.context.dip(4)
		private val interpolator = FastOutSlowInInterpolator()
		private val animationDuration: Long = 115
		
		private fun getMenuView(): BottomNavigationMenuView =
				bottomNavigationView[0] as BottomNavigationMenuView
		
		private fun getOrCreateBadge(menuItemIndex: Int): CounterBadge {
			val menuView = getMenuView()
			val menuItemView = menuView[menuItemIndex] as BottomNavigationItemView
			
			// Always inflates a new badge, unattached, then adds it to the item view;
			// setBadgeCount checks for an existing one first.
			val badge = menuItemView.inflate(
					R.layout.view_nav_bar_badge, false
			) as CounterBadge
			badge.tag = menuItemIndex
			menuItemView.addView(badge)

			ViewAnimations.appearAnimator(badge).start()
			return badge
		}
		
		fun setBadgeCount(menuItemIndex: Int, count: Int) {
			val menuItemView = getMenuView()[menuItemIndex] as BottomNavigationItemView
			
			val badge = menuItemView.findViewWithTag<CounterBadge>(menuItemIndex)
			
			// A positive count reuses or creates the badge; zero or less fades out and removes an
			// existing badge, and does nothing when there is none.
			when {
				count > 0 -> {
					val notNullBadge = badge ?: getOrCreateBadge(menuItemIndex)
					notNullBadge.count = count
				}
				badge != null -> {
					// A badge made again later starts unlifted.
					selectedStates[menuItemIndex] = false
					ViewAnimations.disappearAnimator(badge)
							?.withEndAction { menuItemView.removeView(badge) }
							?.start()
				}
			}
		}
		
		// lowers the badges of previously selected items and lifts the badge of the given one
		fun updateSelection(menuItemIndex: Int) {
			// With states [false, true, false] and index 2: item 1's badge moves 4dp down and its
			// state clears, then item 2's badge, if present, moves 4dp up and is marked; a repeat
			// call with 2 changes nothing.
			selectedStates.forEachIndexed { index, wasSelected ->
				if (wasSelected && index != menuItemIndex) {
					getMenuView()[index].findViewWithTag<View>(index)
							?.run { animateBadgeOffset(this, 1f) }
					selectedStates[index] = false
				}
			}
			
			getMenuView()[menuItemIndex].findViewWithTag<View>(menuItemIndex)?.run {
				if (!selectedStates[menuItemIndex]) {
					animateBadgeOffset(this, -1f)
					selectedStates[menuItemIndex] = true
				}
			}
		}
		
		private fun animateBadgeOffset(badge: View, direction: Float) {
			badge.animate()
					.translationYBy(direction * offsetPx)
					.setInterpolator(interpolator)
					.setDuration(animationDuration)
					.start()
		}
	}
	
	fun setBadgeCount(menuItemIndex: Int, count: Int) {
		(badgeHelper
				?: throw IllegalStateException("inflateMenu(resId) non chiamato")).setBadgeCount(menuItemIndex, count)
	}
	
	fun showExclusiveBadge(menuItemIndex: Int) {
		(badgeHelper
				?: throw IllegalStateException("inflateMenu(resId) non chiamato")).updateSelection(menuItemIndex)
	}
}
