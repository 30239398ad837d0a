/*
 * Exercises UIUtils under Robolectric against the shared test Application. The methods covered are
 * text setting that switches between plain text and HTML, image loading from assets, device and
 * storage checks, and stream copying. Each test drives a static UIUtils method and then checks the
 * visible result on a real view, the path in an exception, or the copied bytes.
 */
package com.torbenia.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Environment;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {
  /**
   * JUnit makes a new instance for each test, so each test gets the Robolectric application as it
   * stands for that test.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void htmlTextShowsWithFollowableLinks() {
    TextView view = new TextView(app);
    // The string holds both "<" and ">", so it is parsed as HTML: the bold tag leaves only its
    // text and the anchor becomes a URLSpan.
    UIUtils.setTextMaybeHtml(view, "<b>Quality</b> <a href=\"http://example.org\">Valve</a>");
    assertEquals("Quality Valve", view.getText().toString());
    URLSpan[] links = ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class);
    assertEquals("http://example.org", links[0].getURL());
    // A LinkMovementMethod is what lets a tap on the span open its URL.
    assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
  }

  @Test
  public void htmlOnlyWithBothBracketsAndNoFollowLeavesLinksInert() {
    TextView view = new TextView(app);
    // Only "<" appears, so the text stays literal and no movement method is installed.
    UIUtils.setTextMaybeHtml(view, "size < 2 in");
    assertEquals("size < 2 in", view.getText().toString());
    assertNull(view.getMovementMethod());
    // Null is shown as empty text rather than failing.
    UIUtils.setTextMaybeHtml(view, null);
    assertEquals("", view.getText().toString());
    // The no-follow variant still parses the anchor, and one URLSpan covers the 5 characters of
    // "Valve", but without a movement method the link stays inert.
    UIUtils.setTextMaybeHtmlNoFollow(view, "<a href=\"http://example.org\">Valve</a>");
    assertEquals("Valve", view.getText().toString());
    assertEquals(1, ((Spanned) view.getText()).getSpans(0, 5, URLSpan.class).length);
    assertNull(view.getMovementMethod());
    UIUtils.setTextMaybeHtmlNoFollow(view, "a > b");
    assertEquals("a > b", view.getText().toString());
  }

  @Test
  public void assetImagesAreOpenedLowerCasedUnderImages() {
    try {
      // No such asset exists, so the IOException message shows the path that was tried: "Logo.PNG"
      // is lower-cased and put under "images/".
      UIUtils.setImageBitmapFromAsset(app, new ImageView(app), "Logo.PNG");
      fail("no such asset");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("images/logo.png"));
    }
  }

  @Test
  public void deviceChecksFollowTheConfiguration() {
    // The emulated API level must satisfy both version checks.
    assertTrue(UIUtils.isHoneycomb() && UIUtils.isICS());
    assertFalse(UIUtils.isTablet(app));
    // Adding the sw600dp qualifier to the running configuration is enough to flip the tablet
    // check.
    RuntimeEnvironment.setQualifiers("+sw600dp");
    assertTrue(UIUtils.isTablet(app));
    assertTrue(UIUtils.isHoneycombTablet(app));
    // The cache check follows the external storage state: mounted means writable, while read-only
    // does not.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    assertTrue(UIUtils.canWriteCache());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
    assertFalse(UIUtils.canWriteCache());
  }

  @Test
  public void copyStreamCopiesEveryByteAcrossChunksAndReportsAFailedRead() throws IOException {
    // Because (byte) i wraps every 256, index 256 holds 0 again, so a byte copied out of place or
    // dropped shows as a mismatch.
    byte[] data = new byte[2500];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    UIUtils.CopyStream(new ByteArrayInputStream(data), out);
    assertArrayEquals(data, out.toByteArray());

    // The source breaks after its first chunk: the caller learns that its copy is cut short.
    InputStream broken = new SequenceInputStream(new ByteArrayInputStream(data, 0, 1024), new InputStream() {
      @Override
      public int read() throws IOException {
        throw new IOException("card removed");
      }
    });
    try {
      UIUtils.CopyStream(broken, new ByteArrayOutputStream());
      fail("a failed read went unreported");
    } catch (IOException expected) {
      // The matching message shows that the original exception reached the caller.
      assertEquals("card removed", expected.getMessage());
    }
  }
}
