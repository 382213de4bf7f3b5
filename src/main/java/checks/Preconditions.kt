/*
 * Throws NullPointerException carrying the given message when the reference is null, and does
 * nothing otherwise.
 */
package checks

object Preconditions {
    @JvmStatic
    fun requireNonNull(reference: Any?, message: String) {
        if (reference == null) {
            throw NullPointerException(message)
        }
    }
}
