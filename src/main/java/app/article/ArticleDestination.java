/*
 * Defines message outcome types; the one nested case, StartDestination, carries no data and is
 * shared through its INSTANCE field.
 */
package app.article;

import mvi.MessageOutcome;

public abstract class ArticleDestination implements MessageOutcome {
    public static final class StartDestination extends ArticleDestination {
        public static final StartDestination INSTANCE = new StartDestination();

        public StartDestination() {
            super();
        }
    }

    public ArticleDestination() {
    }
}
