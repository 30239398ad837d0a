/*
 * Checks where the launcher entry leads. A fresh install goes past the splash to the welcome
 * screen, and a stored ready profile state sends it to home instead. The splash also lets back,
 * search and home key presses pass unhandled without closing itself.
 */
package com.raltefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.raltefen.ui.HomeActivity;
import com.raltefen.ui.WelcomeActivity;
import com.raltefen.util.ActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestCase {

  @Test
  public void freshInstallOpensWelcomeAfterTheSplash() {
    Intent next = launchAndWaitForSplash();
    assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    Activity welcome = start(next);
    assertEquals("Next", text(welcome, R.id.next_button));
  }

  @Test
  public void splashIgnoresBackSearchAndHome() {
    Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    // Each key arrives as a bare down event; the splash is expected to report it unhandled, and
    // the check after the loop proves that none of the three began finishing it.
    for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_HOME}) {
      assertFalse(splash.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
    }
    assertFalse(splash.isFinishing());
  }

  @Test
  public void readyProfileOpensHome() {
    // The state is stored before launching because the splash decides its next screen from it.
    // commit writes synchronously, so the value is on disk before the launch starts.
    installPrefs().edit().putInt(app.getString(R.string.shared_pref_install_current_user_state),
        ActivityHelper.USER_PROFILE_READY).commit();
    Intent next = launchAndWaitForSplash();
    assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
  }
}
