/*
 * Stand-in for the phone that hosts the app: starts the file server stand-in, creates MainActivity
 * through Robolectric and plays the WebView's part from commands read on standard input, one a
 * line, printing what the app's own code answered:
 *   get URL [save|remove]   a request to the client's shouldInterceptRequest
 *   tap URL                 a tapped navigation to shouldOverrideUrlLoading
 *   next, previous, zoom, close, recreate, shot FILE   for the guide a tap opened
 * URLs may be paths under https://appassets.androidplatform.net. It is no test.
 */
package com.sylator.wiring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {
	static final String ORIGIN = "https://appassets.androidplatform.net";
	private static FileServer files;

	/** The one file server of this JVM, started on first use. */
	static synchronized FileServer files() throws Exception {
		if (files == null) files = new FileServer();
		return files;
	}

	/** The file server serving its own files again and no Archive built yet, as for a first start. */
	static void fresh() throws Exception {
		files().refuse(0, null);
		files.root = Path.of("stubs/files");
		ReflectionHelpers.setStaticField(Archive.class, "active", null);
	}

	/** A request as the WebView hands it to the client; a path is taken under the origin. */
	static WebResourceRequest request(String url, String method, boolean gesture, String local) {
		Uri uri = Uri.parse(url.startsWith("/") ? ORIGIN + url : url);
		Map<String, String> headers = new HashMap<>();
		if (local != null) headers.put("X-Vidar-Local", local);
		return new WebResourceRequest() {
			public Uri getUrl() { return uri; }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return gesture; }
			public String getMethod() { return method; }
			public Map<String, String> getRequestHeaders() { return headers; }
		};
	}

	static WebView web(Activity main) {
		return (WebView) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	static WebResourceResponse get(Activity main, String url, String local) {
		WebView web = web(main);
		return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, "GET", false, local));
	}

	static void tap(Activity main, String url) {
		WebView web = web(main);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, "GET", true, null));
	}

	/** The guide's screen: its label, then its bar of Close, Previous, Next and Zoom. */
	static ViewGroup guide(Activity guide) {
		return (ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
	}

	static String label(Activity guide) {
		return ((TextView) guide(guide).getChildAt(0)).getText().toString();
	}

	static void press(Activity guide, int button) {
		((ViewGroup) guide(guide).getChildAt(2)).getChildAt(button).performClick();
	}

	static String button(Activity guide, int button) {
		return ((TextView) ((ViewGroup) guide(guide).getChildAt(2)).getChildAt(button)).getText().toString();
	}

	/** Lets the main looper and the clock run until the guide's label no longer says it is opening. */
	static String settle(Activity guide) throws InterruptedException {
		for (int i = 0; i < 500 && (guide.isFinishing() || label(guide).startsWith("Opening")); i++) {
			if (guide.isFinishing()) return "finished";
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		return label(guide);
	}

	public static void main(String[] args) throws Exception {
		files();
		Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		files.close();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test public void host() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<GuideActivity> guide = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		long last = System.nanoTime();
		for (String line; (line = in.readLine()) != null; ) {
			// The clock runs as it would on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - last));
			last = System.nanoTime();
			String[] word = line.trim().split("\\s+");
			System.out.println("> " + line);
			if (word[0].equals("get")) {
				WebResourceResponse r = get(main, word[1], word.length > 2 ? word[2] : null);
				byte[] body = r.getData().readAllBytes();
				String retry = r.getResponseHeaders().get("Retry-After");
				System.out.println(r.getStatusCode() + " " + r.getMimeType() + (retry == null ? "" : " Retry-After: " + retry)
						+ (r.getMimeType().contains("json") ? " " + new String(body, "UTF-8") : " " + body.length + " bytes"));
			} else if (word[0].equals("tap")) {
				ShadowPrintManager.name = null;
				ShadowToast.reset();
				tap(main, word[1]);
				Intent started = shadowOf(main).getNextStartedActivity();
				if (started != null && GuideActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
					guide = Robolectric.buildActivity(GuideActivity.class, started).setup();
					System.out.println("guide " + started.getStringExtra("file") + ": " + settle(guide.get()));
				} else if (started != null) {
					System.out.println("browser intent " + started.getAction() + " " + started.getData());
				} else if (ShadowPrintManager.name != null) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
					System.out.println("print job \"" + ShadowPrintManager.name + "\" with " + ShadowPrintManager.adapter
							+ "; page ran: " + shadowOf(web(main)).getLastEvaluatedJavascript());
				} else {
					System.out.println(ShadowToast.getTextOfLatestToast() == null ? "nothing followed" : "toast: " + ShadowToast.getTextOfLatestToast());
				}
			} else if (guide == null) {
				System.out.println("no guide is open");
			} else if (word[0].equals("recreate")) {
				guide.recreate();
				System.out.println(settle(guide.get()));
			} else if (word[0].equals("shot")) {
				Bitmap page = ((BitmapDrawable) ((ImageView) ((ViewGroup) ((ViewGroup) guide(guide.get()).getChildAt(1)).getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
				try (OutputStream out = new FileOutputStream(word[1])) { page.compress(Bitmap.CompressFormat.PNG, 100, out); }
				System.out.println("wrote " + word[1] + " (" + page.getWidth() + "x" + page.getHeight() + ")");
			} else {
				int button = java.util.Arrays.asList("close", "previous", "next", "zoom").indexOf(word[0]);
				if (button < 0) { System.out.println("unknown command"); continue; }
				press(guide.get(), button);
				System.out.println(settle(guide.get()) + (guide.get().isFinishing() ? "" : "   [" + button(guide.get(), 3) + "]"));
			}
		}
	}
}
