/*
 * Main screen of the converter: MainAdapter lists the favourite currencies, its first row is the
 * base value typed on the keypad, and the other rows are recomputed from stored rates. Rates are
 * saved in preferences as comma-separated "ISO:rate" pairs. They can be refreshed through
 * CurrencyRateConverter, whose result comes back in onRateUpdated. Preference changes from
 * settings, row taps and token edits rebuild the list or start a new sync. The adapter field is
 * static, so onKeypadClick works only after onCreate has built the adapter.
 */
package com.fenvavia.yarc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.TreeSet;

public class MainActivity extends BaseActivity implements CurrencyRateConverter.onRateUpdateListener {
    private static TreeSet<Currency> mAvailableCurrencies;
    private static MainAdapter mAdapter;
    private ConnectivityManager mConnectivityManager;
    private SharedPreferences mSharedPreferences;
    private String mRateConverter;
    private Boolean mSyncWifiOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The separator key shows the default locale's decimal separator, the same one
        // MainAdapter.updateValues checks, so typed input parses in that locale.
        TextView tvDecimalSeparator = findViewById(R.id.buttonDecimalSeparator);
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        char decimalSeparator = symbols.getDecimalSeparator();
        tvDecimalSeparator.setText(String.valueOf(decimalSeparator));

        // get shared preference
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Lets onSharedPreferenceChanged react to edits from settings and from MainAdapter's row
        // taps, which rewrite the favourites list.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        mRateConverter = mSharedPreferences.getString(getString(R.string.pref_rate_converter), getString(R.string.default_rate_converter));

        // setup connectivity manager
        mConnectivityManager = new ConnectivityManager(getApplicationContext());
        mSyncWifiOnly = mSharedPreferences.getBoolean(getString(R.string.pref_sync_wifi_only), true);

        // load the saved rates, which also serve when the startup sync fails
        loadSavedRates();
        // A sync starts here only when the sync mode equals the at-startup value; otherwise the
        // saved rates stay in use until a manual sync.
        if (mSharedPreferences.getString(getString(R.string.pref_sync_mode), getString(R.string.default_sync_mode)).compareTo(getString(R.string.sync_mode_at_startup)) == 0) {
            syncRates();
        }

        RecyclerView recyclerView = findViewById(R.id.mainRecyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecor
                = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mAdapter = new MainAdapter(this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(itemDecor);

        // Favourites are stored as comma-separated ISO codes whose order is the list order, so the
        // first code becomes the base row.
        final String favoriteCurrencies =
                mSharedPreferences.getString(getString(R.string.pref_favorite_currencies), "");
        String[] favoriteCurrencyList = favoriteCurrencies.split(",");

        // Codes for which isoCodeToCurrency returns null are skipped, so an unknown code does not
        // stop the list from loading.
        for (String iso_currency : favoriteCurrencyList) {
            Currency currency = Currency.isoCodeToCurrency(iso_currency);
            if (currency != null) {
                mAdapter.addCurrency(currency);
            }
        }
        // addCurrency does not notify the view, so one refresh follows the whole loop.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Parses the saved string, e.g. "USD:1.08,GBP:0.85", by splitting on commas and then on the
     * colon into ISO code and rate text; MainAdapter later parses that rate text in US format.
     * Entries are added to the existing static set rather than replacing it, and the set is left
     * as it was when nothing is saved.
     */
    void loadSavedRates() {
        // load preference if exists
        mSharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        String availableCurrenciesStr = mSharedPreferences.getString(getString(R.string.pref_available_currencies), null);

        if (mAvailableCurrencies == null) {
            mAvailableCurrencies = new TreeSet<>();
        }

        if (availableCurrenciesStr != null) {
            for (String currencyStr : availableCurrenciesStr.split(",")) {
                Currency currency = Currency.isoCodeToCurrency(currencyStr.split(":")[0]);
                currency.setRate(currencyStr.split(":")[1]);
                mAvailableCurrencies.add(currency);
            }
        }
    }

    /**
     * Checks Wi-Fi first when Wi-Fi-only is on, then any connection; either failure shows a long
     * toast and returns with the current rates untouched. Otherwise the selected converter runs
     * and reports back through onRateUpdated.
     */
    void syncRates() {
        if (mSyncWifiOnly && !mConnectivityManager.isWifiConnected()) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.error_wifi_not_connected), Toast.LENGTH_LONG).show();
            return;
        }
        if (!mConnectivityManager.isConnected()) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
            return;
        }

        CurrencyRateConverter converter = new CurrencyRateConverter(this, mRateConverter);
        converter.registerOnFinish(this);
        converter.execute();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Switching converter removes the stored currency list, favourites and token, then syncs
        // again; the fallback name is the first entry of the converter array.
        if (key.equals(getString(R.string.pref_rate_converter))) {
            mRateConverter = mSharedPreferences.getString(key, getResources().getStringArray(R.array.available_rate_converter)[0]);

            // if converter is change, reset all currencies and rate:

            // clear all currencies available
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.remove(getString(R.string.pref_available_currencies));

            // clear selected currencies
            editor.remove(getString(R.string.pref_favorite_currencies));
            editor.remove(getString(R.string.pref_token));
            // The registered listener is also notified for each removed key, so the favourites
            // branch below runs with a null value and empties the list.
            editor.apply();

            // resync rate
            syncRates();

        } else if (key.equals(getString(R.string.pref_sync_wifi_only))) {
            mSyncWifiOnly = prefs.getBoolean(key, true);

        } else if (key.equals(getString(R.string.pref_favorite_currencies))) {
            // Rebuilds the list from the new codes in their stored order, so a tapped row moved to
            // the front becomes the base, then recomputes every value.
            String favoriteCurrencies = prefs.getString(key, null);

            mAdapter.clearData();
            // add all new currencies
            if (favoriteCurrencies != null) {
                for (String iso_currency : favoriteCurrencies.split(",")) {
                    if (Currency.isoCodeToCurrency(iso_currency) != null) {
                        mAdapter.addCurrency(Currency.isoCodeToCurrency(iso_currency));
                    }
                }
            }
            mAdapter.refreshValues();

        } else if (key.equalsIgnoreCase(getString(R.string.pref_token))) {
            // token changed, resync rates
            syncRates();

        } else {
            super.onSharedPreferenceChanged(prefs, key);
        }
    }

    @Override
    public void onRateUpdated(int success, TreeSet<Currency> currencies) {
        // The whole shared set is replaced by the converter's result, then the displayed values
        // are recomputed from the first row.
        mAvailableCurrencies = currencies;
        mAdapter.refreshValues();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;

        } else if (id == R.id.action_sync) {
            syncRates();
            return true;

        } else if (id == R.id.action_selection) {
            // This item starts the selector and then falls through to the superclass result
            // instead of returning true.
            startActivity(new Intent(this, CurrencySelector.class));

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reaches the adapter through the static field, so onCreate must have run; the pressed view is
     * passed on so the adapter can read its id and text.
     */
    public static void onKeypadClick(View v) {
        mAdapter.updateValues(v);
    }
}
