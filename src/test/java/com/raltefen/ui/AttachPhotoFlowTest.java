package com.raltefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.raltefen.AppTestCase;
import com.raltefen.R;
import com.raltefen.provider.QualityValveContract;
import com.raltefen.ui.dialog.ImageActionDialogFragment;
import com.raltefen.ui.fragment.AttachPhotoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AttachPhotoFlowTest extends AppTestCase {

  private static final int VALVE_ID = 4242;
  private static final long REQUEST_ID = 1700000000000L;
  private static final int[] LABELS = {R.id.camera_label1, R.id.camera_label2, R.id.camera_label3};
  private static final int[] ROWS = {R.id.photo_row1, R.id.photo_row2, R.id.photo_row3};

  @Before
  public void targetAsTheManifestSays() {
    // The host reports target SDK 24 whatever the manifest gives; at 24 the platform would hand
    // the camera's output file to a media scanner that the host lacks.
    app.getApplicationInfo().targetSdkVersion = 34;
  }

  @Test
  public void photosAreTakenPickedAndDeleted() throws IOException {
    FragmentActivity details = start(new Intent(app, AddValveActivity.class)
        .setAction(AddValveActivity.NEW_ACTION)
        .putExtra("ARGUMENT_VALVE_ID", VALVE_ID).putExtra("ARGUMENT_CURRENT_REQUEST", REQUEST_ID));
    shadowOf(details).clickMenuItem(R.id.actionbar_attach);
    FragmentActivity photos = start(shadowOf(details).getNextStartedActivityForResult().intent);
    waitFor(() -> photos.findViewById(ROWS[2]).hasOnClickListeners());
    for (int slot = 0; slot < 3; slot++) {
      assertEquals("Add photo", label(photos, slot));
    }

    File picked = jpeg(new File(app.getCacheDir(), "picked.jpg"));
    tapAndReturn(photos, 0, new Intent().setData(Uri.fromFile(picked)));
    waitFor(() -> label(photos, 0).equals("Replace photo"));

    Intent camera = tapAndReturn(photos, 1, null);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    assertEquals("Replace photo", label(photos, 1));
    assertEquals(2, imageRows());
    assertTrue(new File(path(1, "thumbnail")).isFile());
    assertTrue(new File(path(0, "image")).isFile());
    assertEquals("Add photo", label(photos, 2));

    // The long-press is consumed, so it does not run the slot's tap as well.
    assertTrue(photos.findViewById(ROWS[0]).performLongClick());
    idle();
    // The screen pauses with the notice open: it shows again, once, when the photos reload.
    pauseAndResume(photos, () -> true);
    waitFor(() -> photos.getSupportFragmentManager().findFragmentByTag(ImageActionDialogFragment.TAG) != null);
    chooseDelete(photos);
    waitFor(() -> label(photos, 0).equals("Add photo"));
    assertEquals(1, imageRows());

    // A cancelled camera leaves the emptied slot empty, though its old file is still there.
    photos.findViewById(ROWS[0]).performClick();
    shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    tapAndReturn(photos, 2, null);
    assertEquals(2, imageRows());
    assertEquals("Add photo", label(photos, 0));

    // Up right after a delete: the reload the delete posts finds the screen gone.
    photos.findViewById(ROWS[2]).performLongClick();
    idle();
    chooseDelete(photos);
    shadowOf(photos).clickMenuItem(android.R.id.home);
    assertTrue(photos.isFinishing());
    assertEquals(AttachPhotoFragment.RESPONSE_OK, shadowOf(photos).getResultCode());
    destroyActivities();
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    waitFor(() -> imageRows() == 1);
  }

  @Test
  public void aResultStoresOnlyAPictureThatIsThere() throws IOException {
    FragmentActivity photos = start(new Intent(app, AttachPhotoActivity.class)
        .putExtra("ARGUMENT_KEY_VALVE_ID", VALVE_ID).putExtra("ARGUMENT_KEY_REQUEST_ID", REQUEST_ID));
    waitFor(() -> photos.findViewById(ROWS[2]).hasOnClickListeners());

    tapAndReturn(photos, 0, new Intent());
    assertEquals(app.getString(R.string.error_no_disk), latestToast());

    // A photo taken afterwards is stored after anything the earlier results queued.
    tapAndReturn(photos, 2, null);
    assertEquals(1, imageRows());
    assertEquals("Add photo", label(photos, 0));
    assertEquals("Add photo", label(photos, 1));

    // A camera may answer with an Intent that holds no Uri: the photo it wrote is stored.
    tapAndReturn(photos, 1, new Intent(), true);
    assertEquals(2, imageRows());
  }

  /**
   * Taps the slot and answers the chooser it starts with the given data; with none, the camera
   * first writes a JPEG to the file the chooser names. Returns the camera intent.
   */
  private Intent tapAndReturn(FragmentActivity photos, int slot, Intent data) throws IOException {
    return tapAndReturn(photos, slot, data, data == null);
  }

  /** As above, with the camera writing its JPEG whenever written is set. */
  private Intent tapAndReturn(FragmentActivity photos, int slot, Intent data, boolean written) throws IOException {
    photos.findViewById(ROWS[slot]).performClick();
    ShadowActivity.IntentForResult chooser = shadowOf(photos).getNextStartedActivityForResult();
    Intent camera = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    if (written) {
      Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
      jpeg(new File(output.getPath()));
    }
    int before = imageRows();
    shadowOf(photos).receiveResult(chooser.intent, Activity.RESULT_OK, data);
    idle();
    if (written || data.getData() != null) {
      waitFor(() -> imageRows() == before + 1 && label(photos, slot).equals("Replace photo"));
    }
    return camera;
  }

  private static File jpeg(File file) throws IOException {
    BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
    image.getGraphics().fillRect(0, 0, 160, 120);
    ImageIO.write(image, "jpg", file);
    return file;
  }

  private static String label(Activity photos, int slot) {
    return text(photos, LABELS[slot]);
  }

  private int imageRows() {
    try (Cursor c = app.getContentResolver().query(QualityValveContract.ValveImage.CONTENT_URI, null,
        "valveId = ?", new String[] {"" + VALVE_ID}, null)) {
      return c.getCount();
    }
  }

  private String path(int position, String column) {
    try (Cursor c = app.getContentResolver().query(QualityValveContract.ValveImage.CONTENT_URI,
        new String[] {column}, "position = ?", new String[] {"" + position}, null)) {
      assertTrue(c.moveToFirst());
      assertNotNull(c.getString(0));
      return c.getString(0);
    }
  }
}
