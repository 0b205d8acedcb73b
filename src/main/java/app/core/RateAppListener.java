/*
 * Dialog click handler that opens a store listing. It checks Google Play and then Amazon by
 * install source, then SlideMe by availability, and otherwise falls back to Google Play.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;

public class RateAppListener implements DialogInterface.OnClickListener {
    public final Context context;

    public RateAppListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Opens the store the app was installed from, falling back to Google Play.
        if (MarketStore.GOOGLE_PLAY.isInstalledFromStore(context)) {
            MarketStore.GOOGLE_PLAY.openStore(context);
        } else if (MarketStore.AMAZON_APPSTORE.isInstalledFromStore(context)) {
            MarketStore.AMAZON_APPSTORE.openStore(context);
        } else if (MarketStore.SLIDE_ME.isStoreAvailable(context)) {
            MarketStore.SLIDE_ME.openStore(context);
        } else {
            MarketStore.GOOGLE_PLAY.openStore(context);
        }
    }
}
