// Stand-in for the monitoring SDK's platform check.
package io.sentry.util

object Platform {
    /** Whether this runs on Android's own runtime. */
    @JvmField
    val isAndroid: Boolean = System.getProperty("java.vendor") == "The Android Project"
}
