package com.raltefen.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.raltefen.R;

/**
 * An activity that shows one fragment, the pane, made by onCreatePane. The pane is added under
 * its class's simple name as tag, with the starting intent as its arguments.
 */
public abstract class OnePaneActivity extends BaseActivity {

  protected boolean nav = false;

  /**
   * Whether the action bar gets the app's navigation; call before super.onCreate().
   */
  public void setNav(boolean nav) {
    this.nav = nav;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pane);
    if (nav) {
      getActivityHelper().onCreate();
    }

    if (savedInstanceState == null) {
      Fragment pane = onCreatePane();
      pane.setArguments(intentToFragmentArguments(getIntent()));
      getSupportFragmentManager().beginTransaction()
          .add(R.id.root_container, pane, pane.getClass().getSimpleName())
          .commit();
    }
  }

  protected abstract Fragment onCreatePane();
}
