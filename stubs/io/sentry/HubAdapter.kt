// Stand-in for the monitoring SDK's hub, its spans and options (only the members that the app calls).
package io.sentry

/** The process's hub: its transaction and active span stay null until a caller sets them. */
class HubAdapter {
    @JvmField
    var transaction: Span? = null

    @JvmField
    var activeSpan: Span? = null

    @JvmField
    val options = SentryOptions()

    companion object {
        private val hub = HubAdapter()

        @JvmStatic
        fun getInstance(): HubAdapter = hub
    }
}

class Span(@JvmField val operation: String) {
    @JvmField
    val children = ArrayList<Span>()

    @JvmField
    val data = HashMap<String, Any?>()

    @Volatile
    @JvmField
    var finished = false

    /** Starts a child span. */
    fun startChild(op: String): Span = Span(op).also { synchronized(children) { children.add(it) } }

    fun setData(key: String, value: Any?) {
        data[key] = value
    }

    /**
     * Here finish only sets the flag; Sentry's Span.finish also records the span's end timestamp.
     */
    fun finish() {
        finished = true
    }
}

class SentryOptions
