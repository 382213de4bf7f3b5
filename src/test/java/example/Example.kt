/*
 * Calls AppUtils the way an app would under Robolectric and prints each result.
 * AppUtils.appContext is set to the Robolectric application first, before any other call.
 * ResultWriter subclasses AppUtils and gives its overridable members null results or empty bodies,
 * so it can call taskResultToJson. The JSON and hex calls are round trips: the output of one call
 * is fed into its counterpart.
 */
package example

import app.util.AppUtils
import listeners.Listener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import results.TaskResult

/** Uses AppUtils as an app would and prints what it returns. Run it as the README says. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * The overrides return null or do nothing, so the printed JSON comes from taskResultToJson and
     * the TaskResult alone.
     */
    class ResultWriter : AppUtils() {
        override fun resolveValue(): Any? = null
        override fun parseList(taskIdFilter: String?, resultTypeFilter: List<String?>?): List<*>? = null
        override fun onLayoutChanged(left: Float, top: Float, listener: Listener?) {}
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        AppUtils.appContext = context
        val json = ResultWriter().taskResultToJson(TaskResult(1, 7, 1_700_000_000_000, "download", "speed", "https://example.test/up"))
        println("taskResultToJson: $json")
        // The JSON string is parsed back, so the two printed lines can be compared by eye.
        println("taskResultFromJson: ${AppUtils.taskResultFromJson(json)}")
        println("getVersionCode: ${AppUtils.getVersionCode(context)}, getTargetSdkVersion: ${AppUtils.getTargetSdkVersion(context)}")
        println("isNetworkConnected: ${AppUtils.isNetworkConnected(context)}")
        // "c0ffee" becomes three bytes, and those bytes are turned back into hex characters.
        println("toHexChars: ${String(AppUtils.toHexChars(AppUtils.hexToBytes("c0ffee")))}")
        println("mapNetworkType(13): ${AppUtils.mapNetworkType(13)}, mapNetworkGeneration(15): ${AppUtils.mapNetworkGeneration(15)}")
    }
}
