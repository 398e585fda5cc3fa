/*
 * Runs one rate fetch off the main thread, using the converter whose name matches the string given
 * to the constructor. On the main thread, onPreExecute records whether that converter needs a
 * token and passes it the saved one. doInBackground then calls fetchRates. onPostExecute either
 * shows the converter's error text, or writes the rates, update date and website to preferences
 * and then calls the listener. The listener must be set with registerOnFinish before execute for
 * it to hear the result; on failure it is never called.
 */
package com.fenvavia.yarc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.TreeSet;

/**
 * Fetches the rates of the chosen RateConverter in the background, stores what the other screens
 * read and tells the listener. A failed fetch shows the converter's error text.
 */
public class CurrencyRateConverter extends AsyncTask<Void, Void, Integer> {

    public interface onRateUpdateListener {
        void onRateUpdated(int success, TreeSet<Currency> currencies);
    }

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private RateConverter mRateConverter;
    private onRateUpdateListener mListener;

    CurrencyRateConverter(Context context, String rateConverter) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // These names are what the rate converter preference's stored value is matched against, so
        // the list entry values must equal each getName() exactly.
        RateConverter[] converters = {new EuropeanCentralBank(), new FixerIo(), new ExchangeRateApi()};
        // The first converter is the default when no name matches, including when the given name
        // is null, because equals(null) is false.
        mRateConverter = converters[0];
        // The loop does not stop at the first match, so if two converters shared a name, the last
        // one would win.
        for (RateConverter converter : converters) {
            if (converter.getName().equals(rateConverter)) {
                mRateConverter = converter;
            }
        }
    }

    void registerOnFinish(onRateUpdateListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Stored before the fetch, so the token field shows even when the fetch fails.
        mSharedPreferences.edit()
                .putBoolean(mContext.getString(R.string.pref_require_token), mRateConverter.requireToken())
                .apply();
        // The token is handed over only for converters that need one. If none is saved, an empty
        // string is passed and the fetch reports the converter's error.
        if (mRateConverter.requireToken()) {
            mRateConverter.setToken(mSharedPreferences.getString(mContext.getString(R.string.pref_token), ""));
        }
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        return mRateConverter.fetchRates();
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result != RateConverter.SUCCESS) {
            Toast.makeText(mContext, mRateConverter.getErrorMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        // Builds "ISO:rate" pairs joined by commas, such as "EUR:1.0,JPY:100,USD:2.0". The pairs
        // come in the converter's set order, which is alphabetical because Currency compares by
        // ISO code.
        StringBuilder available = new StringBuilder();
        for (Currency currency : mRateConverter.getCurrencies()) {
            if (available.length() > 0) {
                available.append(",");
            }
            available.append(currency.getIsoCode()).append(":").append(currency.getRate());
        }
        mSharedPreferences.edit()
                .putString(mContext.getString(R.string.pref_available_currencies), available.toString())
                .putString(mContext.getString(R.string.pref_rate_converter_last_update_date), mRateConverter.getLastUpdateDate())
                .putString(mContext.getString(R.string.pref_rate_converter_web_site), mRateConverter.getWebsite())
                .apply();

        // The listener is optional; without one, the stored preferences are the only result.
        if (mListener != null) {
            mListener.onRateUpdated(result, mRateConverter.getCurrencies());
        }
    }
}
