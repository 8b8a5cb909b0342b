/*
 * Shows one chat message, either as text in a bubble or as a gift icon with no background. It
 * keeps a single child view. It swaps between a text view and an image view only when the kind of
 * message changes, so repeated setMessage calls reuse the existing child.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import com.selneria.app.R
import it.dorrozo.dating.StyleableIds
import it.dorrozo.dating.chat.getIcons
import it.dorrozo.dating.model.ChatMessage

internal class MessageView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
  private val bubbleBackground: Drawable
  private var textStyle: Int = 0
  private var contentView: View? = null

  init {
    // Saves the XML background so that showText can restore it after showIcon has cleared it.
    bubbleBackground = background
    context.obtainStyledAttributes(attrs, StyleableIds.MessageView, 0, 0).let { attributes ->
      textStyle = attributes.getResourceId(R.styleable.MessageView_messageTextAppearance, 0)
      attributes.recycle()
    }

    // Gives the layout preview some visible content.
    if (isInEditMode) {
      showText("message view")
    }
  }

  private fun showText(message: String) {
    if (contentView !is AppCompatTextView) {
      contentView?.let { removeView(it) }
      with(AppCompatTextView(context)) {
        if (textStyle != 0) {
          TextViewCompat.setTextAppearance(this, textStyle)
        }

        contentView = this
        addView(this)
      }
    }

    (contentView as AppCompatTextView).text = message
    background = bubbleBackground
  }

  private fun showIcon(iconName: String) {
    if (contentView !is AppCompatImageView) {
      contentView?.let { removeView(it) }
      with(AppCompatImageView(context)) {
        contentView = this
        addView(this)
      }
    }

    (contentView as AppCompatImageView).setImageResource(getIcons()[iconName] ?: 0)
    background = null
  }

  fun setMessage(chatMessage: ChatMessage) {
    // For gift messages, the message field holds an icon name rather than text.
    if (chatMessage.type == "gift") {
      showIcon(chatMessage.message)
    } else {
      showText(chatMessage.message)
    }
  }
}
