/*
 * Binds favourite users into list rows and reports every tap to one callback as the user plus a
 * UserClickEvent. Updates go through ListAdapter, which uses DIFF to match rows by user id and
 * rebinds a row only when its User changed.
 */
package it.dorrozo.dating.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.viewmodel.UserPresenter

/** What a tap on a user of a list asks for. */
enum class UserClickEvent { OPEN_DETAILS, OPEN_CHAT, LIKE }

/** The favourite users: picture and name (open the profile), chat and like buttons. */
class FavoritesAdapter(
    private val loader: ImageLoader,
    private val onClick: (UserPresenter, UserClickEvent) -> Unit
) : ListAdapter<UserPresenter, FavoritesAdapter.Holder>(DIFF) {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        val view = holder.itemView
        view.findViewById<TextView>(R.id.tvFavoriteUsername).text = item.user.username
        /**
         * The block configures this one request: a placeholder while the thumbnail loads and an
         * error image if it fails.
         */
        loader.load(item.user.picThumb, view.findViewById<ImageView>(R.id.ivFavoritePicture)) {
            placeholder(R.drawable.profile_userpic_placeholder)
            error(R.drawable.image_error)
        }
        /**
         * Listeners are set again on every bind so they capture this row's current item, not the
         * item a recycled view held before.
         */
        view.setOnClickListener { onClick(item, UserClickEvent.OPEN_DETAILS) }
        view.findViewById<View>(R.id.btnFavoriteChat).setOnClickListener { onClick(item, UserClickEvent.OPEN_CHAT) }
        view.findViewById<View>(R.id.btnFavoriteLike).setOnClickListener { onClick(item, UserClickEvent.LIKE) }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<UserPresenter>() {
            // Rows count as the same item when the ids match, so a changed user is rebound in
            // place rather than removed and inserted.
            override fun areItemsTheSame(oldItem: UserPresenter, newItem: UserPresenter) = oldItem.user.id == newItem.user.id
            // Relies on User's equals, so any differing field rebinds the row.
            override fun areContentsTheSame(oldItem: UserPresenter, newItem: UserPresenter) = oldItem.user == newItem.user
        }
    }
}
