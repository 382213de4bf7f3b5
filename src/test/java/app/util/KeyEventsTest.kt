package app.util

import android.app.Activity
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import viewcompat.KeyEventDispatcher

@RunWith(RobolectricTestRunner::class)
class KeyEventsTest {
    class HostActivity : Activity(), KeyEventDispatcher {
        var pressed = 0

        override fun dispatchKeyEvent(event: KeyEvent): Boolean =
            AppUtils.preDispatchKeyEvent(this, window.decorView, this, event)

        override fun superDispatchKeyEvent(event: KeyEvent): Boolean = super.dispatchKeyEvent(event)

        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
            pressed = keyCode
            return true
        }
    }

    @Test
    fun keyEventsReachTheHostThroughSuperDispatchKeyEvent() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)
        assertTrue(activity.dispatchKeyEvent(down))
        assertEquals(KeyEvent.KEYCODE_A, activity.pressed)
        assertFalse(AppUtils.preDispatchKeyEvent(null, null, activity, down))
        assertFalse(AppUtils.dispatchUnhandledKeyEvent(activity.window.decorView, down))
    }
}
