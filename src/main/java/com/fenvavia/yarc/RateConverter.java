/*
 * Contract for a rate source: it names itself and its site, fetches rates, and exposes the fetched
 * currencies and update date. The status codes below report outcomes, and token support is
 * optional, since setToken does nothing by default.
 */
package com.fenvavia.yarc;

import java.util.TreeSet;

public abstract class RateConverter {
    static final int SUCCESS = 0;
    static final int ERROR = -1;

    public abstract String getName();

    public abstract String getApiUrl();

    public abstract String getWebsite();

    public abstract String getErrorMessage();

    public abstract Integer fetchRates();

    public abstract String getLastUpdateDate();

    public abstract boolean requireToken();

    public void setToken(String token)
    {

    }

    public abstract TreeSet<Currency> getCurrencies();
}
