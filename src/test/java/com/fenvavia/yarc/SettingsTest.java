/*
 * Tests the settings activity: moving between the header and its sub-screens, rebuilding after the
 * app's statics are lost, the theme and force-black options, choosing a rate converter and its
 * token, and the Wi-Fi-only sync switch. Rate converter changes are made as the list dialog would
 * make them, through pick. The converter screen's values come from preferences that a sync writes,
 * so several tests sync first by launching the main screen.
 */
package com.fenvavia.yarc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends AppTest {

    private static Preference find(PreferenceFragmentCompat screen, int key) {
        return screen.findPreference(screen.getString(key));
    }

    /** Picks a value as the preference's dialog would. */
    private static void pick(ListPreference preference, String value) {
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
        idle();
    }

    @Test
    public void subScreensOpenWithTitlesAndReturn() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals("Settings", settings.getTitle());
        assertEquals("Theme", find(fragment(settings), R.string.pref_theme).getTitle());

        open(settings, R.string.title_rate_converter);
        assertEquals("Rate converter", settings.getTitle());
        // Up returns to the header and restores its title.
        assertTrue(settings.onSupportNavigateUp());
        idle();
        assertEquals("Settings", settings.getTitle());

        PreferenceFragmentCompat about = open(settings, R.string.title_about);
        assertEquals("About", settings.getTitle());
        assertEquals("YARC", about.getPreferenceScreen().getPreference(0).getTitle());
        assertEquals("Version 1.0", about.getPreferenceScreen().getPreference(0).getSummary());
        // Back also returns to the header, with the theme-dependent force-black entry shown again.
        settings.onBackPressed();
        idle();
        assertEquals("Settings", settings.getTitle());
        assertTrue(find(fragment(settings), R.string.pref_force_black).isVisible());
    }

    @Test
    public void rateConverterScreenComesBackAfterProcessDeath() throws Exception {
        launch();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        open(controller.get(), R.string.title_rate_converter);
        // The static is cleared as it would be in a new process, so the recreated activity has to
        // rebuild its state.
        ReflectionHelpers.setStaticField(SettingsActivity.class, "mSharedPreference", null);
        controller.recreate();
        idle();

        assertEquals("Rate converter", controller.get().getTitle());
        // The last update date is read back from what the launch's sync stored.
        assertEquals("2026-12-14", find(fragment(controller.get()), R.string.pref_rate_converter_last_update_date).getSummary());
    }

    /**
     * A new main activity is launched so the current night mode and force-black setting are
     * applied to its theme.
     */
    private int windowBackground() throws Exception {
        TypedValue value = new TypedValue();
        launch().getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        return value.data;
    }

    @Test
    public void themeSetsNightModeAndForceBlack() throws Exception {
        SettingsActivity settings = openSettings();
        ListPreference theme = (ListPreference) find(fragment(settings), R.string.pref_theme);
        Preference forceBlack = find(fragment(settings), R.string.pref_force_black);

        // Light sets night mode off and hides force black, which matters only in the dark theme.
        pick(theme, mContext.getString(R.string.theme_light));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(forceBlack.isVisible());

        pick(theme, mContext.getString(R.string.theme_dark));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(forceBlack.isVisible());
        assertTrue(windowBackground() != Color.BLACK);

        // Force black is read when a theme is applied, so the next launched activity's background
        // turns black.
        mPrefs.edit().putBoolean(mContext.getString(R.string.pref_force_black), true).commit();
        assertEquals(Color.BLACK, windowBackground());
    }

    @Test
    public void rateConverterScreenChangesSourceAndToken() throws Exception {
        SettingsActivity settings = openSettings();
        PreferenceFragmentCompat screen = open(settings, R.string.title_rate_converter);
        ListPreference converter = (ListPreference) find(screen, R.string.pref_rate_converter);
        // These entry values must equal the converters' getName() strings, because
        // CurrencyRateConverter chooses its converter by exact match.
        assertArrayEquals(new String[]{"EuropeanCentralBank", "Fixer Io", "Exchange Rate Api"}, converter.getEntryValues());
        assertEquals("2026-12-14", find(screen, R.string.pref_rate_converter_last_update_date).getSummary());
        // The ECB needs no token, so the token field is hidden.
        assertFalse(find(screen, R.string.pref_token).isVisible());
        String website = new EuropeanCentralBank().getWebsite();
        find(screen, R.string.pref_rate_converter_web_site).performClick();
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(website, view.getDataString());

        // A saved token, to show that switching converters removes it.
        mPrefs.edit().putString(mContext.getString(R.string.pref_token), "old-key").commit();
        idle();
        // Switching clears favourites, token and saved rates, then syncs. The empty token makes
        // the fetch fail, showing the converter's error.
        pick(converter, "Exchange Rate Api");
        assertNull(pref(R.string.pref_favorite_currencies));
        assertNull(pref(R.string.pref_token));
        assertNull(pref(R.string.pref_available_currencies));
        assertEquals("No access key was supplied: add access_key=YOUR_KEY.", latestToast());

        settings.onBackPressed();
        idle();
        screen = open(settings, R.string.title_rate_converter);
        assertEquals("Exchange Rate Api", find(screen, R.string.pref_rate_converter).getSummary());
        EditTextPreference token = (EditTextPreference) find(screen, R.string.pref_token);
        // Visible even though that fetch failed, because the need for a token is stored before the
        // fetch.
        assertTrue(token.isVisible());
        // Setting the token starts a sync that now succeeds and stores the new converter's website
        // and rates.
        token.setText("demo-key");
        idle();
        assertEquals("http://exchangeratesapi.io/", pref(R.string.pref_rate_converter_web_site));
        assertTrue(pref(R.string.pref_available_currencies).contains("USD:1.0488"));
    }

    @Test
    public void nextSyncObeysWifiOnlyAsTheSwitchShows() throws Exception {
        Activity main = launch();
        SettingsActivity settings = openSettings();
        TwoStatePreference wifiOnly = (TwoStatePreference) find(open(settings, R.string.title_rate_converter),
                R.string.pref_sync_wifi_only);
        assertTrue(wifiOnly.isChecked());
        // Saved rates are removed so that their return below can only come from a new sync.
        mPrefs.edit().remove(mContext.getString(R.string.pref_available_currencies)).commit();
        // Connected, but on mobile data only.
        setNetwork(true, false);

        shadowOf(main).clickMenuItem(R.id.action_sync);
        idle();
        assertEquals(mContext.getString(R.string.error_wifi_not_connected), latestToast());

        // The switch takes effect on the next sync, without leaving settings.
        wifiOnly.setChecked(false);
        shadowOf(main).clickMenuItem(R.id.action_sync);
        idle();
        assertTrue(mPrefs.contains(mContext.getString(R.string.pref_available_currencies)));
    }
}
