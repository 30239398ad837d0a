/*
 * Screen that shows the home fragment as its single pane, with navigation turned on before the
 * base class's creation runs.
 */
package com.raltefen.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.raltefen.ui.fragment.HomeFragment;

public class HomeActivity extends OnePaneActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setNav(true);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected Fragment onCreatePane() {
    return new HomeFragment();
  }
}
