/*
 * Six states of the rating flow, from IDLE to RATING_SENT.
 */
package chat.rating;

public enum RatingStatus {
    IDLE,
    RATING,
    ADDING_FEEDBACK_COLLAPSED,
    ADDING_FEEDBACK_EXPANDED,
    RATING_SKIPPED,
    RATING_SENT
}
