/*
 * Lists the available languages and marks the chosen one with a heavier font and a visible check
 * image. The chosen language starts from the value cached through CacheManagerUtil and is replaced
 * when a language name is tapped. The tap then calls notifyDataSetChanged so every visible row
 * rebinds and the highlight moves, and only after that passes the language to the registered
 * listener. Rows are matched to the selection by name, not by object identity, so a cached
 * Language that is a different instance still highlights the right row.
 */
package com.braravia.komaci.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.model.Language;
import com.braravia.komaci.util.CacheManagerUtil;

import java.util.List;

public class LanguageSelectListViewAdapter extends BaseAdapter {

    private Context context;

    /**
     * Used as given and never null-checked, so the constructor needs a non-null list.
     */
    private List<Language> languages;

    private Language languageSelected;

    private OnItemClickListener onItemClickListener;

    private ProgressDialog pDialog;

    public LanguageSelectListViewAdapter(Context context, List<Language> languages) {
        this.languages = languages;
        this.context = context;

        // Left null when nothing is cached. In that case getView sets neither font nor check
        // visibility, and rows keep the layout's defaults.
        if (CacheManagerUtil.getLanguageSelected(context) != null) {
            languageSelected = CacheManagerUtil.getLanguageSelected(context);
        }
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return languages.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.content_list_view_language, parent, false);
            viewHolder.languageNameTextView = (TextView) convertView.findViewById(R.id.textView_language);
            viewHolder.languageSelectedImageView = (ImageView) convertView.findViewById(R.id.imageView_language_selected);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Language language = languages.get(position);

        if (language != null) {
            viewHolder.languageNameTextView.setText(language.getName());
            // The handler sits on the name text view, not on the whole row. It is replaced on each
            // bind, so a recycled row acts on the language it now shows.
            viewHolder.languageNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    languageSelected = language;
                    // Storing languageSelected alone changes nothing on screen.
                    // notifyDataSetChanged makes each visible row rerun getView and choose its
                    // font and image again.
                    notifyDataSetChanged();
                    onItemClickListener.onItemClick(v, language);
                }
            });

            if(languageSelected != null) {
                // Both branches set the font and the visibility because a recycled row may still
                // carry the bold style and visible check from the item it showed before.
                if (language.getName().equals(languageSelected.getName())) {
                    // The font file is read from assets on every bind. The 700 weight marks the
                    // selected row and the 300 weight marks the others.
                    viewHolder.languageNameTextView.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "fonts/MuseoSans_700.otf"));
                    viewHolder.languageSelectedImageView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.languageNameTextView.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "fonts/MuseoSans_300.otf"));
                    viewHolder.languageSelectedImageView.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private static class ViewHolder {
        private TextView languageNameTextView;
        private ImageView languageSelectedImageView;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Language language);
    }

}
