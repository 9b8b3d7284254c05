/*
 * The two values a SelectTab action can carry: ANSWER and ASK.
 */
package app.beacon.home;

public enum HomeTab {
    ANSWER, ASK
}
