/*
 * Mode 1 of TaskDispatcher attaches a view through the app's ViewAttachment and hands back a
 * DisposeCallback that detaches it.
 */
package unnamed

import android.view.View

interface ViewAttachment {
    fun attach(view: View)
    fun detach(view: View)
}

/** The argument of the attach effect. */
class EffectScope

class DisposeCallback(private val attachment: ViewAttachment, private val view: View, val mode: Byte) {
    fun dispose() = attachment.detach(view)
}
