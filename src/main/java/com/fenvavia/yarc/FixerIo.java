/*
 * Fetches the latest rates from the fixer.io JSON endpoint into a sorted currency set, along with
 * the data date and any error text. The access key is appended to the URL by setToken, which has
 * to run before fetchRates. fetchRates reads the top-level keys success, base, date, rates and
 * error as they stream in and skips all others. It returns SUCCESS, or ERROR when an exception
 * occurs or the response reports success false.
 */
package com.fenvavia.yarc;

import android.util.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeSet;

final class FixerIo extends RateConverter{


    private String apiURL = "https://data.fixer.io/api/latest?access_key=";
    private String lastUpdateDate;
    final private TreeSet<Currency> currencies;
    private String errorMessage;

    FixerIo(){
        currencies = new TreeSet<>();
    }

    @Override
    public void setToken (String token){
        // Appends rather than replaces: a second call leaves both tokens in the URL, one after the
        // other.
        apiURL = apiURL.concat(token);
    }

    @Override
    public String getApiUrl(){
        return apiURL;
    }

    @Override
    public String getLastUpdateDate(){
        return lastUpdateDate;
    }

    @Override
    public TreeSet<Currency> getCurrencies(){
        return currencies;
    }

    @Override
    public Integer fetchRates(){
        // Stays true unless the response sends success false, so a missing field counts as
        // success.
        boolean status = true;
        HttpURLConnection connection;
        Currency currency;
        double rate;

        try {
            connection = (HttpURLConnection) new URL(apiURL).openConnection();
            connection.connect();

            JsonReader jsonReader = new JsonReader(new InputStreamReader(
                    (InputStream) connection.getContent()));

            jsonReader.beginObject();
            while(jsonReader.hasNext()){

                String name = jsonReader.nextName();
                switch (name){
                    case "success":
                        status = jsonReader.nextBoolean();
                        break;
                    case "base":
                        currency = Currency.isoCodeToCurrency(jsonReader.nextString());
                        // The base currency is the unit the rates are given in, so its own rate is
                        // 1.0.
                        currency.setRate("1.0");
                        currencies.add(currency);
                        break;
                    case "date":
                        lastUpdateDate = jsonReader.nextString();
                        break;
                    case "rates":
                        jsonReader.beginObject();
                        while(jsonReader.hasNext()){
                            currency = Currency.isoCodeToCurrency(jsonReader.nextName());
                            // The value is consumed before the null check, so an unknown code is
                            // dropped without the reader losing its place.
                            rate = jsonReader.nextDouble();
                            if(currency == null){
                                continue;
                            }
                            // The rate is set before adding to the set, so the stored object
                            // already carries its rate when added.
                            currency.setRate(Double.toString(rate));
                            currencies.add(currency);
                        }
                        jsonReader.endObject();
                        break;
                    case "error":
                        jsonReader.beginObject();
                        while(jsonReader.hasNext()){
                            // Only the info field's text is kept. Any other field inside error is
                            // skipped.
                            if(jsonReader.nextName().equalsIgnoreCase("info")){
                                errorMessage = jsonReader.nextString();
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();
                        break;
                    default:
                        // Any other top-level key is skipped together with its whole value.
                        jsonReader.skipValue();
                        break;
                }

            }

            jsonReader.endObject();
            jsonReader.close();

            connection.disconnect();

        } catch (Exception e){
            // Network and parse failures return ERROR with the exception message. Anything parsed
            // before the failure remains.
            errorMessage = e.getMessage();
            return ERROR;
        }

        // An API-reported failure also returns ERROR, with errorMessage set from "info" if present.
        if(!status)
            return ERROR;
        else
            return SUCCESS;
    }

    @Override
    public String getErrorMessage(){
        return errorMessage;
    }

    @Override
    public boolean requireToken(){
        return true;
    }

    @Override
    public String getName(){
        return "Fixer Io";
    }

    @Override
    public String getWebsite() {
        return "https://fixer.io/";
    }
}
