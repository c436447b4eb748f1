/*
 * Backs a filterable list of identities using two lists: identityFilterList holds every loaded
 * identity, and identityList holds what the list view currently shows. addIdentityList fills both
 * lists. The filter builds a new display list from identityFilterList that leaves out anything in
 * selectedIdentityList, and for a typed query it puts the typed text on top when no loaded
 * identity matches it exactly. publishResults then swaps that list in as identityList, and a tap
 * on a row hands its identity to the OnItemClickListener.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.fragment_sign_up.IdentityFragment;
import com.braravia.komaci.model.Identity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IdentitiesListViewAdapter extends BaseAdapter implements Filterable {

    private IdentityFragment fragment;
    private List<Identity> identityList;
    /**
     * The full loaded set that every filter pass reads from; it is copy-on-write so the background
     * filter can iterate it while the main thread appends.
     */
    private List<Identity> identityFilterList;
    /**
     * Created on the first addSelectedIdentity and null until then; isInSelectedList treats null
     * as no selection.
     */
    private List<Identity> selectedIdentityList;
    private LayoutInflater mInflater;
    private ValueFilter valueFilter;

    private OnItemClickListener onItemClickListener;

    public IdentitiesListViewAdapter(IdentityFragment fragment, Context context) {
        this.fragment       = fragment;
        this.mInflater      = LayoutInflater.from(context);
        // Builds the filter up front so every later getFilter call returns this same instance.
        getFilter();
    }

    @Override
    public int getCount() {
        // identityList stays null until addIdentityList or a filter result sets it, so an unloaded
        // adapter reports zero rows.
        return identityList == null ? 0 : identityList.size();
    }

    @Override
    public Object getItem(int position) {
        return identityList == null ? null : identityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change whenever a filter pass reorders or shrinks the
        // list.
        return identityList == null ? 0 : position;
    }

    // shows all the items in the list view
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = mInflater.inflate(R.layout.content_list_view_identity, null);
            viewHolder.identityTextView = view.findViewById(R.id.textView_identity);
            viewHolder.dividerView = view.findViewById(R.id.view_divider);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Reads the displayed list, which after any filtering is the filter's result and not the
        // full loaded set.
        final Identity identity = identityList.get(position);
        if (identity != null) {
            viewHolder.identityTextView.setText(identity.getIdentity());
            viewHolder.identityTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The identity is captured at bind time, and the listener is used without a
                    // null check, so setOnItemClickListener must be called before any row is
                    // tapped.
                    onItemClickListener.onItemClick(view, identity);
                }
            });
        }

        return view;
    }

    /**
     * Appends the same items to both lists without notifying the view, and a null argument still
     * creates both lists empty. After a filter has run, identityList is the filter's list, so new
     * items go onto that filtered view.
     */
    public void addIdentityList(List<Identity> list) {
        if (identityList == null) {
            identityList = new ArrayList<>();
        }
        if (identityFilterList == null) {
            identityFilterList = new CopyOnWriteArrayList<>();
        }
        if (list != null) {
            identityList.addAll(list);
            identityFilterList.addAll(list);
        }
    }

    /**
     * Returns the live displayed list, which is the last filter result once filtering has
     * happened.
     */
    public List<Identity> getIdentityList() {
        return identityList;
    }

    /**
     * Inserts at the top and refreshes only when equals finds no match. Only the displayed list
     * receives the item, and the next filter pass starts from identityFilterList, which does not
     * contain it.
     */
    public void addIdentityItem(Identity identity){
        if (!identityList.contains(identity)) {
            identityList.add(0, identity);
            notifyDataSetChanged();
        }
    }

    public List<Identity> getSelectedIdentityList() {
        return selectedIdentityList;
    }

    /**
     * An identity already present by equals is ignored, and order follows insertion.
     */
    public void addSelectedIdentity(Identity identity) {
        if (selectedIdentityList == null) {
            selectedIdentityList = new CopyOnWriteArrayList<>();
        }
        if (!selectedIdentityList.contains(identity)) {
            selectedIdentityList.add(identity);
        }
    }

    /**
     * Removes the first selected identity whose text matches item, ignoring case. Removing inside
     * the for-each works because the copy-on-write iterator walks a snapshot, and break stops the
     * loop after one removal.
     */
    public void removeSelectedIdentity(String item){
        for (Identity identity : selectedIdentityList) {
            if (identity.getIdentity().equalsIgnoreCase(item)) {
                selectedIdentityList.remove(identity);
                break;
            }
        }
    }

    @Override
    public Filter getFilter() {
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }

        return valueFilter;
    }

    // Filters the identities by the typed text, leaving out the selected ones
    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();

            if (charSequence != null && charSequence.length() > 0) {
                boolean isNew = true;
                ArrayList<Identity> filterList = new ArrayList<>();
                // Runs on a background thread, as Filter does, over copy-on-write lists, so a
                // selection or load on the main thread meanwhile does not break the pass.
                // Matching is a case-insensitive substring test. For example, with "Runner" and
                // "Run" loaded and "ru" typed, both are listed unless selected, and "ru" is added
                // on top as new.
                for (int i = 0; i < identityFilterList.size(); i++) {
                    //CHECK TO SEE IF YOUR LIST CONTAINS THE CHARACTERS THAT YOU TYPE IN. IF IT DOES SHOW IT IF IT DOESN'T THEN DON'T !
                    if ((identityFilterList.get(i).getIdentity().toLowerCase()).contains(charSequence.toString().toLowerCase())) {

                        // CHECK IF IT'S NOT ALREADY IN THE SELECTED LIST
                        if (!isInSelectedList(identityFilterList.get(i).getIdentity().toLowerCase())) {
                            filterList.add(identityFilterList.get(i));
                        }
                    }

                    // The exact match is tested on every loaded identity, selected or not, so
                    // typing the full text of a selected identity also suppresses the new entry.
                    if (identityFilterList.get(i).getIdentity().equalsIgnoreCase(charSequence.toString())) {
                        isNew = false;
                    }
                }

                // offer the typed text as a new identity when no existing one matches it exactly
                if (isNew && !isInSelectedList(charSequence.toString().toLowerCase())) {
                    // The typed entry exists only in this result and is not added to either stored
                    // list.
                    Identity identity = new Identity();
                    identity.setId(999);
                    identity.setIdentity(charSequence.toString());
                    identity.setSelected(false);
                    filterList.add(0, identity);
                }

                results.count = filterList.size();
                results.values = filterList;
            } else {
                // With no query, the result is every loaded identity minus the selected ones, in
                // load order.
                ArrayList<Identity> filterList = new ArrayList<>();
                for (int i = 0; i < identityFilterList.size(); i++) {
                    if (!isInSelectedList(identityFilterList.get(i).getIdentity().toLowerCase())) {
                        filterList.add(identityFilterList.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the main thread and replaces the displayed list with the filter's new list.
            // The unchecked cast holds because both branches store an ArrayList<Identity>.
            identityList = (List<Identity>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Compares item case-insensitively against each selected identity's text, and returns false
     * when nothing has been selected yet.
     */
    private boolean isInSelectedList(String item) {
        if (selectedIdentityList != null) {
            for (Identity identity : selectedIdentityList) {
                if (identity.getIdentity().toLowerCase().equalsIgnoreCase(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    private class ViewHolder {
        TextView identityTextView;
        View dividerView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Receives the identity of a tapped row, which can be the typed entry the filter put on top.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Identity identity);
    }
}
