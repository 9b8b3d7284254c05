package app.attachment;

/**
 * Beacon screen colors: a settable primary color plus text and dark colors.
 */
public interface Theme {

    int getPrimaryColor();

    void setPrimaryColor(final int color);

    int getTextColor();

    int getDarkColor();

    /** The primary colour, as the screens' extensions name it. */
    default int primaryColour() {
        return getPrimaryColor();
    }

    /** The colour drawn on the primary colour: text, tab indicator. */
    default int accentColour() {
        return getTextColor();
    }

    /** The tint used instead of a primary colour too bright for a light background. */
    default int alternateColour() {
        return getDarkColor();
    }


    /** The header's and buttons' background: the primary colour. */
    default int getBackgroundColor() {
        return getPrimaryColor();
    }

    /** Icons on the primary colour take the text colour. */
    default int getIconColor() {
        return getTextColor();
    }
}
