package app.attachment;

/**
 * Beacon screen colors: a settable primary color plus text and dark colors.
 */
public interface Theme {

    int getPrimaryColor();

    void setPrimaryColor(final int color);

    int getTextColor();

    int getDarkColor();

}
