/*
 * Tests MainActivity's WebView client by handing it requests as Start.get and Start.tap build them
 * under the app-assets origin, with Start's file server behind data downloads. The tests cover the
 * bundled page, catalog files, verified and saved downloads, printing, outside links and refused
 * requests.
 */
package com.sylator.wiring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String SEDAN = "/wiring/data/vehicles/sedan-2019.json";
	private Activity main;

	@Before public void open() throws Exception {
		Start.fresh();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private int status(String url) { return Start.get(main, url, null).getStatusCode(); }

	@Test public void launchServesThePage() throws Exception {
		// The empty name asks for /wiring/ itself.
		for (String file : new String[] {"", "styles.css", "app.js", "assets/icon-192.png", "assets/icon-512.png"})
			assertEquals(file, 200, status("/wiring/" + file));
	}

	@Test public void catalogComesFromAssets() throws Exception {
		// With the server refusing, the three catalog files still come back as JSON, so they come
		// from the app's assets; catalog/19.json does not and gets the server's 503.
		Start.files().refuse(503, null);
		for (String file : new String[] {"catalog.json", "support-guides.json", "catalog/2019.json"})
			assertEquals("application/json", Start.get(main, "/wiring/data/" + file, null).getMimeType());
		assertEquals(503, status("/wiring/data/catalog/19.json"));
	}

	@Test public void dataFileDownloadsVerified() throws Exception {
		// The body must match the file in stubs/files, the server's default root, byte for byte.
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/files" + SEDAN)), Start.get(main, SEDAN, null).getData().readAllBytes());
		assertEquals("image/jpeg", Start.get(main, "/wiring/data/images/sedan-2019.jpg", null).getMimeType());
		// Different contents at the same path are answered 503, and a server 429 is passed on with
		// its Retry-After value.
		Path tampered = Files.createTempDirectory("files");
		Files.createDirectories(tampered.resolve("wiring/data/vehicles"));
		Files.writeString(tampered.resolve("wiring/data/vehicles/sedan-2019.json"), "{}");
		Start.files().root = tampered;
		assertEquals(503, status(SEDAN));
		Start.files().refuse(429, "7");
		assertEquals("7", Start.get(main, SEDAN, null).getResponseHeaders().get("Retry-After"));
	}

	@Test public void savedCopyServesOfflineUntilRemoved() throws Exception {
		// The X-Vidar-Local header "save" keeps a copy and "remove" drops it: while the server
		// refuses, the saved file still answers 200 and after removal 503; saving the image
		// answers with an empty body.
		assertEquals(200, Start.get(main, SEDAN, "save").getStatusCode());
		assertEquals(0, Start.get(main, "/wiring/data/images/sedan-2019.jpg", "save").getData().available());
		Start.files().refuse(503, null);
		assertEquals(200, status(SEDAN));
		assertEquals(200, Start.get(main, SEDAN, "remove").getStatusCode());
		assertEquals(503, status(SEDAN));
	}

	@Test public void printReachesPrintSystemAndPage() throws Exception {
		// name is static, so it is cleared first lest a value left by another test pass the check.
		ShadowPrintManager.name = null;
		Start.tap(main, "/wiring/print");
		assertEquals("Vidar Wiring", ShadowPrintManager.name);
		// After 700 ms the page is expected to have been sent script naming afterprint.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(shadowOf(Start.web(main)).getLastEvaluatedJavascript().contains("afterprint"));
		((ShadowContextImpl) Shadow.extract(main.getBaseContext())).removeSystemService(Context.PRINT_SERVICE);
		// Evaluating an empty script replaces the last evaluated one, so the check below proves
		// the page is told afterprint again when no print service exists.
		Start.web(main).evaluateJavascript("", null);
		Start.tap(main, "/wiring/print");
		assertEquals("Printing is unavailable on this device.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(Start.web(main)).getLastEvaluatedJavascript().contains("afterprint"));
	}

	@Test public void listedLinkOpensBrowser() throws Exception {
		Start.tap(main, "https://linkrmobile.com/kits");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://linkrmobile.com/kits", view.getDataString());
		// An explicit port, plain http or another host must open nothing.
		for (String url : new String[] {"https://linkrmobile.com:443/", "http://linkrmobile.com/", "https://evil.example/"}) {
			Start.tap(main, url);
			assertNull(url, shadowOf(main).getNextStartedActivity());
		}
		// checkActivities makes Robolectric's startActivity throw when no activity can handle the
		// intent, as on a device with no browser.
		shadowOf(main.getApplication()).checkActivities(true);
		Start.tap(main, "https://www.omegaweblink.com/");
		assertEquals("No browser is available.", ShadowToast.getTextOfLatestToast());
	}

	@Test public void requestsAreFiltered() throws Exception {
		WebView web = Start.web(main);
		// A POST, another host and plain http get 403; an unknown path and a data path with a
		// query string get 404.
		assertEquals(403, shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Start.request("/wiring/", "POST", false, null)).getStatusCode());
		assertEquals(403, status("https://evil.example/wiring/"));
		assertEquals(403, status("http://appassets.androidplatform.net/wiring/"));
		assertEquals(404, status("/wiring/nope"));
		assertEquals(404, status(SEDAN + "?v=1"));
	}
}
