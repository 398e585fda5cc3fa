/*
 * Checks that the app's rate sync stores the rates of the data file in shared preferences, for the
 * default European Central Bank converter and for Fixer Io and Exchange Rate Api once chosen with
 * a token. Each test writes preferences first, then launches the activity or clicks the sync menu
 * item, and compares what the sync stored with rates read straight from DATA_FILE. Failure cases
 * check the toast text and that the rates preference was never written.
 */
package com.fenvavia.yarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class SyncTest extends AppTest {

    /**
     * commit() writes synchronously, so the converter and token are stored before the test goes on
     * to launch.
     */
    private void choose(String converter, String token) {
        mPrefs.edit()
                .putString(mContext.getString(R.string.pref_rate_converter), converter)
                .putString(mContext.getString(R.string.pref_token), token)
                .commit();
    }

    private Map<String, Double> storedRates() {
        Map<String, Double> rates = new TreeMap<>();
        // Expects comma-separated entries such as USD:1.049, each becoming USD -> 1.049; the
        // preference must already be set, since split on a null value throws.
        for (String entry : pref(R.string.pref_available_currencies).split(",")) {
            rates.put(entry.split(":")[0], Double.valueOf(entry.split(":")[1]));
        }
        return rates;
    }

    private static Map<String, Double> dataFileRates() throws Exception {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE))) {
            data.load(reader);
        }
        Map<String, Double> rates = new TreeMap<>();
        // EUR is added at 1.0 as the base the rates are quoted against; the three-letter filter
        // below skips other keys such as date and keys, as RateServer does.
        rates.put("EUR", 1.0);
        for (String name : data.stringPropertyNames()) {
            if (name.matches("[A-Z]{3}")) {
                rates.put(name, Double.valueOf(data.getProperty(name)));
            }
        }
        return rates;
    }

    private Activity assertSyncs(String website) throws Exception {
        Activity activity = launch();

        assertNull(latestToast());
        assertEquals(dataFileRates(), storedRates());
        // This literal must equal the date property of the data file that RateServer serves.
        assertEquals("2026-12-14", pref(R.string.pref_rate_converter_last_update_date));
        assertEquals(website, pref(R.string.pref_rate_converter_web_site));
        press(activity, "1");
        // After pressing 1, each row shows that amount converted, so the USD and JPY figures hold
        // only while the data file keeps those rates.
        assertEquals("EUR=1 USD=1.049 JPY=161.23", rows(activity));
        return activity;
    }

    @Test
    public void europeanCentralBankSyncsAtStartupAndFromMenu() throws Exception {
        Activity activity = assertSyncs(new EuropeanCentralBank().getWebsite());

        // Removing the stored list first makes the next check prove that the menu sync wrote it
        // again, not the startup sync.
        mPrefs.edit().remove(mContext.getString(R.string.pref_available_currencies)).commit();
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        idle();
        assertEquals(dataFileRates(), storedRates());
    }

    @Test
    public void fixerIoSyncsWithAcceptedToken() throws Exception {
        // demo-key has to appear in the keys property of the data file, or the server answers with
        // invalid_access_key.
        choose("Fixer Io", "demo-key");
        assertSyncs("https://fixer.io/");
    }

    @Test
    public void exchangeRateApiSyncsWithAcceptedToken() throws Exception {
        choose("Exchange Rate Api", "demo-key");
        assertSyncs("http://exchangeratesapi.io/");
    }

    @Test
    public void errorReplyShowsServiceTextAndTokenField() throws Exception {
        // wrong-key is not among the data file's keys, so the toast carries the service's info
        // text for invalid_access_key.
        choose("Exchange Rate Api", "wrong-key");
        launch();
        assertEquals("The access key supplied is not valid.", latestToast());

        // An empty token reaches the server as a missing or empty access_key, which gives the
        // missing_access_key reply.
        choose("Fixer Io", "");
        launch();
        assertEquals("No access key was supplied: add access_key=YOUR_KEY.", latestToast());
        // Neither failed reply may leave any rates behind.
        assertNull(pref(R.string.pref_available_currencies));
        assertTrue(open(openSettings(), R.string.title_rate_converter)
                .findPreference(mContext.getString(R.string.pref_token)).isVisible());
    }

    @Test
    public void connectivityChecksStopTheSync() throws Exception {
        setNetwork(true, false);
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).addNetwork(ShadowNetwork.newInstance(3), null);
        Activity activity = launch();
        // This wifi error depends on pref_sync_wifi_only still being on; the test only turns it
        // off further down.
        assertEquals(mContext.getString(R.string.error_wifi_not_connected), latestToast());
        assertNull(pref(R.string.pref_available_currencies));

        setNetwork(false, false);
        mPrefs.edit().putBoolean(mContext.getString(R.string.pref_sync_wifi_only), false).commit();
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        // The toast is checked without idle(), while rates below are only checked after idle().
        assertEquals(mContext.getString(R.string.error_no_connection), latestToast());

        setNetwork(true, false);
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        idle();
        assertEquals(dataFileRates(), storedRates());
    }
}
