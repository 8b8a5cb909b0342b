/*
 * Shows a bottom sheet of actions for one chat from the chat list; its only button deletes that
 * chat. show() packs the chat into the arguments under "chat", and the lazy property reads it
 * back, so the sheet must be created through show(). Deletion goes through the ChatListViewModel
 * of the parent fragment, so the sheet has to be shown with that fragment's childFragmentManager.
 */
package it.dorrozo.dating.view.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.model.Chat
import it.dorrozo.dating.viewmodel.ChatListViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel

class ChatListContextMenu : BottomSheetDialogFragment() {
    private val chat: Chat by lazy { requireNotNull(requireArguments().getParcelable<Chat>("chat")) }
    private val viewModel: ChatListViewModel by lazy {
        requireParentFragment().getViewModel<ChatListViewModel>()
    }

    companion object {
        fun show(fragmentManager: FragmentManager, chat: Chat) {
            val menu = ChatListContextMenu().apply {
                arguments = bundleOf(
                    "chat" to chat
                )
            }
            // Shown with an empty tag.
            menu.show(fragmentManager, "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat_list_context_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(ViewIds.btnDeleteChat).let { button ->
            button.setOnClickListener {
                dismiss()
                // The chat and view model are resolved lazily, here on the first click.
                viewModel.deleteChat(chat)
            }
        }
    }
}
