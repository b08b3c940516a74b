/*
 * Serves files listed in a bundled SHA-256 manifest, returning either a verified saved copy or a
 * fresh HTTPS download whose hash must match the manifest entry. One shared instance, built by
 * get, clears the display cache and loads the manifest from the public.sha256 asset. read checks
 * the saved copy first, then takes one of three download permits and passes the rate limiter in
 * enter before connecting. When the server asks to back off, pause records a deadline that makes
 * later enter calls fail fast with Paused.
 */
package com.sylator.wiring;

import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;

final class Archive {
	/**
	 * Carries the wait as whole seconds of text, at least 1, ready for a message; for example 0
	 * seconds becomes "1".
	 */
	static final class Paused extends IOException {
		final String retry;
		Paused(long seconds) { retry = String.valueOf(Math.max(1, seconds)); }
	}

	/**
	 * A temporary copy is deleted on close; a saved copy stays in place.
	 */
	static final class Copy implements Closeable {
		final File file;
		final boolean temporary;
		Copy(File f, boolean t) { file = f; temporary = t; }
		public void close() { if (temporary) file.delete(); }
	}

	/**
	 * Volatile so the unlocked first read in get sees a fully built instance.
	 */
	private static volatile Archive active;
	private final Map<String, String> sums = new HashMap<>();
	/**
	 * Times of recent request starts in elapsedRealtime milliseconds, oldest first.
	 */
	private final ArrayDeque<Long> starts = new ArrayDeque<>();
	/**
	 * At most three downloads run at once; read uses tryAcquire, so a fourth caller gets Paused(1)
	 * instead of blocking.
	 */
	private final Semaphore slots = new Semaphore(3, true);
	private final File saved, cache;
	/**
	 * Deadline in elapsedRealtime milliseconds; it is only touched inside the synchronized enter
	 * and pause.
	 */
	private long waitUntil;

	private Archive(Context c) throws IOException {
		saved = new File(c.getFilesDir(), "saved");
		cache = new File(c.getCacheDir(), "display");
		if (!saved.isDirectory() && !saved.mkdirs()) throw new IOException();
		if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException();
		File[] old = cache.listFiles();
		// Removes temporary copies left in the cache by an earlier run.
		if (old != null) for (File f : old) f.delete();
		try (BufferedReader b = new BufferedReader(new InputStreamReader(
				c.getAssets().open("public.sha256"), StandardCharsets.US_ASCII))) {
			String line;
			while ((line = b.readLine()) != null) sums.put(line.substring(65), line.substring(0, 64));
		}
	}

	static Archive get(Context c) throws IOException {
		Archive result = active;
		if (result == null) {
			synchronized (Archive.class) {
				// The application context keeps the shared instance from holding an Activity.
				if (active == null) active = new Archive(c.getApplicationContext());
				result = active;
			}
		}
		return result;
	}

	// Allows at most 8 request starts within two seconds.
	private synchronized void enter() throws Paused {
		long now = SystemClock.elapsedRealtime();
		// For example, a deadline 1500 ms away gives (1500 + 999) / 1000 = 2 seconds.
		if (now < waitUntil) throw new Paused((waitUntil - now + 999) / 1000);
		while (!starts.isEmpty() && starts.peekFirst() <= now - 2_000) starts.removeFirst();
		if (starts.size() >= 8) throw new Paused(2);
		starts.addLast(now);
	}

	private synchronized Paused pause(HttpURLConnection c) {
		long seconds;
		// A missing header or an HTTP date makes parseLong throw, which leads to the date parse
		// below.
		try { seconds = Long.parseLong(c.getHeaderField("Retry-After")); }
		catch (Exception ignored) {
			long when = c.getHeaderFieldDate("Retry-After", -1);
			if (when > System.currentTimeMillis()) seconds = (when - System.currentTimeMillis() + 999) / 1000;
			else seconds = 30;
		}
		// A zero or negative delay falls back to 30 seconds.
		if (seconds < 1) seconds = 30;
		// The one-year cap also keeps the multiplication by 1000 from overflowing, and max keeps
		// any later deadline already set.
		waitUntil = Math.max(waitUntil, SystemClock.elapsedRealtime() + Math.min(seconds, 31_536_000L) * 1000);
		return new Paused((waitUntil - SystemClock.elapsedRealtime() + 999) / 1000);
	}

	private String expected(String path) throws IOException {
		String sum = sums.get(path);
		if (sum == null) throw new IOException("Unlisted file");
		return sum;
	}

	private File location(String path) throws IOException {
		// The name joins the digest and the last path segment, so "a/b.pdf" with digest D is saved
		// as "D-b.pdf" and a new digest gives a new name.
		return new File(saved, expected(path) + "-" + path.substring(path.lastIndexOf('/') + 1));
	}

	void remove(String path) throws IOException {
		Files.deleteIfExists(location(path).toPath());
	}

	static MessageDigest sha() {
		try { return MessageDigest.getInstance("SHA-256"); }
		catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
	}

	static String hex(byte[] d) {
		StringBuilder s = new StringBuilder(64);
		// Emits two lowercase hex digits per byte, high nibble first; byte 0xAB gives "ab", and
		// the equals check against the manifest is case-sensitive.
		for (byte b : d) { s.append(Character.forDigit((b & 255) >> 4, 16));
			s.append(Character.forDigit(b & 15, 16)); }
		return s.toString();
	}

	static boolean verify(File f, String expected) throws IOException {
		if (!f.isFile()) return false;
		MessageDigest digest = sha();
		try (InputStream in = new FileInputStream(f)) {
			for (byte[] b = new byte[32768]; ;) {
				int n = in.read(b);
				if (n == -1) break;
				digest.update(b, 0, n);
			}
		}
		return hex(digest.digest()).equals(expected);
	}

	Copy read(String path, boolean permanent) throws IOException {
		String expected = expected(path);
		File destination = location(path);
		// A verified saved copy is returned without using a permit or the network.
		if (verify(destination, expected)) return new Copy(destination, false);
		if (!slots.tryAcquire()) throw new Paused(1);
		HttpsURLConnection connection = null;
		File temp = null;
		try {
			// Paused from enter is thrown inside the try, so finally still releases the permit.
			enter();
			connection = (HttpsURLConnection) new URL("https://files.example/wiring/" + path).openConnection();
			connection.setConnectTimeout(10_000);
			connection.setReadTimeout(25_000);
			connection.setUseCaches(false);
			// A redirect is not followed, and its 3xx status fails the 200 check below.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("GET");
			// Identity encoding makes the bytes hashed the same as the stored file.
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("User-Agent", "GuideReader/1.2.0 (Android)");
			int status = connection.getResponseCode();
			if (status == 429 || (status == 503 && connection.getHeaderField("Retry-After") != null))
				throw pause(connection);
			if (status != 200) throw new IOException("Data unavailable");
			// The limit is 1 MiB for .json paths and 24 MiB for all others.
			long maximum = path.endsWith(".json") ? (1L << 20) : (24L << 20);
			// An unknown length of -1 passes here, and the running total in the loop enforces the
			// same limit.
			if (connection.getContentLengthLong() > maximum) throw new IOException();
			temp = File.createTempFile("vc-", ".part", cache);
			MessageDigest digest = sha();
			long total = 0;
			try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
				for (byte[] buffer = new byte[32768]; ;) {
					int n = in.read(buffer);
					if (n == -1) break;
					total += n;
					if (total > maximum) throw new IOException();
					digest.update(buffer, 0, n);
					out.write(buffer, 0, n);
				}
				// Only a copy about to be saved is synced to disk before the rename.
				if (permanent) out.getFD().sync();
			}
			if (!expected.equals(hex(digest.digest()))) throw new IOException("Integrity check failed");
			if (permanent) {
				// Replaces any older file at the destination in one step, so readers never see a
				// partial file under the saved name.
				Files.move(temp.toPath(), destination.toPath(),
						StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
				return new Copy(destination, false);
			}
			// The caller must close this copy to delete the temporary file.
			return new Copy(temp, true);
		} catch (Throwable error) {
			// Removes partial or mismatched downloads on every failure, including Paused.
			if (temp != null) temp.delete();
			throw error;
		} finally {
			if (connection != null) connection.disconnect();
			slots.release();
		}
	}
}
