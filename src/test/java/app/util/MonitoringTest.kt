/*
 * Tests logTypeMismatch, readLongFromFile and three file-stream wrappers against the monitoring
 * stubs. TemporaryFolder provides fresh files and deletes them after each test. The stream test
 * makes a span the hub's active span, so every wrapped stream starts a child span under it, and
 * clears it in finally because the hub is a process-wide singleton.
 */
package app.util

import app.util.AppUtils.Companion.newTrackedFileStream
import app.util.AppUtils.Companion.wrapFileDescriptorStream
import app.util.AppUtils.Companion.wrapFileStreamWithPath
import io.sentry.HubAdapter
import io.sentry.ILogger
import io.sentry.SentryLevel
import io.sentry.Span
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.FileInputStream
import java.io.InputStream

class MonitoringTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun logTypeMismatchNamesBothTypes() {
        val lines = ArrayList<String>()
        val logger = object : ILogger {
            override fun log(level: SentryLevel, message: String, vararg args: Any?) {
                // The message is formatted with its arguments, so the assertion checks the final
                // text.
                lines.add("$level " + message.format(*args))
            }
        }
        AppUtils.logTypeMismatch(logger, Integer::class.java, "text")
        AppUtils.logTypeMismatch(logger, Integer::class.java, null)
        // A null value is named "Hint" in place of a class name, and both lines are logged at
        // DEBUG.
        assertEquals(listOf("DEBUG java.lang.String is not java.lang.Integer", "DEBUG Hint is not java.lang.Integer"), lines)
    }

    @Test
    fun readLongFromFileGivesTheNumberOrMinusOne() {
        val file = folder.newFile()
        // " 42\nrest" parses to 42, so the leading space is accepted and the text after the first
        // line is ignored.
        file.writeText(" 42\nrest")
        assertEquals(42L, AppUtils.readLongFromFile(file.path))
        file.writeText("abc")
        // Text that is not a number and a file that does not exist both give -1 instead of
        // throwing.
        assertEquals(-1L, AppUtils.readLongFromFile(file.path))
        assertEquals(-1L, AppUtils.readLongFromFile(folder.root.resolve("missing").path))
    }

    @Test
    fun trackedStreamsReadTheFileAndRecordTheBytesOnTheirSpan() {
        val file = folder.newFile()
        // At 10,000 bytes the file is larger than the 8192-byte copy buffer that readBytes uses,
        // so the count must add up over at least two read calls (8192 + 1808).
        val content = ByteArray(10_000) { it.toByte() }
        file.writeBytes(content)
        val parent = Span("parent")
        // Platform.isAndroid is false on the JVM, so the stream stub takes activeSpan as the
        // parent, not transaction.
        HubAdapter.getInstance().activeSpan = parent
        try {
            val wrappers = listOf<(FileInputStream) -> InputStream>(
                { it.newTrackedFileStream(file) },
                { it.wrapFileDescriptorStream(it.fd) },
                { it.wrapFileStreamWithPath(file.path) }
            )
            for (wrap in wrappers) {
                // Each wrapper gets a fresh FileInputStream; use closes it, and closing finishes
                // the span and records the byte count.
                assertArrayEquals(content, wrap(FileInputStream(file)).use { it.readBytes() })
                // The last child is the span started by the wrapper just used.
                val child = parent.children.last()
                assertEquals("file.read", child.operation)
                assertTrue(child.finished)
                assertEquals(content.size.toLong(), child.data["bytes_read"])
            }
            // Each of the three wrappers must start exactly one child span.
            assertEquals(3, parent.children.size)
        } finally {
            HubAdapter.getInstance().activeSpan = null
        }
    }
}
