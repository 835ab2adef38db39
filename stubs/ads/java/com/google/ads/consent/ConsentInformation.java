// Stand-in for Google's consent SDK (not served by any registry here): only what AdsConsent calls.
// The consent status lives in the device's preferences file "ads_consent" (key "consent_status",
// UNKNOWN until the consent form stores a choice). The location is unknown here, so a request is
// taken as inside the EEA unless that file says "outside_eea" = true.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    static final String PREFS = "ads_consent";
    static final String KEY_STATUS = "consent_status";
    static final String KEY_OUTSIDE_EEA = "outside_eea";

    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return !prefs(context).getBoolean(KEY_OUTSIDE_EEA, false);
    }

    /**
     * Answers on the main thread with the stored status.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus status = ConsentStatus.valueOf(
                prefs(context).getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(status);
            }
        });
    }
}
