/*
 * Gives key-event helpers access to the host's default key dispatch.
 */
package viewcompat

import android.view.KeyEvent

/** Implemented by the host Activity: dispatches a key event the way the platform would. */
interface KeyEventDispatcher {
    fun superDispatchKeyEvent(event: KeyEvent): Boolean
}
