/*
 * Holds what is known about one search request: its query, a copy of its settings, the active
 * network, the timing, the response and the server's TLS details. An instance is created first,
 * which stamps startTime. Then initRequest fills the request side, and recordResult fills the
 * outcome side once the connection has answered. The class is Serializable, and SearchSettings is
 * too, so a whole record can be stored or passed on as one object.
 */
package app.request;

import app.core.AppUtil;
import app.search.results.SearchResult;
import app.settings.SearchSettings;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalsatra.etools.R;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

public final class RequestInfo implements Serializable
{
   private static final long serialVersionUID = -8047285176593153161L;

   /**
    * Wall-clock milliseconds taken when the object is built. recordResult computes its durations
    * from its own startTime parameter, not from this field.
    */
   public final long startTime;
   /**
    * Starts as an empty set; nothing in this class adds to it.
    */
   public final Set<String> authTypes;

   public String query;
   public SearchSettings settings;
   public int connectDuration;
   public int readDuration;
   public int totalDuration;
   public SearchResult response;
   public String networkType;
   public String cipherSuite;
   public String certificate;
   public String certificateType;

   public RequestInfo()
   {
      this.startTime = System.currentTimeMillis();
      this.authTypes = new HashSet<>();
   }

   public void initRequest(String query, SearchSettings settings, Activity activity)
   {
      this.query = query;
      // The copy constructor builds a new SearchSettings from the caller's values, so this record
      // keeps them as they were at this call. A null settings argument throws
      // IllegalArgumentException there.
      this.settings = new SearchSettings(settings);
      // The query and the settings are already assigned when a null activity throws, so a failed
      // call still leaves them set.
      if (activity == null)
      {
         throw new IllegalArgumentException("Parameter 'activity' is null");
      }

      // Name of the active network, e.g. "WIFI" or "MOBILE (LTE)"
      ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo;
      // The assignment inside the condition covers both cases: a missing ConnectivityManager and
      // no active network both fall through to the localized "unknown" text.
      if (connectivityManager != null && (networkInfo = connectivityManager.getActiveNetworkInfo()) != null)
      {
         StringBuilder sb = new StringBuilder(16);
         sb.append(networkInfo.getTypeName());
         String subtypeName = networkInfo.getSubtypeName();
         // A blank subtype adds nothing, so a network with no subtype is shown by its type name
         // alone.
         if (!AppUtil.isBlank(subtypeName))
         {
            sb.append(" (");
            sb.append(subtypeName);
            sb.append(')');
         }
         this.networkType = sb.toString();
      }
      else
      {
         this.networkType = activity.getString(R.string.text_unknown);
      }
   }

   /**
    * Called after the response has been read. Parameter startTime marks the beginning of the
    * request and methodStartTime the end of connecting. The method also reads the cipher suite and
    * certificates from the connection.
    */
   public void recordResult(long startTime, long methodStartTime, SearchResult result, HttpsURLConnection connection)
      throws SSLPeerUnverifiedException
   {
      final long endTime = System.currentTimeMillis();

      // Example: startTime 1000, methodStartTime 1300 and endTime 1800 give connect 300, read 500
      // and total 800 ms. Each long difference is cast to int.
      this.connectDuration = (int) (methodStartTime - startTime);
      this.readDuration = (int) (endTime - methodStartTime);
      this.totalDuration = (int) (endTime - startTime);

      this.response = result;

      this.cipherSuite = connection.getCipherSuite();
      Certificate[] certificates = connection.getServerCertificates();
      // Only the first certificate, the server's own, is recorded. With an empty array or a null
      // first entry, both certificate fields keep their earlier values.
      if (certificates.length > 0 && certificates[0] != null)
      {
          this.certificateType = certificates[0].getType().trim();
          this.certificate = certificates[0].toString().trim();
      }
   }
}
