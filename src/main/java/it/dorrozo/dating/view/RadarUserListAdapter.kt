/*
 * Feeds a paged RecyclerView of user cards plus one footer row whose spinner follows a LiveData
 * flag. UserListAdapter adds the footer on top of PagedListAdapter's count and tells the two view
 * types apart by position. RadarUserListAdapter inflates and binds both kinds. Each card holder
 * observes its user's liked LiveData while bound and reports taps through one callback as a
 * UserPresenter and a UserClickType. All observers are tied to the view's lifecycle owner.
 */
package it.dorrozo.dating.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.view.custom.UsernameAgeView
import it.dorrozo.dating.viewmodel.UserPresenter

/** What a tap on a user card asks for. */
enum class UserClickType { CHAT, PROFILE, MATCH }

/** A paged list of users, with a footer row after them once there are any. */
abstract class UserListAdapter : PagedListAdapter<UserPresenter, RecyclerView.ViewHolder>(UserPresenter.DIFF_CALLBACK) {

    /**
     * The users alone, as PagedListAdapter counts them, without the footer.
     */
    protected val userCount get() = super.getItemCount()

    /**
     * Example: 20 users give 21 items, with the footer at position 20. No users give 0 items, so
     * an empty list shows no footer either.
     */
    override fun getItemCount() = userCount.let { if (it > 0) it + 1 else 0 }

    /**
     * The position just past the last user is the footer.
     */
    override fun getItemViewType(position: Int) = if (position == userCount) TYPE_FOOTER else TYPE_USER

    /** The footer comes with the first user and goes with the last. */
    override fun onCurrentListChanged(previousList: PagedList<UserPresenter>?, currentList: PagedList<UserPresenter>?) {
        val had = !previousList.isNullOrEmpty()
        val has = !currentList.isNullOrEmpty()
        // The footer is inserted only on the change from empty to filled; in other cases it stays
        // where it is and the paged diff handles the users.
        if (!had && has) notifyItemInserted(userCount) else if (had && !has) notifyItemRemoved(0)
    }

    protected companion object {
        const val TYPE_USER = 0
        const val TYPE_FOOTER = 1
    }
}

/**
 * The radar grid: each card shows the user's picture, name and age; a tap opens the profile, its
 * buttons the chat and a like (disabled once sent). The footer spins while more users load, i.e.
 * until [firstFetchedAndHasContentFlag] says the loads are done.
 */
class RadarUserListAdapter(
    private val viewLifecycleOwner: LifecycleOwner,
    firstFetchedAndHasContentFlag: LiveData<Boolean>,
    private val imageLoader: ImageLoader,
    private val onItemClick: (UserPresenter, UserClickType) -> Unit
) : UserListAdapter() {

    /**
     * True while more users are expected; the footer reads it on each bind.
     */
    private var loadingMore = false

    init {
        // Observed with the view's owner, so updates stop when the view is destroyed.
        firstFetchedAndHasContentFlag.observe(viewLifecycleOwner) { done ->
            loadingMore = !done
            // Rebinds only the footer, and only when it exists (at least one user).
            if (userCount > 0) notifyItemChanged(userCount)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_FOOTER) {
            // The footer needs no holder class of its own; binding finds its progress view by id.
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_radar_footer, parent, false)) {}
        } else {
            UserHolder(inflater.inflate(R.layout.list_item_radar_user, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getItem is null for a placeholder whose page has not loaded yet, and the card then keeps
        // what it showed.
        if (holder is UserHolder) getItem(position)?.let(holder::bind)
        else holder.itemView.findViewById<View>(R.id.radarFooterProgress).isVisible = loadingMore
    }

    private inner class UserHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val picture: ImageView = view.findViewById(R.id.ivRadarUserPicture)
        private val name: UsernameAgeView = view.findViewById(R.id.radarUsernameView)
        private val like: View = view.findViewById(R.id.ibRadarLike)
        private var presenter: UserPresenter? = null
        /**
         * One observer per holder, so bind can detach it from the previous user before attaching
         * it to the next.
         */
        private val likedObserver = Observer<Boolean> { liked ->
            like.isEnabled = !liked
            // A liked user's button shows as activated and cannot be tapped again.
            like.isActivated = liked
        }

        init {
            // Listeners are set once and read presenter at tap time, so a recycled card reports
            // the user it now shows. Before the first bind, a tap does nothing.
            view.setOnClickListener { presenter?.let { onItemClick(it, UserClickType.PROFILE) } }
            view.findViewById<View>(R.id.ibRadarChat).setOnClickListener { presenter?.let { onItemClick(it, UserClickType.CHAT) } }
            like.setOnClickListener { presenter?.let { onItemClick(it, UserClickType.MATCH) } }
        }

        fun bind(item: UserPresenter) {
            // Without this step a recycled card would keep following the old user's liked state.
            // Detaching works only if liked() returns the same LiveData each time.
            presenter?.liked()?.removeObserver(likedObserver)
            presenter = item
            item.liked().observe(viewLifecycleOwner, likedObserver)
            imageLoader.load(item.user.picThumb, picture) { placeholder(R.drawable.image_placeholder_round) }
            name.setUsername(item.user.username)
            name.setAge(item.user.age)
            name.setOnline(item.user.isOnline)
        }
    }
}
