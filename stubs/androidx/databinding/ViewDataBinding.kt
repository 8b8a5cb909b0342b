// Stand-in for the data binding runtime (not served): the base of the hand-written binding classes
// (it.dorrozo.dating.databinding), with only the members they use.
package androidx.databinding

import android.view.View
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding(val root: View) {
    /** The owner whose lifecycle the bound LiveData follow. */
    var lifecycleOwner: LifecycleOwner? = null
}
