// Stand-in for the monitoring SDK's platform check.
package io.sentry.util

object d_2 {
    /** Whether this runs on Android's own runtime. */
    @JvmField
    val a: Boolean = System.getProperty("java.vendor") == "The Android Project"
}
