/*
 * Binds currencies to rows showing a code, name, flag and favorite checkbox, and filters them by a
 * search text. mCurrencies holds every currency and mFilteredCurrencies holds the rows shown; both
 * start as the same list, and filter results replace the shown list. The favorites list belongs to
 * the caller. Row clicks, selectAll and unselectAll change it in place, and getFavorites joins it
 * into a comma-separated string. Clicking a flag opens a dialog with that currency's metadata
 * text.
 */
package com.fenvavia.yarc;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class CurrencySelectorAdapter extends RecyclerView.Adapter<CurrencySelectorAdapter.MyViewHolder> implements Filterable {

    private List<Currency> mCurrencies;
    private List<Currency> mFilteredCurrencies;
    private Context context;
    private List<String> mFavorites;

    CurrencySelectorAdapter(Context context, List<Currency> currencies, List<String> favorites){
        mCurrencies = currencies;
        // Starts as the same list object, so the full set is shown until a filter result replaces
        // it.
        mFilteredCurrencies = currencies;
        this.context = context;
        mFavorites = favorites;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.currency_selection_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final Currency currency = mFilteredCurrencies.get(position);
        holder.isoCode.setText(currency.getIsoCode());
        holder.name.setText(currency.getName());

        // Checked state is set in both cases because a recycled holder still carries the previous
        // row's state.
        if(mFavorites.indexOf(currency.getIsoCode()) != -1){
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        holder.flag.setImageDrawable(context.getDrawable(currency.getDrawable()));
    }

    @Override
    public int getItemCount() {
        return mFilteredCurrencies.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        TextView isoCode;
        public TextView name;
        CheckBox checkBox;
        ImageView flag;

        MyViewHolder(View view){
            super(view);

            isoCode = view.findViewById(R.id.currency_selection_iso_code);
            checkBox = view.findViewById(R.id.currency_selection_checkBox);
            flag = view.findViewById(R.id.currency_selection_flag);
            name = view.findViewById(R.id.currency_selection_name);

            // Clicking the item toggles the currency as favorite
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is found by the code text it shows, searched in the shown list, so
                    // the holder keeps no position of its own.
                    String code = isoCode.getText().toString();
                    for(Currency c : mFilteredCurrencies){
                        if(c.getIsoCode().equals(code)){
                            // A code already in favorites is removed, otherwise it is added. The
                            // checkbox is set directly instead of rebinding the row.
                            if(mFavorites.indexOf(c.getIsoCode()) != -1){
                                checkBox.setChecked(false);
                                mFavorites.remove(c.getIsoCode());
                            } else {
                                checkBox.setChecked(true);
                                mFavorites.add(c.getIsoCode());
                            }
                            break;
                        }
                    }
                }
            });

            flag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code = isoCode.getText().toString();
                    for(Currency c : mFilteredCurrencies){
                        if(c.getIsoCode().equals(code)){
                            // Commas in the metadata string become line breaks, so each item shows
                            // on its own line.
                            new AlertDialog.Builder(context)
                                    .setTitle(code)
                                    .setIcon(c.getDrawable())
                                    .setMessage(
                                            context.getString(c.getMetaData()).replace(",", "\n"))
                                    .setPositiveButton(R.string.close, null)
                                    .create()
                                    .show();
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Example: favorites USD and GBP build "USD,GBP,", and the trailing comma is cut to give
     * "USD,GBP". An empty list gives an empty string.
     */
    String getFavorites(){
        StringBuilder stringBuilder = new StringBuilder();
        for(String s : mFavorites){
            stringBuilder.append(s);
            stringBuilder.append(",");
        }

        if(stringBuilder.length() > 1)
            return stringBuilder.substring(0, stringBuilder.length() - 1);
        else
            return stringBuilder.toString();
    }

    void unselectAll(){
        mFavorites.clear();
        // Every row's checkbox depends on the favorites, so the whole list is rebound.
        notifyDataSetChanged();
    }

    void selectAll(){
        // Walks the full list, not the shown one, so select all also covers currencies hidden by a
        // search. Codes already present are not added twice.
        for(Currency c : mCurrencies){
            if(mFavorites.indexOf(c.getIsoCode()) == -1)
                mFavorites.add(c.getIsoCode());
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Filter runs this method on a worker thread and passes the result to
                // publishResults on the main thread.
                String charString = constraint.toString();
                // Kept apart from the shown list, which only publishResults replaces.
                List<Currency> filtered;

                // An empty query brings back the full list object itself.
                if (charString.isEmpty()) {
                    filtered = mCurrencies;
                } else {
                    ArrayList<Currency> matches = new ArrayList<>();
                    // We first look for iso code...
                    for (Currency c : mCurrencies) {
                        // Both sides have their accents stripped and are lowercased, so a query
                        // "eur" matches the code EUR. Each currency is added at most once, because
                        // the name and metadata tests run only when the earlier test misses.
                        if (stripAccents(c.getIsoCode()).toLowerCase().contains(stripAccents(charString).toLowerCase())) {
                            matches.add(c);
                        } else {
                            // ...if no match found we try by name...
                            if (stripAccents(context.getResources().getString(c.getName())).toLowerCase().contains(stripAccents(charString).toLowerCase())) {
                                matches.add(c);
                            } else {
                                // ...finally we try with comments
                                if (stripAccents(context.getResources().getString(c.getMetaData())).toLowerCase().contains(stripAccents(charString).toLowerCase())) {
                                    matches.add(c);
                                }
                            }
                        }
                    }

                    filtered = matches;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast matches the list that performFiltering stores in values.
                mFilteredCurrencies = (List<Currency>) results.values;
                notifyDataSetChanged();
            }
        };
    }


    /**
     * NFKD splits an accented letter into its base letter plus combining marks, and the regex then
     * removes those marks, so é becomes e.
     */
    private static String stripAccents(String s)
    {
        s = Normalizer.normalize(s, Normalizer.Form.NFKD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s;
    }
}
