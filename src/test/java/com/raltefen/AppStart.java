package com.raltefen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: launches the launcher activity through its
 * MAIN/LAUNCHER intent, lets the splash run out, opens the screen it starts and prints that
 * screen's visible texts. Run alone by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestCase {

  @Test
  public void start() {
    Intent next = launchAndWaitForSplash();
    Activity screen = start(next);
    StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
    collect(screen.getWindow().getDecorView(), out);
    System.out.println(out);
  }

  private static void collect(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      String shown = text.getText().length() > 0 ? text.getText().toString()
          : text.getHint() != null ? "[" + text.getHint() + "]" : "";
      if (!shown.isEmpty()) {
        out.append("  ").append(shown).append("\n");
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), out);
      }
    }
  }
}
