// Stand-in for Google's consent SDK (not served by any registry here): only what AdsConsent calls.
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED,
    NON_PERSONALIZED,
    UNKNOWN
}
