/*
 * Keeps a fixed registry of thirty currencies, built once in the static initializer and keyed by
 * ISO code. Each entry holds resource ids for its name, its metadata text and its flag, plus a
 * mutable rate and typed value kept as strings. Because isoCodeToCurrency always hands back the
 * same object for a code, a setRate or setValue by one caller is seen by every other holder for
 * the rest of the process. Ordering by ISO code lets a TreeSet of these list currencies
 * alphabetically.
 */
package com.fenvavia.yarc;

import java.util.HashMap;
import java.util.Map;

/**
 * A currency known to the app: the ECB's reference currencies and EUR. Each ISO code has one shared
 * instance, so a rate set by a converter reaches every row that shows it.
 */
public class Currency implements Comparable<Currency> {
    /**
     * Filled only by the static initializer; after that the code only reads it, through
     * isoCodeToCurrency.
     */
    private static final Map<String, Currency> mCurrencies = new HashMap<>();

    static {
        // Adding a code twice would replace the earlier entry, so each code listed here maps to
        // exactly one instance.
        add("AUD", R.string.aud_name, R.string.aud_meta, R.drawable.flag_aud);
        add("BRL", R.string.brl_name, R.string.brl_meta, R.drawable.flag_brl);
        add("CAD", R.string.cad_name, R.string.cad_meta, R.drawable.flag_cad);
        add("CHF", R.string.chf_name, R.string.chf_meta, R.drawable.flag_chf);
        add("CNY", R.string.cny_name, R.string.cny_meta, R.drawable.flag_cny);
        add("CZK", R.string.czk_name, R.string.czk_meta, R.drawable.flag_czk);
        add("DKK", R.string.dkk_name, R.string.dkk_meta, R.drawable.flag_dkk);
        add("EUR", R.string.eur_name, R.string.eur_meta, R.drawable.flag_eur);
        add("GBP", R.string.gbp_name, R.string.gbp_meta, R.drawable.flag_gbp);
        add("HKD", R.string.hkd_name, R.string.hkd_meta, R.drawable.flag_hkd);
        add("HUF", R.string.huf_name, R.string.huf_meta, R.drawable.flag_huf);
        add("IDR", R.string.idr_name, R.string.idr_meta, R.drawable.flag_idr);
        add("ILS", R.string.ils_name, R.string.ils_meta, R.drawable.flag_ils);
        add("INR", R.string.inr_name, R.string.inr_meta, R.drawable.flag_inr);
        add("ISK", R.string.isk_name, R.string.isk_meta, R.drawable.flag_isk);
        add("JPY", R.string.jpy_name, R.string.jpy_meta, R.drawable.flag_jpy);
        add("KRW", R.string.krw_name, R.string.krw_meta, R.drawable.flag_krw);
        add("MXN", R.string.mxn_name, R.string.mxn_meta, R.drawable.flag_mxn);
        add("MYR", R.string.myr_name, R.string.myr_meta, R.drawable.flag_myr);
        add("NOK", R.string.nok_name, R.string.nok_meta, R.drawable.flag_nok);
        add("NZD", R.string.nzd_name, R.string.nzd_meta, R.drawable.flag_nzd);
        add("PHP", R.string.php_name, R.string.php_meta, R.drawable.flag_php);
        add("PLN", R.string.pln_name, R.string.pln_meta, R.drawable.flag_pln);
        add("RON", R.string.ron_name, R.string.ron_meta, R.drawable.flag_ron);
        add("SEK", R.string.sek_name, R.string.sek_meta, R.drawable.flag_sek);
        add("SGD", R.string.sgd_name, R.string.sgd_meta, R.drawable.flag_sgd);
        add("THB", R.string.thb_name, R.string.thb_meta, R.drawable.flag_thb);
        add("TRY", R.string.try_name, R.string.try_meta, R.drawable.flag_try);
        add("USD", R.string.usd_name, R.string.usd_meta, R.drawable.flag_usd);
        add("ZAR", R.string.zar_name, R.string.zar_meta, R.drawable.flag_zar);
    }

    private final String mIsoCode;
    private final int mName;
    private final int mMetaData;
    private final int mDrawable;
    /**
     * Null until a converter sets it, so readers must allow for a currency with no rate yet.
     */
    private String mRate;
    /**
     * Starts at "0" so that a row shows zero before anything is typed.
     */
    private String mValue = "0";

    /**
     * Private, and only add calls it, so no code outside this class can make a second instance for
     * a code.
     */
    private Currency(String isoCode, int name, int metaData, int drawable) {
        mIsoCode = isoCode;
        mName = name;
        mMetaData = metaData;
        mDrawable = drawable;
    }

    private static void add(String isoCode, int name, int metaData, int drawable) {
        mCurrencies.put(isoCode, new Currency(isoCode, name, metaData, drawable));
    }

    /**
     * The shared instance for this ISO code, or null for an unknown code.
     */
    static Currency isoCodeToCurrency(String isoCode) {
        // HashMap lookup: an exact, case-sensitive match, so "usd" gives null just as an unlisted
        // code does.
        return mCurrencies.get(isoCode);
    }

    public String getIsoCode() {
        return mIsoCode;
    }

    public int getName() {
        return mName;
    }

    public int getMetaData() {
        return mMetaData;
    }

    public int getDrawable() {
        return mDrawable;
    }

    public String getRate() {
        return mRate;
    }

    public void setRate(String rate) {
        mRate = rate;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    @Override
    public int compareTo(Currency other) {
        // Compares ISO code strings, so "AUD" sorts before "BRL". Since each code has one
        // instance, identity equality agrees with this ordering.
        return mIsoCode.compareTo(other.mIsoCode);
    }
}
