/*
 * Offers unhandled key events to listeners stored as view tags, searching the view tree depth
 * first. It remembers which view took each pressed key in a manager tagged on the starting view.
 */
package viewcompat

import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import meteor.test.and.grade.internet.connection.speed.R
import support.KeyListenerCast
import java.lang.ref.WeakReference

object KeyEventHelper {
    /**
     * Offers the event to the unhandled-key listeners on view and its descendants. On a key-down
     * that one takes, that view becomes the key's target, so that the key-up finds it.
     */
    @JvmStatic
    fun dispatchToView(view: View, event: KeyEvent): Boolean {
        val consumer = dispatchInOrder(view, event) ?: return false
        if (event.action == KeyEvent.ACTION_DOWN) {
            var manager = view.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyEventManager?
            if (manager == null) {
                manager = UnhandledKeyEventManager()
                view.setTag(R.id.tag_unhandled_key_event_manager, manager)
            }
            // Targets are keyed by key code and held weakly, so this map does not keep a recorded
            // view alive. A new press of the same key replaces the entry.
            val targets = manager.keyTargets ?: SparseArray<WeakReference<View>>().also { manager.keyTargets = it }
            targets.put(event.keyCode, WeakReference(consumer))
        }
        return true
    }

    private fun dispatchInOrder(view: View, event: KeyEvent): View? {
        if (view is ViewGroup) {
            // Children are tried from the last index down and before the view itself, so a child's
            // listener wins over its parent's.
            for (i in view.childCount - 1 downTo 0) {
                dispatchInOrder(view.getChildAt(i), event)?.let { return it }
            }
        }
        val listeners = view.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>? ?: return null
        // The last registered listener is offered the event first.
        for (i in listeners.indices.reversed()) {
            if (KeyListenerCast.cast(listeners[i]).onKey(view, event.keyCode, event)) return view
        }
        return null
    }
}
