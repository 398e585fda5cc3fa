/*
 * Downloads the European Central Bank daily reference XML and turns it into a sorted set of
 * currencies with rates, plus the date of the data. fetchRates opens the feed, walks it with a
 * pull parser and stores what it reads in fields that the getters return. It returns SUCCESS, or
 * ERROR with the exception message kept for getErrorMessage. requireToken returns false, and no
 * setToken override appears here.
 */
package com.fenvavia.yarc;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class EuropeanCentralBank extends RateConverter {

    /**
     * The URL has no key part, which matches requireToken returning false.
     */
    private final String apiURL = "https://www.ecb.europa.eu/stats/eurofxref/eurofxref-daily.xml";
    private String lastUpdateDate;
    final private TreeSet<Currency> currencies;
    private String errorMessage;

    EuropeanCentralBank(){
        currencies = new TreeSet<>();
    }

    @Override
    public String getApiUrl() {
        return apiURL;
    }

    @Override
    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    @Override
    public TreeSet<Currency> getCurrencies() {
        return currencies;
    }

    @Override
    public Integer fetchRates(){

        String currencyIsoCode;
        String rate;
        Currency currency;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(apiURL).openConnection();
            connection.connect();

            InputStream is = (InputStream) connection.getContent();

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness getName returns the local name, so "Cube" compares without
            // any prefix.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            // A null encoding lets the parser detect the encoding from the stream.
            xpp.setInput(is,null);

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // A Cube start tag with exactly one attribute is read for its "time"
                        // attribute. If that attribute is missing, the earlier date stays.
                        if(xpp.getName().equalsIgnoreCase("Cube")
                                && xpp.getAttributeCount() == 1){
                            String date = xpp.getAttributeValue(null,"time");
                            if(date != null){
                                lastUpdateDate = date;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Checks for a Cube end tag with exactly two attributes and reads its
                        // currency and rate. An entry missing either value is skipped.
                        if(xpp.getName().equalsIgnoreCase("Cube")
                                && xpp.getAttributeCount() == 2){
                            currencyIsoCode = xpp.getAttributeValue(null, "currency");
                            rate = xpp.getAttributeValue(null, "rate");

                            if(currencyIsoCode != null && rate != null) {
                                currency = Currency.isoCodeToCurrency(currencyIsoCode);
                                currency.setRate(rate);
                                currencies.add(currency);
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }

            // This is base currency
            if(!currencies.isEmpty()){
                currency = Currency.isoCodeToCurrency("EUR");
                currency.setRate("1.0");
                currencies.add(currency);
            }
            // Reached only when parsing finishes; after an exception the connection is not
            // disconnected here.
            connection.disconnect();

        } catch (Exception e) {
            // Any network or parse failure returns ERROR with the exception message. Rates and date
            // read before the failure stay stored.
            errorMessage = e.getMessage();
            return ERROR;
        }

        return SUCCESS;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public boolean requireToken(){
        return false;
    }

    @Override
    public String getName(){
        return "EuropeanCentralBank";
    }

    @Override
    public String getWebsite() {
        return "https://www.ecb.europa.eu/stats/policy_and_exchange_rates/euro_reference_exchange_rates/html/index.en.html";
    }
}
