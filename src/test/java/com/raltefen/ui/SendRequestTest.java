/*
 * Sends a stored request through the request screen's send menu item to a local GreenMail SMTP
 * server, then checks the mails, the toast and the cleanup that follows. Before each test,
 * startSmtp binds GreenMail to a free local port, registers the app's email account and points the
 * JavaMail host and port system properties at it; stopSmtp stops it afterwards. Each test seeds
 * the provider directly with a profile, one request under REQUEST_ID and its valves. It then opens
 * the screen through openWithValves once the list holds the expected count, and presses send.
 */
package com.raltefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.raltefen.AppTestCase;
import com.raltefen.R;
import com.raltefen.provider.QualityValveContract;
import com.raltefen.ui.dialog.HtmlTextDialogFragment;
import com.raltefen.ui.dialog.PleaseWaitDialogFragment;
import com.raltefen.ui.fragment.RequestFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class SendRequestTest extends AppTestCase {

  /**
   * One id shared by the request row, every stored valve row and the photo folder path, which ties
   * them together.
   */
  private static final long REQUEST_ID = 1700000000000L;
  private GreenMail smtp;

  @Before
  public void startSmtp() throws IOException {
    int port;
    // Port 0 lets the system choose a free port, and the socket is closed by try-with-resources
    // before GreenMail binds that port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
    // The login and the address are both email_account, with email_server_pass as the password.
    smtp.setUser(app.getString(R.string.email_account), app.getString(R.string.email_account),
        app.getString(R.string.email_server_pass));
    // mail.smtp.host and mail.smtp.port are the JavaMail property names for the SMTP server, so a
    // mail session built from system properties reaches GreenMail.
    System.setProperty("mail.smtp.host", "127.0.0.1");
    System.setProperty("mail.smtp.port", "" + port);
  }

  @After
  public void stopSmtp() {
    smtp.stop();
  }

  @Test
  public void sendMailsTheRequestAndClosesIt() throws Exception {
    storeProfile("ACME Valves");
    storeRequest("R-17");
    storeValve(11, "AGCO", "1900", "T-3", null, "Handle with care");
    storeValve(12, "Crosby", "6000", null, "SH-9", null);
    // The photo goes under the external images folder at REQUEST_ID/12/, matching valve 12, and
    // its image row points both image and thumbnail at that file.
    File photo = new File(app.getExternalFilesDir("images"), REQUEST_ID + "/12/valve_image_0_.jpg");
    photo.getParentFile().mkdirs();
    Files.write(photo.toPath(), new byte[] {1, 2, 3});
    insert(QualityValveContract.ValveImage.CONTENT_URI, "valveId", 12, "position", 0,
        "image", photo.getPath(), "thumbnail", photo.getPath());

    FragmentActivity request = openWithValves(2);
    // Send first shows the please-wait dialog, then finishes the screen with the request_sent
    // toast.
    shadowOf(request).clickMenuItem(R.id.actionbar_send);
    idle();
    assertTrue(request.getSupportFragmentManager().findFragmentByTag(PleaseWaitDialogFragment.TAG) != null);
    waitFor(request::isFinishing);
    assertEquals(app.getString(R.string.request_sent), latestToast());

    MimeMessage[] received = smtp.getReceivedMessages();
    // GreenMail keeps one received copy per recipient, and the mail has three: the sales address
    // and the two from the profile.
    assertEquals(3, received.length);
    MimeMessage mail = received[0];
    assertEquals("R-17 - Acme Industrial Quote Request", mail.getSubject());
    assertEquals("[quotes@raltefen.example]", java.util.Arrays.toString(mail.getFrom()));
    List<String> to = new ArrayList<>();
    for (Address address : mail.getAllRecipients()) {
      to.add(address.toString());
    }
    assertEquals("[sales@raltefen.example, ann@example.com, bob@example.com]", to.toString());
    Multipart parts = (Multipart) mail.getContent();
    String body = GreenMailUtil.getBody(parts.getBodyPart(0));
    // Valve 11 carries a trim code and instructions; valve 12 carries a shop number, no
    // instructions (printed as none) and its one stored photo.
    for (String line : new String[] {"Technician Name: Ann Lee", "Purchasing Agent Phone: 4155550199",
        "Company Name: ACME Valves", "Company fax: 2125550111", "Manufacture: AGCO", "Trim Code: T-3",
        "Special Instructions: Handle with care", "Shop Number: SH-9", "Special Instructions: none",
        "image number 12 (1 image(s) attached)"}) {
      assertTrue(line, body.contains(line));
    }
    // The body plus a single attachment, named from the valve id and image position as 12-0.
    assertEquals(2, parts.getCount());
    BodyPart attachment = parts.getBodyPart(1);
    assertEquals("12-0", attachment.getFileName());

    waitFor(() -> count(QualityValveContract.Request.CONTENT_URI) == 0 && count(QualityValveContract.Valve.CONTENT_URI) == 0);
    // The closed screen's loaders see the deletion; no new request may take its place.
    for (int i = 0; i < 10; i++) {
      // Ten rounds of a 50 ms sleep and a looper run give the loaders about half a second to react
      // before the count is checked again.
      Thread.sleep(50);
      idle();
    }
    assertEquals(0, count(QualityValveContract.Request.CONTENT_URI));
    // The photo's grandparent is the REQUEST_ID folder, so the whole request folder must be gone,
    // not only valve 12's.
    assertFalse(photo.getParentFile().getParentFile().exists());
    assertFalse(installPrefs().getBoolean(app.getString(R.string.shared_pref_install_request_open), true));
  }

  @Test
  public void optionalPartsAreLeftOutOfTheMail() throws Exception {
    // An empty company name, a null request number, no trim or shop number and no image rows each
    // drop their lines; the subject loses its number prefix, while an empty instruction still
    // prints as none.
    storeProfile("");
    storeRequest(null);
    storeValve(21, "Farris", "F1", null, null, "");
    FragmentActivity request = openWithValves(1);
    shadowOf(request).clickMenuItem(R.id.actionbar_send);
    waitFor(request::isFinishing);
    MimeMessage mail = smtp.getReceivedMessages()[0];
    assertEquals("Acme Industrial Quote Request", mail.getSubject());
    String body = GreenMailUtil.getBody(((Multipart) mail.getContent()).getBodyPart(0));
    assertFalse(body.contains("Company"));
    assertFalse(body.contains("Trim Code"));
    assertFalse(body.contains("Shop Number"));
    assertFalse(body.contains("image number"));
    assertTrue(body.contains("Special Instructions: none"));
  }

  @Test
  public void aSendRunningAcrossARotationReportsToTheNewScreen() {
    storeProfile("ACME Valves");
    storeRequest("R-5");
    storeValve(41, "AGCO", "1900", "T-3", null, null);
    FragmentActivity request = openWithValves(1);
    // The send waits behind this task until the screen has been recreated.
    CountDownLatch rotated = new CountDownLatch(1);
    // SERIAL_EXECUTOR runs its tasks one at a time in order, so this task blocks that executor
    // until the latch is counted down after the screen is recreated.
    AsyncTask.SERIAL_EXECUTOR.execute(() -> {
      try {
        rotated.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    shadowOf(request).clickMenuItem(R.id.actionbar_send);
    idle();
    // The send completes only after the recreation, so it is the new screen that must finish and
    // toast, with all three copies delivered.
    FragmentActivity again = recreate(request);
    rotated.countDown();
    waitFor(again::isFinishing);
    assertEquals(app.getString(R.string.request_sent), latestToast());
    assertEquals(3, smtp.getReceivedMessages().length);
  }

  @Test
  public void failuresShowTheirNoticeAndKeepTheRequest() throws Exception {
    storeProfile("ACME Valves");
    storeRequest("R-9");
    // With no valves, send shows the incomplete-request notice instead of sending.
    FragmentActivity empty = openWithValves(0);
    shadowOf(empty).clickMenuItem(R.id.actionbar_send);
    idle();
    assertEquals(app.getString(R.string.incomplete_request_body), noticeBody(empty));

    storeValve(31, "AGCO", "1900", "T-3", null, null);
    // With GreenMail stopped, the send fails, shows the error notice, and keeps both the screen
    // and the request row.
    smtp.stop();
    FragmentActivity request = openWithValves(1);
    shadowOf(request).clickMenuItem(R.id.actionbar_send);
    waitFor(() -> request.getSupportFragmentManager().findFragmentByTag(HtmlTextDialogFragment.TAG) != null);
    assertEquals(app.getString(R.string.error_body), noticeBody(request));
    assertFalse(request.isFinishing());
    assertEquals(1, count(QualityValveContract.Request.CONTENT_URI));
    // Restarts GreenMail so the server is running again when stopSmtp runs.
    smtp.start();
  }

  /**
   * Stores the request-open preference, starts the screen and waits for the list to hold exactly
   * the given count; 0 waits for an adapter that is set but empty.
   */
  private FragmentActivity openWithValves(int valves) {
    installPrefs().edit().putBoolean(app.getString(R.string.shared_pref_install_request_open), true).commit();
    FragmentActivity request = start(new Intent(app, RequestActivity.class));
    ListView list = (ListView) request.findViewById(R.id.list2);
    waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == valves);
    // The profile and the photos load beside the valves; a user sends once the screen has loaded.
    waitForLoaded(request, RequestFragment.class);
    return request;
  }

  private void storeRequest(String number) {
    // A null number is stored as given, and the subject test relies on that.
    insert(QualityValveContract.Request.CONTENT_URI, "requestId", REQUEST_ID, "requestNumber", number);
  }

  private void storeValve(int id, String manufacturer, String model, String trim, String shop, String instructions) {
    // _id is the valve id, so id 12 matches folder 12 and image number 12; size, set pressure and
    // parts are fixed, and the serial is S- plus the id.
    insert(QualityValveContract.Valve.CONTENT_URI, "_id", id, "requestId", REQUEST_ID, "manufacture", manufacturer,
        "size", "2 in", "modelNumber", model, "serialNumber", "S-" + id, "setPressure", "150 psi",
        "trimCode", trim, "shopNumber", shop, "listOfParts", "seat, disc", "specialInstruction", instructions);
  }

}
