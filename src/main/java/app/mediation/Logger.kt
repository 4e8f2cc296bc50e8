package app.mediation

/** Writes to Android's log through the SDK's debug logger. */
class Logger {
    fun log(message: String) {
        com.fyber.fairbid.internal.Logger.debug(message)
    }

    fun logFormat(format: String, vararg args: Any?) {
        log(String.format(format, *args))
    }
}
