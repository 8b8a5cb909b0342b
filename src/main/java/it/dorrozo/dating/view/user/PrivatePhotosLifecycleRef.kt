/*
 * Returns the wrapped owner's current lifecycle each time it is invoked.
 */
package it.dorrozo.dating.view.user

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

class PrivatePhotosLifecycleRef(
    private val owner: LifecycleOwner
) : () -> Lifecycle {

    override operator fun invoke() = owner.lifecycle
}
