// Stand-in for the monitoring SDK's hub, its spans and options (only the members that the app calls).
package io.sentry

/** The process's hub: its transaction and active span stay null until a caller sets them. */
class o2_2 {
    @JvmField
    var transaction: Span? = null

    @JvmField
    var activeSpan: Span? = null

    private val options = SentryOptions()

    fun g(): Span? = transaction

    fun l(): Span? = activeSpan

    fun w(): SentryOptions = options

    companion object {
        private val hub = o2_2()

        @JvmStatic
        fun h(): o2_2 = hub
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
    fun i(op: String): Span = Span(op).also { synchronized(children) { children.add(it) } }

    fun setData(key: String, value: Any?) {
        data[key] = value
    }

    fun finish() {
        finished = true
    }
}

class SentryOptions
