package it.dorrozo.dating.view.user

import androidx.navigation.NavOptionsBuilder
import com.selneria.app.R

/**
 * Opzioni di navigazione verso la chat: torna fino a chatFragment e apre la destinazione in single top.
 */
object ChatNavOptionsConfigurer : (NavOptionsBuilder) -> Unit {

    override fun invoke(receiver: NavOptionsBuilder) {

        receiver.run {

            // Pops up to chatFragment first; single top avoids a second copy already on top.
            popUpTo = R.id.chatFragment
            launchSingleTop = true
        }
    }
}
