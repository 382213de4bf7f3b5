/*
 * Robolectric tests of AppUtils.preDispatchKeyEvent and dispatchUnhandledKeyEvent. HostActivity
 * routes its dispatchKeyEvent through AppUtils and also implements KeyEventDispatcher, so the
 * normal path can return through superDispatchKeyEvent into Activity, where onKeyDown records the
 * key code. The second test sets SDK_INT to API 27 to take the pre-28 path for unhandled keys, and
 * restores the real value in finally.
 */
package app.util

import android.app.Activity
import android.os.Build
import android.view.KeyEvent
import android.view.View
import meteor.test.and.grade.internet.connection.speed.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import viewcompat.KeyEventDispatcher
import viewcompat.KeyEventHelper

@RunWith(RobolectricTestRunner::class)
class KeyEventsTest {
    class HostActivity : Activity(), KeyEventDispatcher {
        var pressed = 0

        /**
         * The activity, its decor view and the activity again are passed to AppUtils for every key
         * event.
         */
        override fun dispatchKeyEvent(event: KeyEvent): Boolean =
            AppUtils.preDispatchKeyEvent(this, window.decorView, this, event)

        /**
         * This calls the Activity implementation directly; calling the overridden dispatchKeyEvent
         * would loop back into AppUtils.
         */
        override fun superDispatchKeyEvent(event: KeyEvent): Boolean = super.dispatchKeyEvent(event)

        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
            pressed = keyCode
            // Returning true marks the key as handled, so dispatchKeyEvent reports true.
            return true
        }
    }

    @Test
    fun keyEventsReachTheHostThroughSuperDispatchKeyEvent() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)
        assertTrue(activity.dispatchKeyEvent(down))
        assertEquals(KeyEvent.KEYCODE_A, activity.pressed)
        // With a null first and second argument, preDispatchKeyEvent reports false.
        assertFalse(AppUtils.preDispatchKeyEvent(null, null, activity, down))
        // No listeners are tagged on the decor view, so nothing handles the event.
        assertFalse(AppUtils.dispatchUnhandledKeyEvent(activity.window.decorView, down))
    }

    @Test
    fun beforeApi28TheKeyUpReachesTheTrackedTargetsListener() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val decor = activity.window.decorView
        val seen = ArrayList<Int>()
        // The listener list is stored under the tag R.id.tag_unhandled_key_listeners; each
        // listener call records the event's action.
        decor.setTag(R.id.tag_unhandled_key_listeners, arrayListOf(View.OnKeyListener { _, _, e -> seen.add(e.action) }))
        val sdk = Build.VERSION.SDK_INT
        // ReflectionHelpers overwrites the final static SDK_INT; the finally block puts the real
        // value back so other tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        try {
            // The key-down goes first, through KeyEventHelper.dispatchToView, so the matching
            // key-up can then be routed to the listener.
            assertTrue(KeyEventHelper.dispatchToView(decor, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
            assertTrue(AppUtils.dispatchUnhandledKeyEvent(decor, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // The listener must see the down and then the up, in that order.
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), seen)
    }
}
