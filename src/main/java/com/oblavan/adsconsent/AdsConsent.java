/*
 * Decides how ads may be requested for the current user and hands a ready AdRequest to a
 * registered listener. Callers set the listener and the with...Option choices through the chaining
 * methods before calling start, because the choices are read when the form is built and a request
 * made with no listener set is dropped. start asks ConsentInformation whether the request location
 * is in the EEA or unknown. Outside it, a plain request goes out at once. Inside it, the stored
 * consent status picks a personalized request, a non-personalized request or the consent form. The
 * form is shown only while the activity is alive, and its close result runs through the same
 * status choice, with an ad-free preference passed to the optional callback.
 */
package com.oblavan.adsconsent;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.net.MalformedURLException;
import java.net.URL;

public class AdsConsent {

    /**
     * Receives each AdRequest built here; an exception it throws is caught and logged by
     * loadAdsPersonalized or loadAdsNonPersonalized, so it never reaches the consent callbacks.
     */
    public interface AdRequestListener {
        void onGetAdRequest(AdRequest adRequest);
    }

    /**
     * Runs when the consent form closes with status UNKNOWN after the user chose the ad-free
     * choice; registered through withAdFreeOption.
     */
    public interface WithAdFreeOptionInterface {
        void AdFreeOption();
    }

    private Activity activity;

    /**
     * Read by showConsentForm to decide which choices the form offers; all start false and are
     * only ever switched on.
     */
    private boolean withPersonalizedAdsOption;
    private boolean withNonPersonalizedAdsOption;
    private boolean withAdFreeOption;
    private WithAdFreeOptionInterface withAdFreeOptionInterface;

    private ConsentInformation consentInformation;
    private String[] publisherId;
    private String policyUrl;

    /**
     * Kept in a field because onConsentFormLoaded must call show on the same form that load was
     * called on.
     */
    private ConsentForm consentForm;
    private AdRequestListener adRequestListener;

    public AdsConsent(Activity _activity, String[] _publisherId, String _policyUrl) {
        activity = _activity;
        publisherId = _publisherId;
        policyUrl = _policyUrl;

        consentInformation = ConsentInformation.getInstance(activity);

        withPersonalizedAdsOption = false;
        withNonPersonalizedAdsOption = false;
        withAdFreeOption = false;
    }

    public void start() {
        // When the location is known to be outside the EEA, no consent is asked and a personalized
        // request is delivered directly.
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
            consentInformation.requestConsentInfoUpdate(
                    publisherId
                    , new ConsentInfoUpdateListener() {
                        @Override
                        public void onConsentInfoUpdated(final ConsentStatus consentStatus) {
                            // PERSONALIZED and NON_PERSONALIZED reflect an earlier stored choice;
                            // UNKNOWN means no choice yet, so the form is loaded instead of
                            // delivering a request.
                            if (consentStatus == ConsentStatus.PERSONALIZED)
                                loadAdsPersonalized();
                            else if (consentStatus == ConsentStatus.NON_PERSONALIZED)
                                loadAdsNonPersonalized();
                            else if (consentStatus == ConsentStatus.UNKNOWN) {
                                showConsentForm();
                            }
                        }

                        @Override
                        public void onFailedToUpdateConsentInfo(String errorDescription) {
                            // After a failed update no request is delivered, so the listener is
                            // not called for this start.
                            Log.e("ConsentInformation", errorDescription);
                        }
                    });
        }
        else {
            loadAdsPersonalized();
        }
    }

    public AdsConsent setAdRequestListener(AdRequestListener _listener) {
        adRequestListener = _listener;
        return this;
    }

    private void loadAdsPersonalized() {
        // A builder with no extras gives the default personalized request.
        AdRequest adRequest = new AdRequest.Builder().build();

        if (adRequestListener != null) {
            try {
                adRequestListener.onGetAdRequest(adRequest);
            } catch (Exception e) {
                Log.e(getClass().getName(), Log.getStackTraceString(e));
            }
        }
    }

    private void loadAdsNonPersonalized() {
        Bundle extras = new Bundle();
        // The AdMob adapter reads an npa value of 1 in its network extras as a request for
        // non-personalized ads.
        extras.putString("npa", "1");

        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

        if (adRequestListener != null) {
            try {
                adRequestListener.onGetAdRequest(adRequest);
            } catch (Exception e) {
                Log.e(getClass().getName(), Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Tells whether a dialog can still be shown on the activity: it must not be finishing, and
     * from API 17 it must also not be destroyed, since isDestroyed does not exist before that
     * level.
     */
    private static boolean checkActivity(Activity activity) {
        boolean avail = !activity.isFinishing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            avail = avail && !activity.isDestroyed();
        }
        return avail;
    }

    private void showConsentForm() {
        URL privacyUrl;
        try {
            privacyUrl = new URL(policyUrl);
            ConsentForm.Builder builder = new ConsentForm.Builder(activity, privacyUrl)
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {
                            // The form loads asynchronously, so the activity may be gone by now;
                            // showing on a dead window can throw BadTokenException, which is
                            // logged rather than propagated.
                            if (checkActivity(activity)) {
                                try {
                                    consentForm.show();
                                }
                                catch (IllegalStateException | IllegalArgumentException | WindowManager.BadTokenException e) {
                                    Log.e(getClass().getName(), Log.getStackTraceString(e));
                                }
                            }
                        }

                        @Override
                        public void onConsentFormOpened() {
                        }

                        @Override
                        public void onConsentFormClosed(
                                ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            // Same status choice as in start; for UNKNOWN no request is delivered,
                            // and at most the ad-free callback runs.
                            if (consentStatus == ConsentStatus.PERSONALIZED)
                                loadAdsPersonalized();
                            else if (consentStatus == ConsentStatus.NON_PERSONALIZED)
                                loadAdsNonPersonalized();
                            else if (consentStatus == ConsentStatus.UNKNOWN) {
                                // The callback runs only when the user picked ad-free and one was
                                // registered through withAdFreeOption.
                                if (userPrefersAdFree && withAdFreeOptionInterface != null) {
                                    withAdFreeOptionInterface.AdFreeOption();
                                }
                            }
                        }

                        @Override
                        public void onConsentFormError(String errorDescription) {
                            Log.e("ConsentForm", errorDescription);
                        }
                    });

            // Each enabled flag adds one choice to the form.
            if (withPersonalizedAdsOption)
                builder.withPersonalizedAdsOption();
            if (withNonPersonalizedAdsOption)
                builder.withNonPersonalizedAdsOption();
            if (withAdFreeOption)
                builder.withAdFreeOption();

            // load only fetches the form; it is shown later from onConsentFormLoaded.
            consentForm = builder.build();
            consentForm.load();

        } catch (MalformedURLException e) {
            // A policyUrl that is not a valid URL means no form is shown and no request is
            // delivered.
            Log.e(AdsConsent.class.getName(), Log.getStackTraceString(e));
        }
    }

    public AdsConsent withPersonalizedAdsOption() {
        withPersonalizedAdsOption = true;
        return this;
    }

    public AdsConsent withNonPersonalizedAdsOption() {
        withNonPersonalizedAdsOption = true;
        return this;
    }

    /**
     * Sets the flag and the callback in one call, so the form's ad-free choice always comes with
     * its handler.
     */
    public AdsConsent withAdFreeOption(WithAdFreeOptionInterface _withAdFreeOptionInterface) {
        withAdFreeOption = true;
        withAdFreeOptionInterface = _withAdFreeOptionInterface;
        return this;
    }
}
