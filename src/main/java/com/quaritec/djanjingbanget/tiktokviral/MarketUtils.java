/*
 * Picks the store for app links and opens them: a build-time custom prefix wins, then Amazon
 * devices, then Google Play. Amazon links are derived from Play-style sublinks, and openUri falls
 * back from an app link to a web link.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Which store the app's links go to: a custom store when this build names one, Amazon's on an
 * Amazon device, Google Play otherwise.
 */
public final class MarketUtils {
    /** The link prefix of the store this build is for; empty for the usual stores. */
    static final String CUSTOM_MARKET_URI = "";

    private MarketUtils() {
    }

    public static boolean isAmazonMarket() {
        // Matched on the device maker, ignoring case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon id of a store sublink: "details?id=PACKAGE" gives "android?p=PACKAGE". Any
     * other sublink has none, so an empty string.
     */
    public static String getAmazonId(String sublink) {
        String prefix = "details?id=";
        return sublink.startsWith(prefix) ? "android?p=" + sublink.substring(prefix.length()) : "";
    }

    public static boolean isCustomMarket() {
        // With the empty prefix declared above this is always false.
        return CUSTOM_MARKET_URI.length() > 0;
    }

    public static String getCustomMarketUri(Context context, String sublink) {
        // Plain concatenation: a prefix "x/" with sublink "details?id=p" gives "x/details?id=p".
        return CUSTOM_MARKET_URI + sublink;
    }

    /**
     * Opens the store app's link, or the web link where no app takes the first.
     */
    public static void openUri(Context context, String appUri, String webUri) {
        try {
            context.startActivity(viewIntent(context, appUri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, webUri));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
