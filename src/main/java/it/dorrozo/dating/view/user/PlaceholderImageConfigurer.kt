package it.dorrozo.dating.view.user

import com.selneria.app.R
import it.dorrozo.dating.media.ImageRequestBuilder

/**
 * Configura la visualizzazione dell'immagine del profilo di un utente,
 * utilizzando un placeholder durante il caricamento e un'immagine predefinita in caso di errore.
 */
object PlaceholderImageConfigurer : (ImageRequestBuilder) -> Unit {

    /**
     * The placeholder shows while loading, and the error drawable replaces it if loading fails.
     */
    override fun invoke(receiver: ImageRequestBuilder) {

        receiver.run {

            placeholder(R.drawable.profile_userpic_placeholder)
            error(R.drawable.image_error)
        }
    }
}
