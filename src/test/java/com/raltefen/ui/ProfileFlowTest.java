/*
 * Drives the profile screen in its new and edit modes. The flows covered are first run from
 * welcome to home, Done naming what is wrong and marking fields, and unreadable phone text kept
 * over a pause. They also cover edit saving on leave or asking before a discard, the modal notice
 * blocking the menu, and home's buttons. Fields are filled with type, and Done is clicked and the
 * looper idled. Results are read from provider tables and install preferences, with a wait because
 * saves finish after the next screen starts.
 */
package com.raltefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.raltefen.AppTestCase;
import com.raltefen.R;
import com.raltefen.provider.QualityValveContract;
import com.raltefen.ui.fragment.ProfileFragment;
import com.raltefen.util.ActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileFlowTest extends AppTestCase {

  /**
   * Ids run name, email, phone, the order in which fill pairs them with its values.
   */
  private static final int[] TECH = {R.id.field_technician_name, R.id.field_technician_email, R.id.field_technician_phone};
  private static final int[] AGENT = {R.id.agent_name, R.id.agent_email, R.id.agent_phone};

  @Test
  public void firstRunSetsUpTheProfileAndOpensHome() {
    Activity welcome = start(launchAndWaitForSplash());
    welcome.findViewById(R.id.next_button).performClick();
    Intent setup = shadowOf(welcome).getNextStartedActivity();
    assertEquals(ProfileActivity.NEW_ACTION, setup.getAction());
    assertTrue(welcome.isFinishing());

    FragmentActivity profile = start(setup);
    // Pressing Done on an empty form names the plain incomplete-profile reason.
    done(profile);
    assertEquals(app.getString(R.string.incomplete_profile_body), noticeBody(profile));
    dismissNotice(profile);

    fill(profile, TECH, "Ann Lee", "ann@example.com", "212555010");
    ((EditText) profile.findViewById(R.id.field_technician_phone)).append("0");
    assertEquals("(212) 555-0100", text(profile, R.id.field_technician_phone));
    // A number typed already formatted is accepted as it stands.
    fill(profile, AGENT, "Bob Ray", "bob@example.com", "(415) 555-0199");
    type(profile, R.id.company_name, "ACME Valves");
    type(profile, R.id.company_fax, "212-555-0111");
    done(profile);

    Intent home = shadowOf(profile).getNextStartedActivity();
    assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    assertTrue(profile.isFinishing());
    // The wait covers both the company row and the ready state, since both are written after home
    // has been started.
    waitFor(() -> count(QualityValveContract.Company.CONTENT_URI) == 1
        && installPrefs().getInt(app.getString(R.string.shared_pref_install_current_user_state), 0)
            == ActivityHelper.USER_PROFILE_READY);
    assertEquals("Ann Lee", column(QualityValveContract.User.CONTENT_URI, "type = 'technician'", "name"));
    assertEquals("bob@example.com", column(QualityValveContract.User.CONTENT_URI, "type = 'agent'", "email"));
    // The fax is stored as typed, with dashes.
    assertEquals("212-555-0111", column(QualityValveContract.Company.CONTENT_URI, null, "faxNumber"));

    // A second launch now goes straight to home.
    assertEquals(HomeActivity.class.getName(), launchAndWaitForSplash().getComponent().getClassName());
  }

  @Test
  public void doneNamesTheReasonAndMarksTheFields() {
    FragmentActivity profile = start(new Intent(app, ProfileActivity.class).setAction(ProfileActivity.NEW_ACTION));
    fill(profile, TECH, "Ann Lee", "ann@example", "2125550100");
    fill(profile, AGENT, "Bob Ray", "bob@example.com", "4155550199");
    // Rows run in order on one form, each keeping the earlier changes, and a null body only fixes
    // a field without pressing Done. Row 1 gives one bad email, while row 2 adds a second bad
    // email and the notice becomes the many-faults one. Later, a bad fax plus a bad agent email
    // also gives many, and emptying a required name then gives the plain incomplete body.
    String[][] cases = {
        // field, text, expected notice body
        {"tech_email", "ann@example", "incomplete_profile_bad_email_body"},
        {"agent_email", "bob", "incomplete_profile_bad_many_body"},
        {"tech_email", "ann@example.com", null},
        {"agent_email", "bob@example.com", null},
        {"agent_phone", "123", "incomplete_profile_bad_phone_body"},
        {"agent_phone", "4155550199", null},
        {"fax", "12", "incomplete_profile_bad_phone_body"},
        {"fax", "N/A", "incomplete_profile_bad_phone_body"},
        {"agent_email", "bob", "incomplete_profile_bad_many_body"},
        {"agent_name", "", "incomplete_profile_body"},
    };
    for (String[] c : cases) {
      // Maps each case label to its view; any other label falls through to the agent name.
      int id = c[0].equals("tech_email") ? R.id.field_technician_email : c[0].equals("agent_phone")
          ? R.id.agent_phone : c[0].equals("fax") ? R.id.company_fax
          : c[0].equals("agent_email") ? R.id.agent_email : R.id.agent_name;
      type(profile, id, c[1]);
      if (c[2] == null) {
        continue;
      }
      done(profile);
      // The expected body is named in the table and resolved to its string resource at run time.
      int body = app.getResources().getIdentifier(c[2], "string", app.getPackageName());
      assertEquals(c[0], app.getString(body), noticeBody(profile));
      dismissNotice(profile);
      // Index 0 is the left drawable; a flagged field carries its marker there after the notice
      // closes.
      assertNotNull(c[0], ((TextView) profile.findViewById(id)).getCompoundDrawables()[0]);
    }
    // The agent name is empty, so its marker reports a required field; the agent email still reads
    // bob, so its marker reports an invalid email.
    tapWarning(profile, R.id.agent_name);
    assertEquals(app.getString(R.string.profile_field_required), latestToast());
    tapWarning(profile, R.id.agent_email);
    assertEquals(app.getString(R.string.profile_invalid_email), latestToast());
    // The technician email was corrected earlier, so its marker is gone.
    assertNull(((TextView) profile.findViewById(R.id.field_technician_email)).getCompoundDrawables()[0]);
    // The notice for several faults, of one kind (two emails) or of several, names no kind of field.
    assertEquals("Please correct the fields marked in the form.", app.getString(R.string.incomplete_profile_bad_many_body));

    type(profile, R.id.agent_name, "Bob Ray");
    type(profile, R.id.agent_email, "bob@example.com");
    // An empty fax is accepted: Done now finishes the screen.
    type(profile, R.id.company_fax, "");
    done(profile);
    assertTrue(profile.isFinishing());
  }

  @Test
  public void newProfileKeepsUnreadablePhonesOverAPauseAndBackLeavesIt() {
    FragmentActivity profile = start(new Intent(app, ProfileActivity.class).setAction(ProfileActivity.NEW_ACTION));
    for (int id : new int[] {R.id.field_technician_phone, R.id.agent_phone, R.id.company_fax}) {
      // N/ cannot be read as a number, yet after a pause and resume it is shown as typed rather
      // than cleared or reformatted.
      type(profile, id, "N/");
    }
    pauseAndResume(profile, () -> true);
    assertEquals("N/", text(profile, R.id.field_technician_phone));
    assertEquals("N/", text(profile, R.id.company_fax));
    // Back on a new profile leaves without a prompt, even with these fields filled.
    profile.onBackPressed();
    assertTrue(profile.isFinishing());
  }

  @Test
  public void editLoadsSavesOrAsks() {
    storeProfile("ACME Valves");
    FragmentActivity edit = startEdit();
    // The edit form loads the stored phone shown in its formatted style.
    assertEquals("(212) 555-0100", text(edit, R.id.field_technician_phone));
    assertEquals("ACME Valves", text(edit, R.id.company_name));
    edit.onBackPressed();
    assertTrue("untouched closes", edit.isFinishing());

    edit = startEdit();
    type(edit, R.id.agent_name, "Bea Ray");
    // Up after a change saves it; the save lands later, hence the wait.
    shadowOf(edit).clickMenuItem(android.R.id.home);
    assertTrue(edit.isFinishing());
    waitFor(() -> "Bea Ray".equals(column(QualityValveContract.User.CONTENT_URI, "type = 'agent'", "name")));

    // Rotated while editing: the restored form still takes and saves edits.
    edit = recreate(startEdit());
    type(edit, R.id.agent_name, "Bo Ray");
    edit.onBackPressed();
    assertTrue(edit.isFinishing());
    waitFor(() -> "Bo Ray".equals(column(QualityValveContract.User.CONTENT_URI, "type = 'agent'", "name")));

    edit = startEdit();
    // An emptied required email blocks saving, so back asks before leaving, and confirming leaves
    // the stored email unchanged.
    type(edit, R.id.field_technician_email, "");
    edit.onBackPressed();
    idle();
    assertFalse(edit.isFinishing());
    assertEquals(app.getString(R.string.discard_profile_body), noticeBody(edit));
    dialog(edit).getView().findViewById(R.id.positive).performClick();
    assertTrue(edit.isFinishing());
    assertEquals("ann@example.com", column(QualityValveContract.User.CONTENT_URI, "type = 'technician'", "email"));
  }

  @Test
  public void modalNoticeKeepsTheMenuOutOfUse() {
    FragmentActivity profile = start(new Intent(app, ProfileActivity.class).setAction(ProfileActivity.NEW_ACTION));
    shadowOf(profile).clickMenuItem(R.id.actionbar_about);
    // A new profile screen opens with its modal flag set, so the about item starts nothing until
    // the flag is cleared.
    assertNull(shadowOf(profile).getNextStartedActivity());
    ((BaseActivity) profile).setModalOpen(false);
    shadowOf(profile).clickMenuItem(R.id.actionbar_about);
    assertEquals(AboutActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void homeStartsOrResumesTheRequest() {
    Activity home = start(new Intent(app, HomeActivity.class));
    home.findViewById(R.id.new_button).performClick();
    assertEquals(RequestActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    // Starting a request sets the open-request preference, which makes a later home start go
    // straight on to the request screen.
    waitFor(() -> installPrefs().getBoolean(app.getString(R.string.shared_pref_install_request_open), false));

    Activity again = start(new Intent(app, HomeActivity.class));
    assertEquals(RequestActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

    home.findViewById(R.id.edit_button).performClick();
    assertEquals(ProfileActivity.EDIT_ACTION, shadowOf(home).getNextStartedActivity().getAction());
  }

  private FragmentActivity startEdit() {
    FragmentActivity edit = start(new Intent(app, ProfileActivity.class).setAction(ProfileActivity.EDIT_ACTION));
    // Waiting for the fragment's load makes the fields hold stored values before a test types over
    // them.
    waitForLoaded(edit, ProfileFragment.class);
    return edit;
  }

  private void fill(Activity activity, int[] ids, String... values) {
    for (int i = 0; i < ids.length; i++) {
      type(activity, ids[i], values[i]);
    }
  }

  private void done(Activity activity) {
    activity.findViewById(R.id.done_button).performClick();
    // Idling runs the posted work, so the notice or the next activity is in place before the test
    // looks.
    idle();
  }

  private void dismissNotice(FragmentActivity activity) {
    // The show button is the one that closes the notice.
    dialog(activity).getView().findViewById(R.id.show).performClick();
    idle();
  }

  private static void tapWarning(Activity activity, int id) {
    long now = SystemClock.uptimeMillis();
    // Sends a single down event at x 20, y 20, near the view's left edge; the test expects this
    // touch on a marked field to show a toast naming the fault.
    activity.findViewById(id).onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
  }

}
