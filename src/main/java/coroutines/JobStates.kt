/*
 * Holds the job state values. ActiveState is a singleton compared by identity, and the two
 * completed forms are final states.
 */
package coroutines

/** The state of a job that runs and has not been cancelled. */
class ActiveState private constructor() {
    companion object {
        @JvmField
        val INSTANCE = ActiveState()
    }
}

/** The state of a job that was cancelled while its body still runs. */
class Finishing(@JvmField val rootCause: Throwable?) {
    val isCancelling: Boolean
        get() = rootCause != null
}

class CompletedExceptionally(@JvmField val cause: Throwable)

class CompletedState(@JvmField val result: Any?, @JvmField val resumeToken: Any? = null)
