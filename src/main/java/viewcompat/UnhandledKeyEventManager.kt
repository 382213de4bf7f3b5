/*
 * A plain holder that KeyEventHelper creates on demand and stores as a view tag; both fields hold
 * weak references.
 */
package viewcompat

import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import java.lang.ref.WeakReference

/** Kept as a view tag: the last event seen there, and the view that took each pressed key. */
class UnhandledKeyEventManager {
    @JvmField
    var lastEvent: WeakReference<KeyEvent>? = null

    @JvmField
    var keyTargets: SparseArray<WeakReference<View>>? = null
}
