/*
 * Lists three app stores, each with a display name, the installer package names that identify it,
 * an app-scheme URI and a web URL. Both links get the app's package id appended at construction. A
 * store can be checked as the app's installer, checked for an installed handler of its URI, or
 * opened. Opening falls back to the web URL.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the application from a market if installed.
 * 
 */
public enum MarketStore {
  GOOGLE_PLAY("Google Play", new String[] { "com.android.vending", "com.google.android.feedback" },
                             "market://details?id=", "https://play.google.com/store/apps/details?id="),
  AMAZON_APPSTORE("Amazon Appstore", "com.amazon.venezia", "amzn://apps/android?p=",
                                     "http://www.amazon.com/gp/mas/dl/android?p="),
  SLIDE_ME("SlideME", "", "sam://details?id=","http://slideme.org/app/");
  
  public final Uri            searchUri;
  public final String         storeUrl;
  public final String         storeName;
  public final String[]       installerPackages;
  
  /**
   * Wraps a single installer package in a one-element array, so the lookup in isInstalledFromStore
   * treats both forms alike.
   */
  MarketStore(final String storeName, final String installerPackage,
              final String appSearchUri, final String appUrl)
  {
    this(storeName, new String[] { installerPackage }, appSearchUri, appUrl);
  }
  
  MarketStore(final String storeName, final String[] installerPackages,
              final String appSearchUri, final String appUrl)
  {
    this.storeName = storeName;
    this.installerPackages = installerPackages;
    // Prefixes are joined with the package id as plain strings, so each prefix must end exactly
    // where the id belongs.
    this.searchUri = Uri.parse(appSearchUri + "com.zalsatra.etools");
    this.storeUrl = appUrl + "com.zalsatra.etools";
  }
  
  /**
   * Checks whether the application was installed from store.
   */
  public final boolean isInstalledFromStore(final Context ctx) {
    // The package manager reports null here when no installer was recorded.
    final String installerPkg = ctx.getPackageManager().getInstallerPackageName("com.zalsatra.etools");
    
    if (installerPkg != null) {
      // Returns true as soon as any of the store's installer names equals the reported one.
      for (String installerPackage: installerPackages) {
        if (installerPkg.equals(installerPackage)) {
          return true;
        }
      }
      return false;
    } else {
      // With no recorded installer, only the constant whose first installer entry is empty counts
      // as the source.
      return "".equals(installerPackages[0]);
    }
  }
  
  /**
   * Checks whether the store is available.
   */
  public final boolean isStoreAvailable(final Context context) {
    final Intent intent = new Intent(Intent.ACTION_VIEW, searchUri);
    // A non-null result means some installed activity can view searchUri.
    return intent.resolveActivity(context.getPackageManager()) != null;
  }
  
  /**
   * Opens the store so that the user can install or rate the application.
   */
  public final void openStore(final Context ctx) {
    final Intent intent = new Intent(Intent.ACTION_VIEW, searchUri);
    
    // Uses the store's own app only when an activity resolves searchUri; otherwise the web page is
    // opened.
    if (intent.resolveActivity(ctx.getPackageManager()) != null) {
      ctx.startActivity(intent);
    } else {
      // open the browser and the store if available on the web
      AppUtil.openUrl(ctx, Uri.parse(storeUrl));
    }
  }
}
