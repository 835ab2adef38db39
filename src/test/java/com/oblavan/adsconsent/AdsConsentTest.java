/*
 * Drives AdsConsent from a bare activity, seeding its stored state through the ads_consent
 * preferences and running the main looper after each start. Each test then reads the latest dialog
 * or the collected ad requests; a request's npa extra is "1" for non-personalized and absent for
 * personalized.
 */
package com.oblavan.adsconsent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An activity calls AdsConsent as the README's example does. */
@RunWith(RobolectricTestRunner.class)
public class AdsConsentTest {
    /**
     * JUnit makes a new instance for each test method, so the activity, the request list and the
     * counter start fresh every time.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<AdRequest> requests = new ArrayList<>();
    private int adFree;

    /**
     * Commit writes at once, so the value is stored before the next start reads it; only Boolean
     * and String values are handled.
     */
    private void device(String key, Object value) {
        android.content.SharedPreferences.Editor editor = activity.getSharedPreferences("ads_consent", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value); else editor.putString(key, (String) value);
        editor.commit();
    }

    private void start(String policyUrl) {
        new AdsConsent(activity, new String[]{"pub-1"}, policyUrl)
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption(() -> adFree++)
                .setAdRequestListener(requests::add)
                .start();
        // Runs queued main-thread work so the dialog or the listener call has happened before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String npa(AdRequest request) {
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        // A request with no extras bundle counts as having no npa, the same as a personalized one.
        return extras == null ? null : extras.getString("npa");
    }

    @Test
    public void unknownConsentShowsTheFormAndTheChoiceDecidesTheRequest() {
        start("https://example.com/privacy");
        ShadowAlertDialog form = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The form lists the options in the order the builder added them.
        assertEquals(Arrays.asList("Personalized ads", "Non-personalized ads", "Ad-free version"),
                Arrays.asList(form.getItems()).stream().map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
        // Item 1 is non-personalized, so exactly one request follows, carrying npa=1.
        form.clickOnItem(1);
        assertEquals(1, requests.size());
        assertEquals("1", npa(requests.get(0)));

        // Resetting the stored status to UNKNOWN brings the form back rather than reusing the
        // previous choice.
        device("consent_status", "UNKNOWN");
        start("https://example.com/privacy");
        // Ad-free runs the ad-free callback and sends no request, so the list stays at one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(1, adFree);
        assertEquals(1, requests.size());

        start("https://example.com/privacy");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNull(npa(requests.get(1)));
    }

    @Test
    public void locationAndStoredConsentGiveTheMatchingRequest() {
        // With a stored status no form is shown, as the check at the end confirms; the request
        // follows the saved choice.
        device("consent_status", "NON_PERSONALIZED");
        start("https://example.com/privacy");
        assertEquals("1", npa(requests.get(0)));
        device("consent_status", "PERSONALIZED");
        start("https://example.com/privacy");
        assertNull(npa(requests.get(1)));
        device("consent_status", "UNKNOWN");
        // Outside the EEA an UNKNOWN status still gives a personalized request without asking.
        device("outside_eea", true);
        start("https://example.com/privacy");
        assertNull(npa(requests.get(2)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // There is no assertion here: the test passes only if start returns without the listener's
        // exception reaching the caller.
        new AdsConsent(activity, new String[]{"pub-1"}, "x").setAdRequestListener(r -> {
            throw new IllegalStateException("listener fails");
        }).start();
    }

    @Test
    public void malformedPolicyUrlShowsNothing() {
        // A policy address that can't be parsed stops the flow before any form or request.
        start("not a url");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(requests.isEmpty());
    }
}
