// Stand-in for the app build's undelivered-element exception (a shrunk class name).
package androidx.fragment.app

class b0_2(message: String, cause: Throwable) : RuntimeException(message, cause)
