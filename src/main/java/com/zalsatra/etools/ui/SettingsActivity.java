/*
 * Shows SettingsFragment as the whole content. On Back it applies the screenshot setting to the
 * window and returns each changed preference key as a true boolean extra.
 */
package com.zalsatra.etools.ui;

import app.core.AppUtil;
import app.settings.ToggleSettings;
import app.ui.listeners.SettingsFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.Set;

/**
 * Activity for application settings.
 * 
 */
public final class SettingsActivity extends Activity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
		
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
	
	@Override
	public void onBackPressed() {
	  final ToggleSettings toggleSettings = ToggleSettings.fromContext(this);
	  if (toggleSettings.allowScreenshot) {
      AppUtil.clearSecureFlag(this);
	  } else {
	    // FLAG_SECURE blocks screenshots and screen recording of this window.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	  }
	  
	  // Static set kept by SettingsFragment. When it is empty, the caller gets RESULT_CANCELED.
	  final Set<String> keysMarkedAsDirty = SettingsFragment.changedKeys;
	  if (keysMarkedAsDirty.isEmpty()) {
	    // no setting was changed
	    setResult(RESULT_CANCELED);
	  } else {
  	  final Bundle bundle = new Bundle();
      for (String key : keysMarkedAsDirty) {
        bundle.putBoolean(key, true);
      }
      
      setResult(RESULT_OK, new Intent().putExtras(bundle));
	  }
	  
	  // Called last because the result has to be set before Back finishes the activity and the
	  // result is delivered.
	  super.onBackPressed();
	}
}
