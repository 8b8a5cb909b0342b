/*
 * Hand-written two-way binding of the user-info form: each MyInfo that myInfoData emits fills the
 * fields, and each edit is written straight into the MyInfo that myInfoData holds at that moment.
 */
package it.dorrozo.dating.databinding

import android.view.View
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.databinding.ViewDataBinding
import com.selneria.app.R
import it.dorrozo.dating.model.MyInfo
import it.dorrozo.dating.view.custom.CitySelectorView
import it.dorrozo.dating.viewmodel.UserInfoViewModel

/**
 * The bindings of fragment_user_info, both ways: my info's username, city, about me, height and
 * weight are shown in their fields, and what is typed or picked goes back into my info.
 */
class FragmentUserInfoBinding private constructor(root: View) : ViewDataBinding(root) {

    private val username = root.findViewById<EditText>(R.id.uinfoEtUsername)
    private val aboutMe = root.findViewById<EditText>(R.id.uinfoEtAboutMe)
    private val height = root.findViewById<EditText>(R.id.uinfoEtHeight)
    private val weight = root.findViewById<EditText>(R.id.uinfoEtWeight)
    private val city = root.findViewById<CitySelectorView>(R.id.uinfoCitySelector)

    /**
     * Read at each edit, so edits made before the view model or its data is set are dropped.
     */
    private val info: MyInfo? get() = viewmodel?.myInfoData?.value

    var viewmodel: UserInfoViewModel? = null
        set(value) {
            // lifecycleOwner must be set first, or requireNotNull throws; a null view model is
            // ignored.
            field = value ?: return
            value.myInfoData.observe(requireNotNull(lifecycleOwner)) { it?.let(::show) }
        }

    init {
        username.doAfterTextChanged { info?.username = it.toString() }
        aboutMe.doAfterTextChanged { info?.values?.aboutMe = it.toString() }
        // Empty or non-numeric text stores 0.
        height.doAfterTextChanged { info?.values?.height = it.toString().toIntOrNull() ?: 0 }
        weight.doAfterTextChanged { info?.values?.weight = it.toString().toIntOrNull() ?: 0 }
        city.citySelectedListener = { info?.city = it }
    }

    private fun show(info: MyInfo) {
        // Setting text fires the listeners above, which write the same values back into info.
        username.setText(info.username)
        aboutMe.setText(info.values.aboutMe)
        // A value of 0 or less shows a blank field, which the listener then stores back as 0.
        height.setText(info.values.height.takeIf { it > 0 }?.toString())
        weight.setText(info.values.weight.takeIf { it > 0 }?.toString())
        city.load(info.city)
    }

    companion object {
        fun bind(view: View) = FragmentUserInfoBinding(view)
    }
}
