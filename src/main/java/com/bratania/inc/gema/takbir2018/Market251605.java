/*
 * Opens a store page for the link held in the Market251605_sublink string resource, picking the
 * store through MarketUtils checks and handing an app link and a web fallback to
 * MarketUtils.openLink.
 */
package com.bratania.inc.gema.takbir2018;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the store link configured for this item.
 *
 */
public class Market251605 {

    public void runIntent(Context activityContext) {
        // The application context is used only to read resources; opening links and showing the
        // toast use the caller's context.
        Context context = activityContext.getApplicationContext();
        String link = context.getResources().getString(R.string.Market251605_sublink);
        if (MarketUtils.isAmazonMarket()) {
            String marketId = MarketUtils.extractPackageName(link);
            // An empty package name shows a toast instead of opening a link.
            if (marketId.length() > 0) {
                MarketUtils.openLink(activityContext, "amzn://apps/" + marketId, "http://www.amazon.com/gp/mas/dl/" + marketId);
            } else {
                Toast.makeText(activityContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isAlternativeMarket()) {
            String marketId = MarketUtils.resolveMarketLink(activityContext, link);
            // A null or empty resolved link does nothing and shows no message.
            if (marketId != null && !marketId.equals("")) {
                MarketUtils.openLink(activityContext, marketId, marketId);
            }
        } else {
            MarketUtils.openLink(activityContext, "market://" + link, (link.startsWith("details?") || link.startsWith("developer?")
                    ? "http://play.google.com/store/apps/"
                    : link.startsWith("dev?")
                    ? "https://play.google.com/store/apps/"
                    : "http://play.google.com/store/") + link);
        }
    }
}
