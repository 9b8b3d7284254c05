package beacon.sdk.core.internal.data.util.format

import java.util.Locale

/** A file size for people to read: bytes, KB or MB (1024 steps), one decimal above bytes. */
object FileSizes {
    fun format(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }
}
