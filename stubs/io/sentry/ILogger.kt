// Stand-in for the monitoring SDK's logger interface (only the member that the app calls).
package io.sentry

interface ILogger {
    fun log(level: SentryLevel, message: String, vararg args: Any?)
}

/**
 * Only DEBUG exists here; Sentry's SentryLevel also has INFO, WARNING, ERROR and FATAL.
 */
enum class SentryLevel {
    DEBUG
}
