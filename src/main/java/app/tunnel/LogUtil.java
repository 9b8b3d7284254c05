package app.tunnel;

import java.util.logging.Logger;

/** Loggers of the VPN service and the tunnel, named after their class. */
public final class LogUtil {
    private LogUtil() {}

    public static Logger getLogger(Class<?> type) {
        return Logger.getLogger(type.getName());
    }
}
