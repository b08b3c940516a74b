/*
 * Tests GuideActivity, built by Robolectric with a "file" extra, through Start's helpers: settle
 * runs the main looper until the label stops saying Opening, and press indexes the bar as 0 Close,
 * 1 Previous, 2 Next, 3 Zoom.
 */
package com.sylator.wiring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
	@Before public void open() throws Exception { Start.fresh(); }

	private static ActivityController<GuideActivity> guide(String file) {
		return Robolectric.buildActivity(GuideActivity.class, new Intent().putExtra("file", file)).setup();
	}

	@Test public void tappedGuideShowsPagesAndKeepsThemOnRecreation() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.tap(main, "/wiring/data/documents/sedan-remote-start.pdf");
		// The tap on a document link is expected to start GuideActivity, so that started intent
		// builds the guide.
		ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		assertEquals("Installation guide   ·   1 / 3", Start.settle(guide.get()));
		Start.press(guide.get(), 2);
		Start.settle(guide.get());
		Start.press(guide.get(), 2);
		assertEquals("Installation guide   ·   3 / 3", Start.settle(guide.get()));
		// Previous goes from page 3 to 2, and the Zoom press after it leaves the page at 2.
		Start.press(guide.get(), 1);
		Start.settle(guide.get());
		Start.press(guide.get(), 3);
		assertEquals("Installation guide   ·   2 / 3", Start.settle(guide.get()));
		// Page and zoom are expected to survive recreation.
		guide.recreate();
		assertEquals("Installation guide   ·   2 / 3", Start.settle(guide.get()));
		assertEquals("Zoom 3×", Start.button(guide.get(), 3));
		Start.press(guide.get(), 0);
		assertTrue(guide.get().isFinishing());
	}

	@Test public void badNamesFinish() {
		// Null, a .. step, an extra dot in the name and a PDF outside data/documents must each
		// finish the guide at once.
		for (String file : new String[] {null, "data/documents/../guide.pdf", "data/documents/a.b.pdf", "data/vehicles/guide.pdf"})
			assertTrue(file, guide(file).get().isFinishing());
	}

	@Test public void failedOrPausedDownloadShowsWhy() throws Exception {
		// A 404 gives the general failure text; a 429 with Retry-After 5 gives the wait in
		// seconds.
		Start.files().refuse(404, null);
		assertEquals("This guide could not open. Check your connection or try a different guide.",
				Start.settle(guide("data/documents/sedan-alarm.pdf").get()));
		Start.files().refuse(429, "5");
		assertEquals("Please try again in 5 seconds.", Start.settle(guide("data/documents/sedan-alarm.pdf").get()));
	}
}
