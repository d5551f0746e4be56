/*
 * Opens MainActivity over 52 managed apps, two for each letter A to Z, and checks that both
 * fast-scroll controls move the grid to the right section. Touches go straight to the scrubber
 * strip or the grid as raw MotionEvents, then the main looper is run for a second of virtual time.
 * topRowLetter reads the section of the highest app row still fully in view, so it tells where the
 * scroll landed.
 */
package me.galnetra.android.freezer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import me.galnetra.android.freezer.TestDevice;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.samsungevil.R;

/**
 * The letter scrubber and the scrollbar thumb jump the grid to a section. Two managed apps
 * per letter A to Z give one 96dp row per section.
 */
@RunWith(RobolectricTestRunner.class)
public class FastScrollTest {

  private ActivityController<MainActivity> controller;
  private AllAppsRecyclerView grid;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    TestDevice.knox(app);
    TestDevice.storeKey(app);
    TestDevice.activateAdmin(app);
    TestDevice.freshDataSource(app);
    // Labels such as "Aab" and "Acd" give two apps per letter and one row per section.
    for (char letter = 'A'; letter <= 'Z'; letter++) {
      for (String rest : new String[] {"ab", "cd"}) {
        String label = letter + rest;
        TestDevice.manage(app, "com.test." + label.toLowerCase(), label);
      }
    }
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    grid = (AllAppsRecyclerView) controller.get().findViewById(R.id.recycler_view);
    // The grid loads asynchronously, so setUp waits for a row and then checks the grid starts at
    // A.
    TestDevice.waitFor(() -> topRowLetter() != null);
    assertEquals("A", topRowLetter());
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
  }

  /** The section letter of the first app row whose top is inside the grid. */
  private String topRowLetter() {
    View top = null;
    for (int i = 0; i < grid.getChildCount(); i++) {
      View child = grid.getChildAt(i);
      // Rows partly scrolled above the top have a negative top and are ignored. Of the rest, the
      // smallest top wins.
      if (child.getTag(R.id.item_tag_info) != null && child.getTop() >= 0
          && (top == null || child.getTop() < top.getTop())) {
        top = child;
      }
    }
    return top == null ? null : ((AppItem) top.getTag(R.id.item_tag_info)).getFirstChar();
  }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are the same instant, and no modifier keys are set.
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  private static void runFrames() {
    // Advancing the main looper clock by a second lets smooth scrolls and the indicator's delayed
    // hide finish.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Test
  public void draggingTheLetterStripJumpsToTheLettersSection() {
    View scrubber = controller.get().findViewById(R.id.scrubber);
    TextView indicator = (TextView) controller.get().findViewById(R.id.scrubberIndicator);
    int left = scrubber.getPaddingLeft();
    // The track is the strip's width without its padding, which is what the letters are spread
    // over.
    int track = scrubber.getWidth() - left - scrubber.getPaddingRight();
    float x = left + track * 13f / 26;  // "M" in "#AB..Z"
    // The touch lands at the strip's vertical middle.
    float y = scrubber.getHeight() / 2f;

    touch(scrubber, MotionEvent.ACTION_DOWN, x, y);
    assertEquals("M", indicator.getText().toString());
    // The indicator shows the touched letter while the finger is down.
    assertEquals(View.VISIBLE, indicator.getVisibility());
    touch(scrubber, MotionEvent.ACTION_UP, x, y);
    runFrames();

    assertEquals("M", topRowLetter());
    // After release, the grid has jumped to M and the indicator is hidden again.
    assertEquals(View.INVISIBLE, indicator.getVisibility());
  }

  @Test
  public void draggingTheScrollbarThumbJumpsToTheSectionAtThatFraction() {
    FastScrollRecyclerView.ScrollBar thumb = grid.scrollbar;
    int thumbX = thumb.getThumbOffset().x + thumb.getThumbWidth() / 2;
    int thumbY = thumb.getThumbOffset().y + thumb.getThumbHeight() / 2;
    // A zero offset would mean the thumb was never laid out, and the drag below would miss it.
    assertTrue("thumb shown at the top", thumbX > 0 && thumbY > 0);
    // This is how far the thumb's top can travel: the padded height minus the thumb itself.
    int track = grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom() - thumb.getThumbHeight();

    touch(grid, MotionEvent.ACTION_DOWN, thumbX, thumbY);
    // 20.5/26 is about 0.79, halfway between U's section start at 20/26 and V's at 21/26, counting
    // A as 0.
    touch(grid, MotionEvent.ACTION_MOVE, thumbX, thumbY + track * 20.5f / 26);  // within "U"'s row
    touch(grid, MotionEvent.ACTION_UP, thumbX, thumbY + track * 20.5f / 26);
    runFrames();

    assertEquals("U", topRowLetter());
  }
}
