/*
 * Splash screen that waits three seconds after each resume and then replaces itself with the home
 * screen or the welcome screen. The choice depends on a user-state integer that onCreate reads
 * from the install preferences. onPause cancels the pending exit and marks the screen hidden, and
 * exitSplash checks that flag, so the jump happens only while the screen is in front.
 */
package com.raltefen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.raltefen.R;
import com.raltefen.util.AnalyticsUtils;

public class SplashActivity extends Activity {

  /**
   * Delay in milliseconds before exitSplash runs.
   */
  private int splashTime = 3000;

  protected boolean isHidden = false;

  private final Handler mHandler = new Handler();

  /**
   * Stays 0 unless the preference exists. Any value above 0 routes to HomeActivity; 0 or less
   * routes to WelcomeActivity.
   */
  protected int currentUserState = 0;

  private final Runnable exitRunnable = new Runnable() {
    public void run() {
      exitSplash();
    }
  };

  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Sets a 32-bit RGBA pixel format on the window once it is attached.
    getWindow().setFormat(PixelFormat.RGBA_8888);
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    SharedPreferences installPrefs =
        getSharedPreferences(getResources().getString(R.string.shared_pref_install),
            Context.MODE_MULTI_PROCESS);
    if (installPrefs
        .contains(getResources().getString(R.string.shared_pref_install_current_user_state))) {
      currentUserState =
          installPrefs.getInt(
              getResources().getString(R.string.shared_pref_install_current_user_state), 0);
    }
  }

  @Override
  protected void onResume() {
    AnalyticsUtils.getInstance(this).trackPageView();
    // This is posted again on each resume; onPause removes it, so the 3 s start again here.
    mHandler.postDelayed(exitRunnable, splashTime);
    isHidden = false;
    super.onResume();
  }

  @Override
  protected void onPause() {
    AnalyticsUtils.getInstance(this).stopPageTracking();
    isHidden = true;
    mHandler.removeCallbacks(exitRunnable);
    super.onPause();
  }

  public void exitSplash() {
    if (!isHidden) {
      Intent mIntent = new Intent(this, currentUserState > 0 ? HomeActivity.class
          : WelcomeActivity.class);
      mIntent.setAction("com.raltefen.navigation_view");
      // These flags clear the existing task, so the splash is not left on the back stack, and
      // finish closes this activity as well.
      mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(mIntent);
      overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
      finish();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_SEARCH:
      case KeyEvent.KEYCODE_HOME:
        // Back, search and home are reported as not handled and skip the superclass handling.
        return false;
      default:
        return super.onKeyDown(keyCode, event);
    }
  }
}
