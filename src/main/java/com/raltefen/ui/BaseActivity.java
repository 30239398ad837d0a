package com.raltefen.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltefen.util.ActivityHelper;

/**
 * Base of every activity with the action bar. Lifecycle and menu calls are handed to the
 * ActivityHelper; while a modal notice is open, the action bar's menu is out of use.
 */
public abstract class BaseActivity extends SherlockFragmentActivity {
  public static final String TAG = BaseActivity.class.getSimpleName();

  /**
   * Argument keys that carry the starting intent's action and data to a fragment.
   */
  protected static final String ARGUMENT_ACTION = "_action";
  protected static final String ARGUMENT_URI = "_uri";

  final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

  protected boolean modalOpen = false;

  public ActivityHelper getActivityHelper() {
    return mActivityHelper;
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    mActivityHelper.onPostCreate(savedInstanceState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return mActivityHelper.onCreateOptionsMenu(menu) || super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return !modalOpen && super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // A selection made while a modal notice is open is consumed without effect.
    if (modalOpen) {
      return true;
    }
    return mActivityHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mActivityHelper.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mActivityHelper.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    mActivityHelper.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mActivityHelper.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mActivityHelper.onSaveInstanceState(outState);
  }

  public void openActivityOrFragment(Intent intent) {
    startActivity(intent);
  }

  public void setModalOpen(boolean modalOpen) {
    this.modalOpen = modalOpen;
    supportInvalidateOptionsMenu();
  }

  /**
   * Turns an intent into fragment arguments: its extras, plus its action and data.
   */
  public static Bundle intentToFragmentArguments(Intent intent) {
    Bundle arguments = new Bundle();
    if (intent == null) {
      return arguments;
    }
    if (intent.getExtras() != null) {
      arguments.putAll(intent.getExtras());
    }
    arguments.putString(ARGUMENT_ACTION, intent.getAction());
    if (intent.getData() != null) {
      arguments.putParcelable(ARGUMENT_URI, intent.getData());
    }
    return arguments;
  }

  /**
   * Turns fragment arguments back into the intent they were made from.
   */
  public static Intent fragmentArgumentsToIntent(Bundle arguments) {
    Intent intent = new Intent();
    if (arguments == null) {
      return intent;
    }
    Bundle extras = new Bundle(arguments);
    intent.setAction(extras.getString(ARGUMENT_ACTION));
    Uri data = extras.getParcelable(ARGUMENT_URI);
    if (data != null) {
      intent.setData(data);
    }
    extras.remove(ARGUMENT_ACTION);
    extras.remove(ARGUMENT_URI);
    intent.putExtras(extras);
    return intent;
  }
}
