/*
 * Checks the about screen reached from the home menu, the analytics calls the splash logs, and the
 * fonts and time format ActivityHelper serves. The about test starts whatever activity home
 * recorded after the menu click. It then reads the custom action-bar title and texts and compares
 * the about item's visibility on both screens. The splash test reads the calls from log entries
 * tagged FlurryAgent. optionsMenu rebuilds a menu so that item visibility can be read directly.
 */
package com.raltefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raltefen.AppTestCase;
import com.raltefen.R;
import com.raltefen.util.ActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTypeface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AboutAndAnalyticsTest extends AppTestCase {

  @Test
  public void aboutItemOpensTheAboutScreen() {
    Activity home = start(new Intent(app, HomeActivity.class));
    shadowOf(home).clickMenuItem(R.id.actionbar_about);
    FragmentActivity about = start(shadowOf(home).getNextStartedActivity());
    assertTrue(about instanceof AboutActivity);
    // The title shown is the action bar's custom view, a TextView, rather than the bar's own
    // title.
    TextView title = (TextView) ((SherlockFragmentActivity) about).getSupportActionBar().getCustomView();
    assertEquals("About", title.getText().toString());
    assertEquals("Version 1.0", text(about, R.id.version));
    assertTrue(text(about, R.id.license).startsWith("Quality Valve builds valve quote requests"));
    // Visibility is read from a menu that went through both create and prepare, so a change made
    // while preparing counts; the item is hidden only on the about screen.
    assertFalse(optionsMenu(about).findItem(R.id.actionbar_about).isVisible());
    assertTrue(optionsMenu(home).findItem(R.id.actionbar_about).isVisible());

    // Up on the about screen finishes it.
    shadowOf(about).clickMenuItem(android.R.id.home);
    assertTrue(about.isFinishing());
  }

  @Test
  public void splashPageViewsReachTheAnalyticsService() {
    // Clearing the log first leaves only this splash's calls to inspect.
    ShadowLog.clear();
    ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
    // Pausing only after the page view is logged keeps the end of the session last, after the
    // start and the view.
    waitFor(() -> flurryCalls().contains("onPageView"));
    splash.pause();
    List<String> calls = flurryCalls();
    assertTrue(calls.get(0).startsWith("onStartSession"));
    assertTrue(calls.get(calls.size() - 1).startsWith("onEndSession"));
    splash.stop().destroy();
  }

  @Test
  public void helperKeepsEachFaceApartAndCountsHoursFromZero() throws Exception {
    ActivityHelper helper = ((BaseActivity) start(new Intent(app, AboutActivity.class))).getActivityHelper();
    assertEquals("Roboto-Light.ttf", family(helper.getLightFontFace()));
    assertEquals("Roboto-Thin.ttf", family(helper.getThinFontFace()));
    // Formatting a time of 00:30 shows the hour as 00, proving hours count from zero rather than
    // printing 12 or 24.
    Date halfPastMidnight = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2026-12-18 00:30");
    assertEquals("2026-12-18 00:30:00", ActivityHelper.TIME_FORMAT.format(halfPastMidnight));
  }

  private static String family(Typeface face) {
    // The shadow keeps the font description; the assertions show its family name holds the font
    // file name the face was built from.
    return ((ShadowTypeface) Shadow.extract(face)).getFontDescription().getFamilyName();
  }

  /** The options menu as the window builds it for the action bar. */
  private static Menu optionsMenu(Activity activity) {
    // PopupMenu is a simple way to get a real Menu to inflate into, anchored to the decor view.
    Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
    // Running the create and prepare steps in this order mirrors how the window builds the
    // action-bar menu.
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    return menu;
  }

  private static List<String> flurryCalls() {
    List<String> calls = new ArrayList<>();
    // The messages come back in the order they were logged.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
      calls.add(item.msg);
    }
    return calls;
  }
}
