/*
 * Koin module of the chat screens; the chat view model takes the other user and the chat id as
 * injection parameters, so callers must pass them in that order with parametersOf.
 */
package it.dorrozo.dating

import it.dorrozo.dating.model.User
import it.dorrozo.dating.viewmodel.ChatListViewModel
import it.dorrozo.dating.viewmodel.ChatViewModel
import it.dorrozo.dating.viewmodel.UserService
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** The chat list, the chat, and blocking a user (chat menu, profile). */
val chatModule = module {
    viewModel { ChatListViewModel(androidApplication(), get(), get(), get()) }
    viewModel { (user: User, chatId: Long) -> ChatViewModel(androidApplication(), user, chatId, get(), get(), get(), get()) }
    viewModel { UserService(get()) }
}
