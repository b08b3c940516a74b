package com.sylator.wiring;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Activity main;

	@Before public void open() throws Exception {
		Start.files();
		ReflectionHelpers.setStaticField(Archive.class, "active", null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test public void launchServesThePage() throws Exception {
		assertEquals(200, Start.get(main, "/wiring/", null).getStatusCode());
	}
}
