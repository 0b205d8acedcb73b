package app.core;

import android.view.View;

/**
 * Holds a pair of views.
 */
public final class ViewPair {
  /**
   * Both fields are public and may be null.
   */
  public View firstView;
  public View secondView;
}
