/*
 * A Toolbar that replaces its built-in title handling with its own children: a 40dp avatar, a
 * credits view on the end side, and a vertical block of title and subtitle text views. The title
 * and subtitle getters and setters are overridden to read and write these text views, so callers
 * use the usual Toolbar API. The avatar and text block share one profile click callback, while
 * credits clicks, the credit count and the account status go to the CreditsTextView.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import com.selneria.app.R
import it.dorrozo.dating.media.CircleOutline
import org.jetbrains.anko.dip

class ChatToolbar @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
) : Toolbar(context, attrs, defStyleAttr) {
	
	private val avatarView: ImageView
	private val titleView: TextView
	private val subtitleView: TextView
	private val contentLayout: LinearLayout
	private val creditsView: CreditsTextView
	
	init {
		avatarView = AppCompatImageView(context).also {
			it.scaleType = ImageView.ScaleType.FIT_CENTER
			it.layoutParams = it.context.dip(40).let { size ->
				Toolbar.LayoutParams(size, size)
			}
		}
		addView(this.avatarView)
		
		contentLayout = LinearLayout(context).also {
			it.layoutParams = Toolbar.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
			).also { lp ->
				lp.gravity = Gravity.CENTER_VERTICAL
				lp.marginStart = it.context.dip(16)
			}
			it.orientation = LinearLayout.VERTICAL
			
			// Resolves the theme's selectableItemBackground to a resource id, giving the text
			// block touch feedback once a click listener makes it clickable.
			it.setBackgroundResource(
					TypedValue().apply {
						context.theme.resolveAttribute(
								R.attr.selectableItemBackground, this, true
						)
					}.resourceId
			)
		}
		creditsView = CreditsTextView(context).also {
			// generateDefaultLayoutParams gives Toolbar layout params, whose END gravity places
			// the credits view on the end side.
			it.layoutParams = generateDefaultLayoutParams().also { lp ->
				lp.gravity = Gravity.END
			}
			addView(it)
		}


		titleView = AppCompatTextView(context).also {
			TextViewCompat.setTextAppearance(it, R.style.TextAppearance_MaterialComponents_Body1)
			contentLayout.addView(it)
		}
		
		subtitleView = AppCompatTextView(context).also {
			TextViewCompat.setTextAppearance(it, R.style.TextAppearance_MaterialComponents_Caption)
			it.visibility = View.GONE
			contentLayout.addView(it)
		}
		addView(contentLayout)
		
		// setta l'inset in modo da avere uno spazio minimo tra i bordi della toolbar e il contenuto
		setContentInsetsRelative(contentInsetStart, context.dip(16))
	}
	
	fun setPicture(bitmap: Bitmap) {
		avatarView.setImageBitmap(bitmap)
		CircleOutline.applyTo(avatarView)
	}
	
	/**
	 * TextView text is never null, so an unset title comes back as an empty string rather than
	 * null.
	 */
	override fun getTitle(): CharSequence? {
		return titleView.text
	}
	
	override fun setTitle(resId: Int) {
		titleView.setText(resId)
	}
	
	override fun setTitle(title: CharSequence?) {
		titleView.text = title
	}
	
	override fun getSubtitle(): CharSequence? {
		return subtitleView.text
	}
	
	/**
	 * A resource id always shows the subtitle, unlike the CharSequence overload, which hides it
	 * for null or empty text.
	 */
	override fun setSubtitle(resId: Int) {
		subtitleView.run {
			visibility = View.VISIBLE
			setText(resId)
		}
	}
	
	override fun setSubtitle(subtitle: CharSequence?) {
		subtitleView.run {
			visibility = if (subtitle != null && subtitle.isNotEmpty())
				View.VISIBLE else View.GONE
			text = subtitle
		}
	}
	
	fun setOnProfileClickListener(onClick: ((View) -> Unit)) {
		// Both views get the same callback, which receives whichever view was tapped.
		avatarView.setOnClickListener(View.OnClickListener(onClick))
		contentLayout.setOnClickListener(View.OnClickListener(onClick))
	}
	
	fun setOnCreditsClickListener(onClick: ((View) -> Unit)) {
		creditsView.setOnClickListener(View.OnClickListener(onClick))
	}
	
	fun setCredits(credits: Int) {
		creditsView.setCredits(credits)
	}
	
	fun setAccountStatus(accountStatus: Int) {
		creditsView.setAccountStatus(accountStatus)
	}
}
