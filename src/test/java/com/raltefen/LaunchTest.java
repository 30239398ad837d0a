package com.raltefen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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
  public void readyProfileOpensHome() {
    installPrefs().edit().putInt(app.getString(R.string.shared_pref_install_current_user_state),
        ActivityHelper.USER_PROFILE_READY).commit();
    Intent next = launchAndWaitForSplash();
    assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
  }
}
