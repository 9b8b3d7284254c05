/*
 * Checks the deep-link router that BeaconActivity.open starts for a screen selector. A plain host
 * activity calls open, and the test checks that the fired intent targets CustomNavigateActivity.
 * It then builds the router from that intent and runs the main looper until the router finishes.
 * The intent the router started last is returned so each test can check the destination screen and
 * its extras.
 */
package com.melvinia.beacon.internal.ui.domain.navigate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.mock.BeaconApiSettings;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector;
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity;
import com.melvinia.beacon.ui.BeaconActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.supportapi.SupportApiServer;

/** The deep-link screen as the SDK's entry starts it: each selector opens its screen and the router closes. */
@RunWith(RobolectricTestRunner.class)
public class CustomNavigateActivityTest {

    private SupportApiServer server;

    @Before
    public void start() throws Exception {
        server = new SupportApiServer();
        BeaconApiSettings.baseUrl = server.baseUrl();
        Beacon.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.close();
    }

    /** Opens the router the way BeaconActivity.open(context, signature, selector) does, then waits for the screen it starts. */
    private Intent navigate(BeaconScreenSelector selector) throws InterruptedException {
        // open needs an activity to start from, and a bare Activity is enough.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Passes an empty signature.
        BeaconActivity.open(host, "", selector);
        Intent routed = shadowOf(host).getNextStartedActivity();
        assertEquals(CustomNavigateActivity.class.getName(), routed.getComponent().getClassName());
        CustomNavigateActivity router = Robolectric.buildActivity(CustomNavigateActivity.class, routed).setup().get();
        ShadowActivity shadow = shadowOf(router);
        // Polls up to 250 times with a 20 ms sleep, about five seconds in all. Each pass runs the
        // main looper's pending work so the router can finish.
        for (int i = 0; i < 250 && !router.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The router must have closed itself after starting its destination.
        assertTrue(router.isFinishing());
        // Returns the last intent the router started, which is its destination.
        return shadow.getNextStartedActivity();
    }

    @Test
    public void anArticleSelectorOpensTheArticleAndAskOpensTheContactForm() throws Exception {
        Intent article = navigate(new BeaconScreenSelector.Article("a2"));
        assertEquals(BeaconArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("a2", article.getStringExtra("com.melvinia.beacon.ARTICLE_ID"));

        // Ask is a singleton selector, reached through INSTANCE.
        Intent ask = navigate(BeaconScreenSelector.Ask.INSTANCE);
        // The contact form is matched by its class name as a string.
        assertEquals("com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity",
                ask.getComponent().getClassName());
    }
}
