/*
 * Wraps a User for list cards with a LiveData like flag. It also gives the list adapter a diff
 * that matches items by user id and compares their contents by User equality.
 */
package it.dorrozo.dating.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DiffUtil
import it.dorrozo.dating.model.User

/** A user in a list, with the like state the card shows as it changes. */
class UserPresenter(val user: User) {
    /**
     * Starts from the user's own flag. setLiked changes both, so a new presenter for the same User
     * object also starts liked.
     */
    private val liked = MutableLiveData(user.isLiked)

    fun liked(): LiveData<Boolean> = liked

    fun setLiked() {
        user.isLiked = true
        // setValue must run on the main thread.
        liked.value = true
    }

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<UserPresenter>() {
            override fun areItemsTheSame(oldItem: UserPresenter, newItem: UserPresenter) = oldItem.user.id == newItem.user.id
            override fun areContentsTheSame(oldItem: UserPresenter, newItem: UserPresenter) = oldItem.user == newItem.user
        }
    }
}
