/*
 * Tests the main screen: the favourite rows with their converted values, keypad input and its
 * limits, locale-dependent separators, and making a tapped row the base. Each launch syncs from
 * the data file unless the sync mode or the network prevents it. Two tests give saved rates
 * through preferences with the network off, to show that conversion uses them and when a toast
 * appears.
 */
package com.fenvavia.yarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherShowsFavouriteRowsAndKeypad() throws Exception {
        Activity activity = launch();

        // Rows follow the favourites' stored order, each starting at zero.
        assertEquals("EUR=0 USD=0 JPY=0", rows(activity));
        assertEquals(".", ((TextView) activity.findViewById(R.id.buttonDecimalSeparator)).getText());
        assertEquals("AC", ((TextView) activity.findViewById(R.id.buttonAC)).getText());
        assertEquals("Del", ((TextView) activity.findViewById(R.id.buttonDel)).getText());
    }

    @Test
    public void keypadTypesAmountAndConvertsEveryRow() throws Exception {
        Activity activity = launch();

        for (String key : "1 2 3 4 5".split(" ")) {
            press(activity, key);
        }
        // Every row is the EUR amount times its rate: 12345 × 1.0488 = 12,947.436 and 12345 ×
        // 161.23 = 1,990,384.35.
        assertEquals("EUR=12,345 USD=12,947.436 JPY=1,990,384.35", rows(activity));
        // The second "." is ignored, and so is the fourth decimal digit: 12345.6789 is kept as
        // 12,345.678. USD is then 12345.678 × 1.0488 = 12,948.1470864, shown to three places as
        // 12,948.147.
        for (String key : ". . 6 7 8 9".split(" ")) {
            press(activity, key);
        }
        assertEquals("EUR=12,345.678 USD=12,948.147 JPY=1,990,493.664", rows(activity));
        // Del drops only the last digit typed: 12,345.678 becomes 12,345.67.
        press(activity, "Del");
        assertEquals("EUR=12,345.67 USD=12,948.139 JPY=1,990,492.374", rows(activity));
        press(activity, "AC");
        assertEquals("EUR=0 USD=0 JPY=0", rows(activity));
        // A leading zero is not kept, so "0" then "5" gives 5, and 5 × 1.0488 = 5.244.
        press(activity, "0");
        press(activity, "5");
        assertEquals("EUR=5 USD=5.244 JPY=806.15", rows(activity));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void keypadUsesCommaAsSeparatorInGerman() throws Exception {
        Activity activity = launch();

        assertEquals(",", ((TextView) activity.findViewById(R.id.buttonDecimalSeparator)).getText());
        // In German the key shows "," and amounts use "." for grouping. The 8 is dropped as a
        // fourth decimal, so EUR is 1234.567 and USD is 1234.567 × 1.0488 ≈ 1.294,814.
        for (String key : "1 2 3 4 , , 5 6 7 8".split(" ")) {
            press(activity, key);
        }
        assertEquals("EUR=1.234,567 USD=1.294,814 JPY=199.049,237", rows(activity));
    }

    @Test
    public void tappingRowMakesItTheBase() throws Exception {
        Activity activity = launch();
        press(activity, "2");

        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.mainRecyclerView);
        // Tapping the third row moves JPY to the front of the saved favourites. Its value becomes
        // the typed amount in JPY: 2 EUR × 161.23 = 322.46, while EUR keeps 2.
        list.getChildAt(2).performClick();
        idle();

        assertEquals("JPY,EUR,USD", pref(R.string.pref_favorite_currencies));
        assertEquals("JPY=322.46 EUR=2 USD=2.098", rows(activity));
    }

    @Test
    public void manualSyncModeConvertsWithSavedRates() throws Exception {
        // With no network and manual sync, no fetch is tried, so no toast appears and the saved
        // "ISO:rate" list is used: 3 × 2.0 = 6 USD, 3 × 100 = 300 JPY.
        setNetwork(false, false);
        mPrefs.edit()
                .putString(mContext.getString(R.string.pref_sync_mode), mContext.getString(R.string.sync_mode_manual))
                .putString(mContext.getString(R.string.pref_available_currencies), "EUR:1.0,JPY:100,USD:2.0")
                .commit();
        Activity activity = launch();
        press(activity, "3");

        assertEquals("EUR=3 USD=6 JPY=300", rows(activity));
        assertNull(latestToast());
    }

    @Test
    public void offlineStartupSyncStillConvertsWithSavedRates() throws Exception {
        // The startup sync fails for lack of Wi-Fi and shows its toast, yet the saved rates still
        // convert.
        setNetwork(false, false);
        mPrefs.edit().putString(mContext.getString(R.string.pref_available_currencies), "EUR:1.0,JPY:100,USD:2.0").commit();
        Activity activity = launch();
        press(activity, "3");

        assertEquals("EUR=3 USD=6 JPY=300", rows(activity));
        assertEquals(mContext.getString(R.string.error_wifi_not_connected), latestToast());
    }
}
