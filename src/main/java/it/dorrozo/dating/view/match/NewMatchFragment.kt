/*
 * Shows a match screen for the user passed in the navigation arguments: it loads that user's
 * thumbnail and the signed-in account's photo thumbnail into two image views and shows the other
 * user's name. Its call-to-action button leads to the chat with that user. The image loader is
 * built from Koin with the view lifecycle owner, so it must be set at the start of onViewCreated
 * before any load call.
 */
package it.dorrozo.dating.view.match

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.media.ImageViewTarget
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.view.NavActions
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class NewMatchFragment : Fragment(R.layout.fragment_new_match) {

    private val args: NewMatchFragmentArgs by navArgs()
    /** One loader for each view, bound to that view's lifecycle: set in onViewCreated. */
    private lateinit var imageLoader: ImageLoader
    private val sessionManager: SessionManager by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This is created here and not at construction, because viewLifecycleOwner exists only
        // once the view is created. Both loads below depend on it.
        imageLoader = get { parametersOf(viewLifecycleOwner) }
        val toolbar: Toolbar = view.findViewById(ViewIds.toolbarNewMatch)
        ToolbarUtils.setupToolbar(toolbar)

        val user = args.user
        val picUrl: String = user.picThumb
        // The configuration block adds an ImageViewTarget that wraps the same view the load is
        // given.
        imageLoader.load(picUrl, view.findViewById(ViewIds.ivOtherPicture)) {
            targets += view.findViewById<ImageView>(ViewIds.ivOtherPicture).let(::ImageViewTarget)
        }
        // The own picture comes from the session's account info, not from the navigation
        // arguments.
        val picThumb = sessionManager.accountInfo().photo.thumb
        imageLoader.load(picThumb, view.findViewById(ViewIds.ivMyPicture)) {
            targets += view.findViewById<ImageView>(ViewIds.ivMyPicture).let(::ImageViewTarget)
        }

        view.findViewById<TextView>(ViewIds.tvMatchusername).text = user.username

        view.findViewById<Button>(ViewIds.btnMatchCta).setOnClickListener {
            // This screen is popped before navigating, so going back from the chat does not return
            // here.
            Navigation.findNavController(view).popBackStack()

            // The chat action is built from the same user that the arguments supplied for this
            // screen.
            val action = NavActions.chatAction(user)
            findNavController().navigate(action)
        }
    }
}
