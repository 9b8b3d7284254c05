/*
 * Tests two model rules. The first is how an account status string becomes a status type and a UI
 * state, including days left until expiry. The second is how a config app decoded from JSON
 * becomes a catalogue ServerEntry. Each test builds its models directly, or decodes them with the
 * kotlinx serialization default Json, and asserts the results.
 */
package com.zentetra.vpn.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import account.AccountModels.AccountStatusType;
import com.zentetra.vpn.data.model.configuration.ConfigModels;
import kotlinx.serialization.json.Json;
import model.ServerEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the status and catalogue jobs rest on: reading an account status, turning a config app into a catalogue entry. */
@RunWith(RobolectricTestRunner.class)
public class VpnModelsTest {

    @Test
    public void accountStatusIsReadCaseInsensitivelyAndUnknownTextShowsAsLoading() {
        StatusModels.AccountStatus trial = new StatusModels.AccountStatus("in_trial", null, null, null, null);
        // Lower-case "in_trial" still maps to IN_TRIAL, so matching ignores case.
        assertEquals(AccountStatusType.IN_TRIAL, trial.parseStatus());

        StatusModels.AccountStatus unknown = new StatusModels.AccountStatus("gold", null, "7", true, true);
        // Unknown text parses to null, but the UI state maps that null to LOADING and still
        // carries the code "7".
        assertNull(unknown.parseStatus());
        assertEquals(AccountStatusType.LOADING, unknown.toUiState().getStatus());
        assertEquals("7", unknown.toUiState().getCode());

        StatusModels.AccountStatus missing = new StatusModels.AccountStatus(null, null, null, null, null);
        // A missing status parses straight to LOADING rather than to null. With every field null,
        // the UI state reports not linked.
        assertEquals(AccountStatusType.LOADING, missing.parseStatus());
        assertFalse(missing.toUiState().isLinked());
    }

    @Test
    public void daysUntilExpiryTruncatesTowardZero() {
        // The expiry is passed as a string of epoch seconds, so now is taken in seconds too.
        long now = System.currentTimeMillis() / 1000;
        // At 36 hours ahead, 1.5 days truncates to 1. At 12 hours past, -0.5 days truncates to 0,
        // not the -1 that flooring would give.
        assertEquals(1, new StatusModels.AccountStatus("ACTIVE", Long.toString(now + 36 * 3600), null, null, null).daysUntilExpiry());
        assertEquals(0, new StatusModels.AccountStatus("ACTIVE", Long.toString(now - 12 * 3600), null, null, null).daysUntilExpiry());
    }

    @Test
    public void aConfigAppBecomesACatalogueEntry() {
        String json = "{\"appName\":\"Stream\",\"service_id\":4,\"payment_category\":\"Free\",\"portable\":false,"
                + "\"genre\":[\"Movies\",\"Sport\"],\"ProxyCountries\":[\"US\",\"GB\"],"
                + "\"MarketPlaces\":[{\"countries\":[\"US\",null],\"packageName\":\"a.pkg\"},{\"countries\":[\"US\"],\"packageName\":\"b.pkg\"}]}";
        ConfigModels.ConfigApp app = Json.Default.decodeFromString(ConfigModels.ConfigApp.Companion.serializer(), json);
        ServerEntry entry = app.buildRequest();

        assertEquals(4, entry.getServiceId());
        // The category "Free" is capitalised, and the assertion requires it to be treated as paid.
        assertTrue("only the exact word free is free", entry.isPaid());
        assertEquals(2, entry.getCountries().size());
        assertFalse(entry.getInstalled());
        // US appears in both marketplaces, and the later entry's package wins.
        assertEquals("b.pkg", entry.getCountryPackages().get("US"));
        // A null country in a marketplace's list is stored under the empty-string key.
        assertEquals("a.pkg", entry.getCountryPackages().get(""));
    }
}
