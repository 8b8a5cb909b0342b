/*
 * Lists the user's chats with pull to refresh, plus empty and status views, all driven by
 * ChatListViewModel. The view model supplies the chat list, which ChatListObserver hands to the
 * adapter. It also supplies its state, which ListStateManager binds to the status layout, and it
 * serves as the adapter's listener. Tapping a chat records it as selected and navigates to the
 * chat screen. A long press opens ChatListContextMenu through childFragmentManager, so that menu
 * can find this fragment's view model.
 */
package it.dorrozo.dating.view.chat

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.model.Chat
import it.dorrozo.dating.util.ListScrollListener
import it.dorrozo.dating.view.NavActions
import it.dorrozo.dating.view.custom.CollectionStatusLayout
import it.dorrozo.dating.view.custom.ListDividerDecoration
import it.dorrozo.dating.view.helpers.ListStateManager
import it.dorrozo.dating.viewmodel.ChatListViewModel
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class ChatListFragment : Fragment(R.layout.fragment_chat_list) {
    /** One loader for each view, bound to that view's lifecycle: set in onViewCreated. */
    private lateinit var imageLoader: ImageLoader
    private val viewModel: ChatListViewModel by viewModel()

    /**
     * The chat is recorded as selected in the view model before navigation starts.
     */
    private val onChatClick: (chat: Chat) -> Unit = { chat ->
        val action = NavActions.ProfileNavActions
            .toChat(
                user = chat.user,
                chatId = chat.id
            )
        viewModel.selectChat(chat)
        findNavController().navigate(action)
    }

    private val onChatLongClick: (chat: Chat) -> Boolean = { chat ->
        ChatListContextMenu.show(childFragmentManager, chat)
        true
    }

    /**
     * Hands each emitted list to submitList.
     */
    class ChatListObserver(
        private val adapter: ChatListAdapter
    ) : Observer<List<Chat>> {
        override fun onChanged(chats: List<Chat>) {
            adapter.submitList(chats)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        imageLoader = get { parametersOf(viewLifecycleOwner) }
        val adapter =
            ChatListAdapter(
                listener = viewModel,
                imageLoader = imageLoader,
                onChatClick = onChatClick,
                onChatLongClick = onChatLongClick
            )

        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).let { recyclerView ->
            recyclerView.let {
                it.layoutManager = LinearLayoutManager(it.context)
                it.addItemDecoration(ListDividerDecoration(it.context, 88))
                it.adapter = adapter
                adapter.addScrollListener(ListScrollListener(it))
            }
        }

        requireView().findViewById<CollectionStatusLayout>(ViewIds.collectionStatusLayout)
            .let {
                it.emptyView = layoutInflater.inflate(R.layout.view_empty_chats, it, false)
                // Both the state binding and the chat observer use viewLifecycleOwner. They stop
                // when the view is destroyed and are attached again on the next onViewCreated,
                // together with a new adapter.
                ListStateManager(it).bind(adapter, viewLifecycleOwner, viewModel.state)
                viewModel.chats.observe(viewLifecycleOwner, ChatListObserver(adapter))
                it.swipeRefreshView.let { swipeRefreshView ->
                    swipeRefreshView.setProgressViewOffset(
                        false,
                        swipeRefreshView.progressViewStartOffset - 16,
                        swipeRefreshView.progressViewEndOffset
                    )

                    // Pulling down only asks the view model to refresh. New chats reach the
                    // adapter through the chats observer set up above.
                    swipeRefreshView.setOnRefreshListener { viewModel.refresh() }
                }
            }

    }
}
