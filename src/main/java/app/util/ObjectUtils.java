/*
 * Generic identity function that returns its argument unchanged, keeping its static type.
 */
package app.util;

public final class ObjectUtils {

    public static final <T> T identity(T obj) {
        return obj;
    }
}
