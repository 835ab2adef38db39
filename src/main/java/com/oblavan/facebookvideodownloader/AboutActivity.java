/*
 * Shows the About screen: a fixed version label and four rows that each hand the user off to
 * another app through IntentUtil. The rows open the terms or privacy page in a browser, start an
 * app rating, or compose an email to the developer. All views are looked up once in onCreate after
 * the layout is set. The listeners only read string resources, so the activity keeps no state
 * beyond those view fields.
 */
package com.oblavan.facebookvideodownloader;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavan.android_util.IntentUtil;
import com.oblavan.android_util.classes.ActivityCustom;

public class AboutActivity extends ActivityCustom {
    private LinearLayout layTerms;
    private LinearLayout layPrivacy;
    private LinearLayout layRateUs;
    private LinearLayout layContactUs;
    private TextView txtVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Shows the up arrow, whose press arrives in onSupportNavigateUp below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.about);

        layTerms = findViewById(R.id.layTerms);
        layPrivacy = findViewById(R.id.layPrivacy);
        layRateUs = findViewById(R.id.layRateUs);
        layContactUs = findViewById(R.id.layContactUs);
        txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText("1.0");

        layTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both page URLs come from string resources, so the links can change without
                // touching this code.
                IntentUtil.intentShowOnBrowser(AboutActivity.this, getString(R.string.terms_conditions_url), getString(R.string.show_in_browser));
            }
        });

        layPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentUtil.intentShowOnBrowser(AboutActivity.this, getString(R.string.privacy_policy_url), getString(R.string.show_in_browser));
            }
        });

        layRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentUtil.intentRateApp(AboutActivity.this);
            }
        });

        layContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentUtil.intentMailTo(AboutActivity.this,
                        getString(R.string.developer_email),
                        getString(R.string.app_name),
                        "",
                        "");
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the up arrow through the normal back handling, so leaving this screen behaves the
        // same as pressing the system back key.
        onBackPressed();
        return false;
    }
}
