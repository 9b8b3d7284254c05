/*
 * Filters messages by a minimum level: log, and through it debug, info and error, calls the
 * subclass's write only when the stored level is at most the message's level.
 */
package app.log

abstract class Logger2(private var level: LogLevel) {

    fun isLoggable(lvl: LogLevel): Boolean {
        return (level <= lvl)
    }

    fun getLevel(): LogLevel = level

    fun log(lvl: LogLevel, msg: String) {
        if (isEnabled(lvl)) write(lvl, msg)
    }

    fun isEnabled(lvl: LogLevel) = level <= lvl


    fun debug(msg: String) = log(LogLevel.DEBUG, msg)
    abstract fun write(level: LogLevel, msg: String)
    fun error(msg: String) = log(LogLevel.ERROR, msg)
    fun info(msg: String) = log(LogLevel.INFO, msg)

}
