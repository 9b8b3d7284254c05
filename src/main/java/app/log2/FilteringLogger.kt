package app.log2

import app.log.LogLevel
import app.log.Logger2

class FilteringLogger(level: LogLevel) : Logger2(level) {
    override fun write(level: LogLevel, msg: String) {
        // Writes only when the threshold from getLevel() is at or below this message's level.
        if (getLevel() <= level) logMessage(msg, level)
    }


    private fun logMessage(msg: String, level: LogLevel) {
        when (level) {
            LogLevel.DEBUG -> Unit
            LogLevel.INFO -> Unit
            LogLevel.ERROR -> Unit
            else -> Unit
        }
    }
}
