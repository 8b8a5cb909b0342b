/*
 * Runs a one-to-one chat screen. It reads a user and a chat id from the navigation arguments,
 * builds a ChatViewModel from them, and connects the views to that model's LiveData and callbacks
 * in onViewCreated. The setup order there matters: the image loader is assigned before the toolbar
 * loads the avatar, and the adapter is bound to message data before it is attached to the list.
 * Sending and gifts are allowed to premium users or to users with a positive credit count; anyone
 * else gets a feature dialog. The view model's listener callbacks are set for each view and
 * cleared in onDestroyView.
 */
package it.dorrozo.dating.view.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.firebase.analytics.FirebaseAnalytics
import com.selneria.app.R
import it.dorrozo.dating.AppNavigation
import it.dorrozo.dating.analytics.Analytics
import it.dorrozo.dating.analytics.AnalyticsEvents
import it.dorrozo.dating.analytics.sendOpenChatEvent
import it.dorrozo.dating.chat.SpecialMessage
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.model.ChatMessage
import it.dorrozo.dating.model.User
import it.dorrozo.dating.model.isMessagingEnabled
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.util.ListScrollListener
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.util.hideSoftKeyboard
import it.dorrozo.dating.util.map
import it.dorrozo.dating.view.FeatureDialog
import it.dorrozo.dating.view.custom.ActionBanner
import it.dorrozo.dating.view.custom.ChatToolbar
import it.dorrozo.dating.view.custom.GridSpacingDecoration
import it.dorrozo.dating.view.custom.ProgressBannerActions
import it.dorrozo.dating.view.helpers.ListStateManager
import it.dorrozo.dating.view.helpers.EmptyStateHandler
import it.dorrozo.dating.view.helpers.ErrorMessageProvider
import it.dorrozo.dating.view.helpers.ErrorStateHandler
import it.dorrozo.dating.view.helpers.ProgressBarProvider
import it.dorrozo.dating.view.helpers.ProgressStateHandler
import it.dorrozo.dating.view.helpers.StatusOverlay
import it.dorrozo.dating.view.user.UserBlockDialogFragment
import it.dorrozo.dating.viewmodel.ChatViewModel
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_chat.*
import org.jetbrains.anko.dip
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber

class ChatFragment : Fragment(R.layout.fragment_chat) {
    private val args by navArgs<ChatArgs>()

    // One loader for each view, bound to that view's lifecycle: set in onViewCreated.
    private lateinit var imageLoader: ImageLoader
    /**
     * Created lazily on first access with the navigation user and chatId as Koin parameters, so
     * args must already be readable at that point.
     */
    private val viewModel: ChatViewModel by viewModel { parametersOf(args.user, args.chatId) }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listeners set in observeEvents reach into toolbar and fragment methods. Nulling them
        // here means a callback that arrives after the view is gone does not run any of this
        // fragment's code.
        viewModel.onSpecialMessageListener = null
        viewModel.onMessageSentListener = null
    }

    override fun onResume() {
        // Resize mode shrinks the window above the soft keyboard while the chat is in front, which
        // keeps the input row on screen. onPause switches back to pan mode.
        requireActivity().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        super.onResume()
    }

    override fun onPause() {
        // Pan mode is restored and the keyboard is hidden before super so the next screen does not
        // inherit the resize behaviour or an open keyboard.
        requireActivity().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        activity?.hideSoftKeyboard()
        super.onPause()
    }

    private fun setupToolbar() {
        toolbar.apply {
            ToolbarUtils.setFullScreenMode(toolbar)
        }

        val user = args.user

        setUserInToolbar(user, toolbar)
        // The profile header is only clickable when messaging is enabled for this user. Otherwise
        // tapping it does nothing.
        if (user.isMessagingEnabled) {
            toolbar.setOnProfileClickListener { openUserProfile(user) }
        }

        toolbar.inflateMenu(R.menu.chat)
        // The handler returns true only for block and delete, which marks those clicks as
        // consumed.
        toolbar.setOnMenuItemClickListener(::onChatMenuClickListener)
        toolbar.setOnCreditsClickListener { openCredits() }

        // observe account status
        viewModel.accountStatus.observe(viewLifecycleOwner, Observer {
            // Null emissions are skipped, so the toolbar keeps the last status it showed.
            if (it != null) {
                toolbar.setAccountStatus(it)
            }
        })
        viewModel.chatCredits.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                toolbar.setCredits(it)
            }
        })
    }

    private fun setUserInToolbar(user: User, toolbar: ChatToolbar) {
        with(toolbar) {
            title = user.username

            if (user.isOnline) {
                setSubtitle(R.string.profile_online)
            }

            // The coroutine lives in the view lifecycle scope and is cancelled with the view. An
            // IOException from the load is only logged and leaves the toolbar without a picture.
            // Other exceptions are not caught here.
            viewLifecycleOwner.lifecycleScope.launchWhenCreated {
                try {
                    val pic = imageLoader.get(user.picThumb)

                    toolbar.setPicture(pic)
                } catch (ex: IOException) {
                    Timber.e(ex)
                }
            }
        }
    }

    private fun onChatMenuClickListener(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_block_user -> {
                openBlockDialog()
                true
            }
            R.id.menu_delete_chat -> {
                deleteChat()
                true
            }
            else -> false
        }
    }

    private fun setupStatusBannerAction() {
        // Tapping the action hides the banner at once. If the socket stays down, the next false
        // from socketConnected shows it again.
        wsStatusBanner.setOnActionClickListener {
            // Try to reconnect
            viewModel.reconnect()

            // hide the banner
            ProgressBannerActions.hide(wsStatusBanner)
        }
        // A lost chat socket pulls the banner down.
        viewModel.socketConnected.observe(viewLifecycleOwner, Observer {
            // Only false shows the banner; true or null leaves it as it is.
            if (it == false) ProgressBannerActions.show(wsStatusBanner)
        })
    }

    private fun setupTextWatcher() {
        etMessage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Child 1 is shown while the box has any text and child 0 when it is empty.
                // Checking displayedChild first avoids reassigning the same child on every
                // keystroke.
                if (s.isNotEmpty() && buttonSwitcher.displayedChild == 0) {
                    buttonSwitcher.displayedChild = 1
                } else if (s.isEmpty() && buttonSwitcher.displayedChild == 1) {
                    buttonSwitcher.displayedChild = 0
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun setupMessageList(adapter: MessagesAdapter) {
        messageListView.adapter = adapter

        // disable item animations
        messageListView.itemAnimator = null

        // The spacing is 16 dp, converted to pixels for the list context's screen density.
        messageListView.addItemDecoration(
            GridSpacingDecoration(messageListView.context.dip(16), 1)
        )
    }

    private fun observeEvents() {
        // Both out-of-credits messages open the CREDITS dialog and UPGRADE_PREMIUM opens the CHAT
        // dialog. Join and leave messages set or clear the online subtitle, and any other message
        // returns without effect.
        viewModel.onSpecialMessageListener = onSpecialMessage@{ message ->
            when (message) {
                SpecialMessage.OUT_OF_CREDITS_1,
                SpecialMessage.OUT_OF_CREDITS_2 -> {
                    requestFeatureAccess(Feature.CREDITS)
                }
                SpecialMessage.UPGRADE_PREMIUM -> {
                    requestFeatureAccess(Feature.CHAT)
                }
                SpecialMessage.USER_JOINED -> {
                    toolbar.setSubtitle(R.string.profile_online)
                }
                SpecialMessage.USER_LEFT -> {
                    toolbar.setSubtitle(null)
                }
                else -> return@onSpecialMessage
            }
        }

        // Each send logs CHAT_MESSAGE_SENT with no parameters. FirebaseAnalytics is resolved from
        // Koin on every call.
        viewModel.onMessageSentListener = {
            get<FirebaseAnalytics>().logEvent(AnalyticsEvents.CHAT_MESSAGE_SENT, null)
        }
    }

    /**
     * Used by showStatusBanner to lock all three inputs when the chat cannot be used.
     */
    private fun setInputEnabled(enabled: Boolean) {
        ibSend.isEnabled = enabled
        ibGift.isEnabled = enabled
        etMessage.isEnabled = enabled
    }

    private fun sendMessage() {
        // send message
        val text = etMessage.text.toString()

        // make sure we have a valid message
        if (text.isNotBlank()) {
            // Whitespace-only text is neither sent nor cleared. Otherwise the untrimmed text goes
            // to the view model, and clearing the box makes the text watcher switch back to child
            // 0.
            Timber.d("send: $text")

            // send message to view model
            viewModel.sendMessage(text)

            // clean text box
            etMessage.setText("")
        }
    }

    private fun openBlockDialog() {
        // The dialog is opened in the child fragment manager for the view model's other user.
        UserBlockDialogFragment.launch(childFragmentManager, viewModel.otherUser)
    }

    private fun deleteChat() {
        // The screen pops right after asking the view model to delete, without waiting for any
        // result.
        viewModel.deleteChat()
        findNavController().popBackStack()
    }

    private fun openCredits() {
        findNavController().navigate(AppNavigation.toCredits())
    }

    //<editor-fold desc="Features">
    private fun showGiftDialog() {
        ChatGiftDialog().show(childFragmentManager, null)
    }

    private fun onGiftClicked() {
        // Premium users get the gift dialog. Everyone else who reaches this method gets the GIFTS
        // feature dialog.
        if (viewModel.isPremium()) showGiftDialog()
        else requestFeatureAccess(Feature.GIFTS)
    }

    private fun showStatusBanner() {
        wsStatusBanner.apply {
            // A blocked user takes precedence. Any other reason to land here shows the
            // account-disabled text. Turning hasAction off removes the reconnect button from this
            // banner.
            contentText = if (viewModel.otherUser.isBlocked) {
                getString(R.string.chat_user_blocked_message)
            } else {
                getString(R.string.chat_user_account_disabled_message)
            }
            hasAction = false
            ProgressBannerActions.show(wsStatusBanner)
        }
        setInputEnabled(false)
    }

    private fun requestFeatureAccess(feature: Feature) {
        FeatureDialog(requireActivity(), feature).show()
    }

    private fun openUserProfile(user: User) {
        // The open-profile event is logged before navigating.
        get<FirebaseAnalytics>().logEvent(AnalyticsEvents.CHAT_OPEN_PROFILE, null)
        val directions = ChatFragmentDirections.toUserProfile(user)
        findNavController().navigate(directions)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 11 with RESULT_OK is handled here. It tells the view model the user
        // was blocked and then leaves the screen. Every other result goes to super.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            viewModel.onUserBlocked()
            findNavController().navigateUp()
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }
    //</editor-fold>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The loader is resolved with viewLifecycleOwner as its Koin parameter. It must be set
        // before setupToolbar, because setUserInToolbar calls imageLoader.get.
        imageLoader = get { parametersOf(viewLifecycleOwner) }
        setupToolbar()
        setupTextWatcher()

        val adapter = MessagesAdapter(viewModel)
        // bindMessages runs before setupMessageList, so the state manager is wired before the list
        // has an adapter.
        bindMessages(adapter)
        setupMessageList(adapter)

        observeEvents()

        // check if the user can use this chat
        if (viewModel.otherUser.isMessagingEnabled) {
            // Enable chat input
            ibSend.setOnClickListener {
                // Premium users can always send. Others need chatCredits above 0; no value yet
                // counts as none.
                if (viewModel.isPremium()) sendMessage()
                else if ((viewModel.chatCredits.value ?: 0) > 0) sendMessage()
                else requestFeatureAccess(Feature.CHAT)
            }
            // Uses the same gate as send: premium, or credits above zero with null counted as 0;
            // otherwise the GIFTS dialog opens.
            ibGift.setOnClickListener {
                if (viewModel.isPremium()) onGiftClicked()
                else if ((viewModel.chatCredits.value ?: 0) > 0) onGiftClicked()
                else requestFeatureAccess(Feature.GIFTS)
            }

            // The reconnect banner is wired only for usable chats. Otherwise showStatusBanner puts
            // a fixed message on that same wsStatusBanner.
            setupStatusBannerAction()
        } else {
            showStatusBanner()
        }

        // Inform view model that chat is visible
        viewModel.onChatOpen()

        // The open-chat event is sent through the Analytics helper resolved from Koin.
        get<Analytics>().sendOpenChatEvent()
    }

    //<editor-fold desc="Messages">
    private fun bindMessages(adapter: MessagesAdapter) {
        // Two streams drive the list. The state manager watches the messages field of
        // viewModel.messages to decide on empty, error and progress states, while messageList
        // feeds rows to the adapter below.
        val stateManager = createStateController()
        val messages = viewModel.messages.map { it.messages }
        stateManager.bind(adapter, viewLifecycleOwner, messages)

        adapter.scrollListener = ListScrollListener(messageListView)

        // notify unsent message clicks
        adapter.onFailedMessageClick = ::onFailedMessageClickListener

        // observe the message list
        viewModel.messageList.observe(viewLifecycleOwner, Observer {
            // Null lists are skipped; non-null lists are passed to adapter.addData.
            if (it != null) {
                adapter.addData(it)
            }
        })
    }

    private fun createStateController(): ListStateManager {
        // The coordinator is passed as parent only for layout params (attachToRoot is false). The
        // view is then added explicitly with addView.
        val emptyView = layoutInflater.inflate(
            R.layout.view_empty_chat,
            coordinator,
            false
        ).also(coordinator::addView)

        // One controller serves as the empty, error and progress handler at the same time.
        val stateController = EmptyStateController(
            emptyView = emptyView,
            actionBanner = httpStatusBanner,
            progressBarProvider = StatusOverlay(coordinator, messageListView)
        )

        // The item count falls back to 0 while messageListView has no adapter, which is the case
        // until setupMessageList runs.
        return ListStateManager(
            getItemCount = { messageListView.adapter?.itemCount ?: 0 },
            emptyStateHandler = stateController,
            errorStateHandler = stateController,
            progressStateHandler = stateController
        )
    }

    private fun onFailedMessageClickListener(position: Int, message: ChatMessage) {
        // If the row's view holder is not laid out, for example because it is scrolled off screen,
        // no menu is shown.
        val target = messageListView.findViewHolderForAdapterPosition(position)?.itemView ?: return

        PopupMenu(requireContext(), target, Gravity.END).apply {
            inflate(R.menu.chat_message_failed)
            setOnMenuItemClickListener { onFailedMessageMenuClick(it, message) }
            show()
        }
    }

    /**
     * Returns true for the two handled items so the popup treats the click as consumed.
     */
    private fun onFailedMessageMenuClick(item: MenuItem, message: ChatMessage) = when (item.itemId) {
        R.id.menuDeleteFailedMessage -> {
            viewModel.deleteMessage(message)
            true
        }
        R.id.menuResendMessage -> {
            viewModel.resendMessage(message)
            true
        }
        else -> false
    }

    /**
     * Turns list-state changes into view changes: an empty placeholder, an HTTP error banner, and
     * a progress bar taken from StatusOverlay.
     */
    private class EmptyStateController(
        private val emptyView: View,
        private val actionBanner: ActionBanner,
        private val progressBarProvider: ProgressBarProvider
    ) : EmptyStateHandler, ErrorStateHandler, ProgressStateHandler {

        init {
            // The action button on the error banner is turned off. This init block runs before the
            // errorFormatter initializer because initializers run in declaration order.
            actionBanner.hasAction = false
        }

        private val errorFormatter = ErrorMessageProvider(actionBanner.context)

        /**
         * A progress bar that does not exist yet counts as not visible.
         */
        override fun isProgressVisible(): Boolean =
            progressBarProvider.progressBar?.isVisible == true

        override fun showProgress(show: Boolean, animate: Boolean) {
            progressBarProvider.getProgressBar(animate).isVisible = show
        }

        override fun showError(show: Boolean, error: Throwable?) {
            when (show) {
                true -> {
                    // The error may be null. ErrorMessageProvider is invoked as a function to
                    // build the banner text from it.
                    actionBanner.contentText = errorFormatter(error)
                    ProgressBannerActions.show(actionBanner)
                }
                false -> {
                    ProgressBannerActions.hide(actionBanner)
                }
            }
        }

        override fun showEmpty(show: Boolean) {
            emptyView.isVisible = show
        }
    }
    //</editor-fold>
}
