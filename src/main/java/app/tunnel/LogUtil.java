package app.tunnel;

import java.util.logging.Logger;

/** TEMP tunnel placeholder: the real one comes with app.tunnel from another branch. */
public final class LogUtil {
    private LogUtil() {
    }

    public static Logger getLogger(Class<?> type) {
        return Logger.getLogger(type.getName());
    }
}
