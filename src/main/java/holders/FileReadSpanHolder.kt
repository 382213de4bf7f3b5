package holders

import io.sentry.SentryOptions
import io.sentry.Span
import java.io.File
import java.io.FileInputStream

/** What a tracked file stream needs: the file, the "file.read" span, the stream it reads and the options. */
class FileReadSpanHolder(
    @JvmField val kind: Int,
    @JvmField val file: File?,
    @JvmField val span: Span?,
    @JvmField val delegate: FileInputStream,
    @JvmField val options: SentryOptions
)
