// Stand-in for the data binding runtime's base class (androidx.databinding:databinding-runtime is
// not served): only the members the app's hand-written bindings use. Subclasses bind their
// variables to the views themselves; setting the lifecycle owner lets them observe LiveData.
package androidx.databinding

import android.view.View
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding(val root: View) {
    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            onBindingChanged()
        }

    /** Called when a variable or the lifecycle owner changes. */
    protected open fun onBindingChanged() {}
}
