/*
 * Feeds PlanAdapter hand-built subscription offers and reads back each bound button's text and the
 * token its click reports. Each bind makes a fresh view holder, binds one position and clicks it,
 * so the listener's list records tokens in bind order.
 */
package app.plans;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import app.main.PlanSelectionListener;
import model.ServerEntry;

/** The plan button's text from an offer's first pricing phase and its ISO-8601 billing period. */
@RunWith(RobolectricTestRunner.class)
public class PlanAdapterTest {
    /**
     * Tokens passed to onCountrySelected, one per click.
     */
    private final List<String> chosen = new ArrayList<>();

    /** The billing store has only its own catalogue; other periods are made as its offers are. */
    private static ProductDetails.SubscriptionOfferDetails offer(String token, String price, String period) throws Exception {
        // A pricing phase is built from price, currency code and ISO-8601 period in that argument
        // order; setAccessible is needed because these constructors are not public.
        Constructor<ProductDetails.PricingPhase> phase = ProductDetails.PricingPhase.class.getDeclaredConstructor(String.class, String.class, String.class);
        phase.setAccessible(true);
        ProductDetails.PricingPhase[] phases = {phase.newInstance(price, "USD", period)};
        Constructor<ProductDetails.SubscriptionOfferDetails> details = ProductDetails.SubscriptionOfferDetails.class.getDeclaredConstructor(String.class, ProductDetails.PricingPhase[].class);
        details.setAccessible(true);
        return details.newInstance(token, phases);
    }

    private String bind(PlanAdapter adapter, int position) {
        // A bare FrameLayout serves as the parent the holder's view is inflated against.
        PlanAdapter.PlanViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, position);
        // Clicking runs the listener, adding this offer's token to chosen.
        holder.button.performClick();
        return ((TextView) holder.button).getText().toString();
    }

    @Test
    public void monthsComeBeforeYearsAndOtherPeriodsLeaveTheButtonBlank() throws Exception {
        List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
        offers.add(offer("quarter", "$12.99", "P3M"));
        offers.add(offer("two-years", "$89.99", "P2Y"));
        offers.add(offer("year-and-half", "$59.99", "P1Y6M"));
        offers.add(offer("week", "$1.99", "P1W"));
        PlanAdapter adapter = new PlanAdapter(offers, new PlanSelectionListener() {
            public void onCountryClick(String country, ServerEntry plan) {}
            public void onCountryFocus(String country, ServerEntry plan) {}
            public void onSelectPlan(ServerEntry plan) {}
            public void onCountrySelected(String offerToken) { chosen.add(offerToken); }
            public void onFocusUp() {}
            public void onFocusDown() {}
        });
        // Price and currency code are joined without a space, and the period P3M reads as "3
        // Month".
        assertEquals("$12.99USD for 3 Month", bind(adapter, 0));
        assertEquals("$89.99USD for 2 Year", bind(adapter, 1));
        // For P1Y6M only the month part shows, so months are read before years; P1W has neither
        // part and leaves the text empty.
        assertEquals("$59.99USD for 6 Month", bind(adapter, 2));
        assertEquals("", bind(adapter, 3));
        // A click hands on the offer's token, which the billing flow takes.
        assertEquals("[quarter, two-years, year-and-half, week]", chosen.toString());
    }
}
