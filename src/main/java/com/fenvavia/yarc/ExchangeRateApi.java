/*
 * Fetches the latest rates from the exchangeratesapi.io JSON endpoint and fills a sorted currency
 * set, the data date and an error message. setToken appends the access key to the request URL, so
 * it must be called before fetchRates. fetchRates streams the top-level object key by key. It
 * reads success, base, date, rates and error, skips any other key, and returns SUCCESS or ERROR.
 */
package com.fenvavia.yarc;

import android.util.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeSet;

final class ExchangeRateApi extends RateConverter{

    private  String apiURL = "https://api.exchangeratesapi.io/latest?access_key=";
     private String lastUpdateDate;
    private TreeSet<Currency> currencies;
    private String errorMessage;

    ExchangeRateApi(){
        currencies = new TreeSet<>();
    }

    @Override
    public void setToken(String token) {
        // Each call appends again. With token abc the URL ends in access_key=abc, and a second
        // call adds the token again after it.
        apiURL = apiURL.concat(token);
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

        HttpURLConnection connection;
        Currency currency;
        double rate;
        // Defaults to true, so a response with no success field counts as success.
        boolean status = true;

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
                        // The base currency gets rate 1.0, since the other rates are given
                        // relative to it.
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
                            // The rate is read before the null check so the reader moves past the
                            // value even when Currency does not know the code and the entry is
                            // dropped.
                            rate = jsonReader.nextDouble();
                            if(currency == null){
                                continue;
                            }

                            currencies.add(currency);
                            currency.setRate(Double.toString(rate));
                        }
                        jsonReader.endObject();
                        break;
                    case "error":
                        jsonReader.beginObject();
                        while(jsonReader.hasNext()){
                            // Only the info text is kept. Every other error field is skipped so
                            // the reader stays in step with the JSON.
                            if(jsonReader.nextName().equalsIgnoreCase("info")){
                                errorMessage = jsonReader.nextString();
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();

                        break;
                    default:
                        // Skips an unknown key's whole value, including any nested object or
                        // array.
                        jsonReader.skipValue();
                        break;
                }
            }
            jsonReader.endObject();
            jsonReader.close();
            connection.disconnect();

        } catch (Exception e){
            errorMessage = e.getMessage();
            return ERROR;
        }

        // A false "success" gives ERROR without an exception, and errorMessage then holds the "info"
        // text if one was sent.
        if(!status){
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
        return true;
    }
    @Override
    public String getName(){
        return "Exchange Rate Api";
    }
    @Override
    public String getWebsite() {
        return "http://exchangeratesapi.io/";
    }
}
