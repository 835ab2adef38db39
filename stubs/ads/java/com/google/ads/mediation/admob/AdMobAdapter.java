// Stand-in for AdMob's adapter class (not served by any registry here): only the class that
// network extras are keyed by.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
