/*
 * Drives the request screen and its valve screen under Robolectric the way a user would: typing
 * the request number, adding, editing and deleting valves, and answering the confirmation dialogs.
 * A test opens RequestActivity through openRequest and waits for the provider to hold one request
 * row. Pressing done on the request screen queues a valve screen for a result, which
 * startForResult launches. When that screen finishes, returnResult hands its code back by hand,
 * and waitForList then polls the request's list until it shows exactly the expected manufacturer
 * and model rows. The checks go to the views and also to provider rows, folders and the install
 * preferences.
 */
package com.raltefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltefen.AppTestCase;
import com.raltefen.R;
import com.raltefen.model.Valve;
import com.raltefen.provider.QualityValveContract;
import com.raltefen.ui.fragment.AddValveFragment;
import com.raltefen.ui.fragment.RequestFragment;
import com.raltefen.ui.widget.NoDefaultSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RequestFlowTest extends AppTestCase {

  /**
   * Fields that fillValve types into, in the order of its values: size, model number, serial
   * number, set pressure and part list.
   */
  static final int[] VALVE_FIELDS = {R.id.valve_size, R.id.valve_model_number, R.id.valve_serial_number,
      R.id.valve_set_pressure, R.id.valve_part_list};

  @Test
  public void buildEditAndDiscardARequest() {
    final FragmentActivity request = openRequest();
    long requestId = waitForRequestId();
    // The typed number must reach the request row in the provider across a pause and resume, and
    // the resumed screen must still show it.
    type(request, R.id.request_number, "R-17");
    pauseAndResume(request, () -> "R-17".equals(column(QualityValveContract.Request.CONTENT_URI, null, "requestNumber")));
    assertEquals("R-17", text(request, R.id.request_number));

    FragmentActivity details = addValve(request);
    // A new valve's manufacturer spinner starts with no selection (-1) and shows the hint
    // Manufacturer in its first child.
    NoDefaultSpinner spinner = (NoDefaultSpinner) details.findViewById(R.id.man_spinner);
    assertEquals(-1, spinner.getSelectedItemPosition());
    assertEquals("Manufacturer", ((TextView) spinner.getChildAt(0)).getHint().toString());
    // Done with nothing filled in marks the spinner error, puts a left drawable on the size field
    // and asks whether to cancel the valve, and the negative answer keeps the screen open.
    details.findViewById(R.id.done_button).performClick();
    idle();
    assertEquals(View.VISIBLE, details.findViewById(R.id.man_spinner_error).getVisibility());
    assertNotNull(((TextView) details.findViewById(R.id.valve_size)).getCompoundDrawables()[0]);
    DialogFragment ask = dialog(details);
    assertEquals("Cancel valve", ((TextView) ask.getView().findViewById(R.id.positive)).getText().toString());
    ask.getView().findViewById(R.id.negative).performClick();
    assertFalse(details.isFinishing());

    // Spinner position 0 lists as AGCO and has a trim code of its own, so that field is typed
    // beyond the five common ones.
    fillValve(details, 0, "2 in", "1900", "S-100", "150 psi", "seat, disc");
    type(details, R.id.valve_trim_code, "T-3");
    finishValve(request, details, AddValveFragment.RESPONSE_OK);
    waitForList(request, "AGCO 1900");

    // Position 1 lists as Crosby and takes a shop number instead, and the stored row for model
    // 6000 is checked to hold it.
    details = addValve(request);
    fillValve(details, 1, "3 in", "6000", "S-200", "200 psi", "spring");
    type(details, R.id.valve_shop_number, "SH-9");
    finishValve(request, details, AddValveFragment.RESPONSE_OK);
    waitForList(request, "AGCO 1900", "Crosby 6000");
    assertEquals("SH-9", column(QualityValveContract.Valve.CONTENT_URI, "modelNumber = '6000'", "shopNumber"));

    // Clicking a row queues the existing valve's screen for a result, and that screen opens with
    // the stored model number.
    ListView list = (ListView) request.findViewById(R.id.list2);
    list.performItemClick(null, position(list, "AGCO 1900"), 0);
    details = startForResult(request);
    assertEquals("1900", text(details, R.id.valve_model_number));
    // Once the spinner settles, it shows the stored manufacturer at position 0, and AGCO's trim
    // code field is visible again.
    settle();
    assertEquals(0, ((NoDefaultSpinner) details.findViewById(R.id.man_spinner)).getSelectedItemPosition());
    assertEquals(View.VISIBLE, details.findViewById(R.id.valve_trim_code).getVisibility());
    // Clearing a field of an existing valve and pressing done asks to discard changes rather than
    // to cancel the valve, and the negative answer stays so the field can be fixed.
    type(details, R.id.valve_model_number, "");
    details.findViewById(R.id.done_button).performClick();
    idle();
    assertEquals("Discard changes", ((TextView) dialog(details).getView().findViewById(R.id.positive)).getText().toString());
    dialog(details).getView().findViewById(R.id.negative).performClick();
    // The edited model replaces the old row, so the list reads AGCO 1901 and no longer AGCO 1900.
    type(details, R.id.valve_model_number, "1901");
    finishValve(request, details, AddValveFragment.RESPONSE_OK);
    waitForList(request, "AGCO 1901", "Crosby 6000");

    // The folder is looked up before the delete so that its removal can be checked afterwards.
    File folder = ((BaseActivity) request).getActivityHelper().getRequestFolder(requestId);
    // Deleting from the action bar and confirming finishes the screen, removes the request folder,
    // stores the request-open preference as false and, in time, leaves no request or valve rows.
    shadowOf(request).clickMenuItem(R.id.actionbar_delete_request);
    idle();
    dialog(request).getView().findViewById(R.id.positive).performClick();
    assertTrue(request.isFinishing());
    assertFalse(folder.exists());
    // With true as the default, a missing key would also fail, so the preference must be stored as
    // false.
    assertFalse(installPrefs().getBoolean(app.getString(R.string.shared_pref_install_request_open), true));
    waitFor(() -> count(QualityValveContract.Valve.CONTENT_URI) == 0 && count(QualityValveContract.Request.CONTENT_URI) == 0);
  }

  @Test
  public void valvesAreDeletedFromTheListOrTheirDetails() {
    FragmentActivity request = openRequest();
    waitForRequestId();
    // Positions 2 and 3 list as Farris and Dresser Consolidated, and two Farris valves with
    // different models each get a row.
    FragmentActivity details = addValve(request);
    fillValve(details, 2, "1 in", "F1", "S-1", "90 psi", "seat");
    finishValve(request, details, AddValveFragment.RESPONSE_OK);
    details = addValve(request);
    fillValve(details, 3, "4 in", "D4", "S-4", "300 psi", "disc");
    finishValve(request, details, AddValveFragment.RESPONSE_OK);
    details = addValve(request);
    fillValve(details, 2, "2 in", "F2", "S-2", "95 psi", "disc");
    finishValve(request, details, AddValveFragment.RESPONSE_OK);
    waitForList(request, "Farris F1", "Farris F2", "Dresser Consolidated D4");

    ListView list = (ListView) request.findViewById(R.id.list2);
    // The folder path comes from the Valve parcelled into the details screen's intent.
    list.performItemClick(null, position(list, "Dresser Consolidated D4"), 0);
    details = startForResult(request);
    Valve valve = (Valve) details.getIntent().getParcelableExtra(AddValveFragment.ArgumentKeys.VALVE);
    File folder = ((BaseActivity) details).getActivityHelper().getValveFolder(valve.getRequestId(), valve.getValveId());
    // The delete menu item removes the folder at once, before any result is returned to the
    // request screen.
    shadowOf(details).clickMenuItem(R.id.actionbar_delete_valve);
    assertFalse(folder.exists());
    // The delete result makes the request screen drop the Dresser row.
    returnResult(request, details, AddValveFragment.RESPONSE_DELETE);
    waitForList(request, "Farris F1", "Farris F2");

    // A long press on a row deletes that valve without opening its details screen.
    deleteFromList(request, list, "Farris F1");
    waitForList(request, "Farris F2");

    // The request screen closes right after a delete: the reload the delete posts finds it gone.
    deleteFromList(request, list, "Farris F2");
    // After the screens are destroyed, 300 ms of main-looper time lets the posted reload run, and
    // the last valve row must still leave the provider.
    destroyActivities();
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    waitFor(() -> count(QualityValveContract.Valve.CONTENT_URI) == 0);
  }

  /** Long-presses the row, which is consumed so that it does not open the valve too, and deletes. */
  private void deleteFromList(FragmentActivity request, ListView list, String row) {
    // A return value of true is the consumed case, and idle lets the long press's UI appear before
    // chooseDelete acts on it.
    assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, row), 0));
    idle();
    chooseDelete(request);
  }

  @Test
  public void backAsksBeforeDiscardingEdits() {
    FragmentActivity request = openRequest();
    waitForRequestId();
    // After an edit, back does not finish the screen but asks first, and the negative answer keeps
    // the request open.
    type(request, R.id.request_number, "R-18");
    request.onBackPressed();
    idle();
    assertFalse(request.isFinishing());
    dialog(request).getView().findViewById(R.id.negative).performClick();
    assertFalse(request.isFinishing());

    // A second screen started directly, without typing anything, finishes on its first back press
    // once its RequestFragment has loaded.
    FragmentActivity untouched = start(new Intent(app, RequestActivity.class));
    waitForLoaded(untouched, RequestFragment.class);
    untouched.onBackPressed();
    assertTrue("an untouched request closes at once", untouched.isFinishing());
  }

  @Test
  public void valveCompletenessDependsOnTheManufacturer() {
    FragmentActivity request = openRequest();
    waitForRequestId();
    FragmentActivity details = addValve(request);
    // manufacturer, its own field, whether that field shows, the other field
    Object[][] cases = {
        {0, R.id.valve_trim_code, R.id.valve_shop_number},
        {1, R.id.valve_shop_number, R.id.valve_trim_code},
        {2, 0, R.id.valve_trim_code},
        {3, 0, R.id.valve_shop_number},
    };
    // For positions 0 and 1, done is refused until the manufacturer's own field and the parts are
    // filled; for 2 and 3 no extra field exists, so done finishes at once with RESPONSE_OK and a
    // fresh valve screen is opened for the next case.
    for (Object[] c : cases) {
      // fillValve retypes every common field, including the parts cleared by the previous case, so
      // each case starts complete apart from the manufacturer's own field.
      fillValve(details, (Integer) c[0], "1 in", "M", "S", "10 psi", "seat");
      int own = (Integer) c[1];
      // The other manufacturer's field stays hidden, so with position 0 the shop number is GONE.
      assertEquals(View.GONE, details.findViewById((Integer) c[2]).getVisibility());
      details.findViewById(R.id.done_button).performClick();
      idle();
      if (own != 0) {
        assertEquals(View.VISIBLE, details.findViewById(own).getVisibility());
        assertNotNull("incomplete without its field", dialog(details));
        dialog(details).getView().findViewById(R.id.negative).performClick();
        idle();
        // With the own field filled but the parts cleared, the refusal shows that the parts field
        // is required on its own.
        type(details, own, "X");
        type(details, R.id.valve_part_list, "");
        details.findViewById(R.id.done_button).performClick();
        idle();
        assertNotNull("parts are required", dialog(details));
        dialog(details).getView().findViewById(R.id.negative).performClick();
        idle();
      } else {
        assertTrue(details.isFinishing());
        assertEquals(AddValveFragment.RESPONSE_OK, shadowOf(details).getResultCode());
        details = addValve(request);
      }
    }
  }

  /**
   * Stores the request-open install preference as true, then starts RequestActivity; the delete
   * flow later expects that preference to be stored as false.
   */
  private FragmentActivity openRequest() {
    installPrefs().edit().putBoolean(app.getString(R.string.shared_pref_install_request_open), true).commit();
    return start(new Intent(app, RequestActivity.class));
  }

  /**
   * Waits until exactly one request row exists, then parses its requestId column as a long, and a
   * non-numeric value would throw NumberFormatException.
   */
  private long waitForRequestId() {
    waitFor(() -> count(QualityValveContract.Request.CONTENT_URI) == 1);
    return Long.parseLong(column(QualityValveContract.Request.CONTENT_URI, null, "requestId"));
  }

  /**
   * On the request screen, done queues the valve screen for a result instead of closing, and the
   * queued intent is then started for real.
   */
  private FragmentActivity addValve(FragmentActivity request) {
    request.findViewById(R.id.done_button).performClick();
    return startForResult(request);
  }

  private FragmentActivity startForResult(Activity caller) {
    // Peeking leaves the recorded start in place, so returnResult can later consume it with
    // getNextStartedActivityForResult.
    ShadowActivity.IntentForResult next = shadowOf(caller).peekNextStartedActivityForResult();
    FragmentActivity details = start(next.intent);
    // Running the main looper for 100 ms lets the new screen's spinner and loaders settle before
    // it is used.
    settle();
    return details;
  }

  /**
   * Selects the manufacturer first and settles, since the extra field shown depends on it, then
   * types values[i] into VALVE_FIELDS[i]; fewer than five values makes the loop throw
   * ArrayIndexOutOfBoundsException.
   */
  private void fillValve(FragmentActivity details, int manufacturer, String... values) {
    ((NoDefaultSpinner) details.findViewById(R.id.man_spinner)).setSelection(manufacturer);
    settle();
    for (int i = 0; i < VALVE_FIELDS.length; i++) {
      type(details, VALVE_FIELDS[i], values[i]);
    }
  }

  private void finishValve(FragmentActivity request, FragmentActivity details, int code) {
    details.findViewById(R.id.done_button).performClick();
    returnResult(request, details, code);
  }

  private void returnResult(FragmentActivity request, FragmentActivity details, int code) {
    // The valve screen must have finished with the expected code before that code is handed to the
    // request screen with no data intent.
    assertTrue(details.isFinishing());
    assertEquals(code, shadowOf(details).getResultCode());
    ShadowActivity.IntentForResult sent = shadowOf(request).getNextStartedActivityForResult();
    // As on a device, the closing screen's write is stored by the time its result comes back.
    awaitWrites();
    shadowOf(request).receiveResult(sent.intent, code, null);
    idle();
  }

  /** Waits until the list shows these rows, in any order: valves are listed by their random ids. */
  private void waitForList(FragmentActivity request, String... rows) {
    ListView list = (ListView) request.findViewById(R.id.list2);
    // Both sides are TreeSets, so order is ignored and repeats count once: Crosby 6000 and AGCO
    // 1900 match the expected pair in either order.
    waitFor(() -> rows(list).equals(new java.util.TreeSet<>(java.util.Arrays.asList(rows))));
  }

  private static java.util.Set<String> rows(ListView list) {
    java.util.Set<String> shown = new java.util.TreeSet<>();
    // With no adapter set yet, the loop adds nothing, and the empty set simply keeps waitFor
    // polling.
    for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      // Each row view is built from the adapter, and text1 and text2 are joined with a space, so
      // AGCO and 1900 give AGCO 1900.
      shown.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " "
          + ((TextView) row.findViewById(android.R.id.text2)).getText());
    }
    return shown;
  }

  /** The list position of the row that shows this text. */
  private static int position(ListView list, String row) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Matches on the adapter's Valve items, not on the row views, so every item must be a Valve.
      Valve valve = (Valve) list.getAdapter().getItem(i);
      if ((valve.getManufacture() + " " + valve.getModelNumber()).equals(row)) {
        return i;
      }
    }
    // No matching item fails the test with an AssertionError naming the row.
    throw new AssertionError(row + " not listed");
  }

  private static void settle() {
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
  }

}
