/*
 * Used as a function object: 10 formats as "a" and is padded to "0a", while 255 gives "ff".
 */
package formatting

/** Formats one byte as two lower-case hex digits. */
class HexFormatter : (UByte) -> CharSequence {
    override fun invoke(value: UByte): CharSequence = value.toString(16).padStart(2, '0')

    companion object {
        @JvmField
        val INSTANCE = HexFormatter()
    }
}
