/*
 * Content hosted against a lifecycle (TaskDispatcher mode 7): HostedContent observes the owner's
 * lifecycle and, once it is CREATED or later, sets its newest content on the ContentHost.
 */
package unnamed

import android.view.View

/** The declared order is the lifecycle's order. */
enum class LifecycleState { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

fun interface LifecycleObserver {
    fun onStateChanged(state: LifecycleState)
}

class LifecycleRef(@JvmField var currentState: LifecycleState = LifecycleState.INITIALIZED) {
    private val observers = mutableListOf<LifecycleObserver>()

    /** Keeps the observer and tells it the current state. */
    fun addObserver(observer: LifecycleObserver) {
        observers += observer
        observer.onStateChanged(currentState)
    }

    fun moveTo(state: LifecycleState) {
        currentState = state
        observers.toList().forEach { it.onStateChanged(state) }
    }
}

fun interface LifecycleProvider {
    fun getLifecycle(): LifecycleRef
}

class ViewOwners(@JvmField val view: View, private val owner: LifecycleProvider) {
    fun lifecycleOwner(): LifecycleProvider = owner
}

class ContentLambda(val key: Int, val tracked: Boolean, private val block: (Any?) -> Any?) : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? = block(argument)
}

/** Mode 9 runs the content with its argument unless the composition is disposed. */
class ContentAction(
    private val composition: HostedContent,
    private val owners: ViewOwners,
    private val content: ContentLambda,
    private val mode: Byte,
) : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? = if (composition.disposed) Unit else content(argument)
}

class ContentHost {
    var content: ContentLambda? = null
        private set

    /** Keeps the content and runs it with this host. */
    fun setContent(content: ContentLambda) {
        this.content = content
        content(this)
    }
}

class HostedContent(@JvmField val host: ContentHost, private val owners: ViewOwners) : LifecycleObserver {
    @JvmField var disposed = false
    @JvmField var lastContent: ContentLambda? = null
    @JvmField var lifecycle: LifecycleRef? = null

    fun setContent(content: ContentLambda) {
        TaskDispatcher(this, content, 7).invoke(owners)
    }

    fun dispose() {
        disposed = true
    }

    override fun onStateChanged(state: LifecycleState) {
        if (state == LifecycleState.DESTROYED) {
            dispose()
        } else if (!disposed && state >= LifecycleState.CREATED) {
            lastContent?.let { setContent(it) }
        }
    }
}

/** Mode 19 sets the composition's lifecycle and registers the composition as its observer. */
class DeferredAction(private val composition: HostedContent, private val lifecycle: LifecycleRef, private val mode: Byte) : Runnable {
    override fun run() {
        composition.lifecycle = lifecycle
        lifecycle.addObserver(composition)
    }
}
