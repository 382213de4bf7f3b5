// Stand-in for the monitoring SDK's tracked file stream (only the members that the app calls).
package io.sentry.instrumentation.file

import holders.FileReadSpanHolder
import io.sentry.HubAdapter
import io.sentry.util.Platform
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream

/** Reads through the holder's stream, counts the bytes, and finishes its span on close. */
class SentryFileInputStream(private val holder: FileReadSpanHolder, fd: FileDescriptor?) : FileInputStream(fd) {
    private var bytesRead = 0L

    constructor(holder: FileReadSpanHolder) : this(holder, holder.delegate.fd)

    override fun read(): Int = holder.delegate.read().also { if (it >= 0) bytesRead++ }

    override fun read(b: ByteArray): Int = read(b, 0, b.size)

    override fun read(b: ByteArray, off: Int, len: Int): Int =
        holder.delegate.read(b, off, len).also { if (it > 0) bytesRead += it }

    override fun close() {
        holder.delegate.close()
        holder.span?.setData("bytes_read", bytesRead)
        holder.span?.finish()
    }

    companion object {
        /** Starts a "file.read" span under the hub's current parent. */
        @JvmStatic
        fun init(file: File?, delegate: FileInputStream): FileReadSpanHolder {
            val hub = HubAdapter.getInstance()
            val parent = if (Platform.isAndroid) hub.transaction else hub.activeSpan
            return FileReadSpanHolder(1, file, parent?.startChild("file.read"), delegate, hub.options)
        }
    }
}
