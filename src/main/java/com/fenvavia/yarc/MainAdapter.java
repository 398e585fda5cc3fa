/*
 * Keeps the ordered list of favourite currencies, whose first entry is the base. Keypad presses in
 * updateValues edit the base value, and doRefreshValues rescales every row as base value divided
 * by base rate times the row's rate. Values are held as default-locale formatted strings and rates
 * as US-format strings, so each recomputation parses and reformats them. Tapping a row saves a
 * reordered favourites preference with that currency first. MainActivity then rebuilds the list,
 * which makes that currency the new base.
 */
package com.fenvavia.yarc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.MyViewHolder> {
    private List<Currency> mDataset = new ArrayList<>();

    /**
     * Held weakly, so onBindViewHolder and row taps need the activity to still exist when they
     * call get().
     */
    private WeakReference<Context> mContext;
    private SharedPreferences mSharedPreferences;

    void addCurrency(Currency currency) {
        mDataset.add(currency);
    }

    void clearData() {
        mDataset.clear();
    }

    MainAdapter(Context context) {
        mContext = new WeakReference<>(context);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    void refreshValues() {
        doRefreshValues(0);
    }

    /**
     * An empty list only notifies the view. Otherwise each row from offset onward gets base value
     * / base rate * its rate, formatted with at most three decimals: base "50" at rate "2" gives a
     * row at rate "3" the value 50 / 2 * 3 = "75", and the base stays 50. A row whose rate fails
     * to parse keeps its old value; if the base fails to parse, nothing is updated or redrawn.
     */
    private void doRefreshValues(int offset) {
        // refresh value according to item
        if (mDataset.size() <= 0) {
            notifyDataSetChanged();
            return;
        }
        NumberFormat format = NumberFormat.getNumberInstance();
        NumberFormat formatUS = NumberFormat.getNumberInstance(Locale.US);
        try {
            format.setMaximumFractionDigits(3);
            double baseValue = format.parse(mDataset.get(0).getValue()).doubleValue();
            // A base rate of zero produces an infinite quotient rather than an exception.
            double baseRate = formatUS.parse(mDataset.get(0).getRate()).doubleValue();

            for (Currency currency : mDataset.subList(offset, mDataset.size())) {

                try {
                    currency.setValue(format.format(
                            (baseValue / baseRate) * formatUS.parse(currency.getRate()).doubleValue()
                    ));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            notifyDataSetChanged();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Edits the first row's value from the pressed key, then recomputes every row; a parse failure
     * or null value is swallowed and leaves the value unchanged.
     */
    void updateValues(View v) {
        if (mDataset.size() <= 0) {
            return;
        }

        TextView b = (TextView) v;
        String currentValue = mDataset.get(0).getValue();
        String separator = String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
        try {

            switch (b.getId()) {
                // AC resets to "0"; Del drops the last character and falls back to "0" when only
                // one is left.
                case R.id.buttonAC:
                    currentValue = "0";
                    break;
                case R.id.buttonDel:
                    // update top_value
                    if (currentValue.length() > 1) {
                        currentValue = currentValue.substring(0,currentValue.length() - 1);
                    }else {
                        currentValue = "0";
                    }
                    break;

                // Returns before reformatting, because parsing would drop a trailing separator
                // ("12," becomes 12). The separator is the default locale's decimal separator.
                case R.id.buttonDecimalSeparator:
                    if (!currentValue.contains(separator)){
                        mDataset.get(0).setValue(currentValue.concat(b.getText().toString()));
                    }
                    notifyDataSetChanged();
                    return;

                default:
                    // A digit replaces a lone "0" so no leading zero remains; with "." as
                    // separator, "0.125" ignores a further digit because input is capped at three
                    // decimals, and the current value is still reformatted.
                    if (currentValue.equals("0")) {
                        currentValue = b.getText().toString();
                    } else if (currentValue.contains(separator) && currentValue.split(Pattern.quote(separator)).length > 1 && currentValue.split(Pattern.quote(separator))[1].length() >= 3){
                        break;
                    } else {
                        currentValue = currentValue.concat(b.getText().toString());
                    }
            }
            // Parsing and reformatting in the default locale normalises the text, e.g. "12" plus
            // "3" becomes "123", and grouping is added as the value grows.
            NumberFormat format = NumberFormat.getNumberInstance();
            Number number = format.parse(currentValue);
            mDataset.get(0).setValue(format.format(number.doubleValue()));

            refreshValues();
        } catch (NullPointerException | ParseException e) {
            // do nothing
        }
    }

    /**
     * Holds one row's views; the click listener uses the row's ISO text to find the matching
     * currency.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView isoCode;
        TextView name;
        TextView value;
        ImageView flag;

        MyViewHolder(View view) {
            super(view);

            isoCode = view.findViewById(R.id.currency22);
            name = view.findViewById(R.id.currency23);
            value = view.findViewById(R.id.value);
            flag = view.findViewById(R.id.imageView2);

            // add listener
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // move the selected currency to the front, keep the others in order
                    StringBuilder newFavoriteCurrencies = new StringBuilder();
                    // Builds the new order in one pass: rows USD, EUR, GBP with EUR tapped give
                    // "EUR,USD,GBP"; matching ignores case.
                    for (Currency currency : mDataset) {

                        if (currency.getIsoCode().compareToIgnoreCase(isoCode.getText().toString()) == 0) {
                            newFavoriteCurrencies.insert(0, currency.getIsoCode() + ",");

                        } else {
                            newFavoriteCurrencies.append(currency.getIsoCode());
                            newFavoriteCurrencies.append(",");
                        }

                    }

                    // Removes the trailing comma left by the last entry written.
                    if (newFavoriteCurrencies.length() > 1) {
                        newFavoriteCurrencies
                                .delete(newFavoriteCurrencies.length() - 1,
                                        newFavoriteCurrencies.length());
                    }

                    SharedPreferences.Editor editor =
                            mSharedPreferences.edit();

                    // Saving the reordered list triggers MainActivity's favourites branch, which
                    // rebuilds the adapter data.
                    editor.putString(
                            mContext.get().getString(R.string.pref_favorite_currencies),
                            newFavoriteCurrencies.toString()
                    );
                    editor.apply();
                }
            });

        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_item, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.isoCode.setText(mDataset.get(position).getIsoCode());
        holder.flag.setImageDrawable(
                mContext.get().getDrawable(mDataset.get(position).getDrawable()));
        holder.name.setText(mDataset.get(position).getName());
        holder.value.setText(mDataset.get(position).getValue());
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
