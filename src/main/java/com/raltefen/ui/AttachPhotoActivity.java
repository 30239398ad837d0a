/*
 * Screen that shows the photo-attaching fragment as its single pane, with navigation turned on
 * before the base class's creation runs.
 */
package com.raltefen.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.raltefen.ui.fragment.AttachPhotoFragment;

public class AttachPhotoActivity extends OnePaneActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setNav(true);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected Fragment onCreatePane() {
    return new AttachPhotoFragment();
  }
}
