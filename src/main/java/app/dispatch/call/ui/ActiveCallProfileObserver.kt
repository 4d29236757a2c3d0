/*
 * Forwards every change of the observed profile image to its ActiveCallView, which then redraws
 * only the profile tile.
 */
package app.dispatch.call.ui

import androidx.lifecycle.Observer
import com.seldezo.core.cache.IconNode

internal class ActiveCallProfileObserver(private val owner: ActiveCallView) : Observer<IconNode?> {
    override fun onChanged(t: IconNode?) {
        ActiveCallView.refreshProfile(owner)
    }
}
