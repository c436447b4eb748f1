/*
 * Supplies a list view with rows that each hold two sponsorship cards: row r shows the items at
 * flat indexes 2r and 2r+1 of a list that addSponsorshipList appends to and clearSponsorshipList
 * resets. getView inflates a row or reuses a recycled one, then binds each card. A card shows its
 * Picasso-loaded cover, title, date range and required-media counts, plus a status label whose
 * text and colour depend on the status code, the sponsorshipType string and the isMySponsorship
 * flag given at construction. A tap records a tracking event and stores this adapter on the
 * SingletonUtil instance. It then picks a details or submission screen and starts it with the card
 * serialized by Gson and its flat list position, so the context must be a BaseActivity.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.SponsorshipDetailsActivity;
import com.braravia.komaci.activity.SponsorshipDetailsProposalActivity;
import com.braravia.komaci.activity.SponsorshipSubmissionActivity;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.util.DateTimeUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SponsorshipGridListViewAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, resolve colours and strings, and in the click handlers cast to
     * BaseActivity for tracking and starting screens; a context of any other type makes a tap
     * throw ClassCastException.
     */
    private Context context;
    /**
     * Compared case-insensitively with "proposal" in getView and in the click handlers; any other
     * value takes the non-proposal branches. It must not be null, because getView calls
     * equalsIgnoreCase on it for every bound card.
     */
    private String sponsorshipType;
    /**
     * Stays null until addSponsorshipList or clearSponsorshipList runs; getCount, getItem and
     * getItemId each treat null as an empty adapter.
     */
    private List<Sponsorship> sponsorshipList;
    private OnItemClickListener onItemClickListener;
    /**
     * True switches each card from the earnings/info panel to the status label, copies the id into
     * sponsorshipId instead of briefId on tap, and changes which screen a proposal tap opens.
     */
    private boolean isMySponsorship = false;

    /**
     * The list is not created here, so a new adapter reports zero rows until items are added or
     * the list is cleared.
     */
    public SponsorshipGridListViewAdapter(Context context, String sponsorshipType, boolean isMySponsorship) {
        this.context = context;
        this.sponsorshipType = sponsorshipType;
        this.isMySponsorship = isMySponsorship;
    }

    // Each row shows two sponsorships side by side
    public int getCount() {
        if (this.sponsorshipList == null) {
            return 0;
        } else {
            // Rounds up so an odd item goes on its own row. For example, 4 items give 4 / 2 = 2
            // rows, while 5 items give 5 / 2 + 1 = 3 rows, the last with only a left card.
            if ((this.sponsorshipList.size() % 2) == 0) {
                return (this.sponsorshipList.size() / 2);
            } else {
                return (this.sponsorshipList.size() / 2) + 1;
            }
        }
    }

    /**
     * Takes a flat index into the item list, not a row number; getView asks for 2r and 2r+1. An
     * index at or past the list size makes List.get throw IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        if (this.sponsorshipList == null) {
            return null;
        } else {
            return this.sponsorshipList.get(position);
        }
    }

    /**
     * Uses the hashCode of the element at the flat index as its id, so two equal-hashing elements
     * share an id.
     */
    public long getItemId(int position) {
        if (this.sponsorshipList == null) {
            return 0;
        } else {
            return this.sponsorshipList.get(position).hashCode();
        }
    }

    /**
     * Binds row position to the pair of items at 2 * position and 2 * position + 1, then returns
     * the row view.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView;

        // Only a freshly inflated row looks up its child views; a recycled row takes them from its
        // tag. Because of that, every text, colour, visibility and listener set for one card must
        // be set again on each bind, or the previous card's values stay visible.
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = LayoutInflater.from(this.context).inflate(R.layout.content_list_view_grid_sponsorship, parent, false);

            holder.sponsorshipPanel1 = rowView.findViewById(R.id.panel_sponsorship_1);
            holder.thumbnail1ImageView = rowView.findViewById(R.id.imageView_sponsorship_thumbnail);
            holder.sponsorshipTitle1TextView = rowView.findViewById(R.id.textView_sponsorship_title);
            holder.sponsorshipDuration1TextView = rowView.findViewById(R.id.textView_sponsorship_duration);
            holder.sponsorshipInfoPanel1 = rowView.findViewById(R.id.panel_sponsorship_info);
            holder.kashEarning1TextView = rowView.findViewById(R.id.textView_kash_earning);
            holder.videoRequiredPanel1 = rowView.findViewById(R.id.panel_video_required);
            holder.videoRequired1TextView = rowView.findViewById(R.id.textView_video_count);
            holder.imageRequiredPanel1 = rowView.findViewById(R.id.panel_image_required);
            holder.imageRequired1TextView = rowView.findViewById(R.id.textView_image_count);
            holder.sponsorshipStatus1TextView = rowView.findViewById(R.id.textView_sponsorship_status);

            holder.sponsorshipPanel2 = rowView.findViewById(R.id.panel_sponsorship_2);
            holder.thumbnail2ImageView = rowView.findViewById(R.id.imageView_sponsorship_thumbnail_2);
            holder.sponsorshipTitle2TextView = rowView.findViewById(R.id.textView_sponsorship_title_2);
            holder.sponsorshipDuration2TextView = rowView.findViewById(R.id.textView_sponsorship_duration_2);
            holder.sponsorshipInfoPanel2 = rowView.findViewById(R.id.panel_sponsorship_info_2);
            holder.kashEarning2TextView = rowView.findViewById(R.id.textView_kash_earning_2);
            holder.videoRequiredPanel2 = rowView.findViewById(R.id.panel_video_required_2);
            holder.videoRequired2TextView = rowView.findViewById(R.id.textView_video_count_2);
            holder.imageRequiredPanel2 = rowView.findViewById(R.id.panel_image_required_2);
            holder.imageRequired2TextView = rowView.findViewById(R.id.textView_image_count_2);
            holder.sponsorshipStatus2TextView = rowView.findViewById(R.id.textView_sponsorship_status_2);

            holder.statusTextView = rowView.findViewById(R.id.textView_status);
            holder.status2TextView = rowView.findViewById(R.id.textView_status_2);

            // The holder is kept on the row view so the recycled branch below can recover it
            // without calling findViewById again.
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        // Left card of row r is item 2r; for row 2 that is index 4. getView only runs when
        // getCount is above zero, so the list is not null here.
        final Sponsorship sponsorship1 = (Sponsorship) this.getItem(position * 2);
        // getItem returns null only when the list is null; a null item leaves the left panel
        // INVISIBLE, which keeps its space in the row so the right card does not shift.
        if (sponsorship1 != null) {
            holder.sponsorshipPanel1.setVisibility(View.VISIBLE);

            // A null or empty cover URL skips the image load for this slot and clears what a
            // recycled row showed or was still loading.
            if (sponsorship1.getCoverUrl() != null && !sponsorship1.getCoverUrl().equals("")) {
                Picasso.get().load(sponsorship1.getCoverUrl())
                        .centerCrop()
                        .fit()
                        .into(holder.thumbnail1ImageView);
            } else {
                Picasso.get().cancelRequest(holder.thumbnail1ImageView);
                holder.thumbnail1ImageView.setImageDrawable(null);
            }

            holder.sponsorshipTitle1TextView.setText(sponsorship1.getBriefTitle());
            // With an end date the duration reads "start - end", each side formatted by
            // DateTimeUtil; without one it shows only the start date.
            if (!StringUtil.isNullOrEmpty(sponsorship1.getEndDate())) {
                holder.sponsorshipDuration1TextView.setText(String.format("%s - %s", DateTimeUtil.getDisplayDateFormat(this.context, sponsorship1.getStartDate()), DateTimeUtil.getDisplayDateFormat(this.context, sponsorship1.getEndDate())));
            } else {
                holder.sponsorshipDuration1TextView.setText(DateTimeUtil.getDisplayDateFormat(this.context, sponsorship1.getStartDate()));
            }

            // Proposal lists hide both media panels; the count texts are left as they were because
            // they are not shown.
            if (this.sponsorshipType.equalsIgnoreCase("proposal")) {
                holder.videoRequiredPanel1.setVisibility(View.GONE);
                holder.imageRequiredPanel1.setVisibility(View.GONE);
            } else {
                // Each media panel shows only for a count above zero, but its text is still set,
                // so a zero count writes "0" into a hidden view.
                if (sponsorship1.getNumberOfRequiredVideos() > 0) {
                    holder.videoRequiredPanel1.setVisibility(View.VISIBLE);
                } else {
                    holder.videoRequiredPanel1.setVisibility(View.GONE);
                }
                holder.videoRequired1TextView.setText(String.valueOf(sponsorship1.getNumberOfRequiredVideos()));

                if (sponsorship1.getNumberOfRequiredImages() > 0) {
                    holder.imageRequiredPanel1.setVisibility(View.VISIBLE);
                } else {
                    holder.imageRequiredPanel1.setVisibility(View.GONE);
                }
                holder.imageRequired1TextView.setText(String.valueOf(sponsorship1.getNumberOfRequiredImages()));
            }

            // In the user's own list the status label replaces the info panel. A status not in
            // this switch leaves the label blank with colour 0.
            if (this.isMySponsorship) {
                // Status label shown and info panel hidden here; the non-own branch below does the
                // reverse so a recycled row never shows both.
                holder.sponsorshipInfoPanel1.setVisibility(View.GONE);
                holder.sponsorshipStatus1TextView.setVisibility(View.VISIBLE);
                // Own list: 4001 to 4005 and 4008 each pick a string key and colour resource;
                // 4000, 4006 and 4007 fall to the default and show a blank label.
                switch (sponsorship1.getStatus()) {
                    case 4001 :
                        holder.sponsorshipStatus1TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_pending"));
                        holder.sponsorshipStatus1TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_pending));
                        break;
                    case 4002 :
                        holder.sponsorshipStatus1TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_submitted"));
                        holder.sponsorshipStatus1TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_submitted));
                        break;
                    case 4003 :
                        holder.sponsorshipStatus1TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_completed"));
                        holder.sponsorshipStatus1TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_completed));
                        break;
                    case 4004 :
                        holder.sponsorshipStatus1TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_amend"));
                        holder.sponsorshipStatus1TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_amend));
                        break;
                    case 4005 :
                        holder.sponsorshipStatus1TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_rejected"));
                        holder.sponsorshipStatus1TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_rejected));
                        break;
                    case 4008 :
                        holder.sponsorshipStatus1TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_expired"));
                        holder.sponsorshipStatus1TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_expired));
                        break;
                    default :
                        holder.sponsorshipStatus1TextView.setText("");
                        holder.sponsorshipStatus1TextView.setBackgroundColor(0);
                        break;
                }
            } else {
                // Outside the user's own list the earnings/status text in the info panel carries
                // the status instead of the separate status label.
                holder.sponsorshipInfoPanel1.setVisibility(View.VISIBLE);
                holder.sponsorshipStatus1TextView.setVisibility(View.GONE);
                // This chain writes a first text and colour, but the switch below writes the same
                // view again, so the switch result is what the card finally shows.
                if (sponsorship1.getStatus() == 4000) {
                    holder.kashEarning1TextView.setText(String.format("K$ %s", sponsorship1.getKashEarning()));
                    holder.kashEarning1TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_progress_bar));
                } else if (sponsorship1.getStatus() == 4003) {
                    holder.kashEarning1TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_completed"));
                    holder.kashEarning1TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_completed));
                } else if (sponsorship1.getStatus() == 4004) {
                    holder.kashEarning1TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_amend"));
                    holder.kashEarning1TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_amend));
                } else if (sponsorship1.getStatus() == 4005) {
                    holder.kashEarning1TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_rejected"));
                    holder.kashEarning1TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorAccent));
                } else if (sponsorship1.getStatus() == 4006) {
                    holder.kashEarning1TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_close"));
                    holder.kashEarning1TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorAccent));
                } else {
                    holder.kashEarning1TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_applied"));
                    holder.kashEarning1TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_submitted_grid));
                }

                // Defaults used when the status matches no case, giving an empty label on colour
                // 0, which Android draws as fully transparent.
                String kashEarning = "";
                int statusColor = 0;
                switch (sponsorship1.getStatus()) {
                    case 4000 :
                        // Status 4000 shows the earning prefixed with "K$ ", for example an
                        // earning of 150 becomes "K$ 150" through String.valueOf inside %s.
                        kashEarning = String.format("K$ %s", sponsorship1.getKashEarning());
                        statusColor = ContextCompat.getColor(this.context, R.color.color_progress_bar);
                        break;
                    case 4001:
                    case 4002:
                    case 4005:
                        // For proposals 4001, 4002 and 4005 always read from the
                        // "home_sponsorship_applied" key; other types read the
                        // "home_sponsorship_accept" key instead when the item is premium.
                        if (this.sponsorshipType.equalsIgnoreCase("proposal")) {
                            kashEarning = SingletonUtil.getInstance().getStringValue("home_sponsorship_applied");
                            statusColor = ContextCompat.getColor(this.context, R.color.color_submitted_grid);
                        } else {
                            kashEarning = (sponsorship1.isPremium())?SingletonUtil.getInstance().getStringValue("home_sponsorship_accept"):SingletonUtil.getInstance().getStringValue("home_sponsorship_applied");
                            statusColor = ContextCompat.getColor(this.context, R.color.color_submitted_grid);
                        }
                        break;
                    case 4003:
                    case 4004:
                        // 4003 and 4004 pick the accept or applied key by premium flag regardless
                        // of sponsorshipType, so these statuses never show the completed or amend
                        // text in this branch.
                        kashEarning = (sponsorship1.isPremium())?SingletonUtil.getInstance().getStringValue("home_sponsorship_accept"):SingletonUtil.getInstance().getStringValue("home_sponsorship_applied");
                        statusColor = ContextCompat.getColor(this.context, R.color.color_submitted_grid);
                        break;
                    case 4006 :
                        kashEarning = SingletonUtil.getInstance().getStringValue("home_sponsorship_close");
                        statusColor = ContextCompat.getColor(this.context, R.color.color_expired);
                        break;
                    case 4008:
                        kashEarning = SingletonUtil.getInstance().getStringValue("home_sponsorship_expired");
                        statusColor = ContextCompat.getColor(this.context, R.color.color_expired);
                        break;
                    case 4007:
                        kashEarning = SingletonUtil.getInstance().getStringValue("home_sponsorship_rejected");
                        statusColor = ContextCompat.getColor(this.context, R.color.color_rejected);
                        break;
                }
                holder.kashEarning1TextView.setText(kashEarning);
                holder.kashEarning1TextView.setBackgroundColor(statusColor);
            }

            // A new listener is attached on every bind, replacing the one a recycled row carried,
            // so a tap always acts on the item and position captured in this call.
            holder.sponsorshipPanel1.setOnClickListener(new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    ((BaseActivity) context).eventTracking(context.getString(R.string.ga_category_feed), context.getString(R.string.ga_event_action_view_brief_details));

                    Intent intent;

                    // The adapter is stored on the SingletonUtil instance before the next screen
                    // starts, making this adapter instance reachable through that shared object.
                    SingletonUtil.getInstance().setSponsorshipGridListViewAdapter(SponsorshipGridListViewAdapter.this);

                    // Routing: a proposal in the user's own list opens proposal details when its
                    // status is 4008 and the submission screen otherwise. A proposal outside the
                    // own list always opens proposal details. Any other type opens submission only
                    // for status 4001 with non-null draft media, and plain details for everything
                    // else.
                    if (sponsorshipType.equalsIgnoreCase("proposal")) {
                        if (isMySponsorship) {
                            if (sponsorship1.getStatus() == 4008) {
                                intent = new Intent(context, SponsorshipDetailsProposalActivity.class);
                                intent.putExtra("isMySponsorship", isMySponsorship);
                            } else {
                                intent = new Intent(context, SponsorshipSubmissionActivity.class);
                                intent.putExtra("sponsorshipType", sponsorshipType);
                            }
                        } else {
                            intent = new Intent(context, SponsorshipDetailsProposalActivity.class);
                        }
                    } else {
                        if (sponsorship1.getStatus() == 4001 && (sponsorship1.getDraftMedia() != null)) {
                            intent = new Intent(context, SponsorshipSubmissionActivity.class);
                            intent.putExtra("sponsorshipType", "sponsorship");
                            // This extra is replaced below by the same key, so what the submission
                            // screen receives is the JSON written after the id is copied.
                            intent.putExtra("sponsorship", new Gson().toJson(sponsorship1));
                            intent.putExtra("isMySponsorship", isMySponsorship);
                        } else {
                            intent = new Intent(context, SponsorshipDetailsActivity.class);
                        }
                    }
                    // Mutates the item held in the adapter's list: its id is copied into
                    // sponsorshipId for the own list and briefId otherwise. It must happen before
                    // the Gson call below so the serialized card carries that field, and the
                    // change stays on the list element.
                    if (isMySponsorship) {
                        sponsorship1.setSponsorshipId(sponsorship1.getId());
                    } else{
                        sponsorship1.setBriefId(sponsorship1.getId());
                    }
                    // Flat list index of the tapped card, not the row; row 3's left card sends 6.
                    intent.putExtra("position", (position * 2));
                    // Intent.putExtra overwrites an existing key, so this JSON, taken after the id
                    // copy, is the one delivered in every branch.
                    intent.putExtra("sponsorship", new Gson().toJson(sponsorship1));
                    // Set in every branch, which also covers the routes that did not add this flag
                    // above.
                    intent.putExtra("isMySponsorship", isMySponsorship);
                    ((BaseActivity) context).startAppActivity(intent);
                }
            });

            // Writes the raw numeric status as text into the row's statusTextView for the left
            // card.
            holder.statusTextView.setText(String.valueOf(sponsorship1.getStatus()));
        } else {
            // INVISIBLE rather than GONE keeps the row's two-slot layout intact when the left item
            // is missing.
            holder.sponsorshipPanel1.setVisibility(View.INVISIBLE);
        }

        // The right card exists only while 2r+1 is below the list size. With 5 items, row 2 checks
        // 5 < 5, which is false, so the right panel is hidden and the left card shows index 4
        // alone.
        if (((position * 2) + 1) < this.sponsorshipList.size()) {
            final Sponsorship sponsorship2 = (Sponsorship) this.getItem(position * 2 + 1);
            if (sponsorship2 != null) {
                holder.sponsorshipPanel2.setVisibility(View.VISIBLE);

                // As on the left, a missing or empty cover URL skips the load and clears the slot.
                if (sponsorship2.getCoverUrl() != null && !sponsorship2.getCoverUrl().equals("")) {
                    Picasso.get().load(sponsorship2.getCoverUrl())
                            .centerCrop()
                            .fit()
                            .into(holder.thumbnail2ImageView);
                } else {
                    Picasso.get().cancelRequest(holder.thumbnail2ImageView);
                    holder.thumbnail2ImageView.setImageDrawable(null);
                }

                // Same date rule as the left card: a range when an end date is present, the start
                // date alone otherwise.
                holder.sponsorshipTitle2TextView.setText(sponsorship2.getBriefTitle());
                if (!StringUtil.isNullOrEmpty(sponsorship2.getEndDate())) {
                    holder.sponsorshipDuration2TextView.setText(String.format("%s - %s", DateTimeUtil.getDisplayDateFormat(this.context, sponsorship2.getStartDate()), DateTimeUtil.getDisplayDateFormat(this.context, sponsorship2.getEndDate())));
                } else {
                    holder.sponsorshipDuration2TextView.setText(DateTimeUtil.getDisplayDateFormat(this.context, sponsorship2.getStartDate()));
                }

                // Proposal lists hide the right card's media panels; other types show each panel
                // only for a count above zero, as on the left.
                if (this.sponsorshipType.equalsIgnoreCase("proposal")) {
                    holder.videoRequiredPanel2.setVisibility(View.GONE);
                    holder.imageRequiredPanel2.setVisibility(View.GONE);
                } else {
                    if (sponsorship2.getNumberOfRequiredVideos() > 0) {
                        holder.videoRequiredPanel2.setVisibility(View.VISIBLE);
                    } else {
                        holder.videoRequiredPanel2.setVisibility(View.GONE);
                    }
                    holder.videoRequired2TextView.setText(String.valueOf(sponsorship2.getNumberOfRequiredVideos()));

                    if (sponsorship2.getNumberOfRequiredImages() > 0) {
                        holder.imageRequiredPanel2.setVisibility(View.VISIBLE);
                    } else {
                        holder.imageRequiredPanel2.setVisibility(View.GONE);
                    }
                    holder.imageRequired2TextView.setText(String.valueOf(sponsorship2.getNumberOfRequiredImages()));
                }

                // Own-list status label for the right card; the statuses match the left card's
                // switch, but the colour resources are picked for this slot, for example 4001 uses
                // color_pending_proposal and 4008 uses color_rejected.
                if (this.isMySponsorship) {
                    holder.sponsorshipInfoPanel2.setVisibility(View.GONE);
                    holder.sponsorshipStatus2TextView.setVisibility(View.VISIBLE);
                    switch (sponsorship2.getStatus()) {
                        case 4001 :
                            holder.sponsorshipStatus2TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_pending"));
                            holder.sponsorshipStatus2TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_pending_proposal));
                            break;
                        case 4002 :
                            holder.sponsorshipStatus2TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_submitted"));
                            holder.sponsorshipStatus2TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_submitted));
                            break;
                        case 4003 :
                            holder.sponsorshipStatus2TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_completed"));
                            holder.sponsorshipStatus2TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_completed));
                            break;
                        case 4004 :
                            holder.sponsorshipStatus2TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_amend"));
                            holder.sponsorshipStatus2TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_amend));
                            break;
                        case 4005 :
                            holder.sponsorshipStatus2TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_rejected"));
                            holder.sponsorshipStatus2TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorAccent));
                            break;
                        case 4008 :
                            holder.sponsorshipStatus2TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_expired"));
                            holder.sponsorshipStatus2TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_rejected));
                            break;
                        default :
                            holder.sponsorshipStatus2TextView.setText("");
                            holder.sponsorshipStatus2TextView.setBackgroundColor(0);
                            break;
                    }
                } else {
                    // Non-own branch for the right card: the if-chain writes first and the switch
                    // below overwrites it, so only the switch result remains visible.
                    holder.sponsorshipInfoPanel2.setVisibility(View.VISIBLE);
                    holder.sponsorshipStatus2TextView.setVisibility(View.GONE);
                    if (sponsorship2.getStatus() == 4000) {
                        holder.kashEarning2TextView.setText(String.format("K$ %s", sponsorship2.getKashEarning()));
                        holder.kashEarning2TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_progress_bar));
                    } else if (sponsorship2.getStatus() == 4003) {
                        holder.kashEarning2TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_completed"));
                        holder.kashEarning2TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_completed));
                    } else if (sponsorship2.getStatus() == 4004) {
                        holder.kashEarning2TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_amend"));
                        holder.kashEarning2TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_amend));
                    } else if (sponsorship2.getStatus() == 4005) {
                        holder.kashEarning2TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_rejected"));
                        holder.kashEarning2TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorAccent));
                    } else if (sponsorship2.getStatus() == 4006) {
                        holder.kashEarning2TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_close"));
                        holder.kashEarning2TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorAccent));
                    } else {
                        holder.kashEarning2TextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_applied"));
                        holder.kashEarning2TextView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_submitted_grid));
                    }

                    // Unmatched statuses leave an empty label on a transparent background, as on
                    // the left.
                    String kashEarning = "";
                    int statusColor = 0;
                    switch (sponsorship2.getStatus()) {
                        case 4000 :
                            kashEarning = String.format("K$ %s", sponsorship2.getKashEarning());
                            statusColor = ContextCompat.getColor(this.context, R.color.color_progress_bar);
                            break;
                        case 4001:
                        case 4002:
                        case 4005:
                            // Same premium rule as the left card: proposals always read from the
                            // applied key, other types read from the accept key when premium.
                            if (this.sponsorshipType.equalsIgnoreCase("proposal")) {
                                kashEarning = SingletonUtil.getInstance().getStringValue("home_sponsorship_applied");
                                statusColor = ContextCompat.getColor(this.context, R.color.color_submitted_grid);
                            } else {
                                kashEarning = (sponsorship2.isPremium())?SingletonUtil.getInstance().getStringValue("home_sponsorship_accept"):SingletonUtil.getInstance().getStringValue("home_sponsorship_applied");
                                statusColor = ContextCompat.getColor(this.context, R.color.color_submitted_grid);
                            }
                            break;
                        case 4003:
                        case 4004:
                            kashEarning = (sponsorship2.isPremium())?SingletonUtil.getInstance().getStringValue("home_sponsorship_accept"):SingletonUtil.getInstance().getStringValue("home_sponsorship_applied");
                            statusColor = ContextCompat.getColor(this.context, R.color.color_submitted_grid);
                            break;
                        case 4006 :
                            kashEarning = SingletonUtil.getInstance().getStringValue("home_sponsorship_close");
                            statusColor = ContextCompat.getColor(this.context, R.color.color_expired);
                            break;
                        case 4008:
                            kashEarning = SingletonUtil.getInstance().getStringValue("home_sponsorship_expired");
                            statusColor = ContextCompat.getColor(this.context, R.color.color_expired);
                            break;
                        case 4007:
                            kashEarning = SingletonUtil.getInstance().getStringValue("home_sponsorship_rejected");
                            statusColor = ContextCompat.getColor(this.context, R.color.color_rejected);
                            break;
                    }
                    holder.kashEarning2TextView.setText(kashEarning);
                    holder.kashEarning2TextView.setBackgroundColor(statusColor);
                }

                // Rebound on every getView so the captured sponsorship2 and position match the
                // current row after recycling.
                holder.sponsorshipPanel2.setOnClickListener(new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View v) {
                        ((BaseActivity) context).eventTracking(context.getString(R.string.ga_category_feed), context.getString(R.string.ga_event_action_view_brief_details));

                        Intent intent;

                        // Stores this adapter instance on the SingletonUtil instance before any
                        // screen starts, as in the left card's handler.
                        SingletonUtil.getInstance().setSponsorshipGridListViewAdapter(SponsorshipGridListViewAdapter.this);

                        // Routing for the right card follows the same rules as the left:
                        // proposal/own picks proposal details on 4008 and submission otherwise. A
                        // proposal outside the own list opens proposal details, and other types
                        // open submission only for 4001 with draft media.
                        if (sponsorshipType.equalsIgnoreCase("proposal")) {
                            if (isMySponsorship) {
                                if (sponsorship2.getStatus() == 4008) {
                                    intent = new Intent(context, SponsorshipDetailsProposalActivity.class);
                                    intent.putExtra("isMySponsorship", isMySponsorship);
                                } else {
                                    intent = new Intent(context, SponsorshipSubmissionActivity.class);
                                    intent.putExtra("sponsorshipType", sponsorshipType);
                                }
                            } else {
                                intent = new Intent(context, SponsorshipDetailsProposalActivity.class);
                            }
                        } else {
                            if (sponsorship2.getStatus() == 4001 && (sponsorship2.getDraftMedia() != null)) {
                                intent = new Intent(context, SponsorshipSubmissionActivity.class);
                                intent.putExtra("sponsorshipType", "sponsorship");
                                intent.putExtra("sponsorship", new Gson().toJson(sponsorship2));
                                intent.putExtra("isMySponsorship", isMySponsorship);
                            } else {
                                intent = new Intent(context, SponsorshipDetailsActivity.class);
                            }
                        }
                        // Copies the id into sponsorshipId or briefId on the list element itself
                        // before serialization, so the JSON sent carries it.
                        if (isMySponsorship) {
                            sponsorship2.setSponsorshipId(sponsorship2.getId());
                        } else {
                            sponsorship2.setBriefId(sponsorship2.getId());
                        }
                        // Flat index of the right card; row 3's right card sends 7.
                        intent.putExtra("position", ((position * 2) + 1));
                        intent.putExtra("sponsorship", new Gson().toJson(sponsorship2));
                        intent.putExtra("isMySponsorship", isMySponsorship);
                        ((BaseActivity) context).startAppActivity(intent);
                    }
                });
            }
            // Writes the raw numeric status into status2TextView for the right card.
            holder.status2TextView.setText(String.valueOf(sponsorship2.getStatus()));
        } else {
            // Hidden as INVISIBLE so the left card keeps its half of the row when the item count
            // is odd.
            holder.sponsorshipPanel2.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    /**
     * Appends to the existing list, creating it first if needed. Neither this method nor
     * clearSponsorshipList calls notifyDataSetChanged, so the list view redraws only when that is
     * called on this adapter. Passing null makes ArrayList.addAll throw NullPointerException.
     */
    public void addSponsorshipList(List<Sponsorship> sponsorshipList) {
        if (this.sponsorshipList == null) {
            this.sponsorshipList = new ArrayList<>();
        }
        this.sponsorshipList.addAll(sponsorshipList);
    }

    public void clearSponsorshipList() {
        // Swaps in a new empty list instead of null, so getCount returns 0 and later adds work. A
        // list obtained earlier from getSponsorshipList is no longer the one the adapter reads.
        this.sponsorshipList = new ArrayList<>();
    }

    /**
     * Returns the adapter's own list object, or null before any add or clear, so changes made
     * through it alter what the rows show.
     */
    public List<Sponsorship> getSponsorshipList() {
        return this.sponsorshipList;
    }

    /**
     * Replaces any listener set before; passing null clears it.
     */
    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Caches one row's child views: fields numbered 1 belong to the left card and fields numbered
     * 2 to the right. statusTextView and status2TextView receive the raw status number as text.
     */
    private static class ViewHolder {
        private LinearLayout sponsorshipPanel1;
        private ImageView thumbnail1ImageView;
        private TextView sponsorshipTitle1TextView;
        private TextView sponsorshipDuration1TextView;
        private LinearLayout sponsorshipInfoPanel1;
        private TextView kashEarning1TextView;
        private LinearLayout videoRequiredPanel1;
        private TextView videoRequired1TextView;
        private LinearLayout imageRequiredPanel1;
        private TextView imageRequired1TextView;
        private TextView sponsorshipStatus1TextView;
        private TextView statusTextView;

        private LinearLayout sponsorshipPanel2;
        private ImageView thumbnail2ImageView;
        private TextView sponsorshipTitle2TextView;
        private TextView sponsorshipDuration2TextView;
        private LinearLayout sponsorshipInfoPanel2;
        private TextView kashEarning2TextView;
        private LinearLayout videoRequiredPanel2;
        private TextView videoRequired2TextView;
        private LinearLayout imageRequiredPanel2;
        private TextView imageRequired2TextView;
        private TextView sponsorshipStatus2TextView;
        private TextView status2TextView;
    }

    /**
     * Callback that receives the tapped view together with its Sponsorship item.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Sponsorship item);
    }
}
