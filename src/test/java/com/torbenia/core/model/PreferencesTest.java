/*
 * Exercises two preference widgets and the DES helper under Robolectric. Each test gets a freshly
 * set-up PreferenceActivity, its default SharedPreferences and an empty PreferenceScreen built
 * from it, and destroy pauses, stops and destroys the activity afterwards. BoolDisplayPreference
 * rows are read back as title/message/colour@level strings. SecureEditTextPreference is driven
 * through its dialog, and DesEncrypter is called directly.
 */
package com.torbenia.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import com.torbenia.core.R;
import com.torbenia.core.util.DesEncrypter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
  /**
   * An empty PreferenceActivity subclass that Robolectric builds for each test.
   */
  public static class Screen extends PreferenceActivity {
  }

  /**
   * setup() drives the activity through create, start and resume, so its list view exists before
   * any test runs.
   */
  private final ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
  private final PreferenceActivity activity = controller.get();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
  private final PreferenceScreen screen =
      activity.getPreferenceManager().createPreferenceScreen(activity);

  @After
  public void destroy() {
    controller.pause().stop().destroy();
  }

  private BoolDisplayPreference boolPref(String key, String defaultValue) {
    // Sets the key and the positive and negative titles and messages, adds a default only when one
    // is given, and appends the preference to the screen, which is shown only after
    // setPreferenceScreen.
    Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
        .addAttribute(android.R.attr.key, key)
        .addAttribute(R.attr.positiveTitle, "Synced").addAttribute(R.attr.positiveMessage, "All sent")
        .addAttribute(R.attr.negativeTitle, "Pending").addAttribute(R.attr.negativeMessage, "Not sent");
    if (defaultValue != null) {
      attrs.addAttribute(android.R.attr.defaultValue, defaultValue);
    }
    BoolDisplayPreference pref = new BoolDisplayPreference(activity, attrs.build());
    screen.addPreference(pref);
    return pref;
  }

  /** Title, message and the icon colour the preference's row shows. */
  private static String shown(View row) {
    // The icon background is resolved to its current drawable and cast to ColorDrawable, then its
    // colour in hex and its level are appended; true reads at level 1 and false at level 0.
    Drawable icon = row.findViewById(R.id.icon).getBackground();
    return ((TextView) row.findViewById(android.R.id.title)).getText() + "/"
        + ((TextView) row.findViewById(R.id.message)).getText() + "/"
        + Integer.toHexString(((ColorDrawable) icon.getCurrent()).getColor()) + "@" + icon.getLevel();
  }

  /** The screen's first row, once the list has bound it. */
  private View row() {
    // Running the main looper lets the list bind its rows before the first child is read.
    shadowOf(Looper.getMainLooper()).idle();
    return activity.getListView().getChildAt(0);
  }

  private String color(int id) {
    // The same hex form that shown produces, so the two can be compared as strings.
    return Integer.toHexString(activity.getResources().getColor(id, null));
  }

  @Test
  public void boolDisplayShowsTheStoredBooleanAndFollowsItsChange() {
    // The stored true shows the positive texts; committing false while the screen is up rebinds
    // the row to the negative ones without setting the screen again.
    prefs.edit().putBoolean("synced", true).commit();
    boolPref("synced", null);
    activity.setPreferenceScreen(screen);
    assertEquals("Synced/All sent/" + color(com.raltefen.R.color.bool_display_positive) + "@1", shown(row()));
    prefs.edit().putBoolean("synced", false).commit();
    assertEquals("Pending/Not sent/" + color(com.raltefen.R.color.bool_display_negative) + "@0", shown(row()));
  }

  @Test
  public void boolDisplayTakesItsDefaultAndIgnoresOtherKeys() {
    // With no stored value, the default attribute true is shown, and a commit to another key
    // leaves the row as it was.
    BoolDisplayPreference pref = boolPref("fresh", "true");
    assertTrue(shown(pref.getView(null, activity.getListView())).startsWith("Synced/All sent/"));
    prefs.edit().putBoolean("other", false).commit();
    assertTrue(shown(pref.getView(null, activity.getListView())).startsWith("Synced/All sent/"));
  }

  @Test
  public void bindingTheRowAsksTheListForNoRebind() {
    int[] rebinds = {0};
    // The override counts notifyChanged calls, and resetting the count after construction means
    // only calls made while building the row view count.
    BoolDisplayPreference pref = new BoolDisplayPreference(activity,
        Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, "synced").build()) {
      @Override
      protected void notifyChanged() {
        rebinds[0]++;
      }
    };
    rebinds[0] = 0;
    pref.getView(null, activity.getListView());
    assertEquals(0, rebinds[0]);
  }

  private void enter(SecureEditTextPreference pref, String text) {
    // Clicking the first row opens the dialog, which must start empty; confirming and running the
    // looper lets the value reach the preferences.
    activity.getListView().performItemClick(null, 0, 0);
    AlertDialog dialog = (AlertDialog) pref.getDialog();
    assertEquals("", pref.getEditText().getText().toString());
    pref.getEditText().setText(text);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void secureTextIsStoredEncryptedAndDecrypts() {
    SecureEditTextPreference pref = new SecureEditTextPreference(activity);
    pref.setKey("password");
    screen.addPreference(pref);
    activity.setPreferenceScreen(screen);
    shadowOf(Looper.getMainLooper()).idle();
    enter(pref, "s3cret");
    String stored = prefs.getString("password", null);
    // The stored string differs from the typed text, and the static decrypt gives the text back.
    assertNotEquals("s3cret", stored);
    assertEquals("s3cret", SecureEditTextPreference.decrypt(stored));
    // The dialog opens empty again; an empty entry is stored as it is.
    enter(pref, "");
    assertEquals("", prefs.getString("password", null));
  }

  @Test
  public void desEncrypterNeedsItsPassphraseAndBase64() {
    // The output uses only Base64 characters, and the same passphrase round-trips the text, é
    // included.
    String enc = new DesEncrypter("first").encrypt("clé 12");
    assertTrue(enc, enc.matches("[A-Za-z0-9+/=]+"));
    assertEquals("clé 12", new DesEncrypter("first").decrypt(enc));
    // A different passphrase does not give the text back, and input that is not Base64 decrypts to
    // null.
    assertNotEquals("clé 12", new DesEncrypter("second").decrypt(enc));
    assertNull(new DesEncrypter("first").decrypt("not base64!"));
  }
}
