/*
 * Reports whether a view is currently attached to a window.
 */
package viewcompat

import android.view.View

object ViewCompat {
    @JvmStatic
    fun isAttached(view: View): Boolean = view.isAttachedToWindow
}
