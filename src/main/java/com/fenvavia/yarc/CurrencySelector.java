/*
 * Shows a searchable, checkable list of the currencies stored in preferences and saves the checked
 * ones as favorites when the user leaves. onCreate rebuilds Currency objects from the stored rate
 * list, reads the favorite codes and hands both lists to CurrencySelectorAdapter. The search view
 * sends every query to the adapter's filter, and the select-all and select-none items act on the
 * adapter. Favorites are written back only in onBackPressed, which the toolbar home item also
 * calls.
 */
package com.fenvavia.yarc;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CurrencySelector extends BaseActivity {

    private CurrencySelectorAdapter mAdapter;
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_selector);

        // allows to optimize RecyclerView performance
        RecyclerView recyclerView = findViewById(R.id.currencySelectionRecyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Both values can be absent, and null skips the parsing below, leaving that list empty.
        String currenciesData = mSharedPreferences.getString(this.getString(R.string.pref_available_currencies), null);
        String favorites = mSharedPreferences.getString(getString(R.string.pref_favorite_currencies), null);

        List<Currency> currencies = new ArrayList<>();
        if(currenciesData != null) {
            // The value holds comma-separated CODE:rate pairs. For example "USD:1.08,GBP:0.85"
            // yields two currencies with rates "1.08" and "0.85".
            String[] data = currenciesData.split(",");
            for (String currency : data) {
                Currency currencyObject = Currency.isoCodeToCurrency(currency.split(":")[0]);
                currencyObject.setRate(currency.split(":")[1]);
                currencies.add(currencyObject);
            }
        }

        List<String> favoriteCodes = new ArrayList<>();
        if(favorites != null){
            // Favorites are comma-separated codes. The adapter adds and removes codes in this same
            // list object.
            favoriteCodes.addAll(Arrays.asList(favorites.split(",")));
        }

        mAdapter = new CurrencySelectorAdapter(this, currencies, favoriteCodes);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onBackPressed() {
        // Save favorites
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // getFavorites joins the adapter's codes with commas, the same format onCreate reads.
        editor.putString(this.getString(R.string.pref_favorite_currencies), mAdapter.getFavorites());
        editor.apply();

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_currency_selector, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Lets the expanded search field take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // Submit and text change both refilter, so the list narrows on every keystroke. Returning
        // false leaves the default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mAdapter.getFilter().filter(newText);
                return false;
            }
        });

        // If search is enabled then hide select/deselect all
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.findItem(R.id.select_all).setVisible(false);
                menu.findItem(R.id.select_off).setVisible(false);
                view.requestFocus();
            }
        });

        // When search is closed then show select/deselect all
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                menu.findItem(R.id.select_all).setVisible(true);
                menu.findItem(R.id.select_off).setVisible(true);
                return false;
            }
        });

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Search returns true so the expanding action view handles it. The select items update the
        // adapter and then fall through to the superclass. Home goes through onBackPressed, so
        // favorites are saved before leaving that way too.
        switch(item.getItemId()){
            case R.id.action_search:
                return true;

            case R.id.select_off:
                mAdapter.unselectAll();
                break;

            case R.id.select_all:
                mAdapter.selectAll();
                break;

            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
