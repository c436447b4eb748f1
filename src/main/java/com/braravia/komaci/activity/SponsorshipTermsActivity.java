/*
 * Shows a sponsorship's brief terms, enables the next button only while an agreement checkbox is
 * ticked, and then either sends the user to postal address entry or posts the application from
 * here. The sponsorship arrives as JSON in the launching intent and is kept in a field that both
 * the click handler and onActivityResult read and update. A successful post sets the new
 * application id as the activity result, then either forwards to a caption screen or leaves
 * through onBackPressed. OkHttp callbacks run off the main thread, so each branch returns to it
 * with runOnUiThread before touching the dialog, the result or navigation.
 */
package com.braravia.komaci.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.model.SponsorshipApplication;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SponsorshipTermsActivity extends BaseActivity
{
    /**
     * Request code used to recognise the postal address screen's result in onActivityResult; it
     * must not clash with other request codes this activity uses.
     */
    private static final int REQUEST_SUBMIT_POSTAL_ADDRESS = 10005;

    private LinearLayout toolbar;
    private LinearLayout nextImageView;
    private TextView sponsorshipTermsTextView;
    /**
     * Deserialized from the "sponsorship" extra and left null when that extra is absent;
     * setupSponsorshipTerms dereferences it, so launching intents must supply it.
     */
    private Sponsorship sponsorship;
    private CheckBox agreementCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsorship_terms);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey("sponsorship"))
            {
                sponsorship = new Gson().fromJson(bundle.getString("sponsorship"), Sponsorship.class);
            }
        }

        // Order matters: views are bound first because the toolbar and terms setup both use the
        // fields assigned there.
        initializeComponents();
        setupToolbar();
        setupSponsorshipTerms(sponsorship);
    }

    private void initializeComponents()
    {
        toolbar = findViewById(R.id.toolbar);
        sponsorshipTermsTextView = findViewById(R.id.textView_sponsorship_terms);
        agreementCheckBox = findViewById(R.id.checkBox_sponsorship_agreement);
        nextImageView = findViewById(R.id.imageView_next);
        TextView textViewNext = findViewById(R.id.button_next);
        // Visible labels come from SingletonUtil's key-based string lookup, not from Android
        // string resources.
        textViewNext.setText(SingletonUtil.getInstance().getStringValue("label_next"));

        // The typeface is loaded from bundled assets on each creation and applied only to the
        // checkbox label.
        Typeface museoSans300Typeface = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans_300.otf");
        agreementCheckBox.setTypeface(museoSans300Typeface);

        TextView sponsorshipTermTitle = findViewById(R.id.textView_sponsorship_terms_title);
        sponsorshipTermTitle.setText(SingletonUtil.getInstance().getStringValue("sponsorship_terms_header"));

        agreementCheckBox = findViewById(R.id.checkBox_sponsorship_agreement);
        agreementCheckBox.setText(SingletonUtil.getInstance().getStringValue("sponsorship_terms_check_box_desc"));
    }

    private void setupToolbar()
    {
        String toolbarTitle = SingletonUtil.getInstance().getStringValue("sponsorship_terms_title");
        // The back icon sets RESULT_CANCELED itself before delegating to this activity's
        // onBackPressed.
        ToolbarUtil.setupToolbar(toolbar, toolbarTitle, R.mipmap.icon_backbutton, new SingleClickListener()
        {
            @Override
            protected void onSingleClick(View v)
            {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                SponsorshipTermsActivity.this.onBackPressed();
            }
        });
    }

    private void setupSponsorshipTerms(final Sponsorship sponsorship)
    {
        sponsorshipTermsTextView.setText(sponsorship.getBriefTerms());
        // The next button keeps its layout state until the box is first toggled; each check
        // attaches a fresh click handler and each uncheck disables the button again.
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (agreementCheckBox.isChecked())
                {
                    FormUtil.enableButton(nextImageView, new SingleClickListener()
                    {
                        @Override
                        protected void onSingleClick(View v)
                        {
                            // Sponsorships that need an address hand the work to the postal
                            // address screen, whose result is read back in onActivityResult;
                            // otherwise the application is posted from here with a null third
                            // argument.
                            if (sponsorship.isRequiredAddress())
                            {
                                Intent intent = new Intent(SponsorshipTermsActivity.this, PostalAddressActivity.class);
                                intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                                SponsorshipTermsActivity.this.startActivityForResult(intent, REQUEST_SUBMIT_POSTAL_ADDRESS);
                            }
                            else
                            {
                                sponsorshipApplicationPostRequest(sponsorship);
                            }
                        }
                    });
                }
                else
                {
                    FormUtil.disableButton(nextImageView);
                }
            }
        });
    }

    private void sponsorshipApplicationPostRequest(final Sponsorship sponsorship)
    {
        // The dialog opened here is dismissed in every callback branch, always on the UI thread.
        showProgressDialog(SponsorshipTermsActivity.this);
        APIsUtil.getInstance().newCall(APIsUtil.postSponsorshipApplication(this, sponsorship, null)).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, final IOException e)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismissProgressDialog();
                        handleFailedApiCall(SponsorshipTermsActivity.this, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException
            {
                if (response.isSuccessful())
                {
                    // The body is read and parsed on the OkHttp callback thread; body().string()
                    // can throw IOException, which onResponse declares.
                    final SponsorshipApplication sponsorshipApplication = new Gson().fromJson(response.body().string(), SponsorshipApplication.class);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dismissProgressDialog();

                            // Gson returns null for an empty body, in which case only the dialog
                            // is dismissed and the screen stays open with no result set.
                            if (sponsorshipApplication != null)
                            {
                                Intent intent = new Intent();
                                intent.putExtra("sponsorshipId", sponsorshipApplication.getId());
                                // The result carrying the id is set before deciding whether to
                                // forward to the caption screen or go back.
                                setResult(RESULT_OK, intent);

                                if (sponsorship.hasMessageToUse())
                                {
                                    // The id is copied onto the sponsorship so the caption screen
                                    // receives it inside the serialized JSON.
                                    sponsorship.setSponsorshipId(sponsorshipApplication.getId());
                                    Intent captionIntent = new Intent(SponsorshipTermsActivity.this, CaptionActivity.class);
                                    captionIntent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                                    startAppActivityWithFinish(captionIntent);
                                }
                                else
                                {
                                    SponsorshipTermsActivity.this.onBackPressed();
                                }
                            }
                        }
                    });
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dismissProgressDialog();
                            handleFailedApiCallResponse(SponsorshipTermsActivity.this, response);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the postal address request is handled here; any other request code goes no further
        // than the superclass.
        if (requestCode == REQUEST_SUBMIT_POSTAL_ADDRESS)
        {
            if (resultCode == RESULT_OK)
            {
                Intent intent = new Intent();
                // Extras are forwarded whole, and the id copied into the sponsorship, only when
                // they contain "sponsorshipId"; otherwise RESULT_OK is set with an empty intent.
                Bundle extras = data.getExtras();

                if (extras != null)
                {
                    if (extras.containsKey("sponsorshipId"))
                    {
                        intent.putExtras(extras);
                        sponsorship.setSponsorshipId(extras.getString("sponsorshipId"));
                    }
                }

                setResult(RESULT_OK, intent);
            }
            else if (resultCode == RESULT_CANCELED)
            {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
            }

            // Whatever the result code, returning from the address screen also closes this screen.
            SponsorshipTermsActivity.this.onBackPressed();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Reached from the toolbar back icon, after a post with no message to use, and after the
        // address screen returns, as well as from the system back action.
        super.onBackPressed();
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
    }
}
