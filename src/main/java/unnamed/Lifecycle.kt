/*
 * Carries a coroutine scope to its users and gates configuration updates: ConfigurationHandler
 * stores the latest key and completes readySignal on the first update with ready true, while later
 * completions change nothing.
 */
package unnamed

import android.content.ComponentCallbacks
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal typealias UpdateCollector = FlowCollector<Unit>

internal class OwnerContext(val scope: CoroutineScope)

internal class ScopeOwner(private val context: OwnerContext) {
    fun current() = context
}

internal class ContextHolder(val owner: ScopeOwner)

internal class ConfigurationHandler(val delegate: ComponentCallbacks) {
    val readySignal = CompletableDeferred<Unit>()
    var key: String? = null

    fun update(key: String, ready: Boolean) {
        this.key = key
        if (ready) readySignal.complete(Unit)
    }
}
