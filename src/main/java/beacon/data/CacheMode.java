/*
 * Three cache mode constants; the enum has no fields or methods.
 */
package beacon.data;

public enum CacheMode {
    CACHE,
    REMOTE_ONLY,
    DEFAULT
}
