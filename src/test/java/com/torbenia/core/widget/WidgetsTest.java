/*
 * Tests the clickable-drawable text fields and the sliding panel inside an Activity that is set up
 * before each test and destroyed after it. Listeners are method references that append to the
 * shared events list, so each test asserts the order and number of reported positions. The layout
 * helper fixes the field geometry. The tap helpers then compute an x inside or outside a compound
 * drawable and send a single ACTION_DOWN straight to onTouchEvent. The panel test idles the main
 * looper so its animation can finish before visibility is checked.
 */
package com.torbenia.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.raltefen.R;
import com.torbenia.core.widget.EditTextClickDrawable.CopyPasteListener.CopyPastePosition;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
  /**
   * setup() runs the lifecycle up to resumed, so content views can be attached.
   */
  private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
  private final Activity activity = controller.get();
  /**
   * Collects drawable positions and copy/paste positions together, in the order the widgets report
   * them.
   */
  private final List<Object> events = new ArrayList<>();

  @After
  public void destroy() {
    // The lifecycle is unwound in order after each test.
    controller.pause().stop().destroy();
  }

  /**
   * Lays the field out 480 px wide and 240 px tall, 160 px from its parent's left edge, with the
   * padding a device's text field background gives: the drawables sit well inside the field.
   */
  private static void layout(View view) {
    // Padding is set before measuring so that the measured layout takes it into account. The right
    // edge of 640 minus the left edge of 160 gives the same 480 px width that the spec demands.
    view.setPadding(8, 8, 8, 8);
    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
    view.layout(160, 0, 640, 240);
  }

  /** Touches down at the centre of the left (or right) drawable as the text view draws it. */
  private static boolean tap(TextView view, boolean left) {
    // Compound drawables come back as left, top, right, bottom, so 0 is left and 2 is right.
    Drawable d = view.getCompoundDrawables()[left ? 0 : 2];
    // With 8 px padding and a drawable w px wide, the left centre is at 8 + w/2 and the right
    // centre at 480 - 8 - w/2, both in view-local coordinates.
    float x = left ? view.getPaddingLeft() + d.getBounds().width() / 2f
        : view.getWidth() - view.getPaddingRight() - d.getBounds().width() / 2f;
    return tapAt(view, x);
  }

  private static boolean tapAt(TextView view, float x) {
    long now = SystemClock.uptimeMillis();
    // The y value is half the height, which is 120 after layout. Only a down event is sent, so the
    // widgets must react to it alone.
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0);
    // The return value is passed back so that tests can check whether the touch was consumed.
    return view.onTouchEvent(down);
  }

  @Test
  public void editTextReportsDrawableTapsAndCopyPasteCut() {
    EditTextClickDrawable field = new EditTextClickDrawable(activity);
    activity.setContentView(field);
    // A 0 means no drawable on that side. Intrinsic bounds give the drawables the non-zero widths
    // that tap() relies on.
    field.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_error, 0, R.drawable.camera_icon, 0);
    field.setDrawableClickListener(events::add);
    field.setCopyPateListener(events::add);
    layout(field);
    tap(field, true);
    tap(field, false);
    field.setText("valve 12");
    // This selects "valve". Copy and cut both place it on the clipboard, and paste puts it back at
    // the cursor, so the text ends as it began while each action is reported once.
    field.setSelection(0, 5);
    field.onTextContextMenuItem(android.R.id.copy);
    field.onTextContextMenuItem(android.R.id.cut);
    field.onTextContextMenuItem(android.R.id.paste);
    assertEquals(List.of(EditTextClickDrawable.DrawableClickListener.DrawablePosition.LEFT,
        EditTextClickDrawable.DrawableClickListener.DrawablePosition.RIGHT,
        CopyPastePosition.COPY, CopyPastePosition.CUT, CopyPastePosition.PASTE), events);
    assertEquals("valve 12", field.getText().toString());
  }

  @Test
  public void autoCompleteReportsDrawableTaps() {
    AutoCompleteClickDrawable field = new AutoCompleteClickDrawable(activity);
    activity.setContentView(field);
    field.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_error, 0, R.drawable.camera_icon, 0);
    field.setDrawableClickListener(events::add);
    layout(field);
    // Tapping right before left shows that events follow the taps rather than a fixed order.
    tap(field, false);
    tap(field, true);
    assertEquals(List.of(AutoCompleteClickDrawable.DrawableClickListener.DrawablePosition.RIGHT,
        AutoCompleteClickDrawable.DrawableClickListener.DrawablePosition.LEFT), events);
  }

  @Test
  public void removedDrawablesReportNoTaps() {
    EditTextClickDrawable field = new EditTextClickDrawable(activity);
    AutoCompleteClickDrawable auto = new AutoCompleteClickDrawable(activity);
    field.setDrawableClickListener(events::add);
    auto.setDrawableClickListener(events::add);
    for (TextView view : new TextView[] {field, auto}) {
      view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_error, 0, R.drawable.camera_icon, 0);
      layout(view);
      // These points lie 4 px inside the padding, where the drawables were drawn before their
      // removal on the next line.
      float left = view.getPaddingLeft() + 4;
      float right = view.getWidth() - view.getPaddingRight() - 4;
      view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      tapAt(view, left);
      tapAt(view, right);
    }
    // These fields are never attached to the activity. With the drawables removed, taps at the old
    // spots must report nothing.
    assertEquals(List.of(), events);
  }

  @Test
  public void drawablesFromLayoutAttributesAreTappableAndConsumeEventStopsTheTouch() {
    // Here the drawables come from layout attributes through the constructor instead of the
    // setter.
    EditTextClickDrawable field = new EditTextClickDrawable(activity, Robolectric.buildAttributeSet()
        .addAttribute(android.R.attr.drawableLeft, "@drawable/icon_error")
        .addAttribute(android.R.attr.drawableRight, "@drawable/camera_icon").build());
    AutoCompleteClickDrawable auto = new AutoCompleteClickDrawable(activity, Robolectric.buildAttributeSet()
        .addAttribute(android.R.attr.drawableRight, "@drawable/camera_icon").build());
    field.setDrawableClickListener(events::add);
    auto.setDrawableClickListener(events::add);
    layout(field);
    layout(auto);
    tap(field, true);
    tap(auto, false);
    assertEquals(2, events.size());

    // A tap on the text itself reports nothing; with consumeEvent a drawable tap is not handled on.
    tapAt(field, 240);
    assertEquals(2, events.size());
    // After consumeEvent the right-drawable tap is still reported (3 events), but onTouchEvent
    // returns false.
    field.consumeEvent();
    assertFalse(tap(field, false));
    assertEquals(3, events.size());
  }

  @Test
  public void slidingPanelToggleSlidesInThenOut() {
    SlidingPanel panel = new SlidingPanel(activity, null);
    activity.setContentView(panel);
    // Toggling from GONE makes the panel visible at once and starts a 300 ms translate animation.
    panel.setVisibility(View.GONE);
    panel.toggle();
    assertEquals(View.VISIBLE, panel.getVisibility());
    Animation anim = panel.getAnimation();
    assertTrue(anim instanceof TranslateAnimation);
    assertEquals(300, anim.getDuration());
    // Idling for one second runs past the 300 ms slide-in, and the panel stays visible.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(View.VISIBLE, panel.getVisibility());

    // The second toggle slides the panel out. The GONE check comes only after the looper has idled
    // past that animation.
    panel.toggle();
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(View.GONE, panel.getVisibility());
  }
}
