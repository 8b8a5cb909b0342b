/*
 * Hand-written binding of the profile screen.
 */
package it.dorrozo.dating.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.selneria.app.R
import it.dorrozo.dating.viewmodel.ProfileViewModel

/** The bindings of fragment_profile: the user's name and age, and their info once loaded. */
class FragmentProfileBinding private constructor(root: View) : ViewDataBinding(root) {

    var viewModel: ProfileViewModel? = null
        set(value) {
            // A null view model is ignored and the last one stays shown; lifecycleOwner must be
            // set before this, or requireNotNull throws.
            field = value ?: return
            // The name and age come from user at once, while the info fields wait for userInfo to
            // emit.
            root.findViewById<TextView>(R.id.tvProfileUsername).text =
                root.context.getString(R.string.profile_username_age, value.user.username, value.user.age)
            value.userInfo.observe(requireNotNull(lifecycleOwner)) { info ->
                info?.getOrNull()?.values?.let {
                    root.findViewById<TextView>(R.id.tvProfileAboutMe).text = it.aboutMe
                    root.findViewById<TextView>(R.id.tvProfileHeight).text = root.context.getString(R.string.profile_height, it.height)
                    root.findViewById<TextView>(R.id.tvProfileWeight).text = root.context.getString(R.string.profile_weight, it.weight)
                }
            }
        }

    companion object {
        fun bind(view: View) = FragmentProfileBinding(view)
    }
}
