/*
 * Shows a full-screen dialog with a grid of gift icons, lets the user pick one, and sends it
 * through the parent fragment's ChatViewModel. GiftAdapter reads the icons from IconRegistry,
 * tracks which view is highlighted, and publishes the chosen key in giftSelection. The dialog
 * observes that LiveData to enable the send button. Pressing send logs an analytics event with the
 * gift key, calls sendGift, then dismisses. The dialog must be shown as a child of a fragment,
 * because the view model is looked up through requireParentFragment.
 */
package it.dorrozo.dating.view.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.analytics.AnalyticsEventNames
import it.dorrozo.dating.chat.IconRegistry
import it.dorrozo.dating.util.inflate
import it.dorrozo.dating.view.custom.GridSpacingDecoration
import it.dorrozo.dating.viewmodel.ChatViewModel
import org.jetbrains.anko.dip
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel
import timber.log.Timber

class ChatGiftDialog : DialogFragment() {
    /**
     * Resolved lazily, so the parent fragment is first required only when a gift is sent. If the
     * dialog has no parent fragment, requireParentFragment throws at that moment.
     */
    private val viewModel: ChatViewModel by lazy {
        requireParentFragment().getViewModel<ChatViewModel>()
    }

    private fun sendGiftEvent(gift: String) {
        val bundle = bundleOf(
            "gift_name" to gift
        )
        // The analytics event, with the gift key under gift_name, is logged before the view model
        // is asked to send.
        getKoin()
            .get<FirebaseAnalytics>()
            .logEvent(AnalyticsEventNames.giftSentEvent(), bundle)

        viewModel.sendGift(gift)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = GiftAdapter()
        requireView().findViewById<Toolbar>(ViewIds.toolbarSendGift)
            .setNavigationOnClickListener {
                dismiss()
            }

        requireView().findViewById<RecyclerView>(ViewIds.giftRecyclerView).let { recyclerView ->
            recyclerView.adapter = adapter
            // The cast assumes the layout gives this RecyclerView a GridLayoutManager, and it
            // throws otherwise. The span count is passed to the decoration together with a 4dp
            // gap.
            val spanCount = (recyclerView.layoutManager as GridLayoutManager).spanCount
            recyclerView.addItemDecoration(
                GridSpacingDecoration(
                    recyclerView.context.dip(4),
                    spanCount
                )
            )
        }

        // LiveData dispatches only after a value has been set, so the send button's state before
        // the first click comes from the layout.
        adapter.giftSelection.observe(viewLifecycleOwner, Observer { selectedGift ->
            requireView().findViewById<Button>(ViewIds.btnSendGift).let { button ->
                button.isEnabled = selectedGift != null
            }
        })

        requireView().findViewById<Button>(ViewIds.btnSendGift).setOnClickListener {
            // Does nothing if no gift has been picked yet.
            adapter.giftSelection.value?.let { gift ->
                sendGiftEvent(gift)
                dismiss()
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_gifts, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Stretches the dialog's window to fill the screen in both directions.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    class GiftViewHolder(
        val view: View
    ) : RecyclerView.ViewHolder(view)

    class GiftAdapter : RecyclerView.Adapter<GiftViewHolder>() {
        /**
         * Holds the image view that is currently highlighted, so the next click can clear it
         * without rebinding the list.
         */
        private var selectedView: View? = null
        val giftSelection = MutableLiveData<String>()

        /**
         * Each position maps to an IconRegistry.icons() entry by iteration order, so binding
         * relies on that order staying the same between calls.
         */
        override fun getItemCount() = IconRegistry.icons().size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
            val view = parent.inflate(R.layout.list_item_chat_gift)
            return GiftViewHolder(view)
        }

        override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
            // elementAt walks the entries from the start, so each bind takes time linear in the
            // position.
            val giftEntry = IconRegistry.icons().entries.elementAt(position)
            holder.view.findViewById<ImageView>(ViewIds.ivChatGift)
                .let { imageView ->
                    imageView.setImageResource(giftEntry.value)
                    // A recycled view shows the selection of the gift it now holds.
                    val selected = giftEntry.key == giftSelection.value
                    imageView.isSelected = selected
                    imageView.elevation = if (selected) 2.0f else 0.0f
                    // Rebinding the selected gift moves selectedView to the view that now shows
                    // it.
                    if (selected) selectedView = imageView
                    imageView.setOnClickListener {
                        Timber.d("selectedGiftKey: ${giftEntry.value}")
                        // Clears the previous highlight first. Clicking the gift that is already
                        // selected clears and then re-marks the same view.
                        selectedView?.let {
                            it.isSelected = false
                            it.elevation = 0.0f
                        }
                        imageView.isSelected = true
                        imageView.elevation = 2.0f
                        selectedView = imageView
                        // Setting the value notifies the dialog's observer, which enables the send
                        // button.
                        giftSelection.value = giftEntry.key
                    }
                }
        }

    }
}
