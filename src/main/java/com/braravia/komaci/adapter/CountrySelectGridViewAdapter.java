/*
 * Backs a grid of countries with flags, drawing one selected position at full opacity and dimming
 * the rest. The country list comes in once through the constructor. SelectedCountry only records
 * an index, and the grid shows the change the next time it binds its cells. The first row also
 * gets extra top padding.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.model.Country;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CountrySelectGridViewAdapter extends BaseAdapter {

    private Context context;
    private List<Country> countryList;

    /**
     * Defaults to 0, so the first country looks selected until SelectedCountry is called.
     */
    private int selectedPosition;

    public CountrySelectGridViewAdapter(Context context, List<Country> countryList) {
        this.context = context;
        this.countryList = countryList;
    }

    @Override
    public int getCount() {
        return countryList == null ? 0 : countryList.size();
    }

    @Override
    public Object getItem(int position) {
        return countryList == null ? null : countryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return countryList == null ? 0 : countryList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.content_grid_view_country, parent, false);

            viewHolder.countryFlagImageView = view.findViewById(R.id.imageView_country_flag);
            viewHolder.countryNameTextView = view.findViewById(R.id.textView_country_name);
            viewHolder.countryGridLinearLayout = view.findViewById(R.id.layout_grid_country);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        Country country = (Country) getItem(position);

        if (country != null) {
            viewHolder.countryNameTextView.setText(country.getLabel());
            // Picasso loads the flag asynchronously into the cell's reused image view.
            Picasso.get().load(country.getImage()).into(viewHolder.countryFlagImageView);
        }

        // Set on every bind so a recycled cell doesn't keep a previous cell's alpha: 1.0 for the
        // selected position, 0.4 for all others.
        if (position == selectedPosition) {
            viewHolder.countryGridLinearLayout.setAlpha(1.0f);
        } else {
            viewHolder.countryGridLinearLayout.setAlpha(0.4f);
        }

        // The first row of the grid gets extra top padding
        int topPadding;
        // Positions 0 and 1 are taken as the first row. For example, at density 2.0 the padding is
        // 32 * 2 = 64 px. Other cells are set back to zero because cells are recycled.
        if (position == 0 || position == 1) {
            float densityValue = context.getResources().getDisplayMetrics().density;
            topPadding = (int) (32 * densityValue);

            viewHolder.countryGridLinearLayout.setPadding(0, topPadding, 0, 0);
        } else {
            viewHolder.countryGridLinearLayout.setPadding(0, 0, 0, 0);
        }

        return view;
    }

    /**
     * Only stores the index; nothing is redrawn until the grid binds its cells again.
     */
    public void SelectedCountry(int position) {
        this.selectedPosition = position;
    }

    private static class ViewHolder {

        private ImageView countryFlagImageView;
        private LinearLayout countryGridLinearLayout;
        private TextView countryNameTextView;
    }
}
