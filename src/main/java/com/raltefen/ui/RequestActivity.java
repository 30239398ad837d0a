/*
 * Single-pane screen for the request fragment, with navigation enabled. Back presses go only to
 * that fragment, found by its class simple name, and are dropped if it is absent.
 */
package com.raltefen.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.raltefen.ui.fragment.RequestFragment;

public class RequestActivity extends OnePaneActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setNav(true);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected Fragment onCreatePane() {
    return new RequestFragment();
  }

  @Override
  public void onBackPressed() {
    Fragment mFrag =
        getSupportFragmentManager().findFragmentByTag(RequestFragment.class.getSimpleName());
    if (mFrag != null) {
      ((RequestFragment) mFrag).backButtonAction();
    }
  }
}
