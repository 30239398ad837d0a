package com.raltefen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raltefen.provider.QualityValveContract;
import com.raltefen.ui.dialog.HtmlTextDialogFragment;
import com.raltefen.ui.dialog.ImageActionDialogFragment;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Runs the app as its user does: activities started from the intents the app sends, background
 * work awaited by idling the main looper.
 */
public abstract class AppTestCase {
  protected final Application app = RuntimeEnvironment.getApplication();
  private final List<ActivityController<?>> controllers = new ArrayList<>();

  @After
  public void destroyActivities() {
    for (int i = controllers.size() - 1; i >= 0; i--) {
      try {
        controllers.get(i).pause().stop().destroy();
      } catch (RuntimeException alreadyGone) {
        // finished activities may already be destroyed
      }
    }
    // A write still queued would land in the next test's database.
    awaitWrites();
  }

  /** Waits until the app's queued writes (AsyncTask's serial executor) have run. */
  protected void awaitWrites() {
    FutureTask<Void> queued = new FutureTask<>(() -> null);
    AsyncTask.SERIAL_EXECUTOR.execute(queued);
    waitFor(queued::isDone);
  }

  protected SharedPreferences installPrefs() {
    return app.getSharedPreferences(app.getString(R.string.shared_pref_install), Context.MODE_PRIVATE);
  }

  /** Starts the launcher activity through MAIN/LAUNCHER and returns the intent it sends on. */
  protected Intent launchAndWaitForSplash() {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity splash = start(launch);
    ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
    assertTrue(splash.isFinishing());
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertNotNull(next);
    return next;
  }

  /** Creates, starts and resumes the activity the intent names. */
  @SuppressWarnings("unchecked")
  protected <T extends Activity> T start(Intent intent) {
    try {
      ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
      String name = info != null ? info.activityInfo.name : intent.getComponent().getClassName();
      Class<T> type = (Class<T>) Class.forName(name);
      ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
      controllers.add(controller);
      idle();
      return controller.get();
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** Pauses the activity, waits for the condition, and resumes it. */
  protected void pauseAndResume(Activity activity, Callable<Boolean> whilePaused) {
    ActivityController<?> controller = controllerOf(activity);
    controller.pause();
    waitFor(whilePaused);
    controller.resume();
    idle();
  }

  /** Recreates the activity as a rotation does and returns the new one. */
  @SuppressWarnings("unchecked")
  protected <T extends Activity> T recreate(T activity) {
    ActivityController<?> controller = controllerOf(activity);
    controller.recreate();
    idle();
    return (T) controller.get();
  }

  private ActivityController<?> controllerOf(Activity activity) {
    for (ActivityController<?> controller : controllers) {
      if (controller.get() == activity) {
        return controller;
      }
    }
    throw new AssertionError("not started by this test");
  }

  protected void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the condition holds, for loaders and tasks on other threads. */
  protected void waitFor(Callable<Boolean> condition) {
    long deadline = System.currentTimeMillis() + 10000;
    try {
      while (!condition.call()) {
        if (System.currentTimeMillis() > deadline) {
          throw new AssertionError("condition not met in time");
        }
        Thread.sleep(20);
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
      }
    } catch (Exception e) {
      if (e instanceof RuntimeException) throw (RuntimeException) e;
      throw new AssertionError(e);
    }
  }

  /** Waits until each loader of the screen's fragment has delivered, as its user sees it loaded. */
  protected void waitForLoaded(FragmentActivity activity, Class<?> fragment) {
    waitFor(() -> !activity.getSupportFragmentManager().findFragmentByTag(fragment.getSimpleName())
        .getLoaderManager().hasRunningLoaders());
  }

  protected static void type(Activity activity, int id, String value) {
    ((EditText) activity.findViewById(id)).setText(value);
  }

  /** The HtmlTextDialogFragment (notice or choice) the activity shows. */
  protected static DialogFragment dialog(FragmentActivity activity) {
    return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(HtmlTextDialogFragment.TAG);
  }

  protected static String noticeBody(FragmentActivity activity) {
    return ((TextView) dialog(activity).getView().findViewById(android.R.id.content)).getText().toString();
  }

  /** Chooses Delete in the action notice (ImageActionDialogFragment) that a long-press opens. */
  protected static void chooseDelete(FragmentActivity activity) {
    DialogFragment action = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ImageActionDialogFragment.TAG);
    ((ListView) action.getView().findViewById(R.id.message_action)).performItemClick(null, 0, 0);
  }

  protected static String latestToast() {
    return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.fancy_toast_text)).getText().toString();
  }

  protected int count(Uri uri) {
    try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
      return c.getCount();
    }
  }

  /** The column of the first row that matches, or null. */
  protected String column(Uri uri, String selection, String column) {
    try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, selection, null, null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  /** Inserts a row made of column, value pairs through the provider. */
  protected void insert(Uri uri, Object... pairs) {
    ContentValues values = new ContentValues();
    for (int i = 0; i < pairs.length; i += 2) {
      values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
    }
    app.getContentResolver().insert(uri, values);
  }

  /** A complete stored profile: technician, agent and the company with a fax. */
  protected void storeProfile(String company) {
    insert(QualityValveContract.User.CONTENT_URI, "type", "technician", "name", "Ann Lee",
        "email", "ann@example.com", "phone", "2125550100");
    insert(QualityValveContract.User.CONTENT_URI, "type", "agent", "name", "Bob Ray",
        "email", "bob@example.com", "phone", "4155550199");
    insert(QualityValveContract.Company.CONTENT_URI, "company_name", company, "faxNumber", "2125550111");
  }

  protected static String text(Activity activity, int id) {
    View view = activity.findViewById(id);
    return ((TextView) view).getText().toString();
  }
}
