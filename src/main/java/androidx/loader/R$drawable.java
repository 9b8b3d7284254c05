/*
 * Holds integer constants naming the notification drawables, so code in this package can look them
 * up by field name; nothing here runs or keeps state.
 */
package androidx.loader;

public final class R$drawable {
    /**
     * The twelve values run one after another in name order and match the identically named fields
     * in the other three classes, so editing one copy alone makes the packages disagree.
     */
    public static final int notification_action_background = 0x7f070130;
    public static final int notification_bg = 0x7f070131;
    public static final int notification_bg_low = 0x7f070132;
    public static final int notification_bg_low_normal = 0x7f070133;
    public static final int notification_bg_low_pressed = 0x7f070134;
    public static final int notification_bg_normal = 0x7f070135;
    public static final int notification_bg_normal_pressed = 0x7f070136;
    public static final int notification_icon_background = 0x7f070137;
    public static final int notification_template_icon_bg = 0x7f070138;
    public static final int notification_template_icon_low_bg = 0x7f070139;
    public static final int notification_tile_bg = 0x7f07013a;
    public static final int notify_panel_notification_icon_bg = 0x7f07013b;

    /**
     * The private constructor means no instance can be made; only the static fields are of use.
     */
    private R$drawable() {
    }
}
