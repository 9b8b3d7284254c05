/*
 * Callback taking a list position and the key first reported for it.
 */
package app.list;

public interface OnUniqueKeyListener {
    void onUniqueKey(int position, String key);
}
