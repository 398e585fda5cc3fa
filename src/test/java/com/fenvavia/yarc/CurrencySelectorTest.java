/*
 * Tests the currency selector reached from the main screen's menu: toggling favourites, select all
 * and select none, search filtering, and the flag dialog. The tall screen qualifier lets all
 * thirty rows be laid out at once, because row() and shown() look only at the list's current
 * children. Favourites are written when the selector is left, by either up or back, and the main
 * screen that opened it is kept to check its rows afterwards.
 */
package com.fenvavia.yarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * At 2400dp tall all thirty rows fit, so none are missing from the list's children.
 */
@Config(qualifiers = "w360dp-h2400dp")
public class CurrencySelectorTest extends AppTest {
    private Activity mMain;

    /**
     * mMain is kept so a test can read the main screen's rows after the selector closes.
     */
    private CurrencySelector openSelector() throws Exception {
        mMain = launch();
        return startFromMenu(mMain, R.id.action_selection, CurrencySelector.class);
    }

    private static RecyclerView list(Activity selector) {
        return selector.findViewById(R.id.currencySelectionRecyclerView);
    }

    /**
     * Fails with the code in the message rather than returning null, so a missing row is reported
     * where it is looked up.
     */
    private static View row(Activity selector, String iso) {
        RecyclerView list = list(selector);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.currency_selection_iso_code)).getText().toString().equals(iso)) {
                return row;
            }
        }
        throw new AssertionError("no row " + iso);
    }

    /** The ISO codes of the rows shown, with "+" after each checked one. */
    private static String shown(Activity selector) {
        RecyclerView list = list(selector);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.append(i == 0 ? "" : " ").append(((TextView) row.findViewById(R.id.currency_selection_iso_code)).getText())
                    .append(((CheckBox) row.findViewById(R.id.currency_selection_checkBox)).isChecked() ? "+" : "");
        }
        return shown.toString();
    }

    /** Taps the screen at the middle of this view, as a finger would. */
    private static void tap(View row, View target) {
        int[] rowAt = new int[2];
        int[] targetAt = new int[2];
        row.getLocationInWindow(rowAt);
        target.getLocationInWindow(targetAt);
        // dispatchTouchEvent on the row takes row-local coordinates, so the target's window
        // position is converted. A target at window x 300 and 48 px wide, in a row at x 0, gives x
        // = 300 − 0 + 24 = 324.
        float x = targetAt[0] - rowAt[0] + target.getWidth() / 2f;
        float y = targetAt[1] - rowAt[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down followed by an up at the same point, 10 ms apart, is read as a click by whichever
        // child is under it.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static Menu menu(Activity selector) {
        // The selector's action bar is an appcompat Toolbar, so its menu is read from that view.
        return ((Toolbar) selector.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void togglesFavouritesAndSavesThemOnLeaving() throws Exception {
        CurrencySelector selector = openSelector();
        // Rows are alphabetical, and only the three favourites from setup are checked at first.
        assertEquals("AUD BRL CAD CHF CNY CZK DKK EUR+ GBP HKD HUF IDR ILS INR ISK JPY+ KRW MXN MYR NOK NZD"
                + " PHP PLN RON SEK SGD THB TRY USD+ ZAR", shown(selector));

        // Tapping the row body and tapping the checkbox both toggle, so AUD is added and EUR
        // removed.
        tap(row(selector, "AUD"), row(selector, "AUD"));
        tap(row(selector, "EUR"), row(selector, "EUR").findViewById(R.id.currency_selection_checkBox));
        assertTrue(shown(selector).startsWith("AUD+ BRL CAD CHF CNY CZK DKK EUR GBP"));

        shadowOf(selector).clickMenuItem(R.id.select_all);
        idle();
        // Fails if any code is followed by a space without "+", meaning every row but the last is
        // checked; the count check below covers the whole set.
        assertFalse(shown(selector).matches(".*[A-Z] .*"));
        // Leaving by up saves the selection.
        shadowOf(selector).clickMenuItem(android.R.id.home);
        assertEquals(30, pref(R.string.pref_favorite_currencies).split(",").length);

        selector = openSelector();
        shadowOf(selector).clickMenuItem(R.id.select_off);
        idle();
        assertFalse(shown(selector).contains("+"));
        tap(row(selector, "USD"), row(selector, "USD"));
        tap(row(selector, "GBP"), row(selector, "GBP"));
        selector.onBackPressed();
        idle();
        // The order of tapping is kept, so GBP comes after USD rather than before it
        // alphabetically.
        assertEquals("USD,GBP", pref(R.string.pref_favorite_currencies));
        // The main screen shows the new favourites at once, at zero since nothing has been typed.
        assertEquals("USD=0 GBP=0", rows(mMain));
    }

    @Test
    public void searchFiltersAndHidesSelectAll() throws Exception {
        CurrencySelector selector = openSelector();
        Menu menu = menu(selector);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // While the search is open, the two bulk-select items are hidden.
        search.setIconified(false);
        assertFalse(menu.findItem(R.id.select_all).isVisible());
        assertFalse(menu.findItem(R.id.select_off).isVisible());
        // Each query is paired with the rows it should leave. Matching ignores case and reaches
        // names and metadata as well as codes: "ecuador" finds USD through the text its flag
        // dialog shows.
        String[][] queries = {{"usd", "USD+"}, {"KRONA", "ISK SEK"}, {"yen", "JPY+"}, {"ecuador", "USD+"}};
        for (String[] query : queries) {
            search.setQuery(query[0], false);
            // The filter result is waited for rather than read at once.
            waitFor(() -> list(selector).getAdapter().getItemCount() == query[1].split(" ").length);
            assertEquals(query[0], query[1], shown(selector));
        }
        search.setQuery("", false);
        // An empty query brings back all thirty rows.
        waitFor(() -> list(selector).getAdapter().getItemCount() == 30);
        assertEquals(30, list(selector).getChildCount());

        search.setIconified(true);
        assertTrue(menu.findItem(R.id.select_all).isVisible());
        assertTrue(menu.findItem(R.id.select_off).isVisible());
    }

    @Test
    public void flagTapShowsMetadataDialog() throws Exception {
        CurrencySelector selector = openSelector();
        // Only the flag opens the dialog; a tap on the row body toggles the checkbox instead.
        row(selector, "USD").findViewById(R.id.currency_selection_flag).performClick();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("USD", shadowOf(dialog).getTitle());
        // The message is the currency's metadata text, one item per line.
        assertEquals("$\nUnited States\nEcuador\nEl Salvador\nPanama", shadowOf(dialog).getMessage());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }
}
