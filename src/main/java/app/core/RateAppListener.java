package app.core;

import android.content.Context;
import android.content.DialogInterface;

public class RateAppListener implements DialogInterface.OnClickListener {
    public final Context context;

    public RateAppListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface1, int i) {
        Context context1 = context;
        // Opens the store the app was installed from, falling back to Google Play.
        if (MarketStore.GOOGLE_PLAY.isInstalledFromStore(context1)) {
            MarketStore.GOOGLE_PLAY.openStore(context1);
        } else if (MarketStore.AMAZON_APPSTORE.isInstalledFromStore(context1)) {
            MarketStore.AMAZON_APPSTORE.openStore(context1);
        } else if (MarketStore.SLIDE_ME.isStoreAvailable(context1)) {
            MarketStore.SLIDE_ME.openStore(context1);
        } else {
            MarketStore.GOOGLE_PLAY.openStore(context1);
        }
    }
}
