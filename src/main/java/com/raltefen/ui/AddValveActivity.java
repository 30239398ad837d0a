/*
 * Single-pane screen that hosts the fragment for adding or editing a valve, with navigation turned
 * on before the base creation runs. Back presses are routed to that fragment instead of taking the
 * default course.
 */
package com.raltefen.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.raltefen.ui.fragment.AddValveFragment;

public class AddValveActivity extends OnePaneActivity {

  public static final String NEW_ACTION = "com.raltefen.new_valve";

  public static final String EDIT_ACTION = "com.raltefen.edit_valve";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setNav(true);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected Fragment onCreatePane() {
    return new AddValveFragment();
  }

  @Override
  public void onBackPressed() {
    Log.d(TAG, "Back pressed");
    // The pane is looked up by its class simple name as tag. When no pane is found the press is
    // dropped, because super.onBackPressed is never called.
    Fragment mFrag =
        getSupportFragmentManager().findFragmentByTag(AddValveFragment.class.getSimpleName());
    if (mFrag != null) {
      ((AddValveFragment) mFrag).backButtonAction();
    }
  }

  interface BundleKeys {
    String LAST_SEEN_VIEW_ACTION = "LAST_SEEN_VIEW_ACTION";
  }
}
