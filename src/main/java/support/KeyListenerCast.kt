/*
 * Narrows a stored tag entry; an entry of any other type fails with ClassCastException.
 */
package support

import android.view.View

object KeyListenerCast {
    /** The listeners kept under R.id.tag_unhandled_key_listeners are key listeners. */
    @JvmStatic
    fun cast(listener: Any?): View.OnKeyListener = listener as View.OnKeyListener
}
