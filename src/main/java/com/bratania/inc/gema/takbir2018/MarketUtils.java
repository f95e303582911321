package com.bratania.inc.gema.takbir2018;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for the store this build is made for.
 */
public class MarketUtils {

    /** The store this build is made for: "play", "amazon" or "alternative". */
    static final String MARKET = "play";

    public static boolean isAmazonMarket() {
        return MARKET.equals("amazon");
    }

    public static boolean isAlternativeMarket() {
        return MARKET.equals("alternative");
    }

    /** The package named by the link's id parameter, "" when it names none. */
    public static String extractPackageName(String link) {
        Uri uri = Uri.parse(link.contains("://") ? link : "market://" + link);
        String id = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
        return id != null ? id : "";
    }

    /** The link to the package on the alternative store, null when the link names no package. */
    public static String resolveMarketLink(Context context, String link) {
        String packageName = extractPackageName(link);
        return packageName.length() > 0 ? "market://details?id=" + packageName : null;
    }

    /** Opens the uri; when no app handles it, opens the fallback address instead. */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
        }
    }
}
