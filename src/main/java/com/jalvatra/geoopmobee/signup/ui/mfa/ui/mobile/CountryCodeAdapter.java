/*
 * Shows a list of countries, one row per entry with its dialling code and name, and reports a
 * tapped row to the single registered listener. The listener has to be set before any row can be
 * tapped, because each row's click handler calls it directly.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.mobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.signup.ui.phone.CountryInfo;

import java.util.ArrayList;

/**
 * A {@link RecyclerView} {@link RecyclerView.Adapter}
 */
public class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.ViewHolder> {
    /**
     * Held by reference, so getItemCount and binding always read the caller's current list.
     */
    private ArrayList<CountryInfo> countryCodes;
    private ItemClickListener itemClickListener;

    public CountryCodeAdapter(ArrayList<CountryInfo> countryCodes) {
        this.countryCodes = countryCodes;
    }

    @Override
    public int getItemCount() {
        return countryCodes.size();
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CountryInfo country = countryCodes.get(position);
        // The code's string form is cut at the first dot and only the part before it is shown, so
        // a value printing as 44.0 shows as 44, and one with no dot shows unchanged.
        holder.tvCountryCode.setText(String.valueOf(String.valueOf(country.getCode()).split("\\.")[0]));
        holder.tvCountry.setText(country.getName());

        // The lambda captures this bind's position and country, so a tap reports the values from
        // the last time the row was bound.
        holder.clItem.setOnClickListener(v -> itemClickListener.onItemClick(position, country));
    }

    @Override
    public CountryCodeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The attach flag is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from((parent.getContext())).inflate(R.layout.item_country_code, parent, false);
        return new ViewHolder(view);
    }

    public interface ItemClickListener {
        void onItemClick(int position, CountryInfo country);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView tvCountryCode;
        public AppCompatTextView tvCountry;

        public ConstraintLayout clItem;

        public ViewHolder(View view) {
            super(view);
            clItem = (ConstraintLayout) view.findViewById(R.id.cl_item);
            tvCountryCode = (AppCompatTextView) view.findViewById(R.id.tv_country_code);
            tvCountry = (AppCompatTextView) view.findViewById(R.id.tv_country);
        }
    }

}
