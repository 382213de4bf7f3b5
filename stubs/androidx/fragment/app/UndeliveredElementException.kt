// Stand-in for the app build's undelivered-element exception.
package androidx.fragment.app

class UndeliveredElementException(message: String, cause: Throwable) : RuntimeException(message, cause)
