/*
 * Single-pane screen for the profile fragment, opened with either NEW_ACTION or EDIT_ACTION. The
 * intent action is kept in a field, saved into the instance state and restored after recreation.
 * This lets onBackPressed still tell an edit from a new profile after the activity is rebuilt.
 */
package com.raltefen.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.raltefen.ui.fragment.ProfileFragment;

public class ProfileActivity extends OnePaneActivity {

  public static final String NEW_ACTION = "com.raltefen.new_profile";

  public static final String EDIT_ACTION = "com.raltefen.edit_profile";

  /**
   * Null until onCreate reads the intent on a fresh start, or until onRestoreInstanceState fills
   * it after recreation.
   */
  protected String action = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setNav(true);
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      action = getIntent().getAction();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // The key is missing when no state was saved, and then the field keeps its current value.
    if (savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.LAST_SEEN_VIEW_ACTION)) {
      action = savedInstanceState.getString(BundleKeys.LAST_SEEN_VIEW_ACTION);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(BundleKeys.LAST_SEEN_VIEW_ACTION, action);
  }

  @Override
  protected Fragment onCreatePane() {
    return new ProfileFragment();
  }

  /**
   * Back is handed to the pane only for EDIT_ACTION with a pane found by its class-name tag; in
   * every other case it takes its default course and closes the screen.
   */
  @Override
  public void onBackPressed() {
    boolean actionComplete = false;
    // A compareTo result of 0 means the strings are equal. A null action, as from an intent
    // without one, goes straight to the default back handling.
    if (action != null && action.compareTo(EDIT_ACTION) == 0) {
      Fragment mFrag =
          getSupportFragmentManager().findFragmentByTag(ProfileFragment.class.getSimpleName());
      if (mFrag != null) {
        actionComplete = true;
        ((ProfileFragment) mFrag).backButtonAction();
      }
    }
    if (!actionComplete) {
      super.onBackPressed();
    }
  }

  interface BundleKeys {
    String LAST_SEEN_VIEW_ACTION = "LAST_SEEN_VIEW_ACTION";
  }
}
