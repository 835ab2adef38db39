// Stand-in for Google's consent SDK (not served by any registry here): only what AdsConsent calls.
// A plain dialog lists the options the builder turned on; the choice is stored as the device's
// consent status and reported to the listener (ad-free: UNKNOWN with userPrefersAdFree true).
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final List<String> labels = new ArrayList<>();
    private final List<ConsentStatus> choices = new ArrayList<>();

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        if (builder.personalized) add("Personalized ads", ConsentStatus.PERSONALIZED);
        if (builder.nonPersonalized) add("Non-personalized ads", ConsentStatus.NON_PERSONALIZED);
        // null stands for the ad-free choice.
        if (builder.adFree) add("Ad-free version", null);
    }

    private void add(String label, ConsentStatus status) {
        labels.add(label);
        choices.add(status);
    }

    public void load() {
        if (listener != null) listener.onConsentFormLoaded();
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("Ads consent")
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentStatus chosen = choices.get(which);
                        ConsentStatus status = chosen != null ? chosen : ConsentStatus.UNKNOWN;
                        ConsentInformation.prefs(context).edit()
                                .putString(ConsentInformation.KEY_STATUS, status.name()).apply();
                        if (listener != null) listener.onConsentFormClosed(status, chosen == null);
                    }
                })
                .show();
        if (listener != null) listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
