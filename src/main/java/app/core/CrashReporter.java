/*
 * Acts as an uncaught-exception handler that builds a plain-text crash report and saves it under
 * the key "lastCrash" in the default shared preferences, then passes the exception on. The report
 * is written only when a context was given. It holds the app name, the UTC time, package and
 * version details when readable, device and build details, the full stack trace and, for a chained
 * exception, each cause's own trace. Afterwards control goes to the handler given at construction,
 * or the process exits with status 1 if there is none.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zalsatra.etools.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Generates an error report of unhandled exceptions thrown that made the application close forcefully.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
  /**
   * Handler to delegate to after the report is saved; when null, the process is exited instead.
   */
  public final Thread.UncaughtExceptionHandler defaultHandler;
  public final Context                         context;
  
  @SuppressWarnings("resource")
  @Override
  public void uncaughtException(final Thread thread, final Throwable thrownError) {
    // With a null context no report is built; only the delegation at the end runs.
    if (context != null) {
      final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      
      final StringWriter stringWriter = new StringWriter(256);
      final PrintWriter printWriter = new PrintWriter(stringWriter);
      thrownError.printStackTrace(printWriter);
      // toString copies the buffer's contents, so clearing the buffer in the cause loop below
      // leaves this trace intact.
      final String stackTrace = stringWriter.toString();
      
      final String cause;
      final Throwable errorCause = thrownError.getCause();
      if (errorCause != null) {
        final StringBuilder trace = new StringBuilder(256);
        for (Throwable tmpCause = errorCause; tmpCause != null; tmpCause = tmpCause.getCause()) {
          // Empties the shared buffer so each pass captures only the current cause's trace; for A
          // caused by B caused by C, B's trace and then C's are appended.
          stringWriter.getBuffer().setLength(0);
          tmpCause.printStackTrace(printWriter);
          trace.append(stringWriter.toString());
        }
        cause = trace.toString();
      } else {
        cause = null;
      }
      printWriter.close();
      
      final StringBuilder report = new StringBuilder(512);
      report.append("Crash report of '").append(context.getString(R.string.app_name)).append("'\n");
      report.append("Date: ").append(AppUtil.utcDateFormat.format(new Date(System.currentTimeMillis()))).append('\n');
      
      final PackageInfo pkgInfo = AppUtil.getPackageInfo(context);
      // The package, version and update lines are skipped when no package info could be read.
      if (pkgInfo != null) {
        report.append("Package: ").append(pkgInfo.packageName).append('\n');
        report.append("App version: ").append(pkgInfo.versionName).append(" (")
              .append(pkgInfo.versionCode).append(")").append('\n');
        report.append("Last update: ").append(AppUtil.utcDateFormat.format(new Date(pkgInfo.lastUpdateTime))).append('\n');
      }
      
      report.append("Android version: ").append(Build.VERSION.RELEASE).append('\n');
      report.append("Device: ").append(Build.BRAND).append("/").append(Build.MANUFACTURER)
            .append(" ").append(Build.MODEL).append('\n');
      
      report.append("Fingerprint: ").append(Build.FINGERPRINT).append('\n');
      
      report.append("Stack trace: ").append(stackTrace).append('\n');
      if (cause != null) {
        report.append("Cause: ").append(cause).append('\n');
      }
      
      // Overwrites any report saved by an earlier crash.
      editor.putString("lastCrash", report.toString());
      
      // commit() writes at once, since the process may die right after.
      editor.commit();
    }
    
    if (defaultHandler != null) {
      // Reinstalled as the default before delegating, so this reporter takes no part in any later
      // uncaught exception.
      Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
      defaultHandler.uncaughtException(thread, thrownError);
    } else {
      Runtime.getRuntime().exit(1);
    }
  }
  
  public CrashReporter(final Context context, final Thread.UncaughtExceptionHandler defaultHandler) {
    this.context = context;
    this.defaultHandler = defaultHandler;
  }
}
