/*
 * Checks that a failing rating job is logged rather than thrown. A Timber tree planted for the
 * test collects each message. The rating view model from Koin gets a SendRating event with no
 * rating chosen, and the test polls for up to five seconds, idling the main looper, until
 * something is logged. It then checks that the first message names the rating reducer and an
 * IllegalStateException.
 */
package app.state;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import app.chat.ChatTestServers;
import app.koin.KoinHolder;
import app.mvi.MviViewModel;
import chat.rating.RatingEffect;
import chat.rating.RatingEvent;
import chat.rating.RatingViewState;
import kotlin.jvm.JvmClassMappingKt;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.qualifier.QualifierKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import timber.log.Timber;

/** A reducer's failure in its background work is logged by the SDK's reducer exception handler, not thrown. */
@RunWith(RobolectricTestRunner.class)
public class ReducerErrorTest {
    /**
     * Messages only, added from whichever thread logs; tags, priorities and throwables are
     * dropped.
     */
    private final List<String> logged = new ArrayList<>();
    private final Timber.Tree tree = new Timber.Tree() {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            logged.add(message);
        }
    };
    private ChatTestServers servers;

    @After
    public void tearDown() throws Exception {
        // Uprooting stops the tree from collecting logs in later tests.
        Timber.uproot(tree);
        servers.chat.close();
        servers.support.close();
    }

    @Test
    public void sendingRatingWithNoneChosenIsLoggedByReducerHandler() throws Exception {
        servers = ChatTestServers.start((Application) RuntimeEnvironment.getApplication());
        Timber.plant(tree);
        MviViewModel<RatingEvent, RatingViewState, RatingEffect> panel = KoinHolder.INSTANCE.get().getKoin()
                .get(JvmClassMappingKt.getKotlinClass(MviViewModel.class), QualifierKt.named("CV_CHAT_RATING"), null);
        // An observer that ignores every state keeps the LiveData active while the event is
        // handled.
        panel.getStateLiveData().observeForever(state -> { });
        // no rating was chosen, so the rating job fails its null check on the reducers' dispatcher
        panel.dispatch(new RatingEvent.SendRating("no rating"));
        // Polls every 20 ms for at most five seconds; the assertion message prints whatever was
        // logged.
        long deadline = System.currentTimeMillis() + 5000;
        while (logged.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(logged.toString(), !logged.isEmpty()
                && logged.get(0).startsWith("Reducer \"ChatRatingReducer\" threw exception: java.lang.IllegalStateException"));
    }
}
