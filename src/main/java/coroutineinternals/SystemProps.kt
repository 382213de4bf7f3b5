/*
 * Reads the JVM's available processor count once, when the object initialises.
 */
package coroutineinternals

object SystemProps {
    @JvmField
    val processorCount = Runtime.getRuntime().availableProcessors()
}
