/*
 * Backs a ListView of setting labels in which the final row is drawn as a version and build line
 * instead of a tappable setting. Strings are appended with addProfileSettingsList and read back by
 * getCount, getItem and getView. Before the first append the list is null and the adapter reports
 * no rows. Taps on every row except the last go to the listener given to setOnItemClickListener,
 * which must be set before such a tap because onClick calls it directly.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braravia.komaci.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileSettingsListViewAdapter extends BaseAdapter {
    private Context context;
    /**
     * Null until the first addProfileSettingsList call; the null checks in getCount, getItem and
     * getItemId depend on that.
     */
    private List<String> profileSettingList;

    private OnItemClickListener onItemClickListener;

    public ProfileSettingsListViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return profileSettingList == null ? 0 : profileSettingList.size();
    }

    @Override
    public Object getItem(int position) {
        return profileSettingList == null ? null : profileSettingList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the label's hashCode, so two equal labels get the same id.
        return profileSettingList == null ? 0 : profileSettingList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        // A new row is inflated only when there is no view to recycle. Its holder is kept as the
        // tag, so later binds skip the findViewById lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.content_list_view_profile_setting, parent, false);
            viewHolder.profileSettingTextView = (TextView) view.findViewById(R.id.textView_profile_setting);
            viewHolder.versionBuildTextView = (TextView) view.findViewById(R.id.textView_version_build);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final String profileSetting = (String) getItem(position);
        if (profileSetting != null) {
            viewHolder.profileSettingTextView.setText(profileSetting);
            viewHolder.versionBuildTextView.setText(profileSetting);
            // The last position is the version row. With five labels, position 4 hides the setting
            // text, drops any click listener a recycled view carried, and shows the same string in
            // the version view.
            if(position == (getCount()-1)){
                viewHolder.profileSettingTextView.setVisibility(View.GONE);
                viewHolder.profileSettingTextView.setOnClickListener(null);
                viewHolder.versionBuildTextView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.profileSettingTextView.setVisibility(View.VISIBLE);
                viewHolder.profileSettingTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClickListener.onItemClick(v, profileSetting, position);
                    }
                });
                viewHolder.versionBuildTextView.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Appends to the existing rows instead of replacing them and makes no notifyDataSetChanged
     * call, so the caller has to refresh the list.
     */
    public void addProfileSettingsList(List<String> profileSettingList){
        if(this.profileSettingList == null)
            this.profileSettingList = new ArrayList<>();

        this.profileSettingList.addAll(profileSettingList);
    }

    /**
     * Returns the adapter's own list, not a copy, or null before any append.
     */
    public List<String> getProfileSettingList() {
        return profileSettingList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, String profileSetting, int position);
    }

    private static class ViewHolder{
        private TextView profileSettingTextView;
        private TextView versionBuildTextView;
    }
}
