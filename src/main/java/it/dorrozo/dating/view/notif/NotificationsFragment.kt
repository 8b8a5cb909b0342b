/*
 * Lists notifications from NotificationsViewModel in a RecyclerView that uses two row layouts, one
 * for type "privreq" and one for every other type. The view model's notifications LiveData feeds
 * submitList, and its loadState feeds a ListStateManager. The adapter's data changes feed both
 * that manager and a ListScrollListener. User actions go back to the view model: swipe refresh
 * calls refresh, the clear icon calls delete, and the clear-all button calls clearAll. A row click
 * opens a profile, deletes the notification or runs a feature listener, depending on the
 * notification.
 */
package it.dorrozo.dating.view.notif

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.databinding.NotificationItemBinding
import it.dorrozo.dating.databinding.NotificationRequestItemBinding
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.media.ImageViewTarget
import it.dorrozo.dating.model.Notification
import it.dorrozo.dating.model.featureOf
import it.dorrozo.dating.model.isViewable
import it.dorrozo.dating.viewmodel.NotificationsViewModel
import it.dorrozo.dating.util.ClickHandler
import it.dorrozo.dating.util.ListScrollListener
import it.dorrozo.dating.view.NavActions
import it.dorrozo.dating.view.custom.CollectionStatusLayout
import it.dorrozo.dating.view.helpers.ListStateManager
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class NotificationsFragment : Fragment(R.layout.fragment_notifications) {
    /**
     * This comes from Koin's viewModel delegate, so it outlives the fragment's view. The adapter's
     * row bindings share it.
     */
    private val viewModel by viewModel<NotificationsViewModel>()
    // One loader for each view, bound to that view's lifecycle: set in onViewCreated.
    private lateinit var imageLoader: ImageLoader

    override fun onStart() {
        super.onStart()
        // This runs on every start of the fragment, not only when the view is first created.
        viewModel.onStart()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        imageLoader = get { parametersOf(viewLifecycleOwner) }
        val adapter = NotificationsAdapter()
        view.findViewById<RecyclerView>(ViewIds.notifRecyclerView).apply {
            this.adapter = adapter
            setHasFixedSize(true)
            addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        }
        // Must be set before any row binds, because bindClearClick reads the clear listener at bind time
        // and leaves the clear icon without a handler while it is null.
        adapter.setClearClickListener {
            viewModel.delete(it)
        }

        val statusView = view.findViewById<CollectionStatusLayout>(ViewIds.collectionStatusLayout)
        val stateManager = ListStateManager(statusView)
        viewModel.notifications.observe(viewLifecycleOwner) {
            // A null list is ignored, so the shown list and the clear-all state stay as they were.
            // An empty list disables clear-all and empties the adapter.
            if (it != null) {
                val btnClearAll = view.findViewById<TextView>(ViewIds.btnNotifClearAll)
                btnClearAll.isEnabled = it.isNotEmpty()
                adapter.submitList(it)
            }
        }
        viewModel.loadState.observe(viewLifecycleOwner, stateManager)
        // ListStateManager receives both load state updates and adapter data changes.
        adapter.registerAdapterDataObserver(stateManager)
        adapter.registerAdapterDataObserver(view.findViewById<RecyclerView>(ViewIds.notifRecyclerView).let(::ListScrollListener))

        //Swipe refresh offset
        val swipeRefreshView = view.findViewById<CollectionStatusLayout>(ViewIds.collectionStatusLayout).swipeRefreshView
        // Only the start offset changes, moved 16 from its current value. The end offset keeps its
        // current value.
        swipeRefreshView.setProgressViewOffset(false, swipeRefreshView.progressViewStartOffset - 16, swipeRefreshView.progressViewEndOffset)
        swipeRefreshView.setOnRefreshListener {
            viewModel.refresh()
        }

        view.findViewById<TextView>(ViewIds.btnNotifClearAll).setOnClickListener {
            viewModel.clearAll()
        }
    }

    /**
     * It is an inner class so that it can reach the fragment's viewModel, imageLoader and
     * findNavController. Stable ids come from each notification's id.
     */
    private inner class NotificationsAdapter : ListAdapter<Notification, NotificationViewHolder>(Notification.DIFF_CALLBACK) {
        /**
         * A single ClickHandler is shared by every row binding this adapter inflates.
         */
        private val clickHandler = ClickHandler()
        private var clearClickListener: ((Notification) -> Unit)? = null

        init {
            setHasStableIds(true)
        }

        fun setClearClickListener(clearClickListener: (Notification) -> Unit) {
            this.clearClickListener = clearClickListener
        }

        /**
         * If getItem throws for a position, this returns NO_ID instead of passing the exception
         * on.
         */
        override fun getItemId(position: Int) = try {
            getItem(position).id
        } catch (ex: Throwable) {
            RecyclerView.NO_ID
        }

        /**
         * Type 1 selects NotificationRequestItemBinding in onCreateViewHolder. Any other type
         * string, including null, gives 0 and the plain NotificationItemBinding.
         */
        override fun getItemViewType(position: Int): Int = if (getItem(position).type == "privreq") 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 1) {
                NotificationRequestItemBinding.inflate(inflater, parent, false).also {
                    it.clickHandler = clickHandler
                    it.viewModel = viewModel
                }.let(::NotificationViewHolder)
            } else {
                NotificationItemBinding.inflate(inflater, parent, false).also {
                    it.clickHandler = clickHandler
                    it.viewModel = viewModel
                }.let(::NotificationViewHolder)
            }
        }

        override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
            val item = getItem(position)
            // Both branches run the same steps. They are split only because each binding class has
            // its own generated fields.
            when (val binding = holder.binding) {
                is NotificationRequestItemBinding -> {
                    // The notification is set on the binding first, so its data-bound views show
                    // this row's item.
                    val imageView = binding.also { it.notification = item }.imageView
                    bindImage(item, imageView, holder.roundImageView)
                    bindRowClick(item, binding.root)
                    bindClearClick(item, binding.ivClearNotification)
                }
                is NotificationItemBinding -> {
                    val imageView = binding.also { it.notification = item }.imageView
                    bindImage(item, imageView, holder.roundImageView)
                    bindRowClick(item, binding.root)
                    bindClearClick(item, binding.ivClearNotification)
                }
            }
        }

        fun bindRowClick(notification: Notification, root: View) {
            Log.e("aaaa", "aaaa")
            // A recycled row drops the listener of the notification it showed before.
            root.setOnClickListener(null)
            // A visible notification with a viewable user opens that user's profile. A visible one
            // whose user is not viewable is deleted on tap. A visible one with a null user gets no
            // listener, because of the reset above. A notification that is not visible gets a
            // FeatureClickListener for featureOf(notification).
            when {
                notification.isVisible -> {
                    Log.e("aaaa", "111111")
                    notification.user?.let {
                        when {
                            isViewable(it) -> root.setOnClickListener { v ->
                                val action = NavActions.profileAction(it)
                                findNavController().navigate(action)
                            }
                            else -> root.setOnClickListener { viewModel.delete(notification) }
                        }
                    }
                }
                else -> {
                    Log.e("aaaa", "2222")
                    val feature = featureOf(notification)
                    // If the row's context is not an Activity, for example a ContextWrapper, the
                    // row keeps no click listener.
                    val activity = (root.context as? Activity)
                    if (activity != null) {
                        root.setOnClickListener(FeatureClickListener(activity, root, feature))
                    }
                }
            }
        }

        fun bindImage(notification: Notification, imageView: ImageView, roundBitmap: ImageViewTarget) {
            // A notification without a user starts no image load for this row.
            notification.user?.let {
                imageLoader.load(it.picThumb, imageView) {
                    placeholder(R.drawable.image_placeholder_round)
                    error(R.drawable.image_error)
                    circleCrop()
                    // roundBitmap is the holder's own target, built once per view holder, so every
                    // bind of that holder adds the same target.
                    targets += roundBitmap
                }
            }
        }

        fun bindClearClick(notification: Notification, clearView: View) {
            // Each bind replaces the clear icon's listener, so that it captures the notification
            // the row shows now.
            clearClickListener?.let {
                clearView.setOnClickListener { _ ->
                    it(notification)
                }
            }
        }
    }

    private class NotificationViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * This is built once per holder around the view with id R.id.imageView in the row. A row
         * layout without that view fails when the holder is created.
         */
        val roundImageView = ImageViewTarget(requireNotNull(binding.root.findViewById<View>(R.id.imageView) as ImageView))
    }
}
