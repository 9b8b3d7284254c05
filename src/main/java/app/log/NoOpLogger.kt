package app.log

/**
 * Level NONE only satisfies the base constructor; write drops anything that passes.
 */
class NoOpLogger : Logger2(LogLevel.NONE) {
    override fun write(level: LogLevel, msg: String) {
        // Intentionally discards every message
    }
}
